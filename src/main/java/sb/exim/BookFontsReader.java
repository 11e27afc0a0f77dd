package sb.exim;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Get a list of fonts that the specified .sef file needs.
 */
public class BookFontsReader {

  /**
   * Null when the constructor's SAXException path was taken; getFonts then fails on the first .xml
   * entry.
   */
  protected XMLReader reader;

  protected FontsHandler handler = new FontsHandler();

  public BookFontsReader() {
    try {
      // Pins the SAX driver so XMLReaderFactory builds the JDK's bundled Xerces parser, whatever
      // the classpath offers.
      System.setProperty("org.xml.sax.driver",
          "com.sun.org.apache.xerces.internal.parsers.SAXParser");

      reader = XMLReaderFactory.createXMLReader();
      reader.setEntityResolver(createResolver());
      reader.setErrorHandler(new SEFErrorHandler());
      // The same handler instance is reused for every parse, so its font list is replaced on each
      // document start.
      reader.setContentHandler(handler);
      // external general entities are never needed to read the font names
      reader.setFeature("http://xml.org/sax/features/external-general-entities",
          false);
      reader.setFeature(
          "http://xml.org/sax/features/external-parameter-entities", false);
    } catch (SAXException e) {
      Logger.getLogger(getClass()).error("", e);
    }
  }

  /**
   * Resolves the book DTD from the jar; any other external entity is read
   * as empty.
   */
  private static EntityResolver createResolver() {
    final CustomResolver customResolver = new CustomResolver();
    return new EntityResolver() {
      public InputSource resolveEntity(String publicId, String systemId) {
        InputSource src = customResolver.resolveEntity(publicId, systemId);
        // Returning an empty source instead of null keeps the parser from fetching any other
        // external entity itself.
        return src != null ? src : new InputSource(new StringReader(""));
      }
    };
  }

  /**
   * @param sefFile the .sef file (a zip file containing the -book.xml root
   * folder and all other resources needed by the book).
   * @return a list of fonts that this .sef file needs
   */
  public List<String> getFonts(File sefFile) {
    // Fonts are collected across all .xml entries, so a font named in two entries appears twice.
    List<String> fonts = new ArrayList<>();
    ZipFile zipFile = null;
    try {
      zipFile = new ZipFile(sefFile);
      Enumeration<? extends ZipEntry> en = zipFile.entries();
      while (en.hasMoreElements()) {
        ZipEntry zipEntry = en.nextElement();
        if (zipEntry.getName().endsWith(".xml")) {
          // this is an XML resource within the zip package.
          reader.parse(new InputSource(zipFile.getInputStream(zipEntry)));
          // Copies the font list now, since the next parse's startDocument replaces it.
          fonts.addAll(handler.getFonts());
        }
      }
    } catch (SAXException e) {
      // On any parse or zip failure the fonts gathered so far are still returned; the caller
      // cannot tell a partial list from a full one.
      Logger.getLogger(getClass()).error("", e);
    } catch (ZipException e) {
      Logger.getLogger(getClass()).error("", e);
    } catch (IOException e) {
      Logger.getLogger(getClass()).error("", e);
    } finally {
      if (zipFile != null) {
        try {
          zipFile.close();
        } catch (IOException e) {
          Logger.getLogger(getClass()).error("", e);
        }
      }
    }
    return fonts;
  }

  /**
   * Collects the character data of every font element of one document.
   */
  public static class FontsHandler extends DefaultHandler {

    private List<String> fonts;

    private boolean writeFont;

    private boolean newFont;

    public FontsHandler() {
      super();
    }

    @Override
    public void startDocument() throws SAXException {
      fonts = new LinkedList<String>();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
        Attributes attributes) throws SAXException {
      if (qName.equals("font")) {
        writeFont = true;
        newFont = true;
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
      throws SAXException {
      // Any end tag, even of a child inside font, stops collecting, so text after a nested element
      // in font is dropped.
      writeFont = false;
    }

    @Override
    public void characters(char[] ch, int start, int length)
      throws SAXException {
      if (writeFont) {
        // SAX may split one text run over several calls, so later pieces are joined to the
        // current font name.
        String text = new String(ch, start, length);
        if (newFont) {
          fonts.add(text);
          newFont = false;
        } else {
          int last = fonts.size() - 1;
          fonts.set(last, fonts.get(last) + text);
        }
      }
    }

    public List<String> getFonts() {
      return fonts;
    }
  }
}
