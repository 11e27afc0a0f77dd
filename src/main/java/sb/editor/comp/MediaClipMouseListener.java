/*
 * Handles double left clicks on video and audio boxes. It first stops any outline-tree edit. An
 * empty thingy is then filled through the matching media chooser, but only when the surface allows
 * interaction and the thingy's book is unpublished or missing. A thingy that already has media is
 * played through the editor's show-media-player action.
 */
package sb.editor.comp;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import sb.model.Page;
import sb.model.Selnovik;
import sb.model.Thingy;
import sb.ui.MediaFileChooser;
import sb.ui.editor.Editor;
import sb.ui.editor.ShowMediaPlayerAction;
import sb.ui.editor.outline.OutlineEditorTree;

public class MediaClipMouseListener extends PageItemComponentListener {
    private final Editor editor;

    public MediaClipMouseListener(Editor editor) {
    	this.editor = editor;
    }
    
  /**
   * Hands the clip to the shared action and then fires it with a null event, so the action must
   * not read its event.
   */
  protected void playMedia(MultimediaComponentBox media) {
    ShowMediaPlayerAction playerAction = editor.getActionManager().getShowMediaPlayerAction();
    playerAction.setClip(media.getMediaThingy());
    playerAction.actionPerformed(null);
  }

  /**
   * @param media
   *            class to check
   * @return FileChooser for the media type we're working with
   */
  private MediaFileChooser getFileChooser(MultimediaComponentBox media) {
    // Picks the chooser by box type; any type other than VideoBox or AudioBox trips the assertion
    // when assertions are enabled and otherwise returns null.
    if (media instanceof VideoBox)
      return editor.getVideoFileChooser();
    if (media instanceof AudioBox)
      return editor.getAudioFileChooser();
    assert (false);
    return null;
  }

  protected void addMedia(MultimediaComponentBox media) {
    Selnovik selnovik = media.getThingy().getBook();
    if(selnovik == null || !selnovik.isPublished()) {
    Container surface = (Container) media.getSurface();
    // The surface's current cursor is saved first so it can be restored once the chooser returns.
    Cursor cur = surface.getCursor();
    surface.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    boolean undoable = media.getSurface().isUndoable();
    getFileChooser(media).addMedia(media.getMediaThingy(), undoable);
    surface.setCursor(cur);
    }
  }
  
  /**
   * Pages outside any booklet are skipped here, and the tree for a book or a booklet is chosen
   * from that booklet.
   */
  protected void stopOutlineEditorEditing(Thingy thingy) {
      if(editor.getActiveBook() != null && !editor.getActiveBook().isPublished()) {
          Page page = editor.getPagesHandler().getPageFor(thingy);
          if(page.getBooklet() != null) {
              OutlineEditorTree outlineTree = editor.getEditorTabPane().getOutlineEditorTree(page.getBooklet().isBook());
              if(outlineTree.isEditing())
                  outlineTree.stopEditing();
          }
      }
  }
  
  @Override
  public void mouseClicked(MouseEvent me) {
    if (!SwingUtilities.isLeftMouseButton(me))
      return;

    if (me.getClickCount() == 2) {
      MultimediaComponentBox media = (MultimediaComponentBox) me.getComponent();
      Thingy thingy = media.getThingy();
      stopOutlineEditorEditing(thingy);
      if (thingy.isEmpty()) {
        if (media.getSurface().isInteractionEnabled()) {
          addMedia(media);
        }
      } else {
        playMedia(media);
      }

    }

  }

}
