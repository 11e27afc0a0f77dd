/*
 * Serves the book DTD from the classpath instead of fetching it. resolveEntity takes the last path
 * segment of the system ID as the file name. When dtdRequested accepts that name, it opens
 * sb/exim/<name> through SEFReader's class loader and labels the source with the public DTD URL.
 * Any other entity gets null.
 */
package sb.exim;

import java.io.InputStream;
import java.text.MessageFormat;

import org.apache.log4j.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolve a reference to the .dtd file without relying on network access.
 */
public class CustomResolver implements EntityResolver {

  private static final String XML_RESOLVER =
      "XML Resolver: Request for publicId '{0}' systemId '{1}'";
  private static final String OLD_DTD_PATH = "src/sb/biz/exim/";
  private static final String NEW_DTD_PATH = "src/sb/exim/";
  private static final String DTD_URL = "http://www.publisher.example/dtd/";
  private static final String DTD_PACKAGE = "sb/exim/";

  public InputSource resolveEntity(final String publicId,
      final String systemId) {
    Logger.getLogger(getClass()).debug(
        MessageFormat.format(XML_RESOLVER, publicId, systemId));

    final String[] pathSplit = systemId.split("/");
    final String dtdFileName = pathSplit[pathSplit.length - 1];
    if (dtdRequested(systemId, dtdFileName)) {
      final ClassLoader classLoader = SEFReader.class.getClassLoader();
      final InputStream inStream =
          classLoader.getResourceAsStream(DTD_PACKAGE + dtdFileName);
      // A matched DTD that is missing from the classpath is a hard failure; it does not fall back
      // to the parser.
      if (inStream == null) {
        throw new RuntimeException("Could not find \"" + DTD_PACKAGE
            + dtdFileName + "\"");
      }
      final InputSource src = new InputSource(inStream);
      src.setSystemId(DTD_URL + dtdFileName);
      Logger.getLogger(getClass()).debug(
          "XML Resolver: Returning sef DTD from jar");
      return src;
    }
    // null lets the parser resolve the entity itself
    return null;
  }

  private static boolean dtdRequested(String systemId, String dtdFileName) {
    String oldDevPathName = OLD_DTD_PATH + dtdFileName;
    String newDevPathName = NEW_DTD_PATH + dtdFileName;
    boolean systemDTDSpecified =
        systemId.endsWith(oldDevPathName)
            || systemId.endsWith(newDevPathName)
            || systemId.equals(DTD_URL + dtdFileName);
    // Accepts only names ending in "dtd" whose system ID either ends with one of the two source
    // paths plus that name or exactly equals DTD_URL plus it; for example,
    // "file:/w/src/sb/exim/book.dtd" matches.
    return dtdFileName.endsWith("dtd") && systemDTDSpecified;
  }
}
