/*
 * Imports the books of an archive into the local database. The constructor prepares the database,
 * extracting "Database.zip" from the library directory when no database directory exists, and
 * reads the archive metadata into import items. Books without a layout go into invalidBooks
 * instead. run opens an SEFReader, imports each item (replacing books that already exist), then
 * imports "keys.sbk" from the archive's directory. finished deletes the archive only when every
 * item was imported and nothing was interrupted or invalid, and deletes the keys file once it has
 * been imported.
 */
package sb.exim.mass;

import com.selnovik.key.KeyManager;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipException;

import org.apache.log4j.Logger;

import sb.biz.BookDeleter;
import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.exim.ImportException;
import sb.exim.IncompatibleVersionException;
import sb.exim.MetadataReader;
import sb.exim.MissingDataException;
import sb.exim.SEFReader;
import sb.model.Selnovik;
import sb.model.SelnovikUser;
import sb.ui.exim.ImportItem;
import sb.util.Platform;
import sb.util.ProgressListener;
import sb.util.Unzip;
import sb.util.bundle.LocaleBundle;
import sb.util.db.Database;

/** asynchronous mass import */
public class MassImportTask extends LegacyTask {
    protected static final String title = LocaleBundle.loadText("sb.task.ImportTask.Title");
    protected static final String IMPORT_PATTERN = LocaleBundle.loadText("sb.task.ImportTask.Importing");
    protected static final String IMPORTED_PATTERN = LocaleBundle.loadText("sb.task.ImportTask.Imported");
    protected static final String DELETE_PATTERN = LocaleBundle.loadText("sb.task.ImportTask.Deleting");

    /**
     * Codes of books deleted for re-import; a code is removed again when its re-import is rolled
     * back.
     */
    protected final Collection<String> deletedIds = new LinkedList<String>();
    protected SEFReader reader;
    /**
     * Codes of books imported without error, compared with the item count in finished.
     */
    protected final List<String> importedIds = new LinkedList<String>();

    /** list of ImportItem objects retrieved from the archive */
    protected List<ImportItem> importItems;
    /**
     * Titles of books set aside for having no layout; stays null until the first one, so null
     * means none.
     */
    protected List<String> invalidBooks;
    protected boolean success; // import was successful
    private boolean keysImported; // keys file was imported

    public MassImportTask(File f, File libDir) {
        this(f, libDir, null);
    }

    /**
     * The database has to be set before readImportItems, which goes through DaoManager.
     */
    public MassImportTask(File f, File libDir, ProgressListener h) {
        super(f, h);
        setupDatabase(libDir);
        this.importItems = readImportItems();
    }

    /**
     * success is set only after books and keys are processed. importBook and importKeys report
     * their failures rather than throwing, so success means the loop completed, not that every
     * book imported. An ImportException caused by a ZipException is shown as a corrupt file, any
     * other ImportException is rethrown after the finally block, and all other Throwables are
     * shown as an invalid file.
     */
    public void run() {
        try {
            this.reader = new SEFReader(targetFile);
            importItems(importItems);
            importKeys();
            success = true;
            fireMessage(LocaleBundle.getText("sb.task.ImportTask.Success"));
        } catch (ImportException ie) {
            if (ie.getCause() instanceof ZipException) {
                String errorMsg = targetFile.getName() + ' '
                        + LocaleBundle.loadText("sb.task.ImportTask.corruptFile");
                showError(ie, errorMsg);
                return;
            }

            throw ie;
        } catch (Throwable t) {
            String errorMsg = targetFile.getName() + ' '
                    + LocaleBundle.loadText("sb.task.ImportTask.InvalidFile");
            showError(t, errorMsg);
            return;
        } finally {
            if (reader != null)
                reader.close();
            finished();
        }
    }

    @Override
    protected void finished() {
        super.finished();

        // delete file if everything succeeded
        if (success && !this.isInterrupted && invalidBooks == null
                && importedIds.size() == importItems.size())
            targetFile.delete();

        // delete keys file from original location
        File sbkFile = new File(targetFile.getParentFile(), "keys.sbk");
        if (keysImported && sbkFile.exists())
            sbkFile.delete();
    }

    @Override
    public int getTaskLength() {
        return importItems.size();
    }

    // import keys file, if present
    protected void importKeys() throws IOException {
        File sbkFile = new File(targetFile.getParentFile(), "keys.sbk");
        if (sbkFile.exists()) {
            try {
                KeyManager.importSBKFile(sbkFile);
                keysImported = true;
            } catch (Exception e) {
                String errorMsg = "Unable to import keys: " + sbkFile.getAbsolutePath();
                showError(e, errorMsg);
            }
        }
    }

    /** Import books into DB from import items */
    protected void importItems(List<ImportItem> items) throws ImportException {
        // load items one by one

        for (ImportItem importItem : items) {
            // Interruption is checked before each item, and items committed earlier remain. The
            // existence check runs in its own short transaction.
            if (this.isInterrupted)
                break;

            // see if book already exists in DB
            DaoManager.startTransaction();
            boolean bookExists = DaoManager.getBookDao().existsByBookCode(importItem.identifier);
            DaoManager.commitTransaction();

            if (bookExists) {
                // Delete and re-import share one transaction, so a failed import rolls back the
                // delete as well and the old book stays.
                DaoManager.startTransaction();
                // importBook never throws its failures, so a change in importedIds is the success
                // signal. For example, a size of 4 that becomes 5 commits the delete and import
                // together, while a size that stays 4 rolls both back and drops the code from
                // deletedIds.
                int importedBefore = importedIds.size();
                deleteBook(importItem);
                importBook(importItem);
                if (importedIds.size() > importedBefore) {
                    DaoManager.commitTransaction();
                } else {
                    DaoManager.rollbackTransaction();
                    deletedIds.remove(importItem.identifier);
                }
            }

            // book doesn't exist in DB yet
            else {
                // Committed whether or not importBook succeeded, since it reports errors through
                // showError.
                DaoManager.startTransaction();
                importBook(importItem);
                DaoManager.commitTransaction();
            }
        }
    }

    /**
     * Runs inside the caller's transaction. The active user's reference is removed and persisted
     * first, then the book is deleted. With no active user, only the book is deleted.
     */
    protected void deleteBook(ImportItem importItem) {
        fireMessage(MessageFormat.format(DELETE_PATTERN, importItem.title));

        // remove from library
        Selnovik selnovik = DaoManager.getBookDao().findByBookCode(importItem.identifier);
        SelnovikUser user = UserManager.getActiveUser();
        if (user != null) {
            user.removeRob(importItem.identifier);
            // save changes
            DaoManager.getUserDao().makePersistent(user);
        }

        BookDeleter.delete(selnovik);
        deletedIds.add(importItem.identifier);
    }

    /**
     * The first matching catch picks the message: version mismatch, missing data, other import
     * errors, or any other Throwable. importedIds grows only when reader.importBook returns
     * normally.
     */
    protected void importBook(ImportItem importItem) throws ImportException {
        final String[] finalErrorMsgText = new String[1];
        finalErrorMsgText[0] = importItem.title;
        try {
            fireMessage(MessageFormat.format(IMPORT_PATTERN, importItem.title));
            reader.importBook(importItem.identifier);
            importedIds.add(importItem.identifier);
            fireMessage(MessageFormat.format(IMPORTED_PATTERN, importItem.title));
        } catch (IncompatibleVersionException e) {
            String errorMsg = LocaleBundle.loadText("sb.task.ImportTask.VersionError") + ": \n"
                    + finalErrorMsgText[0];
            showError(e, errorMsg);
        } catch (MissingDataException mde) {
            // report missing data
            String errorMsg = LocaleBundle.loadText("sb.task.ImportTask.MissingDataError") + ": \n"
                    + finalErrorMsgText[0];
            showError(mde, errorMsg);
        } catch (ImportException e) {
            String errorMsg = targetFile.getName() + "-\n" + finalErrorMsgText[0] + '\n'
                    + LocaleBundle.loadText("sb.task.ImportTask.InvalidFile");
            showError(e, errorMsg);
        } catch (Throwable t) {
            String errorMsg = targetFile.getName() + "-\n" + importItem.title + '\n'
                    + LocaleBundle.loadText("sb.task.ImportTask.InvalidFile");
            showError(t, errorMsg);
        }
    }

    /**
     * Logs the full Throwable at debug level before reporting the formatted message.
     */
    protected void showError(Throwable t, String errorMsg) {
        Logger.getLogger(MassImportTask.class).debug("Error while importing.  Dialog shown to user.", t);
        fireError(formatException(t, errorMsg));
    }

    /** return list of ImportItem objects retrieved from the archive */
    protected List<ImportItem> readImportItems() {
        // Invalid layouts are ignored while reading, so a book with a null layout is listed in
        // invalidBooks by title rather than failing. Any other per-book problem, including a null
        // item, is wrapped as "Corrupt Metadata" naming the book code, and that ends the whole
        // read. The read-only flag and transaction are undone in finally either way.
        MetadataReader currentReader = null;
        List<ImportItem> result = new LinkedList<ImportItem>();

        try {
            // read metadata
            currentReader = new MetadataReader(targetFile);
            currentReader.setIgnoreInvalidLayout(true);
            DaoManager.getBookDao().setReadOnly(true);
            DaoManager.startTransaction();

            // load item per bookCode
            for (final String bookCode : currentReader.getBookCodes()) {
                try { // protect against corrupt metadata
                    ImportItem importItem = currentReader.getImportItem(bookCode);
                    if (importItem == null)
                        throw new ImportException("Could not find metadata for book: " + bookCode);
                    // invalid book ?
                    if (importItem.layout == null) {
                        if (invalidBooks == null)
                            invalidBooks = new LinkedList<String>();
                        invalidBooks.add(importItem.title);
                        continue;
                    }
                    result.add(importItem);
                } catch (Throwable t) {
                    throw new ImportException("Corrupt Metadata in: " + bookCode, t);
                }
            }

        } finally {
            DaoManager.commitTransaction();
            DaoManager.getBookDao().setReadOnly(false);
            if (currentReader != null)
                currentReader.close();
        }
        return result;
    }

    /**
     * The path comes from Platform, and the database is extracted only when its directory is
     * missing. The path is published as the "selnovik.db.path" system property. The empty
     * transaction tests the connection.
     */
    public static Database setupDatabase(File libDir) {
        Database db = sb.Selnovik.getDatabase(Platform.getDatabasePath());
        // extract new empty DB if it doesn't exist
        if (!db.getDbDir().exists()) {
            extractDatabase(db, libDir);
        }
        DaoManager.setDatabase(db);
        System.setProperty("selnovik.db.path", db.getDbPath().getAbsolutePath());
        // test DB connection
        DaoManager.startTransaction();
        DaoManager.commitTransaction();
        Logger.getLogger(sb.Selnovik.class).info("Database path: " + db.getConnectionUrl());
        return db;
    }

    /**
     * If "Database.zip" is absent from libDir, nothing is extracted and setup continues with
     * whatever the path holds.
     */
    protected static void extractDatabase(Database db, File libDir) {
        // Database.zip from the library directory
        File databaseZipPath = new File(libDir, "Database.zip");
        if (databaseZipPath.exists()) {
            Logger.getLogger(sb.Selnovik.class).info("Extracting new database " + databaseZipPath);
            Unzip.unzip(databaseZipPath, db.getDbDir());
        }
    }

    /**
     * Returns null when no book was set aside.
     */
    public List<String> getInvalidBooks() {
        return invalidBooks;
    }


}
