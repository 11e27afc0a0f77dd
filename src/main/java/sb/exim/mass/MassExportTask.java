/*
 * Exports every book in the database into one archive through SEFWriter, then writes "keys.sbk"
 * beside it with one signature per valid key. The constructor connects the database and collects
 * all book codes, so the task length is known before run. run exports the books and then the keys.
 * Every error report deletes the target file, and an unattended run ends the JVM when done.
 */
package sb.exim.mass;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import sb.dao.DaoManager;
import sb.exim.ExportException;
import sb.exim.SEFWriter;
import sb.model.Key;
import sb.model.Selnovik;
import sb.util.ProgressListener;
import sb.util.bundle.LocaleBundle;
import sb.util.db.Database;

public class MassExportTask extends LegacyTask {
    protected Collection<String> bookCodes = new ArrayList<String>();
    protected Selnovik selnovik;
    /**
     * When true, run calls System.exit(0) after finishing.
     */
    private boolean unattended; // running from console

    public MassExportTask(File f) {
        this(f, null);
    }

    /**
     * The first empty transaction only opens the connection. Book codes are read in a second one,
     * and each book is loaded again by code at export time.
     */
    public MassExportTask(File f, ProgressListener h) {
        super(f, h);

        fireMessage(LocaleBundle.getText("sb.task.ImportTask.DBSetUp"));
        Database db = sb.Selnovik.setupDatabase(null);
        DaoManager.setDatabase(db);
        DaoManager.startTransaction();
        // initialize DB connection
        DaoManager.commitTransaction();

        DaoManager.startTransaction();
        List<Selnovik> shellbooks = DaoManager.getBookDao().findAll();
        for (Selnovik b : shellbooks)
            bookCodes.add(b.getBookCode());
        DaoManager.commitTransaction();
    }

    public int calculateTaskLength() {
        return bookCodes.size();
    }

    /**
     * exportBooks reports its own ExportExceptions instead of throwing them, so exportKeys still
     * runs afterwards. finished is called before any System.exit.
     */
    public void run() {
        try {
            exportBooks();
            exportKeys();
        } catch (Throwable e) {
            fireError(formatException(e));
        } finally {
            finished();
        }
        if (unattended)
            System.exit(0);
    }

    /** export all books from DB */
    private void exportBooks() throws IOException {
        // If the archive cannot be opened, the task is marked interrupted, the error is reported
        // and the method returns. The writer is closed before validate, so the reader sees a
        // complete file. The flag from startTransaction is handed back to commitTransaction in
        // finally. Error messages name the last loaded book by title, or by code if it was not
        // found.
        boolean started = false;
        SEFWriter sefw;
        String currBookCode = null;
        try {
            sefw = new SEFWriter(targetFile.getAbsolutePath());
        } catch (ExportException ee) {
            isInterrupted = true;
            fireError(formatException(ee));
            finished();
            return;
        }

        try {
            for (String bookCode : bookCodes) {
                if (isInterrupted)
                    break;
                currBookCode = bookCode;
                loadAndExportBook(bookCode, sefw);
            }
            sefw.close();
            started = DaoManager.startTransaction();
            try {
                sefw.validate();
            } catch (ExportException ee2) {
                fireError(formatException(ee2, LocaleBundle
                        .loadText("sb.task.LoadAndExportBooksTask.invalidFileName")));
            }
        } catch (ExportException ee) {
            String bookMsg = selnovik == null ? currBookCode : selnovik.getTitle();
            String message = "Unexpected error exporting: " + bookMsg;
            sefw.close();
            fireError(formatException(ee, message));
        } finally {
            DaoManager.commitTransaction(started);
            try {
                // This second close runs after any earlier one, and its exceptions are ignored.
                sefw.close();
            } catch (Throwable e) {
            }
        }
    }

    /** export keys necessary to decrypt library */
    private void exportKeys() throws IOException {
        // Each signature ends with a newline. createNewFile does nothing if the file exists, and
        // FileWriter then replaces its content. A failure is reported through fireError, which
        // also deletes the archive.
        boolean started = DaoManager.startTransaction();
        FileWriter writer = null;
        try {
            StringBuffer buffer = new StringBuffer();
            List<Key> keys = DaoManager.getKeyDao().findAllValid();
            for (Key key : keys) {
                buffer.append(key.getSignature()).append('\n');
            }
            File sbkFile = new File(targetFile.getParentFile(), "keys.sbk");
            sbkFile.createNewFile();
            writer = new FileWriter(sbkFile);
            writer.write(buffer.toString());
            writer.flush();
        } catch (Exception e) {
            fireError(formatException(e));
        } finally {
            if (writer != null)
                writer.close();
            DaoManager.commitTransaction(started);
        }
    }

    /** load a book from DB and add it to the export file */
    private void loadAndExportBook(String bookCode, SEFWriter efw) throws IOException {
        // Each book is loaded and written in its own transaction. A code whose book is no longer
        // found is skipped without a message. The selnovik field is updated for error reporting.
        DaoManager.startTransaction();
        selnovik = DaoManager.getBookDao().findByBookCodeInitialized(bookCode);
        if (selnovik != null) {
            fireMessage(LocaleBundle.getText("sb.exim.mass.MassExportPanel.msgExporting") + " \""
                    + selnovik.getTitle() + '"');
            efw.addBook(selnovik);
            fireMessage(LocaleBundle.getText("sb.exim.mass.MassExportPanel.msgExported") + " \""
                    + selnovik.getTitle() + '"');

        }
        DaoManager.commitTransaction();
    }

    /**
     * Deletes the target archive on every error report, including errors raised after all books
     * were written.
     */
    @Override
    protected void fireError(String msg) {
        targetFile.delete();
        super.fireError(msg);
    }

    /**
     * Same count as calculateTaskLength: one step per book code.
     */
    @Override
    public int getTaskLength() {
        return bookCodes.size();
    }

    public boolean isUnattended() {
        return unattended;
    }

    public void setUnattended(boolean b) {
        this.unattended = b;
    }

}
