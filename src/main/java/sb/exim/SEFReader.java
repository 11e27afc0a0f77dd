/*
 * Imports books from a zip export archive into the database. A MetadataReader over the same file
 * lists the book codes and reads their metadata. importBook first persists the book's ancestor
 * metadata chain, then streams the book's XML entry, decrypting it when needed, through a SAX
 * parser to a handler chosen by file version. It then loads the referenced data entries into the
 * hash cache, pads saddle-bound pages and persists the book. The sefBacked flag skips every
 * database lookup and store except the final book persist.
 */
package sb.exim;

import com.selnovik.key.KeyManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import sb.dao.DaoManager;
import sb.exim.security.DecryptionInputStream;
import sb.model.Binding;
import sb.model.BookMetadata;
import sb.model.Booklet;
import sb.model.Level;
import sb.model.Page;
import sb.model.Selnovik;
import sb.model.Thingy;
import sb.ui.exim.ImportItem;
import sb.util.CheckSumCalculator;
import sb.util.ExceptionHandler;
import sb.util.HashCache;

public class SEFReader extends CheckedZipReader {

    /**
     * Standard SAX feature URI; validateToken turns it on for DTD validation.
     */
    protected static final String FEATURE_VALIDATION = "http://xml.org/sax/features/validation";

    /**
     * One handler per file version, created lazily by getImportHandler and reused for every later
     * import of that version.
     */
    private static final Map<Integer,BookImportHandler> handlers = new HashMap<>();

    /**
     * Shared by parseXml and validateToken, which set the content handler or feature before each
     * parse.
     */
    protected XMLReader parser;
    protected final MetadataReader metadataReader;
    protected boolean sefBacked;

    public SEFReader(String fileName) {
        this(new File(fileName));
    }
    public SEFReader(File file) {
        this(file, false);
    }

    /**
     * The flag is also passed to the metadata reader. Failures creating or configuring the parser
     * are rethrown unchecked, so no checked exception leaves the constructor.
     */
    public SEFReader(File file, boolean sefBacked) {
        super(file);
        try {
            this.sefBacked = sefBacked;
            metadataReader = new MetadataReader(file);
            metadataReader.setSefBacked(sefBacked);
            parser = XMLReaderFactory.createXMLReader();
            parser.setEntityResolver(new CustomResolver());
            parser.setErrorHandler(new SEFErrorHandler());
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only versions 11, 12 and 13 map to handlers. A null version, as from a file without a
     * version, and any other number both end in IncompatibleVersionException.
     */
    protected static BookImportHandler getImportHandler(Integer fileVersion) {
        if(fileVersion == null) {
            throw new IncompatibleVersionException("Bad Export File Format");
        } else {
            BookImportHandler handler = handlers.get(fileVersion);
            if(handler == null) {
                switch(fileVersion) {
                    case 11: handler = new BookImportHandler11();
                        break;
                    case 12: handler = new BookImportHandler12();
                        break;
                    case 13: handler = new BookImportHandler13();
                        break;
                    default: throw new IncompatibleVersionException(fileVersion);
                }
                handlers.put(fileVersion, handler);
            }
            return handler;
        }
    }

    public BookMetadata readMetadata(String bookCode) {
        return metadataReader.read(bookCode);
    }

    public List<String> getBookCodes() {
        return metadataReader.getBookCodes();
    }

    /**
     * The duplicate check comes first, so nothing is read or stored for a book code already in the
     * database.
     */
    public void importBook(String bookCode) throws ImportException {
        if(DaoManager.getBookDao().existsByBookCode(bookCode)) {
            // Book already exists
            throw new DuplicateBookException(bookCode);
        } else {
            try {
                // Persists the ancestor metadata chain before the XML is parsed, so a
                // PublishedDraftException stops the import before any parsing.
                BookMetadata metadata = importBookMetadata(bookCode);
                ImportItem importItem = metadataReader.getImportItem(metadata);
                BookImportHandler xmlHandler = getImportHandler(importItem.fileVersion);
                // The handler is given only this book's metadata, keyed by its code.
                Map<String,BookMetadata> metas = new HashMap<>();
                metas.put(bookCode, metadata);
                xmlHandler.setBackingMetadata(metas);
	            parseXml(bookCode, xmlHandler);
                writeData(xmlHandler);
            } catch(IOException e) {
                throw new ImportException(e);
            } catch(SAXException e) {
                throw new ImportException(e);
            }
        }
    }

    /**
     * Throws ImportException when the archive has no "<bookCode>.xml" entry.
     */
    protected void parseXml(String bookCode, BookImportHandler xmlHandler)
	    throws IOException, SAXException {

        String fileName = bookCode + ".xml";
        ZipEntry bookEntry = zipFile.getEntry(fileName);
        if(bookEntry == null) {
            throw new ImportException("Could not find book's xml file for book id \""
                    + bookCode + '"');
        } else {
            parser.setContentHandler(xmlHandler);
            BookMetadata bm = null;
            // Stays null when sefBacked, which makes isNeedDecrypt return false, so the entry is
            // read without decryption.
            if(!sefBacked) {
                bm = DaoManager.getBookMetadataDao().findByBookCode(bookCode);
            }
            InputStream zipStream = null;
            try {
                // The decryption stream reads from the checked stream, so the checksum covers the
                // bytes as stored in the archive, not the decrypted XML.
                if(isNeedDecrypt(bm, xmlHandler.getVersion())) {
                    zipStream = new DecryptionInputStream(
                        new CheckedInputStream(getZipStream(bookEntry),
				    CheckSumCalculator.crc32),
                        KeyManager.XOR_KEY
                    );
                } else {
                    zipStream = new CheckedInputStream(getZipStream(bookEntry),
                        CheckSumCalculator.crc32);
                }
                // The checksum object is static and shared, so it is reset just before this parse
                // and checked right after, to cover this entry alone.
                CheckSumCalculator.crc32.reset();
                InputSource inputSource = new InputSource(zipStream);
                inputSource.setSystemId(fileName);
                parser.parse(inputSource);
                checkCRC(bookEntry);
            } finally {
                if(zipStream != null) {
                    zipStream.close();
                }
            }
        }
    }

    /**
     * Order matters: data blobs are stored and hashes set on the thingies before page padding and
     * the final book persist.
     */
    protected void writeData(BookImportHandler xmlHandler) throws IOException {
        Selnovik selnovik = xmlHandler.getMapper().getBook();

        boolean needDecryption = false;
        if(isNeedDecrypt(selnovik.getBookMetadata(), xmlHandler.getVersion())) {
            needDecryption = true;
        }


        if(!sefBacked) {
            storeThingies(xmlHandler.getHashValues(), needDecryption);
        }
        updateThingyHashes(xmlHandler);
        postImportProcessing(xmlHandler, selnovik, sefBacked);
        adaptPages(selnovik);
        DaoManager.getBookDao().makePersistent(selnovik);
    }

    /**
     * For each hash not yet in the cache, the archive entry named by that hash is read, decrypted
     * if needed and rehashed. A mismatch throws CorruptedFileException. When saveData returns a
     * different hash, the map entry is updated in place. Hashes already cached are skipped without
     * reading the archive.
     */
    protected void storeThingies(Map<Thingy,String> hashes, boolean needDecryption) throws IOException {
        for(Map.Entry<Thingy,String> entry : hashes.entrySet()) {
            String hash = entry.getValue();
            boolean exists = HashCache.exists(hash);
            if(!exists) {
                // Not cached yet, so load the data from the archive
                ZipEntry zipEntry = zipFile.getEntry(hash);
                // A hash with no cached data and no archive entry fails the whole import.
                if(zipEntry == null) {
                    throw new MissingDataException("Not Found in Database: " + hash);
                } else {
                    InputStream inputStream = getZipStream(zipEntry);
                    byte[] bytes;
                    try {
                        bytes = HashCache.streamToBytes(inputStream);
                    } finally {
                        inputStream.close();
                    }
	                if(needDecryption) {
                        KeyManager.decrypt(bytes);
                    }

                    String zipHash = HashCache.getHash(bytes);
                    if(!zipHash.equals(hash)) {
                        throw new CorruptedFileException(hash + " is corrupted");
                    } else {
                        String newHash = HashCache.saveData(bytes);
                        if(!newHash.equals(hash)) {
                            entry.setValue(newHash);
                        }
                    }
                }
            }
        }
    }

    /**
     * The metadata reader is closed before the zip; an IOException from the zip is rethrown
     * unchecked.
     */
    public void close() {
        metadataReader.close();
        try {
            zipFile.close();
        } catch(IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true or throws; it never returns false. An IOException becomes ValidationException
     * and a parse error ExportException.
     */
    public boolean validate() throws ValidationException {
        try {
            for(String bookCode : getBookCodes()) {
                validateToken(bookCode);
            }
            return true;
        } catch(IOException e) {
            throw new ValidationException(e);
        }
    }

    /**
     * Reads the whole entry into memory, decrypts it in place when SEFWriter.isNeedEncryption says
     * so, then parses it with validation on. The feature remains set on the shared parser
     * afterwards.
     */
    private void validateToken(String bookCode) throws IOException {
        String fileName = bookCode + ".xml";
        InputStream zipStream = getZipStream(zipFile.getEntry(fileName));
        try {
            byte[] bytes = HashCache.streamToBytes(zipStream);
            BookMetadata bm = DaoManager.getBookMetadataDao().findByBookCode(bookCode);
            if(SEFWriter.isNeedEncryption(bm)) {
                KeyManager.decrypt(bytes);
            }
            InputSource inputSource = new InputSource(new ByteArrayInputStream(bytes));
            inputSource.setSystemId(fileName);
            parser.setFeature(FEATURE_VALIDATION, true);
            parser.parse(inputSource);
        } catch(SAXException e) {
            throw new ExportException(bookCode, e);
        } finally {
            zipStream.close();
        }
    }

    /**
     * Example: an unpublished saddle-bound content booklet of 10 pages gets two clones of its last
     * content-type page, each added after that page, reaching 12. The study guide, if present, is
     * padded the same way. Published or sefBacked books are left unchanged.
     */
    protected void adaptPages(Selnovik selnovik) {
    	// Unpublished saddle-bound books are padded to a multiple of four pages
    	if(!sefBacked) {
	    	if(!selnovik.getBookMetadata().isPublished()) {
	            if(Binding.SADDLE.equals(selnovik.getBookMetadata().getLayout().getBinding())) {
	                //Check the pages if it can be divided by four
	                Booklet booklet = selnovik.getContent();
	                while((booklet.getPages().size() % 4) != 0) {
	                    //just duplicate the last page in content
	                    Page lastContent = booklet.getLastContentTypePage();
	                    Page pNew = lastContent.getClone();
	                    booklet.addPageAfter(pNew, lastContent);
	                }
	                //Add remedial page duplicates to study guide as well
	                if(selnovik.getStudyGuide() != null) {
	                    booklet = selnovik.getStudyGuide();
	                    while((booklet.getPages().size() % 4) != 0) {
	                        Page lastContent = booklet.getLastContentTypePage();
	                        Page pNew = lastContent.getClone();
	                        booklet.addPageAfter(pNew, lastContent);
	                    }
	                }
	            }
	        }
    	}
    }

    /**
     * Runs the removal of negative width and height thingies only for versions that
     * ImportHackHandler flags.
     */
    protected static void postImportProcessing(BookImportHandler importHandler, Selnovik book, boolean isSefBacked) {
        ImportHackHandler importHack = new ImportHackHandler();
        if(ImportHackHandler.isNegativeWidthHeightVersion(importHandler.getVersion())) {
            importHack.removeNegativeWidthHeightThingies(book);
        }
    }

    /**
     * Iterates a copy of the handler's map and sets each thingy's data hash to its mapped value.
     */
    protected static void updateThingyHashes(BookImportHandler importHandler) {
        Map<Thingy,String> dataHashValues = new HashMap<>(importHandler.getHashValues());
        for (Map.Entry<Thingy, String> thingyEntry : dataHashValues.entrySet()) {
            thingyEntry.getKey().setDataHash(thingyEntry.getValue());
        }
    }

    /**
     * Walks the ancestor chain from the root down, so each parent is persisted before its child.
     * Entries already stored, or all entries when sefBacked, are skipped. The returned metadata is
     * the book's own, read from the archive.
     */
    protected BookMetadata importBookMetadata(String bookCode) {
        BookMetadata metadata = metadataReader.read(bookCode);
        Collection<BookMetadata> genes = getAncestors(metadata);
        for(BookMetadata bm : genes) {
            if(!sefBacked && !DaoManager.getBookMetadataDao().existsByBookCode(bm.getBookCode())) {
                // Files older than version 12 get a derived access level
                if(metadataReader.getVersion().intValue() < 12) {
                    bm.setAccessLevel(getLegacyAccessLevel(bm));
                }
                // A draft can't be imported once its shell has a published book
                if(bm.getProofOf() != null) {
                    Collection<BookMetadata> livings = DaoManager.getBookMetadataDao()
                            .findByShell(bm.getProofOf());
                    for(BookMetadata shellBm : livings) {
                        if(shellBm.isPublished()) {
                            // Any published book found by the draft's proofOf shell aborts the
                            // import.
                            throw new PublishedDraftException("");
                        }
                    }
                }
                DaoManager.getBookMetadataDao().makePersistent(bm);
            }
        }
        return metadata;
    }

    /**
     * Examples: version 13 with a level below BOOK_EDIT needs decryption; version 12 needs it only
     * below BOOK_LICENSE; version 11 or null metadata never does.
     */
    public static boolean isNeedDecrypt(BookMetadata bm, int version) {
        // Versions above 12 are encrypted below edit access,
        // version 12 below license access
        if(bm != null) {
            if(version > 12 && bm.getAccessLevel().isLowerThan(Level.BOOK_EDIT)) {
                return true;
            } else if(version == 12 && bm.getAccessLevel().isLowerThan(Level.BOOK_LICENSE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns BOOK_OWNER only when the owner hash id equals this exact string; every other value,
     * including null, gets BOOK_EDIT.
     */
    private static Level getLegacyAccessLevel(BookMetadata bm) {
        if ("OHPUBLIC_KEY-PUBLIC_KEY-1".equals(bm.getOwnerHashId())) {
            return Level.BOOK_OWNER;
        } else {
            return Level.BOOK_EDIT;
        }
    }

    /**
     * Each step inserts at the head, so the list runs root first. Example: m with parent p whose
     * parent is r gives [r, p, m]. The assertion runs only when assertions are enabled.
     */
    public static List<BookMetadata> getAncestors(BookMetadata m) {
        List<BookMetadata> genes = new LinkedList<>();
        BookMetadata bm = m;
        while(bm != null) {
            genes.add(0, bm);
            BookMetadata parent = bm.getParentBookMetadata();
            if(bm.getParentBookMetadata() == null) {
                assert m.getPrimeBookMetadata().getBookCode().equals(bm.getBookCode()) : "This book has no parents, but is not the prime.  IMPOSSIBLE!";
            }
            bm = parent;
        }
        return genes;
    }

    private static class SEFFileFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(".sef");
        }
    }

    /**
     * Takes a directory as the first argument and imports every book of every ".sef" file in it
     * under one transaction. The transaction is committed only when the listing is not null; any
     * import exception stops the run before the commit.
     */
    public static void main(String[] args) throws Exception {
        File testSEFDir = new File(args[0]);
        ExceptionHandler.getInstance();
        DaoManager.startTransaction();
        Logger.getLogger(SEFReader.class).info("Importing from '" + testSEFDir.getAbsolutePath() + '\'');
        File[] files = testSEFDir.listFiles(new SEFFileFilter());
        if(files == null) {
            Logger.getLogger(SEFReader.class).debug("No SEF files found to import");
        } else {
            Logger.getLogger(SEFReader.class).debug("Found " + files.length + " SEF files");
            for(File sefFile : files) {
                Logger.getLogger(SEFReader.class).info("Now importing all books from '"
                        + sefFile.getName() + '\'');
                SEFReader exportFR = new SEFReader(sefFile);
                Collection<String> books = exportFR.getBookCodes();
                for(String bookCode : books) {
                    exportFR.importBook(bookCode);
                }
                exportFR.close();
            }
            Logger.getLogger(SEFReader.class).info("Done!");
            DaoManager.commitTransaction();
            DaoManager.close();
        }
    }

}
