/*
 * After the inherited delete finishes, updates the library browser on the Swing event thread. Each
 * code in deletedBookCodes is removed from the result pane and listeners are told; the browser
 * history is then cleared and the view refreshed.
 */
package sb.ui.lb;

import java.util.Collection;

import javax.swing.SwingUtilities;

import sb.task.DeleteBookTask;
import sb.util.ProgressIndicator;

public class LbDeleteBookTask extends DeleteBookTask
{
  private final LibraryBrowser browser;

  public LbDeleteBookTask(LibraryBrowser browser, Collection<String> bookCodes, ProgressIndicator progressIndicator) {
    super(bookCodes, progressIndicator);
    this.browser = browser;
  }

  @Override
  protected void finished() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        for (String bookCode : deletedBookCodes) {
          browser.getResultPane().getResultPaneModel().removeRecord(bookCode);
        }
        browser.fireBooksDeleted(deletedBookCodes);
        browser.getHistory().clear();
        browser.refresh(false);
      }
    });
  }
}
