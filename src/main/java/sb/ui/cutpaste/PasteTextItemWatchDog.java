package sb.ui.cutpaste;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sb.model.Keyword;
import sb.model.TextItem;
import sb.model.Weblink;
import sb.ui.TextItemWatchDog;
import sb.ui.editor.tabpane.EditorTabPane;
import sb.util.ExceptionHandler;

/**
 * Watch dog that adds pasted keywords and weblinks to the Selnovik before doing the usual
 * text item processing.
 */
class PasteTextItemWatchDog extends TextItemWatchDog {

  /**
   * Variable to store items that are stored in ClipBoard on time of paste.
   */
  private List textItems;

  /**
   * Create watch dog.
   *
   * @param editorTabPane handle to editor tab pane.
   */
  PasteTextItemWatchDog(EditorTabPane editorTabPane) {
    super(editorTabPane);
  }

  /**
   * Get copy or cut text items.
   *
   * @return items
   */
  public List getTextItems() {
    return textItems;
  }

  /**
   * Set copy or cut text items.
   *
   * @param items copy or cut text items.
   */
  public void setTextItems(List items) {
    // A copy is stored so that later changes to the caller's list do not change what run()
    // processes; null is kept as null.
    textItems = (items == null) ? null : new ArrayList(items);
  }

  /**
   * Run the watchdog process. Pasted keywords and weblinks not yet known to the book are added and
   * their page references refreshed. The super class is then called to do the main job.
   */
  @Override
  public void run() {
    try {
      if (textItems != null && textItems.size() > 0) {
        for (Iterator iterator = textItems.iterator(); iterator.hasNext();) {
          TextItem textItem = (TextItem) iterator.next();
          if (textItem != null) {
            if (textItem instanceof Keyword) {
              // Keywords are matched by name and weblinks by text, so an item the book already has
              // is not added again, but its pages are still refreshed.
              if (!selnovik.isKeyword(textItem.getName())) {
                selnovik.addKeyword((Keyword) textItem);
              }
            } else if (textItem instanceof Weblink) {
              if (!selnovik.isWeblink(textItem.getText())) {
                selnovik.addWeblink((Weblink) textItem);
              }
            }
            // The pasted items must belong to this book; this is checked only when assertions are
            // enabled.
            assert textItem.getBook().equals(selnovik);
            textItem.refreshPages();
          }
        }
        // Change notices are sent once for the whole batch, and only when there were items to
        // process.
        selnovik.keywordsChanged();
        selnovik.weblinksChanged();
      }
      super.run();
    } catch (Throwable th) {
      ExceptionHandler.handle(th);
    }
  }
  
}
