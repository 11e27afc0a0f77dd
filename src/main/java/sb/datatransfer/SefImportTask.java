/*
 * Imports files through the library browser's import task, reporting progress on the browser's
 * indicator, and when the task finishes opens the imported books in the editor by their
 * import-item identifiers.
 */
package sb.datatransfer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import sb.ui.editor.Editor;
import sb.ui.exim.ImportItem;
import sb.ui.lb.LBImportTask;

public class SefImportTask extends LBImportTask {
    private final Editor editor;
    
    public SefImportTask(Editor editor, List<File> files) {
        super(editor.getLibraryBrowser(), files,editor.getLibraryBrowser().getProgressIndicator());
        this.editor = editor;
    }
    
    protected void finished() {
        // The parent's finishing step runs before the books are opened.
        super.finished();
        List<String> ids = new ArrayList<String>();
        for(ImportItem item : importItems)
            ids.add(item.identifier);
        editor.openBooks(ids);
    }

}
