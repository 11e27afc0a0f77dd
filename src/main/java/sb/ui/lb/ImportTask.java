/*
 * Imports chosen books from their source files into the database, one file at a time, and then
 * updates the library browser. doImport opens an SEFReader for each file and hands that file's
 * items to importItems. importItems checks each book code for an existing book and asks via prompt
 * whether to replace, skip or cancel. Each delete and import runs in its own transaction. The
 * codes of deleted and imported books collect in two lists, which finished later replays into the
 * result pane on the Swing event thread.
 */
package sb.ui.lb;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.io.File;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipException;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

import sb.biz.BookDeleter;
import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.exim.ImportException;
import sb.exim.IncompatibleVersionException;
import sb.exim.MetadataReader;
import sb.exim.MissingDataException;
import sb.exim.PublishedDraftException;
import sb.exim.SEFReader;
import sb.model.BookMetadata;
import sb.model.Selnovik;
import sb.model.SelnovikUser;
import sb.task.AbstractTask;
import sb.ui.exim.ImportItem;
import sb.util.ProgressIndicator;
import sb.util.bundle.LocaleBundle;
import sb.widget.WidgetManager;

/**
 * Imports the selected books from their files into the library, asking the
 * user how to handle books that already exist, and updates the library browser.
 */
public class ImportTask extends AbstractTask
{
  /**
   * Answers from the duplicate-book dialog; the two ALL variants set the replaceAll and skipAll
   * flags so that later duplicates are handled without another prompt.
   */
  enum IMPORT_OPTION
  {
    CANCEL,
    REPLACE,
    SKIP,
    REPLACEALL,
    SKIPALL,
  }

  protected static final String title = LocaleBundle.loadText("sb.task.ImportTask.Title");
  private static final String pattern = LocaleBundle.loadText("sb.task.ImportTask.Importing");
  private static final Format importMessage = new MessageFormat(pattern);
  /**
   * Shared by every instance; when true, per-book and per-file failures are thrown as
   * ImportException instead of only being shown in an error dialog.
   */
  private static boolean rethrowExceptions = false;

  /**
   * Codes of books removed to make way for a replacement; a code is taken out again when its
   * replacing import fails and the transaction is rolled back.
   */
  private final Collection<String> deletedIds = new LinkedList<String>();

  protected final Map<File, List<ImportItem>> importItemsByFile;
  private File currentFile;
  /**
   * Reader for currentFile, reassigned on each pass of the file loop and closed in its finally
   * block; importBook reads each book through it.
   */
  private SEFReader reader;
  private boolean replaceAll;
  private boolean skipAll;
  /**
   * Codes whose import returned without an exception, in import order; finished adds them to the
   * result pane and selects them.
   */
  protected final List<String> importedIds = new LinkedList<String>();
  private final LibraryBrowser lb;

  public ImportTask(Map<File, List<ImportItem>> importItemListMap, ProgressIndicator progressIndicator, LibraryBrowser lb) {
    super(title, progressIndicator);

    Logger.getLogger(getClass()).debug("ImportTask.constructor");

    this.importItemsByFile = importItemListMap;
    this.lb = lb;
    indicator.setButtonVisible(true);
    // One step per book plus one; for two files holding 3 and 2 books, calculateTaskLength gives 5
    // and the maximum becomes 6.
    indicator.setMaximum(calculateTaskLength() + 1);
    indicator.setTitle(title);
    indicator.setText(title);

    Logger.getLogger(getClass()).debug("Task progress: " + progressIndicator.getValue());
    Logger.getLogger(getClass()).debug("Task length: " + progressIndicator.getMaximum());
  }

  @Override
  public int calculateTaskLength() {
    int length = 0;

    for(List<ImportItem> importItems : importItemsByFile.values()) {
      length += importItems.size();
    }

    return length;
  }

  @Override
  protected Object doTask() {
    Logger.getLogger(getClass()).debug("ImportTask.doTask");
    return doImport();
  }

  private Object doImport() {
    Logger.getLogger(getClass()).debug("ImportTask.doImport");

    // Reset at the start of a run but not between files, so a replace-all or skip-all answer also
    // covers duplicates found in later files.
    replaceAll = false;
    skipAll = false;

    for (File file : importItemsByFile.keySet()) {
      currentFile = file;
      List<ImportItem> importItems = importItemsByFile.get(currentFile);
      try {
        reader = new SEFReader(currentFile);
        importItems(importItems);
      } catch (ImportException ie) {
        // In case this is a corrupted file
        if (ie.getCause() instanceof ZipException) {
          // A ZipException cause marks an unreadable archive, so the user is told and the loop
          // goes on to the next file; any other ImportException leaves doImport and no further
          // files are read.
          String errorMsg = currentFile.getName() + " \n" + LocaleBundle.loadText("sb.task.ImportTask.corruptFile");
          showError(ie, errorMsg);
        } else {
          throw ie;
        }
      } catch (Throwable throwable) {
        // Any other failure while opening or reading the file is shown to the user, and the loop
        // moves on to the next file unless rethrowExceptions asks for it to be thrown.
        String errorMsg = currentFile.getName() + " \n" + LocaleBundle.loadText("sb.task.ImportTask.InvalidFile");
        if(rethrowExceptions) {
          throw new ImportException(errorMsg, throwable);
        }
        showError(throwable, errorMsg);
      } finally {
        if (reader != null) {
          reader.close();
        }
      }
    }

    return reader;
  }

  private void importItems(Iterable<ImportItem> importItems) throws ImportException {
    boolean replace;
    boolean exists;
    for(ImportItem importItem : importItems) {
      // Checked before each book, so a stop request ends this file's list; each later file then
      // also stops at its first item.
      if(indicator.isStopped()) {
        break;
      }

      // Incremented before the duplicate check, so skipped and cancelled books also advance the
      // bar.
      indicator.increment();

      // See if the book already exists in the db.
      // If the given book exists, start a dialogue:
      // If there are multiple books to import, allow the user to check a
      // box that applies the current selection to all remaining books.
      replace = false;
      // The existence check runs in its own short transaction, which is committed before any
      // dialog is shown.
      DaoManager.startTransaction();
      exists = DaoManager.getBookDao().existsByBookCode(importItem.identifier);
      DaoManager.commitTransaction();

      if (exists) {
        //  Get options - replace, skip, or cancel.
        IMPORT_OPTION retval;
        if (skipAll) {
          // If the user has previously checked the skip all box, no need to prompt them.
          continue;
        } else if (!replaceAll) {
          // If they haven't previously selected replace or skip all, prompt them.
          retval = prompt(importItem, importItem.title);
          // Cancel only leaves this file's list; doImport then continues with the next file.
          if (retval == IMPORT_OPTION.CANCEL) {
            return;     // Cancel
          } else if (retval == IMPORT_OPTION.SKIP) {
            continue;     // Skip just this book.
          } else if (retval == IMPORT_OPTION.SKIPALL) {
            skipAll = true;
            continue; // Skip all other duplicates.
          }

          if (retval == IMPORT_OPTION.REPLACEALL) {
            replaceAll = true;
          }
          if (retval == IMPORT_OPTION.REPLACE) {
            replace = true;
          }
        }
        // Only replace if either 'replace all' was chosen, or
        // the user clicked 'Replace' for just this book.
        if(replaceAll || replace) {
	        try {
	        	DaoManager.startTransaction();
	          // importBook shows most errors itself instead of throwing, so a longer importedIds
	          // is the only sign that the new copy went in; if it is not longer, the rollback also
	          // undoes deleteBook and the old book stays.
	          int importedBefore = importedIds.size();
	          deleteBook(importItem);
	          importBook(importItem);
	          if (importedIds.size() > importedBefore) {
	            DaoManager.commitTransaction();
	          } else {
	            // The new copy was not imported, so the old book is kept.
	            DaoManager.rollbackTransaction();
	            // Undoes the record made by deleteBook, so that finished does not remove a book
	            // that the rollback kept.
	            deletedIds.remove(importItem.identifier);
	          }
	        } catch(Exception e) {
	          DaoManager.rollbackTransaction();
	          throw new ImportException(e);
	        }
        }
      } else {
        // A new book needs no prompt and is imported in its own transaction; an exception that
        // escapes importBook rolls it back and ends the whole run as an ImportException.
        try {
        	DaoManager.startTransaction();
          importBook(importItem);
          DaoManager.commitTransaction();
        } catch(Exception e) {
          DaoManager.rollbackTransaction();
          throw new ImportException(e);
        }
      }
    }
  }

  /**
   * Runs inside the caller's transaction. It finds the stored book, calls removeRob with its code
   * on the active user and saves the user, deletes the book, and records the code for finished.
   */
  protected void deleteBook(ImportItem importItem) {
    Logger.getLogger(getClass()).debug("ImportTask.deleteBook " + importItem.file);
    Selnovik selnovik = DaoManager.getBookDao().findByBookCode(importItem.identifier);

    SelnovikUser user = UserManager.getActiveUser();
    user.removeRob(importItem.identifier);
    DaoManager.getUserDao().makePersistent(user);

    BookDeleter.delete(selnovik);
    deletedIds.add(importItem.identifier);
  }

  private void importBook(ImportItem importItem) throws ImportException {
    Logger.getLogger(getClass()).debug("ImportTask.importBook " + importItem.file);
    Logger.getLogger(getClass()).debug("Progress Dialog visible: "+indicator.isVisible());

    String[] bookTitle = {importItem.title};
    indicator.setText(importMessage.format(bookTitle));
    try {
      // The code is added to importedIds only when this call returns normally; version,
      // published-draft and missing-data failures are only shown to the user, whatever
      // rethrowExceptions holds.
      reader.importBook(importItem.identifier);
      importedIds.add(importItem.identifier);
    } catch (IncompatibleVersionException e) {
      String errorMsg = LocaleBundle.loadText("sb.task.ImportTask.VersionError") + ": \n" + bookTitle[0];
      showError(e, errorMsg);
    } catch (PublishedDraftException pde) {
      String errorMsg = LocaleBundle.loadText("sb.task.ImportTask.PublishedDraft") + ": \n" + bookTitle[0];
      showError(pde, errorMsg);
    } catch (MissingDataException mde) {
      String errorMsg = LocaleBundle.loadText("sb.task.ImportTask.MissingDataError") + ": \n" + bookTitle[0];
      showError(mde, errorMsg);
    } catch (ImportException importException) {
      if (rethrowExceptions) {
        throw importException;
      }
      String errorMsg = currentFile.getName() + "-\n" + bookTitle[0] + '\n' + LocaleBundle.loadText("sb.task.ImportTask.InvalidFile");
      showError(importException, errorMsg);
    } catch (Throwable throwable) {
      String errorMsg = currentFile.getName() + "-\n" + importItem.title + '\n' + LocaleBundle.loadText("sb.task.ImportTask.InvalidFile");
      Logger.getRootLogger().error("Error Importing " + importItem.identifier, throwable);
      if(rethrowExceptions) {
        throw new ImportException(errorMsg, throwable);
      }
      showError(throwable, errorMsg);
    }

    Logger.getLogger(getClass()).debug("Progress Dialog visible: " + indicator.isVisible());
  }

  private void showError(Throwable importException, String errorMsg) {
    Logger.getLogger(ImportTask.class).debug("Error while importing.  Dialog shown to user.", importException);
    // Parented to the progress dialog so it appears in front of it; the call blocks until the user
    // closes the message.
    JOptionPane.showMessageDialog(indicator.getProgressDialog(), errorMsg, title, JOptionPane.ERROR_MESSAGE);
  }

  private IMPORT_OPTION prompt(ImportItem importItem, String localTitle) {

    // Stays SKIP when the dialog is closed without pressing a button, because showOptionDialog
    // then returns CLOSED_OPTION.
    IMPORT_OPTION result = IMPORT_OPTION.SKIP;

    MetadataReader metadataReader = null;
    try {
      DaoManager.startTransaction();
      metadataReader = new MetadataReader(importItem.file);
      metadataReader.setSefBacked(true);   //we're reading from encrypted archive
      BookMetadata fileBM = metadataReader.read(importItem.identifier);
      // Replacing a published book with a draft from the file is refused with a warning and
      // answered as SKIP; the apply-to-all box is not offered on this path.
      if (!fileBM.isPublished()) {  //only block if the to-be-imported book is also a draft
        Selnovik b = DaoManager.getBookDao().findByBookCode(importItem.identifier);
        if (b.isPublished()) {
          String dialogTitle = LocaleBundle.loadText("sb.task.ImportTask.DeleteTitle");
          String mess = LocaleBundle.loadText("sb.task.ImportTask.cantReplacePublished");
          JOptionPane.showMessageDialog(indicator.getProgressDialog(), mess, dialogTitle, JOptionPane.WARNING_MESSAGE);
          return IMPORT_OPTION.SKIP;
        }
      }
      
      String dialogTitle = LocaleBundle.loadText("sb.task.ImportTask.DeleteTitle");
      String message = LocaleBundle.loadText("sb.task.ImportTask.PromptForDelete");

      String fMessage = createMessage(importItem, localTitle, message);
      JPanel msgPanel = WidgetManager.getPanel();
      msgPanel.setLayout(new GridLayout(2, 1));

      JLabel label = WidgetManager.getLabel();
      label.setText(fMessage);
      msgPanel.add(label);

      JCheckBox checkbox = WidgetManager.getCheckBox("sb.task.ImportTask.applyToAll");
      msgPanel.add(checkbox);

      String replaceBtn = LocaleBundle.loadText("btn.Default.Replace");
      String skipBtn = LocaleBundle.loadText("sb.task.ImportTask.skip");
      String cancelBtn = LocaleBundle.loadText("btn.Default.Cancel");
      Object[] opts = {replaceBtn, skipBtn, cancelBtn};
      // Button indexes follow the order of opts: 0 is replace, 1 is skip and 2 is cancel, with
      // skip as the default choice.
      int button = JOptionPane.showOptionDialog(indicator.getProgressDialog(), msgPanel, dialogTitle, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, opts, skipBtn);

      if (button == 2) {  // cancel
        result = IMPORT_OPTION.CANCEL;
      } else if (button == 1) {// skip this book (OR skip all)
        // A checked box turns skip or replace into its all-books variant.
        result = checkbox.isSelected() ? IMPORT_OPTION.SKIPALL : IMPORT_OPTION.SKIP;
      } else if (button == 0) {    // replace
        result = checkbox.isSelected() ? IMPORT_OPTION.REPLACEALL : IMPORT_OPTION.REPLACE;
      }
    } finally {
    	// Commits on every exit path, including the early SKIP return and exceptions, so the
    	// transaction opened at the top is always closed.
    	DaoManager.commitTransaction();
      if(null != metadataReader) {
        metadataReader.close();
      }
    }

    return result;
  }//end prompt() method

  private static String createMessage(ImportItem importItem, String localTitle, String message) throws HeadlessException {
    Font f = (Font) UIManager.get("OptionPane.font");
    FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(f);

    int messageWidth = fm.stringWidth(message);
    String it = importItem.title;
    String lt = localTitle;
    int titleWidth = fm.stringWidth(it);
    int localWidth = fm.stringWidth(lt);
    int len = Math.max(it.length(), lt.length());
    // The limit is two-thirds of the usable screen width, so a 1200-pixel-wide screen gives 800.
    // The titles are shortened only when the message pattern alone is wider than that. Each pass
    // cuts one character from both titles, starting from the longer title's length.
    int maxWidth = (int) (GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().width / 1.5);
    if (messageWidth > maxWidth) {
      // Shorten both titles until the message fits or nothing is left to cut
      while (messageWidth + titleWidth + localWidth > maxWidth && len > 0) {
        len--;
        it = it.substring(0, Math.min(len, it.length()));
        lt = lt.substring(0, Math.min(len, lt.length()));
        titleWidth = fm.stringWidth(it);
        localWidth = fm.stringWidth(lt);
      }
    }
    // "..." is appended to both titles even when nothing was cut; they fill placeholders 0 and 1
    // of the pattern.
    Object[] formatArgs = {it + "...", lt + "..."};
    return MessageFormat.format(message, formatArgs);
  }

  /**
   * @return true if exceptions during import of an individual book will be
   *         rethrown
   */
  public static boolean isRethrowExceptions() {
    return rethrowExceptions;
  }

  /**
   * @param rethrowExceptions
   *          true if exceptions during import should be rethrown, false
   *          otherwise.
   */
  public static void setRethrowExceptions(boolean rethrowExceptions) {
    ImportTask.rethrowExceptions = rethrowExceptions;
  }
  
  
  @Override
  protected void finished() {
    Logger.getLogger(getClass()).debug("ImportTask.finished()");
    Logger.getLogger(getClass()).debug("Progress Dialog visible: "+indicator.isVisible());
    super.finished();
    // The list updates run later on the Swing event thread, after super.finished.
    SwingUtilities.invokeLater(new Runnable(){
    	public void run(){
    		//remove the books that were deleted (books that were replaced)
        ResultPane rp = lb.getResultPane(); 
        Logger.getLogger(ImportTask.class).debug("Removing deleted books from LB");
        
        // Deleted records are removed before imported ones are added, so a replaced book, whose
        // code is in both lists, ends up present in the pane.
        for(String deletedId : deletedIds) {
        	rp.getResultPaneModel().removeRecord(deletedId);
        }

        lb.fireBooksDeleted(deletedIds);
        lb.refresh(false);

        // Add all the imported books to the LB
        Logger.getLogger(ImportTask.class).debug("Adding imported books to LB");
        for (String importedId : importedIds) {
        	DaoManager.startTransaction();
        	rp.getResultPaneModel().addRecord(importedId);
        	DaoManager.commitTransaction();
        }
        
        // Selects every imported book, replacements included, and then notifies listeners of the
        // imports.
        lb.getResultPane().selectBooks(importedIds);
        lb.fireBooksImported(importedIds);
    	}
    });
  }
}
