/*
 * Deletes a set of books by code on a background thread, one book at a time, reporting progress
 * through the task's indicator. doTask attaches the indicator to BookDeleter, deleteAll walks the
 * codes in their collection order, and deleteBook sets the per-book text before performing the
 * deletion. Codes that got through deletion collect in deletedBookCodes.
 */
package sb.task;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedList;

import sb.biz.BookDeleter;
import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.model.Selnovik;
import sb.model.SelnovikUser;
import sb.util.ProgressIndicator;
import sb.util.bundle.LocaleBundle;

public class DeleteBookTask extends AbstractTask {
  protected final Collection<String> bookCodes;
  public static final String title = LocaleBundle.loadText("sb.task.DeleteBookTask.Title");
  private static final String pattern = LocaleBundle.loadText("sb.task.DeleteBookTask.Deleting");
  protected final Collection<String> deletedBookCodes = new LinkedList<String>();

  public DeleteBookTask(final Collection<String> bookCodes, final ProgressIndicator progressIndicator)
  {
    super(title, progressIndicator);
    this.bookCodes = bookCodes;
    indicator.setMaximum(calculateTaskLength());
    indicator.setTitle(title);
  }

  public int calculateTaskLength()
  {
    // Each book contributes BookDeleter's per-book length, so three books with a per-book length
    // of 10 give a maximum of 30.
    return bookCodes.size() * BookDeleter.calculateLength();
  }

  protected Object doTask()
  {
    // The listener is removed in the finally block, so the indicator stays attached only while
    // this task deletes, even when a deletion throws.
    BookDeleter.addListener(indicator);
    try
    {
      deleteAll();
    }
    finally
    {
      BookDeleter.removeListener(indicator);
    }
    return null;
  }

  protected void deleteAll()
  {
    final SelnovikUser user = UserManager.getActiveUser();

    for (String bookCode : bookCodes)
    {
      // Stopping is checked only between books, so a book already started is finished before the
      // loop ends.
      if (indicator.isStopped())
        break;

      // The code is removed from the active user in its own committed transaction before the book
      // is looked up and deleted in a second one.
      DaoManager.startTransaction();
      DaoManager.getUserDao().makePersistent(user);
      user.removeRob(bookCode);
      DaoManager.commitTransaction();

      DaoManager.startTransaction();
      final Selnovik selnovik = DaoManager.getBookDao().findByBookCode(bookCode);
      deleteBook(selnovik);
      deletedBookCodes.add(bookCode);
      DaoManager.commitTransaction();
    }
  }

  protected void deleteBook(Selnovik selnovik)
  {
    // The localized pattern's first argument is filled with the book's title for the indicator
    // text.
    final MessageFormat message = new MessageFormat(pattern);
    final String[] bookName = new String[1];
    bookName[0] = selnovik.getBookMetadata().getTitle();
    indicator.setText(message.format(bookName));
    BookDeleter.delete(selnovik);
  }

  protected void finished()
  {
  }
}
