package sb.ui.editor.outline;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * <code>OEKeyListener</code> syncs the tree selection to the page when a navigation key is released.
 */
public class OEKeyListener extends KeyAdapter {
	
	/**
	 * Fires on release, not press, so the tree has already moved its selection; the cast assumes
	 * the listener is only attached to an OutlineEditorTree.
	 */
	public void keyReleased(KeyEvent ke) {
		if (ke.getKeyCode() == KeyEvent.VK_UP ||
			ke.getKeyCode() == KeyEvent.VK_DOWN ||
			ke.getKeyCode() == KeyEvent.VK_LEFT ||
			ke.getKeyCode() == KeyEvent.VK_RIGHT ||
			ke.getKeyCode() == KeyEvent.VK_HOME ||
			ke.getKeyCode() == KeyEvent.VK_END ||
			ke.getKeyCode() == KeyEvent.VK_PAGE_DOWN ||
			ke.getKeyCode() == KeyEvent.VK_PAGE_UP) {
			// Home, End and the page keys are included because they move the lead selection just
			// as the arrows do.
			OutlineEditorTree tree = (OutlineEditorTree) ke.getSource();
			tree.syncSelectionFromTreeToPage();
		}
	}
}
