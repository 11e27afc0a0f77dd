/*
 * Writes books into an export file through SEFWriter, either as a progress-reporting background
 * task or through static export methods that run on the caller's thread. The task path runs doTask
 * and exportBooks, then validates the written file inside a transaction. The static path saves a
 * new or dirty book first, persists its parent metadata chain, writes the book and validates the
 * file. When writing fails with an exception, both paths delete the destination file.
 */
package sb.task;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import sb.dao.BookMetadataDao;
import sb.dao.DaoManager;
import sb.exim.ExportException;
import sb.exim.SEFWriter;
import sb.model.BookMetadata;
import sb.model.Selnovik;
import sb.ui.exim.ExportFileUI;
import sb.util.ExceptionHandler;
import sb.util.ProgressIndicator;
import sb.util.bundle.LocaleBundle;

import sun.awt.shell.ShellFolder;

public class ExportBooksTask extends AbstractTask {
  private File destFile;
  protected Collection<Selnovik> shellbooks;
  protected Collection<Selnovik> unsavedShellbooks;

  public ExportBooksTask(File f, Collection<Selnovik> shellbooks,
                         ProgressIndicator indicator)
  {
    // With an empty unsaved collection, every book is written as saved.
    this(f, shellbooks, indicator, new LinkedList<Selnovik>());
  }

  public ExportBooksTask(File f, Collection<Selnovik> shellbooks,
                         ProgressIndicator indicator, Collection<Selnovik> unsavedShellbooks)
  {
    super("", indicator);
    this.destFile = f;
    this.shellbooks = shellbooks;
    this.unsavedShellbooks = unsavedShellbooks;
    String message = MessageFormat.format(LocaleBundle.loadText("sb.ui.exim.ExportTask.ExportTo"),
        destFile.getName());
    indicator.setTitle(message);
    indicator.setText("");
    indicator.setMaximum(calculateTaskLength());
    indicator.setDelay(0);
  }

  /**
   * Calculate the length of the long-running task.
   *
   * @return the value for the length of the long-running task
   */
  public int calculateTaskLength()
  {
    // Books times SEFWriter's per-book length; for 4 books and a per-book length of 25 the maximum
    // is 100.
    return shellbooks.size() * SEFWriter.getTaskLength();
  }

  protected Object doTask()
  {
    try
    {
      exportBooks();
    }
    catch (Throwable ee)
    {
      // Any failure escaping exportBooks removes the partly written file before the error is
      // reported.
      destFile.delete();
      ExceptionHandler.handle("Error while exporting", ee);
    }
    return null;
  }

  private void exportBooks()
  {
    try
    {
      final SEFWriter efw = new SEFWriter(destFile.getAbsolutePath(), indicator);
      try
      {
        for (final Selnovik selnovik : shellbooks)
        {
          try
          {
            // A book is written as saved unless the caller listed it in unsavedShellbooks.
            boolean isSaved = !unsavedShellbooks.contains(selnovik);
            efw.addBook(selnovik, isSaved);
          }
          catch (ExportException ee)
          {
            // An export error on one book stops the loop, so later books are not written.
            JOptionPane.showMessageDialog(indicator.getProgressDialog().getOwner(),
                "Unexpected error exporting: " + selnovik.getTitle() + ee);
            destFile.delete();
            break;
          }
        }
      }
      finally
      {
        // Closing in finally releases the writer whether the loop ends normally or after an error.
        efw.close();
      }
      DaoManager.startTransaction();
      // Validation runs after close and inside its own transaction.
      efw.validate();
      DaoManager.commitTransaction();
    }
    catch (IOException ex)
    {
      JOptionPane.showMessageDialog(indicator.getProgressDialog().getOwner(),
          LocaleBundle.loadText("sb.ui.exim.ExportTask.ExportIOException") + ex.getMessage());
    }
  }

  /**
   * Exports book to sef export directory in default win
   * file chooser folder
   */
  public static File export(final Selnovik selnovik) {
    // The file name comes from ExportFileUI for the book's metadata. The file goes in a "Selnovik
    // Exports" folder under the platform file chooser's default folder, which is created when
    // missing.
    String defaultTitle = ExportFileUI.getDefaultFileTitle(selnovik.getBookMetadata(), false);

    final File exportsDir = new File(
        (File)ShellFolder.get("fileChooserDefaultFolder"), "Selnovik Exports");
    if (!exportsDir.exists()) {
      exportsDir.mkdirs();
    }
    final File destFile = new File(exportsDir, defaultTitle);
    export(selnovik, destFile);
    return destFile;
  }

  public static void export(final Selnovik selnovik, final File destFile)
  {
    try
    {
      // A book with no id or with unsaved changes is saved first; run() is called directly, so the
      // save finishes on this thread before writing starts.
      if (selnovik.getId() == null || selnovik.isDirty())
      {
        new SaveBookTask(selnovik, null).run();
      }
      final boolean started = DaoManager.startTransaction();
      final SEFWriter efw = new SEFWriter(destFile.getAbsolutePath());
      try
      {
        initializeBook(selnovik);
        efw.addBook(selnovik, false);
        Logger.getLogger(ExportBooksTask.class).debug("Exported " + destFile);
      }
      catch (ExportException ee)
      {
        // Wrapping the export error as an IOException lets the single catch below delete the file,
        // roll back and log for both kinds of failure. Nothing is rethrown, so callers learn of a
        // failure only from the log.
        throw (IOException) new IOException("Error exporting " + destFile).initCause(ee);
      }
      finally
      {
        efw.close();
      }
      efw.validate();
      DaoManager.commitTransaction(started);
    }
    catch (IOException ex)
    {
      destFile.delete();
      DaoManager.rollbackTransaction();
      Logger.getLogger(ExportBooksTask.class).error("", ex);
    }
  }

  private static void initializeBook(final Selnovik selnovik)
  {
    final BookMetadataDao metadataDao = DaoManager.getBookMetadataDao();
    // The walk starts at the parent of the book's own metadata and makes each ancestor persistent
    // in the transaction opened by the caller, stopping at the first metadata whose parent is
    // null.
    BookMetadata metadata = selnovik.getBookMetadata().getParentBookMetadata();
    while (metadata != null)
    {
      metadataDao.makePersistent(metadata);
      metadata = metadata.getParentBookMetadata();
    }
  }
}
