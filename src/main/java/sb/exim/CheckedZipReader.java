package sb.exim;

import com.selnovik.key.KeyManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import sb.util.CheckSumCalculator;
import sb.util.HashCache;

/**
 * A CRC check can be performed on the input zip
 */
public class CheckedZipReader {

  protected Map<String, Long> checkSums = new HashMap<String, Long>();
  protected final File sefFile;
  protected ZipFile zipFile;

  public CheckedZipReader(File sefFile) {
    // Sets the same SAX driver as the other readers before any parsing starts.
    System.setProperty("org.xml.sax.driver",
        "com.sun.org.apache.xerces.internal.parsers.SAXParser");
    this.sefFile = sefFile;

    try {
      this.zipFile = new ZipFile(sefFile);
      parseCheckSum(zipFile);
    } catch (IndexOutOfBoundsException e) {
      // Only the parse errors of .chs lines reach these two handlers; an error on the first line
      // leaves the map empty and the import goes on unchecked.
      if (checkSums.size() > 0) {
        // A malformed .chs file is only an error once check sums were read;
        // otherwise the exception is ignored.
        throw new ImportException(e);
      }
    } catch (NumberFormatException e) {
      if (checkSums.size() > 0) {
        // A malformed .chs file is only an error once check sums were read;
        // otherwise the exception is ignored.
        throw new ImportException(e);
      }
    } catch (Exception e) {
      throw new ImportException(e);
    }
  }

  /**
   * Save a map of check sums if the sef file contains .chs files
   */
  protected void parseCheckSum(ZipFile sef) throws IOException {
    Enumeration<? extends ZipEntry> entries = sef.entries();
    while (entries.hasMoreElements()) {
      ZipEntry entry = entries.nextElement();
      if (entry.getName().endsWith(".chs")) {
        InputStream in = sef.getInputStream(entry);
        byte[] bytes = HashCache.streamToBytes(in);
        // Decrypts the bytes in place before they are read as text.
        KeyManager.decrypt(bytes);

        BufferedReader zipReader =
            new BufferedReader(new InputStreamReader(new ByteArrayInputStream(
                bytes)));
        try {
          String line = zipReader.readLine();
          while (line != null) {
            // Each line is name=crc; a line with no '=' gives an IndexOutOfBoundsException and a
            // non-number a NumberFormatException.
            String[] values = line.split("=");
            checkSums.put(values[0], Long.parseLong(values[1]));
            line = zipReader.readLine();
          }
        } finally {
          zipReader.close();
        }
      }
    }
  }

  protected void checkCRC(ZipEntry entry) {
    // Uses the shared calculator's current value, so the entry's bytes must be fed through it just
    // before this call.
    long crc = CheckSumCalculator.crc32.getValue();
    Long storedCRC = checkSums.isEmpty() ? null : checkSums.get(entry.getName());
    // Entries with no stored sum, or a zip with no .chs file, pass unchecked.
    if (storedCRC != null && crc != storedCRC) {
      throw new CorruptedFileException(entry.getName() + " is corrupted");
    }
  }

  protected InputStream getZipStream(ZipEntry entry) {
    try {
      return zipFile.getInputStream(entry);
    } catch (IOException e) {
      throw new ImportException("Could not read input file", e);
    }
  }
}
