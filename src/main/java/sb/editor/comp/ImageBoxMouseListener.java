/*
 * Handles double left clicks on an image box. When no book is active, or the active book is
 * unpublished, it stops any edit in progress in the outline tree; for an empty image it then shows
 * a wait cursor on the box's parent and opens the editor's image chooser to fill the thingy at its
 * location.
 */
package sb.editor.comp;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import sb.model.ImageThingy;
import sb.model.Page;
import sb.model.Selnovik;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.editor.outline.OutlineEditorTree;

public class ImageBoxMouseListener extends PageItemComponentListener {

    private final Editor editor;
    
    public ImageBoxMouseListener(Editor editor) {
    	this.editor = editor;
    }

    /**
     * The outline tree is picked by whether the thingy's page is in a booklet that is a book. The
     * page found for the thingy is used without a null check.
     */
    protected void stopOutlineEditorEditing(Thingy thingy) {
        if(editor.getActiveBook() != null && !editor.getActiveBook().isPublished()) {
            Page page = editor.getPagesHandler().getPageFor(thingy);
            boolean inBook = page.getBooklet() != null && page.getBooklet().isBook();
            OutlineEditorTree outlineTree = editor.getEditorTabPane().getOutlineEditorTree(inBook);
            if(outlineTree != null && outlineTree.isEditing()) {
                outlineTree.stopEditing();
            }
        }
    }
    
  @Override
  public void mouseClicked(MouseEvent me) {
    if (SwingUtilities.isLeftMouseButton(me)) {
      if (me.getClickCount() == 2) {
        Selnovik selnovik = editor.getActiveBook();
        if(selnovik == null || !selnovik.isPublished()) {
          ImageBox imageBox = (ImageBox) me.getComponent();
          ImageThingy imageThingy = imageBox.getImageThingy();
          stopOutlineEditorEditing(imageThingy);
          if (imageThingy.isEmpty()) {
            imageBox.getParent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // The surface's undoable flag is handed to the chooser along with the location and
            // thingy.
            boolean undoable = imageBox.getSurface().isUndoable();
            editor.getImageFileChooser().addImage(imageThingy.getLocation(), imageThingy, undoable);
          }
        }
      }
    }
  }
}
