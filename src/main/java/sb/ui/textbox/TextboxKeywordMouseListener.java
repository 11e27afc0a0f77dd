package sb.ui.textbox;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;

import sb.biz.Permissions;
import sb.editor.comp.BaseTextboxEditorPane;
import sb.model.Selnovik;
import sb.model.Weblink;
import sb.ui.UIException;
import sb.ui.editor.Editor;
import sb.ui.surface.BookletPageSurface;
import sb.util.Browser;
import sb.util.SBDocument;

/**
 * This mouse listener handles ctrl/meta + left mouse clicks on weblinks and
 * double clicks on keywords, weblinks and page references in textboxes.
 *
 */
public class TextboxKeywordMouseListener extends MouseAdapter {
  private final Editor editor;

  /** A new listener for the given editor, so each pane reports to its own editor. */
  public static MouseListener getInstance(Editor editor) {
    return new TextboxKeywordMouseListener(editor);
  }

  private TextboxKeywordMouseListener(Editor editor) {
    this.editor = editor;
  }

  /**
   * Handle a keyword, weblink or page reference.  <p> A single ctrl/meta click
   * on a weblink opens its URL in the browser. A double click (if book editing
   * is allowed) opens the weblink dialog for a weblink, the keyword dialog for
   * a keyword, or turns to the referenced page for a page reference.</p>
   *
   * @param me the mouse event.
   */
  public void mouseClicked(MouseEvent me) {
    // Only textbox editor panes are handled; the listener may be registered elsewhere without
    // effect.
    if (!(me.getSource() instanceof BaseTextboxEditorPane)) return;
    Selnovik selnovik = editor.getActiveBook();
    if (selnovik != null) {
      BaseTextboxEditorPane textPane = (BaseTextboxEditorPane) me.getSource();
      SBDocument doc = (SBDocument) textPane.getDocument();
      // The character element under the caret is the styled run that holds a weblink or keyword,
      // so its full text is the link text.
      Element elem = doc.getCharacterElement(textPane.getCaretPosition());
      String selected = doc.sbGetText(elem.getStartOffset(), elem.getEndOffset() - elem.getStartOffset());
      // A ctrl/meta single click opens the browser; a plain single click does nothing here apart
      // from the toolbar reset below.
      boolean startBrowser = me.getClickCount() == 1 && (me.isMetaDown() || me.isControlDown());
      if (startBrowser) {
        if (elem.getAttributes().isDefined("sbwl")) {
          Weblink wl = selnovik.getWeblinkByText(selected);
          if (wl != null) {
            Browser.openURL(wl.getUrl());
          }
        }
      }
      else
      if ((me.getClickCount() == 2) && Permissions.isBookEditingAllowed()) {
        // Uses the click point rather than the caret, since the caret may not yet have moved to
        // the double-clicked spot.
        int pos = textPane.getUI().viewToModel(textPane, me.getPoint());
        // first attempt to get the keyword text, in case there is a selection
        selected = textPane.getSelectedText();
        // Inside a text item the whole item is selected and used as the text, overriding any
        // partial selection from the double click.
        if (doc.isInsideTextItem(pos)) {
          int[] kwwl = doc.getTextItemBounds(pos);
          try {
            selected = doc.getText(kwwl[0], kwwl[1] - kwwl[0]);
            textPane.select(kwwl[0], kwwl[1]);
          }
          catch (BadLocationException e) {
            // this should never happen, pass and use selected as-is
          }
        }

        // Re-read at the click position, because the element found from the caret above may be a
        // different run.
        elem = doc.getCharacterElement(pos);

        if (elem.getAttributes().isDefined("sbwl")) {
          // The styled text must still match a weblink of the book; stale styling without a
          // matching weblink opens nothing.
          if (selnovik.isWeblink(selected)) {
            editor.getActionManager().getOpenWeblinkDialog().openDialog(selected);
          }
        } else if (elem.getAttributes().isDefined("sbkw")) {  // keyword double click
          if (selnovik.isKeyword(selected)) {
            editor.getActionManager().getOpenKeywordDialog()
                .openDialog(selected);
          }
        } else if (doc.isInsidePageRef(textPane.getSelectionStart()) && selected != null) {
          // turn page if it's a link
          try {
            // Page references hold a page number; text that does not parse ends up as a
            // UIException.
            int pn = Integer.parseInt(selected.trim());
            //turn to odd pages only
            if (pn % 2 == 0)
              pn++;
            editor.getPagesHandler().turn(pn, BookletPageSurface.class);
          }
          catch (Exception ex) {
            throw new UIException(ex);
          }
        }
      }
      // Checks both neighbours of the selection start so a caret at either edge of a text item
      // still resets the toolbar.
      if (doc.isInsideTextItem(textPane.getSelectionStart() + 1) ||
              doc.isInsideTextItem(textPane.getSelectionStart() - 1)) {
        editor.getThingyToolBar().reset();
      }
    }
  }
}
