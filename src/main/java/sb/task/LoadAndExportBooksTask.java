/*
 * Loads books from the database by code and writes them all into one export file on a background
 * thread, reporting progress through the indicator given to SEFWriter. iterateBookCodes owns the
 * single writer: it calls loadAndExportBook for each code, then closes the writer and validates
 * the file. doTask turns escaping errors into a deleted file plus a dialog or an exception-handler
 * report. When the excludeExistingData flag is set before the task runs, each book is written with
 * the hashes the book DAO reports as excluded.
 */
package sb.task;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import sb.dao.DaoManager;
import sb.exim.ExportException;
import sb.exim.SEFWriter;
import sb.model.Selnovik;
import sb.util.ExceptionHandler;
import sb.util.ProgressIndicator;
import sb.util.bundle.LocaleBundle;

public class LoadAndExportBooksTask extends AbstractTask {
  private File destFile;
  private Collection<String> bookCodes;
  /**
   * Holds the book most recently loaded, so an error message can name it by title.
   */
  private Selnovik selnovik;
  /**
   * Defaults to false, which passes an empty exclusion list for every book.
   */
  private boolean excludeExistingData;
  
  public LoadAndExportBooksTask(File f, Collection<String> bookCodes,
                                ProgressIndicator indicator)
  {
    super("LoadAndExportBooksTask", indicator);
    Logger.getLogger(getClass()).debug("LoadAndExportBooksTask.constructor");
    this.destFile = f;
    this.bookCodes = bookCodes;
    String message = MessageFormat.format(LocaleBundle.loadText("sb.ui.exim.ExportTask.ExportTo"),
        destFile.getName());
    indicator.setTitle(message);
    indicator.setMaximum(calculateTaskLength());
    Logger.getLogger(getClass()).debug("LoadAndExportBooksTask.constructor end");
  }

  /**
   * Calculate the length of the long-running task.
   *
   * @return the value for the length of the long-running task
   */
  public int calculateTaskLength()
  {
    // Books times SEFWriter's per-book length; for example, 3 codes with a per-book length of 20
    // give a maximum of 60.
    return bookCodes.size() * SEFWriter.getTaskLength();
  }

  protected Object doTask()
  {
    Logger.getLogger(getClass()).debug("LoadAndExportBooksTask.doTask");
    try {
      iterateBookCodes();
    } catch (IOException ex) {
      // Both catches delete the destination file. An IO error gets a localized dialog with its
      // message, and anything else goes to the exception handler.
      destFile.delete();
      JOptionPane.showMessageDialog(indicator.getProgressDialog().getOwner(),
          LocaleBundle.loadText("sb.ui.exim.ExportTask.ExportIOException") + ex.getMessage());
    } catch (Throwable t) {
      destFile.delete();
      ExceptionHandler.handle("Error while exporting", t);
    }

    Logger.getLogger(getClass()).debug("LoadAndExportBooksTask.doTask end");
    return null;
  }

  @Override
  protected void finished() {
    Logger.getLogger(getClass()).debug("LoadAndExportBooksTask.finished");
  }

  private void iterateBookCodes() throws IOException {
    Logger.getLogger(getClass()).debug("LoadAndExportBooksTask.iterateIds");
    SEFWriter efw = new SEFWriter(destFile.getAbsolutePath(), indicator);
    String currBookCode = null;
    try {
      for (String bookCode : bookCodes)
      {
        // The current code is kept so an error message can still name the book when none was
        // loaded.
        currBookCode = bookCode;
        Logger.getLogger(getClass()).debug("LoadAndExportBooksTask.iterateIds: " + bookCode);
        loadAndExportBook(bookCode, efw);
      }
      // The file is closed before validation, which runs in its own transaction. A validation
      // error shows the invalid-file-name message and deletes the file.
      efw.close();
      try {
        DaoManager.startTransaction();
        efw.validate();
        DaoManager.commitTransaction();
      } catch (ExportException e) {
        error(LocaleBundle.loadText("sb.task.LoadAndExportBooksTask.invalidFileName"));
      }
    }
    catch (ExportException ee)
    {
      // Falls back to the code when the last lookup found no book.
      String bookMsg = selnovik != null ? selnovik.getTitle() : currBookCode;
      efw.close();
      error("Unexpected error exporting: " + bookMsg + " Exception Info: " + ee);
    }
    finally
    {
      // Close runs again here to cover every exit; an error from a writer already closed above is
      // caught and only logged at debug level.
      try
      {
        efw.close();
      }
      catch (Throwable t)
      {
        Logger.getRootLogger().debug("failed to close sefwriter or already closed");
      }
    }
  }
  
  private void loadAndExportBook(String bookCode, SEFWriter efw) throws IOException
  {
    Logger.getLogger(getClass()).debug("LoadAndExportBooksTask.loadAndExportBook Before Load");
    List<String> excludedHashes;
    // Excluded hashes are read in a separate transaction only when the flag is set; otherwise an
    // empty list excludes nothing.
    if (excludeExistingData) {
      DaoManager.startTransaction();
      excludedHashes = DaoManager.getBookDao().getExcludedHashes(bookCode);
      DaoManager.commitTransaction();
    } else {
      excludedHashes = new LinkedList<String>();
    }
    
    DaoManager.startTransaction();
    // Loading and writing share one transaction, so the book is loaded and written before the
    // commit. A code with no book is skipped without error.
    selnovik = DaoManager.getBookDao().findByBookCodeInitialized(bookCode);
    Logger.getLogger(getClass()).debug("LoadAndExportBooksTask.loadAndExportBook After Load");
    if (selnovik != null)
    {
      Logger.getLogger(getClass()).debug("LoadAndExportBooksTask.loadAndExportBook before write");
      efw.addBook(selnovik, true, excludedHashes);
      Logger.getLogger(getClass()).debug("LoadAndExportBooksTask.loadAndExportBook after write");
    }
    DaoManager.commitTransaction();
  }

  private void error(String msg) {
    destFile.delete();
    // The dialog is owned by the progress dialog and uses the error message type with no title.
    JOptionPane.showMessageDialog(indicator.getProgressDialog(), msg, null, JOptionPane.ERROR_MESSAGE);
  }

  public boolean isExcludeExistingData() {
    return excludeExistingData;
  }

  public void setExcludeExistingData(boolean excludeExistingData) {
    this.excludeExistingData = excludeExistingData;
  }
}
