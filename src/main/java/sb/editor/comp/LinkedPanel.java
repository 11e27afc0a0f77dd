/*
 * Stands in on a surface for a Textbox and forwards input to it. Drags start a drag export from
 * the textbox's text pane; moves update the rulers and status bar that fit the active surface and
 * update the chain's cursor. Drags, moves, presses and releases are then sent on to the surface
 * through PageItemComponentListener. One shared listener handles clicks, which start editing only
 * when the surface is not restricted, the text thingy has a book, and DrmManager allows editing or
 * markup. Right presses and popup-trigger releases also reach the enclosing Textbox's surface
 * while caret updates are suppressed.
 */
package sb.editor.comp;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import sb.biz.DrmManager;
import sb.datatransfer.SBTransferHandler;
import sb.model.Selnovik;
import sb.ui.editor.Editor;
import sb.ui.surface.BookletPageSurface;
import sb.ui.surface.StudyGuideSurface;
import sb.ui.surface.Surface;
import sb.ui.text.view.Chain;
import sb.ui.textbox.Textbox;
import sb.util.FontConverter;
import sb.util.HtmlEditorPane;
import sb.widget.HyperTextToolTip;
import sb.widget.WidgetManager;

public class LinkedPanel extends JPanel implements MouseMotionListener,
		TextboxPane {

	/**
	 * Shared by every panel; it keeps no state and reads the panel from each event's source.
	 */
	private static final LinkedMouseListener linkedListener = new LinkedMouseListener();

	protected Textbox textbox;

	protected HtmlEditorPane tooltipPane;

	protected HyperTextToolTip tooltip;

	public Surface getSurface() {
		return textbox.getSurface();
	}

	public LinkedPanel(Textbox tb) {
		textbox = tb;

		setOpaque(true);
		addMouseListener(linkedListener);
		addMouseMotionListener(this);
		// Reuses the text pane's transfer handler, so drops and pastes on the panel behave as they
		// do on the text.
		setTransferHandler(tb.getTextPane().getTransferHandler());
		setDropTarget(new SBTransferHandler.SBDropTarget(tb.getEditor(), this));

		tooltipPane = new HtmlEditorPane();
		tooltip = WidgetManager.getHTMLToolTip("");
	}

	public Textbox getTextbox() {
		return textbox;
	}

	@Override
	public JToolTip createToolTip() {
		return tooltip;
	}

	public void mouseDragged(MouseEvent e) {
		// Holding Ctrl copies; otherwise the drag moves the content.
		int action = (e.isControlDown()) ? TransferHandler.COPY
				: TransferHandler.MOVE;

		JComponent comp = textbox.getTextPane();

		TransferHandler handler = comp.getTransferHandler();
		// Without a handler no drag starts, but the event still reaches the surface.
		if (handler != null)
			handler.exportAsDrag(comp, e, action);

		PageItemComponentListener.dispatchToSurface(e);
	}

	public void mouseMoved(MouseEvent e) {
		Chain chain = textbox.getChain();
		// Without a chain, the rulers, cursor and surface are all left untouched.
		if (chain == null)
			return;

		if (chain.getActiveTextbox() != null) {
			Surface surface = chain.getActiveTextbox().getSurface();

			Editor editor = textbox.getEditor();
			// Booklet page surfaces in layout view update the editor's rulers, and study guide
			// surfaces update the study guide panel's rulers; on any other surface only the cursor
			// is updated.
			if (surface instanceof BookletPageSurface
					&& editor.isLayoutView()) {
				editor.getHorizontalRuler().mouseMoved(e);
				editor.getVerticalRuler().mouseMoved(e);
				editor.getStatusBar().mouseMoved(e);
			} else if (surface instanceof StudyGuideSurface) {
				editor.getStudyGuidePanel().getHorizontalRuler().mouseMoved(e);
				editor.getStudyGuidePanel().getVerticalRuler().mouseMoved(e);
				editor.getStatusBar().mouseMoved(e);
			}
		}

		handleCursor(e);
		PageItemComponentListener.dispatchToSurface(e);
	}

	/**
	 * Shifts the event's y by this textbox's offset within the chain, converted from points to
	 * pixels by multiplying by zoom and DPI/72. With an offset of 144 at zoom 1, a DPI of 96 would
	 * add 192 pixels, so the chain's editor pane sees one continuous coordinate space.
	 */
	protected void handleCursor(MouseEvent e) {
		// shift my y to account for textbox chain overflow
		int adaptedY = e.getY();
		int index = textbox.getChain().getIndex(textbox);
		Rectangle r = textbox.getChain().getTextboxBounds(index);
		adaptedY += (int) (r.y * textbox.getZoomFactor() * FontConverter.DPI / 72.0f);

		MouseEvent e2 = new MouseEvent(e.getComponent(), e.getID(), e.getWhen(), e.getModifiers(), e.getX(), adaptedY,
				e.getClickCount(), e.isPopupTrigger(), e.getButton());

		textbox.getChain().getEditorPane().handleCursor(e2);
	}

	private static class LinkedMouseListener extends MouseAdapter {

		@Override
        public void mouseClicked(MouseEvent e) {
			LinkedPanel lp = (LinkedPanel) e.getSource();
			Textbox textbox = lp.textbox;
            Selnovik activeSelnovik = textbox.getTextThingy().getBook();
			if (textbox.getSurface() != null && !textbox.getSurface().isRestricted() &&
			        activeSelnovik != null  && (DrmManager.isEditable(textbox.getThingy()) || DrmManager.isTextboxMarkupAllowed(textbox.getThingy()))) {
				textbox.editorClicked(e);
			}
		}

		/**
		 * Walks up from the source's parent to the nearest Textbox and sends the event to that
		 * textbox's surface. Caret updates on the chain are ignored while the event is dispatched.
		 * If there is no Textbox ancestor, or it has no chain, nothing happens.
		 */
		protected static void dispatchToChain(AWTEvent e) {
			Container c = ((Component) e.getSource()).getParent();
			while (c != null && !(c instanceof Textbox))
				c = c.getParent();

			if (c != null) {
				Textbox tb = (Textbox) c;
				if (tb.getChain() != null) {
					tb.getChain().setIgnoreCaretUpdate(true);
					((Component) tb.getSurface()).dispatchEvent(e);
					tb.getChain().setIgnoreCaretUpdate(false);
				}
			}
		}

		@Override
        public void mousePressed(MouseEvent e) {
			if (SwingUtilities.isRightMouseButton(e))
				dispatchToChain(e);
			PageItemComponentListener.dispatchToSurface(e);
		}

		@Override
        public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger())
				dispatchToChain(e);
			PageItemComponentListener.dispatchToSurface(e);
		}
	}
}
