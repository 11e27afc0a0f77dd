package sb.ui.lb;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import sb.task.AbstractTask;
import sb.ui.exim.ImportItem;
import sb.ui.exim.LoadMetadataTask;
import sb.ui.exim.SelectBooksDialog;
import sb.util.ProgressIndicator;

/**
 * Controller class for the Import task.
 * Loads metadata from the given file(s), lets the user select books to import
 * and how to handle duplicate books, then imports books from file(s).
 */
public class LBImportTask extends AbstractTask
{
  private static boolean rethrowExceptions = false;

  protected final LibraryBrowser lb;
  protected List<ImportItem> importItems;
  protected final List<File> files;

  public LBImportTask(LibraryBrowser lb, List<File> files, ProgressIndicator progressIndicator) {
    // This title is not looked up from the locale bundle.
    super("Loading Metadata", progressIndicator);

    this.files = files;
    this.lb = lb;
    
    Logger.getLogger(getClass()).debug("Instantiating LBImportTask");
  }

  @Override
  protected Object doTask() {
    Logger.getLogger(getClass()).debug("LBImportTask.doTask");
    LoadMetadataTask metadataTask = new LoadMetadataTask(indicator, indicator.getProgressDialog(), files);
    metadataTask.run();
    importItems = metadataTask.getImportItems();
    return importItems;
  }

  @Override
  protected void finished() {
    Logger.getLogger(getClass()).debug("LBImportTask.finished");
    // Nothing was loaded, so no selection dialog or import is shown.
    if (importItems.isEmpty()) {
      return;
    }

    showMetadataDialog();

    startImportTask();
  }

  public void showMetadataDialog() {
    Logger.getLogger(getClass()).debug("LBImportTask.showMetadataDialog");
    SelectBooksDialog dlg = new SelectBooksDialog(lb, importItems);
    // The list is cleared after the dialog takes it, and refilled only on OK; any other choice
    // leaves it empty so startImportTask does nothing.
    importItems.clear();
    if (dlg.getChoice() == 0) {  // OK
      importItems.addAll(dlg.getBookSelections());
    }
  }

  private void startImportTask() {
    Logger.getLogger(getClass()).debug("LBImportTask.startImportTask importItems.size = "+importItems.size());

    if (importItems.isEmpty()) {
      return;
    }
    
    // Items are grouped by source file so ImportTask opens each file once; within a file,
    // selection order is kept.
    Map<File, List<ImportItem>> importItemsByFile = new HashMap<File, List<ImportItem>>();
    for(ImportItem importItem : importItems) {
    	if(importItemsByFile.get(importItem.file) == null) {
    		importItemsByFile.put(importItem.file, new LinkedList<ImportItem>());
    	}
    	importItemsByFile.get(importItem.file).add(importItem);
    }

    ImportTask importTask = new ImportTask(importItemsByFile, indicator, lb);
    // Runs the import using this task's progress indicator.
    importTask.run();
  }

  /**
   * @return true if exceptions during import of an individual book will be
   *         rethrown
   */
  public boolean isRethrowExceptions() {
    return rethrowExceptions;
  }

  /**
   * @param rethrowExceptions
   *          true if exceptions during import should be rethrown, false
   *          otherwise.
   */
  public static void setRethrowExceptions(boolean rethrowExceptions) {
    LBImportTask.rethrowExceptions = rethrowExceptions;
    // Also passes the setting on to metadata loading; ImportTask keeps its own separate flag.
    LoadMetadataTask.setRethrowExceptions(rethrowExceptions);
  }
}
