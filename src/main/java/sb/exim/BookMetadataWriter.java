package sb.exim;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;

import org.openrdf.model.BNode;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.ValueFactory;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.model.impl.ValueFactoryImpl;
import org.openrdf.rio.rdfxml.RdfXmlWriter;

import sb.model.BookMetadata;
import sb.model.Layout;
import sb.util.SelnovikConstants;

/**
 * Write BookMetadata to an rdf/xml page.
 */
public class BookMetadataWriter {

  private final ValueFactory valueFactory = new ValueFactoryImpl();

  private RdfXmlWriter rdfout;

  private URI bookURI;

  public void write(OutputStream out, BookMetadata bookMetadata)
      throws IOException {

    // A new writer is made on each call and kept in a field that the helpers read; prefixes are
    // registered before startDocument opens the document.
    rdfout = new RdfXmlWriter(out);
    rdfout.setNamespace("dc", "http://purl.org/dc/elements/1.1/");
    rdfout.setNamespace("dcterms", "http://purl.org/dc/terms/");
    rdfout.setNamespace("sb", "http://publisher.example/sef/0.1/");
    rdfout.setNamespace("person",
        "http://pervasive.semanticweb.org/ont/2004/01/person#");
    rdfout.setNamespace("cc", "http://web.resource.org/cc/");
    rdfout.setNamespace("geo", "http://www.w3.org/2003/01/geo/wgs84_pos#");

    rdfout.startDocument();

    // Each pass removes the last book and passes the books still before it as its genealogy. For
    // [A, B, C], C is written with [A, B], then B with [A], then A with none, so the list is empty
    // when the loop ends.
    final List<BookMetadata> genealogy = SEFReader.getAncestors(bookMetadata);
    while (genealogy.size() != 0) {
      final BookMetadata bm = genealogy.get(genealogy.size() - 1);
      genealogy.remove(genealogy.size() - 1);
      writeBookMetadata(bm, genealogy);
    }
    rdfout.endDocument();
  }

  private void writeBookMetadata(BookMetadata metadata,
      Collection<BookMetadata> genealogy)
      throws IOException {

    // bookURI is the subject of every writeSB and writeDC statement, so it must be set before any
    // of them; the book code is trimmed before it forms the urn.
    bookURI =
        new URIImpl("urn:selnovik:book:" + metadata.getBookCode().trim());
    rdfout.writeStatement(bookURI, URIImpl.RDF_TYPE, new URIImpl(
        "http://web.resource.org/cc/", "Work"));
    writeDC("title", metadata.getTitle());
    if (metadata.getLanguageInfo() != null) {
      // The language is written as a URI, not a literal, made from the configured url.langcode
      // prefix followed by the language ID.
      rdfout.writeStatement(bookURI, new URIImpl(
          "http://purl.org/dc/elements/1.1/", "language"), new URIImpl(
          SelnovikConstants.SETTINGS.getString("url.langcode")
              + metadata.getLanguageInfo().getLanguageCode().getLangID()));
      writeSB("languageName", metadata.getLanguageInfo().getDialect());
      writeSB("languageCountry", metadata.getLanguageInfo().getCountry()
          .getCountryCode());
    }
    writeSB("softwareVersion", metadata.getSoftwareVersion());
    writeSB("lastEditedSoftwareVersion", metadata
        .getLastEditedSoftwareVersion());
    writeLayout(metadata);
    // The file version is always written as 13, whatever the metadata holds.
    writeSB("fileVersion", Integer.toString(13));

    if (hasValue(metadata.getIsbn())) {
      rdfout.writeStatement(bookURI, new URIImpl(
          "http://purl.org/dc/elements/1.1/", "identifier"), new URIImpl(
          "urn:isbn:" + metadata.getIsbn()));
    }
    if (hasValue(metadata.getDescription())) {
      writeDC("description", metadata.getDescription());
    }
    if (hasValue(metadata.getSeries())) {
      writeSB("series", metadata.getSeries());
    }
    if (metadata.getCollection() != null) {
      writeSB("collection", metadata.getCollection());
    }
    for (String topic : metadata.getTopics()) {
      writeDC("subject", topic);
    }
    if (metadata.getAudienceLatitude() != null) {
      rdfout.writeStatement(bookURI, new URIImpl(
          "http://www.w3.org/2003/01/geo/wgs84_pos#", "lat"), new LiteralImpl(
          metadata.getAudienceLatitude().toString()));
      rdfout.writeStatement(bookURI, new URIImpl(
          "http://www.w3.org/2003/01/geo/wgs84_pos#", "long"),
          new LiteralImpl(metadata.getAudienceLongitude().toString()));
    }
    // The blank node is linked from dc:rights here, but its Agent statements are written by
    // writeCopyright at the end; both steps test hasValue on the holder, so writeCopyright only
    // runs when the node exists.
    BNode copyrightHolder = null;
    if (hasValue(metadata.getCopyrightHolder())) {
      copyrightHolder = valueFactory.createBNode();
      rdfout.writeStatement(bookURI, new URIImpl(
          "http://purl.org/dc/elements/1.1/", "rights"), copyrightHolder);
    }
    if (hasValue(metadata.getCredits())) {
      writeSB("credit", metadata.getCredits());
    }
    if (hasValue(metadata.getCreditText())) {
      writeSB("credits", metadata.getCreditText());
    }
    if (hasValue(metadata.getSubtitle())) {
      writeSB("subtitle", metadata.getSubtitle());
    }
    if (hasValue(metadata.getLicenseUrl())) {
      rdfout.writeStatement(bookURI, new URIImpl(
          "http://web.resource.org/cc/", "license"), new URIImpl(metadata
          .getLicenseUrl()));
    }
    if (hasValue(metadata.getLicense())) {
      writeSB("licenseText", metadata.getLicense());
    }
    if (hasValue(metadata.getLicenseSummary())) {
      writeSB("licenseSummary", metadata.getLicenseSummary());
    }
    if (hasValue(metadata.getLicenseType())) {
      writeSB("licenseType", metadata.getLicenseType());
    }
    if (metadata.getPublishedDate() != null) {
      writeSB("publishedDate", SelnovikConstants.ISO8601TZ.format(metadata
          .getPublishedDate()));
    }
    if (metadata.getLastSavedDate() != null) {
      writeDC("date", SelnovikConstants.ISO8601TZ.format(metadata
          .getLastSavedDate()));
    }

    if (metadata.getLastSavedBy() != null) {
      writeSB("lastSavedBy", metadata.getLastSavedBy());
    }
    if (hasValue(metadata.getProofOf())) {
      writeSB("proofOf", metadata.getProofOf());
    }

    // Ancestors follow the same pattern: dc:source points at a blank node only when the genealogy
    // is non-empty, and writeGenealogy fills in the sequence after the owner and access
    // properties.
    BNode genealogyBNode = null;
    if (genealogy.size() > 0) {
      genealogyBNode = valueFactory.createBNode();
      rdfout.writeStatement(bookURI, new URIImpl(
          "http://purl.org/dc/elements/1.1/", "source"), genealogyBNode);
    }
    writeBookOwner(metadata);
    // The enum is stored by its constant name and the flag as a "true" or "false" literal.
    writeSB("access_level", metadata.getAccessLevel().name());
    writeSB("resource_edition", Boolean.toString(metadata.isResourceEdition()));

    if (hasValue(metadata.getCopyrightHolder())) {
      writeCopyright(metadata, copyrightHolder);
    }
    writeGenealogy(genealogy, genealogyBNode);
  }

  private void writeGenealogy(Collection<BookMetadata> genealogy,
      BNode genealogyBNode)
      throws IOException {
    if (genealogy.size() > 0) {
      assert genealogyBNode != null;
      rdfout.writeStatement(genealogyBNode, URIImpl.RDF_TYPE, URIImpl.RDF_SEQ);
      // Ancestors form an rdf:Seq in iteration order: the first becomes rdf:_1, the second rdf:_2,
      // and so on, each pointing at a book urn built from its code.
      int counter = 0;
      for (BookMetadata bm : genealogy) {
        rdfout.writeStatement(genealogyBNode, new URIImpl(
            "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "_"
                + (++counter)), identifierToURI(bm.getBookCode()));
      }
    }
  }

  protected void writeCopyright(BookMetadata metadata, BNode copyrightHolder)
      throws IOException {
    assert copyrightHolder != null;
    rdfout.writeStatement(copyrightHolder, URIImpl.RDF_TYPE, new URIImpl(
        "http://web.resource.org/cc/", "Agent"));
    rdfout.writeStatement(copyrightHolder, new URIImpl(
        "http://purl.org/dc/elements/1.1/", "title"), new LiteralImpl(metadata
        .getCopyrightHolder()));
    if (hasValue(metadata.getCopyrightAddress())) {
      rdfout.writeStatement(copyrightHolder, new URIImpl(
          "http://pervasive.semanticweb.org/ont/2004/01/person#", "address"),
          new LiteralImpl(metadata.getCopyrightAddress()));
    }
    if (hasValue(metadata.getCopyrightEmail())) {
      rdfout.writeStatement(copyrightHolder, new URIImpl(
          "http://pervasive.semanticweb.org/ont/2004/01/person#", "email"),
          new LiteralImpl(metadata.getCopyrightEmail()));
    }
    if (hasValue(metadata.getCopyrightUrl())) {
      rdfout.writeStatement(copyrightHolder, new URIImpl(
          "http://pervasive.semanticweb.org/ont/2004/01/person#", "homepage"),
          new LiteralImpl(metadata.getCopyrightUrl()));
    }
    if (hasValue(metadata.getCopyrightYear())) {
      rdfout.writeStatement(copyrightHolder, new URIImpl(
          "http://purl.org/dc/terms/", "dateCopyrighted"), new LiteralImpl(
          metadata.getCopyrightYear()));
    }
  }

  /**
   * Always writes all three layout properties, so the metadata must have a layout with a type and
   * a binding.
   */
  private void writeLayout(BookMetadata bm)
      throws IOException {
    final Layout layout = bm.getLayout();
    writeSB("bookSizeLabel", layout.getBookSizeLabel());
    writeSB("layoutType", layout.getType().name());
    writeSB("binding", layout.getBinding().name());
  }

  /**
   * Adds a literal property in the sb namespace to the current bookURI.
   */
  private void writeSB(String key, String value)
      throws IOException {
    rdfout.writeStatement(bookURI, new URIImpl("http://publisher.example/sef/0.1/",
        key), new LiteralImpl(value));
  }

  /**
   * Same as writeSB, but in the Dublin Core elements namespace.
   */
  private void writeDC(String key, String value)
      throws IOException {
    rdfout.writeStatement(bookURI, new URIImpl(
        "http://purl.org/dc/elements/1.1/", key), new LiteralImpl(value));
  }

  /**
   * Owner codes are checked only for null, so an empty or blank code is still written, unlike the
   * fields filtered by hasValue.
   */
  protected void writeBookOwner(final BookMetadata bookMetadata)
      throws IOException {

    if (bookMetadata.getCreatorUserCode() != null) {
      writeSB("creatorUserCode", bookMetadata.getCreatorUserCode());
    }
    if (bookMetadata.getOwnerUserCode() != null) {
      writeSB("ownerUserCode", bookMetadata.getOwnerUserCode());
    }
    if (bookMetadata.getOwnerHashId() != null) {
      writeSB("ownerHashId", bookMetadata.getOwnerHashId());
    }
  }

  /**
   * Builds the same urn form as bookURI, from the code as given.
   */
  private static Value identifierToURI(String bookCode) {
    return new URIImpl("urn:selnovik:book:" + bookCode);
  }

  /**
   * True only for non-null text containing a non-whitespace character; both "" and "  " count as
   * absent.
   */
  private static boolean hasValue(String value) {
    return value != null && value.trim().length() != 0;
  }
}
