/*
 * Writes a zip archive of books in which each book gets a metadata entry named by its book code
 * plus ".rdf", a content entry named by its book code plus ".xml", and one entry per referenced
 * data hash, named by the bare hash. The constructor opens the output file at once, addBook may be
 * called repeatedly, and close must come before validate, which reopens the finished file with
 * SEFReader. A hash set shared across addBook calls keeps data referenced by several books from
 * being written twice. Data entries are encrypted when the book's access level is below BOOK_EDIT,
 * unless the caller asks to skip encryption.
 */
package sb.exim;

import com.selnovik.key.KeyManager;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;

import org.apache.log4j.Logger;

import sb.model.BookMetadata;
import sb.model.Level;
import sb.model.Selnovik;
import sb.util.CheckedZipOutputStream;
import sb.util.HashCache;
import sb.util.ProgressIndicator;
import sb.util.bundle.LocaleBundle;

/**
 * SEF file writer.
 */
public class SEFWriter {
	private String outputPath;
	private CheckedZipOutputStream zipStream;
	private ProgressIndicator indicator;
	/**
	 * Hashes already written to this archive, kept across every addBook call; two books that
	 * reference the same data therefore produce a single entry for it.
	 */
	private Collection<String> writtenHashes=new HashSet<String>();
	protected BookMetadataWriter bookMetadataWriter=new BookMetadataWriter();
	protected BookDataWriter bookWriter;

	public SEFWriter(String outputFilePath){
		this(outputFilePath,null);
	}

	/**
	 * A null path throws NullPointerException before any file is created, and a file that cannot
	 * be opened becomes an ExportException. The indicator may be null, and every progress update
	 * checks for that.
	 */
	public SEFWriter(String outputFilePath,ProgressIndicator indicator){
		this.outputPath = outputFilePath;

		if (outputPath == null)
			throw new NullPointerException();

		try {
			zipStream = new CheckedZipOutputStream(new BufferedOutputStream(
					new FileOutputStream(outputPath)));
			zipStream.setLevel(Deflater.BEST_SPEED); // Tradeoff between
			// speed & compression
		} catch (FileNotFoundException e) {
			throw new ExportException(e);
		}
		this.indicator = indicator;
		this.bookWriter=new BookDataWriter(indicator);
	}
	
	/**
	 * One more step than the book-data writer reports, matching the single increment that addBook
	 * makes after a book's data entries are written.
	 */
	public static int getTaskLength() {
		return BookDataWriter.getTaskLength()+1;
	}

	/**
	 * Shorthand for a saved book with no excluded hashes and encryption allowed.
	 */
	public void addBook(Selnovik selnovik)
			throws ExportException, IOException {
		addBook(selnovik, true,new LinkedList<String>());
	}
	
	public void addBook(Selnovik selnovik, boolean isSaved) throws ExportException, IOException {
		addBook(selnovik, isSaved, new LinkedList<String>());
	}

	public void addBook(Selnovik selnovik, boolean isSaved,List<String> excludeHashes)
			throws ExportException, IOException {
		addBook(selnovik, isSaved, excludeHashes, false);
	}

	/**
	 * Add a selnovik to the file.
	 */
	public void addBook(Selnovik selnovik, boolean isSaved,List<String> excludeHashes, boolean skipEncryption)
			throws ExportException, IOException {
		// The three entry groups are written one after another into the same stream: metadata,
		// then content, then data. The hash set is taken from bookWriter only after writeBook has
		// run for this book.
		long startTime = System.currentTimeMillis();
		if (indicator != null) {
			indicator.setText(selnovik.getTitle() + " - "
					+ LocaleBundle.loadText("sb.exim.SEFWriter.writingMetadata"));
		}
		// rdf file - metadata
		zipStream.putNextEntry(new ZipEntry(selnovik.getBookCode() + ".rdf"));
		bookMetadataWriter.write(zipStream, selnovik.getBookMetadata());

		if (indicator != null) {
			indicator.setText(selnovik.getTitle() + " - "
					+ LocaleBundle.loadText("sb.exim.SEFWriter.writingBook"));
		}
		// xml file - content
		zipStream.putNextEntry(new ZipEntry(selnovik.getBookCode() + ".xml"));
		bookWriter.writeBook(zipStream, selnovik, isSaved, skipEncryption);

		if (indicator != null) {
			indicator.setText(selnovik.getTitle() + " - "
					+ LocaleBundle.loadText("sb.exim.SEFWriter.writingObjects"));
		}
		// thingy data
		Set<String> thingyDataHashValues=bookWriter.getThingyDataHashes();
		for (String dataHash : thingyDataHashValues) {
			// Null hashes, hashes already in this archive and hashes the caller excluded produce
			// no entry.
			if (skipData(excludeHashes,dataHash)) continue;
			writeThingyData(selnovik, skipEncryption, dataHash);
		}
		long endTime = System.currentTimeMillis();
		// Elapsed export time for this book, in milliseconds.
		Logger.getRootLogger().info("Total time to export: " + (endTime-startTime));
		if (indicator != null) indicator.increment();
	}

	/**
	 * A null exclusion list counts as empty. For example, with excludeHashes ["a"] and "b" already
	 * written, "a" and "b" are skipped and "c" is written.
	 */
	private boolean skipData(List<String> excludeHashes, String dataHash) {
		if (dataHash==null) return true;
		boolean alreadyWritten=writtenHashes.contains(dataHash);
		boolean excluded=excludeHashes!=null && excludeHashes.contains(dataHash);
		return alreadyWritten || excluded;
	}

	/**
	 * The bytes come from HashCache, and a missing entry aborts the export with the hash and book
	 * title in the message. The hash is recorded before encryption and writing, so a later book
	 * never repeats this entry. Encryption applies only when isNeedEncryption holds and
	 * skipEncryption is false.
	 */
	protected void writeThingyData(Selnovik selnovik, boolean skipEncryption,	String dataHash) throws IOException {
		byte[] bytes=HashCache.getData(dataHash);
		if (bytes==null) {
			String message="Got null from HashCache.getData for hash '"+dataHash+"' while exporting "+selnovik.getTitle();
			throw new ExportException(message);
		}
		writtenHashes.add(dataHash);
		if (isNeedEncryption(selnovik.getBookMetadata()) && !skipEncryption) {
			KeyManager.encrypt(bytes);
		}
		zipStream.putNextEntry(new ZipEntry(dataHash));
		zipStream.write(bytes);
	}

	public void close() throws ExportException {
		try {
			zipStream.close();
		} catch (IOException e) {
			throw new ExportException(e);
		}
	}
	
	/**
	 * Reads back the file at outputPath, so it needs the archive closed first. Any Throwable,
	 * including one from opening the reader, becomes a ValidationException, and the reader is
	 * closed in every case.
	 */
	public void validate() throws ExportException {
		SEFReader reader = null;
		try {
			reader = new SEFReader(outputPath);
			reader.validate();
		} catch (Throwable e) {
			throw new ValidationException(outputPath, e);
		} finally {
			if (reader != null)
				reader.close();
		}
	}
	
	/**
	 * Uses the platform default charset. BigInteger with signum 1 treats the digest as positive,
	 * and toString(16) drops leading zeros: a digest starting with byte 0x0a yields "a…", so the
	 * result can be shorter than 32 characters. Returns null if MD5 is unavailable.
	 */
	public static String getMD5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = text.getBytes();
			digest.update(bytes, 0, bytes.length);
			return new BigInteger(1, digest.digest()).toString(16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Null metadata means no encryption.
	 */
	public static boolean isNeedEncryption(BookMetadata metadata) {
		// locked books are always encrypted
		return metadata!=null && (
				metadata.getAccessLevel().isLowerThan(Level.BOOK_EDIT));	
	}

	public static void main(String[] args) throws Exception {
		String text = "This is a test";
		getMD5(text);
	}
}
