/*
 * Reads book metadata from a SEF zip archive in which each book is stored as an RDF/XML entry
 * named after its book code plus .rdf. The constructor parses the first .rdf entry with a
 * VersionReader to get the file version and picks a MetadataStatementHandler for that version.
 * Later reads parse one entry at a time through that handler while checking the entry's CRC.
 * Results are turned into ImportItem values for the import UI, and a static helper lists book
 * codes without building a reader.
 */
package sb.exim;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;
import org.openrdf.rio.Parser;
import org.openrdf.rio.StatementHandler;
import org.openrdf.rio.rdfxml.RdfXmlParser;

import sb.model.BookMetadata;
import sb.ui.exim.ImportItem;
import sb.util.CheckSumCalculator;

public class MetadataReader extends CheckedZipReader {

  private final MetadataStatementHandler metadataHandler;
  private final Integer version;
  /**
   * One parser is reused for every entry; parseWithHandler swaps in the right statement handler
   * before each parse.
   */
  private final Parser parser = new RdfXmlParser();

  public MetadataReader(File sefFile) {
    super(sefFile);
    // Data verification is switched on before parseVersion first uses the parser.
    parser.setVerifyData(true);

    // The version is -1 when the archive has no .rdf entry, and the handler is chosen from it, so
    // it must be parsed first.
    this.version = parseVersion();
    metadataHandler = MetadataStatementHandlerImpl.getHandler(version);
  }

  public void setSefBacked(boolean sefBacked) {
    metadataHandler.setSefBacked(sefBacked);
  }

  public BookMetadata read(String bookCode) {
    // Returns null when no entry exists for the code.
    ZipEntry entry = zipFile.getEntry(toRdf(bookCode));
    if (entry == null) {
      return null;
    }
    return parseMetaData(entry);
  }

  /**
   * Parses every .rdf entry in archive order, each one separately through the same reset handler.
   */
  public Collection<BookMetadata> readAll() throws IOException {
    Collection<BookMetadata> result = new LinkedList<BookMetadata>();

    for (Enumeration<? extends ZipEntry> en = zipFile.entries(); en.hasMoreElements();) {
      ZipEntry entry = en.nextElement();
      if (entry.getName().endsWith(".rdf")) {
        result.add(parseMetaData(entry));
      }
    }
    return result;
  }


  public List<String> getBookCodes() {
    List<String> result = new LinkedList<String>();
    for (Enumeration<? extends ZipEntry> en = zipFile.entries(); en.hasMoreElements();) {
      ZipEntry entry = en.nextElement();
      if (entry.getName().endsWith(".rdf")) {
        result.add(parseBookCode(entry));
      }
    }
    return result;
  }

  private BookMetadata parseMetaData(ZipEntry entry) {
    metadataHandler.reset();

    // The checksum object is shared static state, so it is reset before wrapping the stream to
    // cover only this entry's bytes.
    CheckSumCalculator.crc32.reset();
    InputStream inputStream = new CheckedInputStream(getZipStream(entry), CheckSumCalculator.crc32);
    try {
      parseWithHandler(metadataHandler, inputStream);
      // Runs after parsing, once the entry's bytes have passed through the checked stream.
      checkCRC(entry);
    } finally {
      try {
        inputStream.close();
      } catch (IOException e) {
        Logger.getLogger(getClass()).error("", e);
      }
    }
    metadataHandler.postReadProcessing();
    // The handler keys metadata by book code; only the entry for this entry's code is returned, or
    // null if the handler has none.
    return metadataHandler.getMetadatas().get(parseBookCode(entry));
  }

  private int parseVersion() {
    for (Enumeration<? extends ZipEntry> en = zipFile.entries(); en.hasMoreElements();) {
      ZipEntry zipEntry = en.nextElement();
      if (zipEntry.getName().endsWith(".rdf")) {
        VersionReader versionReader = new VersionReader();
        // Only the first .rdf entry is examined, and its version stands for the whole archive.
        parseWithHandler(versionReader, getZipStream(zipEntry));
        return versionReader.getVersion();
      }
    }
    return -1;
  }

  private void parseWithHandler(StatementHandler handler, InputStream inputStream) {
    try {
      parser.setStatementHandler(handler);
      parser.parse(inputStream, "");
    } catch (Exception e) {
      // Any parse failure, checked or unchecked, surfaces as ImportException.
      throw new ImportException(e);
    }
  }


  public Integer getVersion() {
    return version;
  }

  public ImportItem getImportItem(String bookCode) throws IncompatibleVersionException {
    return getImportItem(read(bookCode));
  }

  /**
   * Returns null for null metadata; shellTitle comes from the title of the prime book metadata.
   */
  public ImportItem getImportItem(BookMetadata md) {
    if (md == null) {
      return null;
    }
    ImportItem ret = new ImportItem();
    ret.fileVersion = getVersion();
    ret.file = sefFile;
    ret.title = md.getTitle();
    ret.languageInfo = md.getLanguageInfo();
    ret.layout = md.getLayout();
    ret.identifier = md.getBookCode();

    BookMetadata pmd = md.getPrimeBookMetadata();
    ret.shellTitle = pmd.getTitle();
    return ret;
  }

  public void close() {
    try {
      zipFile.close();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public void setIgnoreInvalidLayout(boolean ignoreInvalidLayout) {
    metadataHandler.setIgnoreInvalidLayout(ignoreInvalidLayout);
  }

  /**
   * Opens and closes its own ZipFile, so no version parsing is needed; open failures become
   * RuntimeException and close failures are only logged at debug level.
   */
  public static List<String> getBookCodes(File sefFile) {
    List<String> result = new LinkedList<String>();
    ZipFile zipFile = null;
    try {
      zipFile = new ZipFile(sefFile);
      for (Enumeration<? extends ZipEntry> en = zipFile.entries(); en.hasMoreElements();) {
        ZipEntry entry = en.nextElement();
        if (entry.getName().endsWith(".rdf")) {
          result.add(parseBookCode(entry));
        }
      }

    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      if (zipFile != null) {
        try {
          zipFile.close();
        } catch (IOException e) {
          Logger.getLogger(MetadataReader.class).debug("", e);
        }
      }
    }
    return result;
  }

  /**
   * Removes every ".rdf" from the name, so "abc.rdf" gives "abc".
   */
  private static String parseBookCode(ZipEntry _entry) {
    return _entry.getName().replace(".rdf", "");
  }

  private static String toRdf(String bookCode) {
    return bookCode + ".rdf";
  }


  /**
   * Input stream wrapper whose close method does nothing, so the wrapped stream stays open.
   */
  public class ProtectedInputStream extends InputStream {

    private InputStream stream;

    public ProtectedInputStream(InputStream stream) {
      this.stream = stream;
    }

    @Override
    public int read() throws IOException {
      // Only the single-byte read is forwarded; the other InputStream read methods fall back to
      // base-class defaults built on it.
      return stream.read();
    }

    @Override
    public void close() {
    }
  }

}
