/*
 * Reads book metadata from one or more chosen files and gathers it into a list of import items,
 * reporting failures to the user in dialogs. doTask walks the files one at a time, opening a
 * MetadataReader for each and closing it in a finally block, while readImportItems reads each
 * book's item inside a database transaction with the book DAO set read-only. Progress counts files
 * when several are given and books when there is one. currentSefFile tracks the file being read so
 * that exception can name it in the error dialog it picks.
 */
package sb.ui.exim;

import java.awt.Window;
import java.io.File;
import java.io.FileNotFoundException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipException;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import sb.dao.DaoManager;
import sb.exim.ImportException;
import sb.exim.IncompatibleVersionException;
import sb.exim.MetadataReader;
import sb.exim.UnsupportedException;
import sb.task.AbstractTask;
import sb.util.ProgressIndicator;
import sb.util.bundle.LocaleBundle;

public class LoadMetadataTask extends AbstractTask {
	private final Window owner;

	private final List<File> files;

	/**
	 * Items from every file, filled by doTask and returned both by doTask and getImportItems.
	 */
	private final List<ImportItem> importItems = new LinkedList<ImportItem>();

	/**
	 * Static, so the flag is shared by every instance; when set, exception rethrows
	 * ImportException instead of showing a dialog.
	 */
	private static boolean rethrowExceptions;

	private File currentSefFile;

	private MetadataReader currentReader;

	public LoadMetadataTask(ProgressIndicator indicator, Window owner,
			List<File> files) {
		super("Loading Metadata", indicator);

		// indicate to the user that we are loading.
		// We're getting metadata, but they don't need to know that.
		indicator.setText("Loading Metadata");

		this.files = files;
		this.owner = owner;
	}

	/**
	 * For a single file this opens the reader early to count its books, and doTask then reuses
	 * that reader instead of opening a second one. With two files the maximum is 2; with one file
	 * holding 5 books it is 5.
	 */
	protected int calculateTaskLength() {
		if (!files.isEmpty())
			this.currentSefFile = files.get(0);

		if (isMultipleFiles()) {
			return files.size();
		}

		currentReader = new MetadataReader(currentSefFile);
		return currentReader.getBookCodes().size();
	}

	private boolean isMultipleFiles() {
		return files.size() > 1;
	}

	protected Object doTask() throws Exception {
		if (files.isEmpty())
			return null;

		indicator.setMaximum(calculateTaskLength());

		for (File file : files) {
			try {
				this.currentSefFile = file;

				// Null for every file except a lone one, whose reader calculateTaskLength already
				// opened.
				if (currentReader == null) {
					currentReader = new MetadataReader(file);
				}

				importItems.addAll(readImportItems());
			} finally {
				// Runs even when reading fails, so each reader is closed and the next file gets a
				// fresh one.
				if (currentReader != null)
					currentReader.close();
				currentReader = null;
			}

			if (isMultipleFiles())
				indicator.increment();
		}

		// The "empty" message is matched in exception to choose the metadata dialog.
		if (importItems.isEmpty())
			throw new ImportException("empty"); // NON-NLS

		return importItems;
	}

	private List<ImportItem> readImportItems() {
		final List<ImportItem> result = new LinkedList<ImportItem>();

		// books are only read while loading metadata
		DaoManager.getBookDao().setReadOnly(true);

		// all metadata is read within a single transaction
		DaoManager.startTransaction();

		String bookCode = null;

		try {
			// bookCode is kept outside the loop so the wrapping exception can name the book that
			// failed.
			final List<String> codes = currentReader.getBookCodes();

			for (String code : codes) {
				bookCode = code;

				try {
					final ImportItem importItem = currentReader
							.getImportItem(bookCode);

					if (importItem == null)
						throw new ImportException(
								"Could not find metadata for book: " + bookCode); // NON-NLS

					result.add(importItem);
				} catch (ImportException e) {
					// An unsupported book is skipped with a message when the file holds more than
					// one book; with only one it is rethrown unwrapped and passes through the
					// catch below.
					if (e.getCause() instanceof UnsupportedException) {
						handleUnsupportedError(bookCode, codes, (RuntimeException) e.getCause());
					} else {
						throw e;
					}
				}

				if (!isMultipleFiles())
					indicator.increment();
			}
		} catch (UnsupportedException e) {
			// Keeps UnsupportedException from being wrapped by the Throwable catch, which does
			// wrap the ImportException rethrown above.
			throw e;
		} catch (Throwable th) {
			throw new ImportException("Corrupt Metadata in: " + bookCode, th); // NON-NLS
		} finally {
			// Commits and restores write access whether reading succeeded or failed.
			DaoManager.commitTransaction();
			DaoManager.getBookDao().setReadOnly(false);
		}

		return result;
	}

	protected void handleUnsupportedError(String bookCode, Collection<String> codes, RuntimeException e) {
		if (codes.size() > 1) {
			JOptionPane.showMessageDialog(owner, "Book " + bookCode + 
					" can't be imported because of " + e.getMessage());
		} else {
			throw e;
		}
	}

	/**
	 * The checks run in this order: missing file, zip cause, incompatible version, then other
	 * ImportExceptions.
	 */
	protected void exception(Throwable e) {
		if (e instanceof FileNotFoundException) {
			showInvalidError(e);
		} else if (e.getCause() instanceof ZipException) {
			showCorruptError();
		} else if (e instanceof IncompatibleVersionException) {
			final String errorMsg = LocaleBundle
					.loadText("sb.task.ImportTask.VersionError");
			showImportError(errorMsg);
		} else if (e instanceof ImportException) {
			if (rethrowExceptions) {
				throw (ImportException) e;
			} else if (e.getMessage().equals("empty")) {
				showMetadataError(e);
			} else {
				showInvalidError(e);
			}
		}
	}

	private void showMetadataError(Throwable ee) {
		Logger.getRootLogger().info(
				"Couldn't get metadata for books.  Dialog shown to user.", ee);
		
		final String errStr = MessageFormat
				.format(LocaleBundle
						.loadText("sb.ui.exim.ImportFileUI.InvalidFle"),
						currentSefFile.getName());

		showImportError(errStr);
	}

	private void showInvalidError(Throwable ee) {
		Logger.getRootLogger().info(
				"Error while importing.  Dialog shown to user.", ee);

		final String errStr = MessageFormat
				.format(LocaleBundle
						.loadText("sb.ui.exim.ImportFileUI.InvalidFle"),
						currentSefFile.getName());

		showImportError(errStr);
	}

	private void showImportError(String text) {
		final String title = LocaleBundle
				.loadText("sb.ui.exim.ImportFileUI.ErrorTitle");
		JOptionPane.showMessageDialog(owner, text, title,
				JOptionPane.ERROR_MESSAGE);
	}

	public List<ImportItem> getImportItems() {
		return importItems;
	}

	/**
	 * currentSefFile is null only when no file was set, so the file name is prefixed only when one
	 * is known.
	 */
	private void showCorruptError() {
		final String corruptStr = LocaleBundle
		.loadText("sb.task.ImportTask.corruptFile");
		
		final String errStr = currentSefFile == null ? 
				corruptStr : 
				currentSefFile.getName() + " \n" + corruptStr;

		Logger.getRootLogger().info(
				"Error while importing.  Dialog shown to user.");

		showImportError(errStr);
	}

	public static boolean isRethrowExceptions() {
		return rethrowExceptions;
	}

	public static void setRethrowExceptions(boolean rethrowExceptions) {
		LoadMetadataTask.rethrowExceptions = rethrowExceptions;
	}
}
