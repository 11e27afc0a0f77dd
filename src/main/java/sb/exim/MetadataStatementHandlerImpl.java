package sb.exim;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.exception.SQLGrammarException;
import org.openrdf.model.BNode;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.rio.StatementHandlerException;

import sb.dao.DaoManager;
import sb.model.Binding;
import sb.model.BookMetadata;
import sb.model.Country;
import sb.model.LanguageCode;
import sb.model.LanguageInfo;
import sb.model.Layout;
import sb.model.LayoutType;
import sb.model.Level;
import sb.util.SelnovikConstants;

public abstract class MetadataStatementHandlerImpl
    implements MetadataStatementHandler
{
  /**
   * Any version other than 11, 12 or 13 throws IncompatibleVersionException. The version-12
   * handler extends the version-13 one, so it keeps every base rule and adds legacy layout
   * parsing.
   */
  public static MetadataStatementHandler getHandler(int version)
  {
    MetadataStatementHandler handler;
    if (version == 11)
    {
      handler = new MetadataStatementHandler11();
    }
    else if (version == 12)
    {
      handler = new MetadataStatementHandler12();
    }
    else if (version == 13)
    {
      handler = new MetadataStatementHandler13();
    }
    else
    {
      throw new IncompatibleVersionException(version);
    }

    return handler;
  }

  public void setIgnoreInvalidLayout(boolean ignore)
  {
    ignoreInvalidLayout = ignore;
  }

  public String getFileVersion()
  {
    return fileVersion;
  }

  /**
   * Clears the collected per-file state so the handler can be reused. readOnly, sefBacked,
   * ignoreInvalidLayout and fileVersion are kept.
   */
  public void reset()
  {
    metadataMap.clear();
    bnodes.clear();
    needRights.clear();
    needSource.clear();
    layout = null;
  }

  /**
   * Returns a read-only view over the live map, so books added by later statements show up in it
   * too.
   */
  public Map<String, BookMetadata> getMetadatas()
  {
    return Collections.unmodifiableMap(metadataMap);
  }

  /**
   * Statements whose subject is neither a URI nor a BNode are dropped.
   */
  public void handleStatement(Resource subj, URI pred, Value obj)
      throws StatementHandlerException
  {
    if (subj instanceof URI)
    {
      handleUri(subj, pred, obj);
    }
    else if (subj instanceof BNode)
    {
      handleBNode(subj, pred, obj);
    }
  }

  /**
   * Blank-node statements are kept raw, grouped by node id, because the book that refers to a node
   * may not have been read yet. A repeated predicate on one node keeps only the last value.
   */
  private void handleBNode(Resource subj, URI pred, Value obj)
  {
    String id = ((BNode) subj).getID();
    if (!bnodes.containsKey(id))
    {
      bnodes.put(id, new HashMap<URI, Value>());
    }
    bnodes.get(id)
        .put(pred, obj);
  }

  private void handleUri(Resource subj, URI pred, Value obj)
  {
    // URI subjects outside the urn:selnovik:book: scheme are ignored.
    if (!isBookURI((URI) subj))
    {
      return;
    }

    String bookCode = bookURIToId((URI) subj);

    // The first statement for a book code creates its entry and starts fresh layout values. Those
    // values then gather until a book code not yet seen appears.
    if (!metadataMap.containsKey(bookCode))
    {
      addBookMetadataToMap(bookCode);
      layout = new LayoutValues();
    }

    BookMetadata bm = metadataMap.get(bookCode);
    // Predicates outside these four namespaces are ignored.
    if (pred.getNamespace()
        .equals("http://purl.org/dc/elements/1.1/"))
    {
      handleDcNamespace(pred, bm, obj);
    }
    else
        if (pred.getNamespace()
        .equals("http://publisher.example/sef/0.1/"))
    {
      handleSbNamespace(pred, bm, obj);
    }
    else
            if (pred.getNamespace()
        .equals("http://web.resource.org/cc/"))
    {
      handleCcNamespace(pred, bm, obj);
    }
    else
                if (pred.getNamespace()
        .equals("http://www.w3.org/2003/01/geo/wgs84_pos#"))
    {
      handleGeoNamespace(pred, bm, obj);
    }
  }

  private static void handleGeoNamespace(URI pred, BookMetadata bm, Value obj)
  {
    String label = ((Literal) obj).getLabel();
    if (pred.getLocalName()
        .equals("lat"))
    {
      // A label that is not a number throws NumberFormatException.
      bm.setAudienceLatitude(new Float(label));
    }
    else
        if (pred.getLocalName()
        .equals("long"))
    {
      bm.setAudienceLongitude(new Float(label));
    }
  }

  private static void handleCcNamespace(URI pred, BookMetadata bm, Value obj)
  {
    if (pred.getLocalName()
        .equals("license"))
    {
      bm.setLicenseUrl(((URI) obj).getURI());
    }
  }

  /**
   * The object is read as a Literal before the name is checked, so a URI or blank-node object for
   * any sb predicate throws ClassCastException.
   */
  protected void handleSbNamespace(URI pred, BookMetadata bm, Value obj)
  {
    String name = pred.getLocalName();
    String value = ((Literal) obj).getLabel();
    // An empty or whitespace-only version is stored as pre-1.2.
    if (name.equals("softwareVersion"))
    {
      bm.setSoftwareVersion(
          value == null || value.trim()
              .length() == 0
              ? "pre-1.2"
              : value);
    }
    else
        if (name.equals("series"))
    {
      bm.setSeries(value);
    }
    else
            if (name.equals("collection"))
    {
      bm.setCollection(value);
    }
    else
                if (name.equals("subtitle"))
    {
      bm.setSubtitle(value);
    }
    else
                    if (name.equals("proofOf"))
    {
      bm.setProofOf(value);
    }
    else
                        if (name.equals("licenseText"))
    {
      bm.setLicense(value);
    }
    else
                            if (name.equals("licenseSummary"))
    {
      bm.setLicenseSummary(value);
    }
    else
                                if (name.equals("licenseType"))
    {
      bm.setLicenseType(value);
    }
    else
                                    if (name.equals("credit"))
    {
      bm.setCredits(value);
    }
    else
                                        if (name.equals("credits"))
    {
      bm.setCreditText(value);
    }
    else
                                            if (name.equals("languageName"))
    {
      handleLanguageName(obj, bm);
    }
    else
                                                if (name.equals(
        "languageCountry"))
    {
      handleLanguageCountry(bm, obj);
    }
    else
                                                    if (name.equals(
        "publishedDate"))
    {
      Date pubDate = parseDate(obj);
      bm.setPublishedDate(new Timestamp(pubDate.getTime()));
    }
    else
                                                        if (name.equals(
        "lastSavedBy"))
    {
      bm.setLastSavedBy(value);
    }
    else
                                                            if (name.equals(
        "ownerUserCode"))
    {
      bm.setOwnerUserCode(value);
    }
    else
                                                                if (name.equals(
        "creatorUserCode"))
    {
      bm.setCreatorUserCode(value);
    }
    else
                                                                    if (name.equals(
        "ownerHashId"))
    {
      bm.setOwnerHashId(value);
    }
    else
                                                                        if (name.equals(
        "fileVersion"))
    {
      fileVersion = value;
    }
    else
                                                                            if (name.equals(
        "access_level"))
    {
      // access_level and lock_level both set the same access level, so whichever comes later wins.
      setAccessLevel(value, bm);
    }
    else
                                                                                if (name.equals(
        "lock_level"))
    {
      setAccessLevel(value, bm);
    }
    else
                                                                                    if (name.equals(
        "resource_edition"))
    {
      // Any text other than true, in any case, gives false. setResourceEditionForPrimes later
      // forces true for books without a parent.
      bm.setResourceEdition(value.equalsIgnoreCase("true"));
    }
    else
                                                                                        if (name.equals(
        "bookSizeLabel") || name.equals("binding") || name.equals("layoutType"))
    {
      handleBookLayout(name, bm, value);
    }
  }

  /**
   * Collects binding, layout type and size label across separate statements. The lookup runs once
   * all three are present, and runs again on each further layout statement for the same book.
   * Unknown binding or type names throw IllegalArgumentException from valueOf.
   */
  private void handleBookLayout(String name, BookMetadata bm, String value)
  {
    if (name.equals("binding"))
    {
      layout.binding = Binding.valueOf(value);
    }
    else
        if (name.equals("layoutType"))
    {
      layout.type = LayoutType.valueOf(value);
    }
    else
            if (name.equals("bookSizeLabel"))
    {
      layout.label = value;
    }

    if (layout.isComplete())
    {
      bm.setLayout(checkLayouts());
    }
  }

  /**
   * When the label names several layouts, the exact label, type and binding match is preferred,
   * and the first one is the fallback. When the label names exactly one layout, it is taken
   * without checking type or binding.
   */
  private Layout checkLayouts()
  {
    Layout realLayout;
    List<Layout> layouts = DaoManager.getLayoutDao()
        .findByName(layout.label);
    if (layouts.size() > 1)
    {
      realLayout = DaoManager.getLayoutDao()
          .find(layout.label, layout.type, layout.binding);
      if (realLayout == null)
      {
        realLayout = layouts.get(0);
      }
    }
    else
    {
      realLayout = layouts.isEmpty() ? null : layouts.get(0);
    }

    // The exception message shows the collected values through LayoutValues.toString.
    if (realLayout == null && !ignoreInvalidLayout)
    {
      throw new UnsupportedException("layout: " + layout);
    }

    return realLayout;
  }

  /**
   * A null string gives a null level, and any level whose isBookFull is true is stored as
   * BOOK_LICENSE instead. Unknown names throw IllegalArgumentException.
   */
  private static void setAccessLevel(String accessLevelStr, BookMetadata bm)
  {
    Level level =
        accessLevelStr == null ? null : Level.valueOf(accessLevelStr);
    if (level != null && level.isBookFull())
    {
      level = Level.BOOK_LICENSE;
    }

    bm.setAccessLevel(level);
  }

  /**
   * Parses the label with the ISO8601TZ format and wraps a ParseException in ImportException,
   * which leaves the statement handler unchecked.
   */
  private static Date parseDate(Value obj)
  {
    try
    {
      Date pubDate = SelnovikConstants.ISO8601TZ.parse(
          ((Literal) obj).getLabel());
      return pubDate;
    }
    catch (ParseException e)
    {
      throw new ImportException(e);
    }
  }

  protected void handleDcNamespace(URI pred, BookMetadata bm, Value obj)
  {
    if (pred.getLocalName()
        .equals("title"))
    {
      bm.setTitle(((Literal) obj).getLabel());
    }
    else
        if (pred.getLocalName()
        .equals("language"))
    {
      String objURI = ((URI) obj).getURI();
      assert objURI.startsWith(SelnovikConstants.SETTINGS
          .getString("url.langcode"));
      String langId =
          objURI.substring(49);
      LanguageInfo langInfo = bm.getLanguageInfo();

      // A blank id leaves the language code unset. An unknown id creates a new LanguageCode only
      // after the US country is found, so a database without country data fails with
      // RuntimeException. The new code is persisted unless readOnly is set.
      if (langId != null && langId.trim()
          .length() > 0 && !isSefBacked())
      {
        // Persist language codes that came from rdf extensions.
        LanguageCode langCode =
            DaoManager.getLanguageCodeDao()
                .findByLangIdInitialized(langId);
        if (langCode == null)
        {
          Country us = DaoManager.getCountryDao()
              .findByCountryCode("US");
          if (us == null)
            throw new RuntimeException("Ethnologue Not Loaded");
          langCode = new LanguageCode(langId);
          if (!readOnly)
            DaoManager.getLanguageCodeDao()
                .makePersistent(langCode);
        }
        langInfo.setLanguageCode(langCode);
      }
    }
    else
            if (pred.getLocalName()
        .equals("identifier"))
    {
      String objURI = ((URI) obj).getURI();
      assert objURI.startsWith("urn:isbn:");
      bm.setIsbn(objURI.substring("urn:isbn:".length()));
    }
    else
                if (pred.getLocalName()
        .equals("description"))
    {
      bm.setDescription(((Literal) obj).getLabel());
    }
    else
                    if (pred.getLocalName()
        .equals("subject"))
    {
      // A subject already in the topic list is not added again.
      String topic = ((Literal) obj).getLabel();
      if (!bm.getTopics()
          .contains(topic))
        bm.addTopic(topic);
    }
    else
                        if (pred.getLocalName()
        .equals("date"))
    {
      Date saveDate = parseDate(obj);
      bm.setLastSavedDate(new Timestamp(saveDate.getTime()));
    }
    else
                            if (pred.getLocalName()
        .equals("source"))
    {
      // Source and rights objects are blank nodes whose statements may come later, so only the
      // node id and its book are recorded here, and fixupBNodes reads them after all statements. A
      // second reference to the same node id replaces the earlier book.
      assert obj instanceof BNode;
      String id = ((BNode) obj).getID();
      needSource.put(id, bm);
    }
    else
                                if (pred.getLocalName()
        .equals("rights"))
    {
      assert obj instanceof BNode;
      String id = ((BNode) obj).getID();
      needRights.put(id, bm);
    }
  }

  protected void handleLanguageCountry(BookMetadata bm, Value obj)
  {
    LanguageInfo langInfo = bm.getLanguageInfo();
    String countryId = ((Literal) obj).getLabel();
    // A blank country id, or a sef-backed run, leaves the country unset. An id missing from the
    // database throws ImportException.
    if (countryId.trim()
        .length() > 0 && !isSefBacked())
    {
      Country country = DaoManager.getCountryDao()
          .findByCountryCode(countryId);
      if (country == null)
        throw new ImportException("country not found: " + countryId);
      langInfo.setCountry(country);
    }
  }

  protected static void handleLanguageName(Value obj, BookMetadata bm)
  {
    String dialect = ((Literal) obj).getLabel();
    LanguageInfo langInfo = bm.getLanguageInfo();
    langInfo.setDialect(dialect);
  }

  /**
   * Outside sef-backed runs, a book already in the database is reused, so later statements update
   * that stored object. An SQLGrammarException is treated as not found. A new book gets an empty
   * LanguageInfo so the language handlers always have one to fill.
   */
  private void addBookMetadataToMap(String metadataCode)
  {
    BookMetadata bookMetadata = null;

    if (!isSefBacked())
    {
      try
      {
        bookMetadata =
            DaoManager.getBookMetadataDao()
                .findByBookCode(metadataCode);
      }
      catch (SQLGrammarException se)
      {
        // table does not exist
      }
    }

    if (bookMetadata == null)
    {
      bookMetadata = new BookMetadata(metadataCode);
      bookMetadata.setLanguageInfo(new LanguageInfo());
    }

    metadataMap.put(metadataCode, bookMetadata);
  }

  /**
   * Must run after the last statement. fixupBNodes comes first so parent links exist before
   * setResourceEditionForPrimes checks them.
   */
  public void postReadProcessing()
  {
    fixupBNodes();
    consolidateLanguageInfo();
    setResourceEditionForPrimes();
  }

  private void setResourceEditionForPrimes()
  {
    for (BookMetadata bm : metadataMap.values())
    {
      if (bm.getParentBookMetadata() == null)
      {
        bm.setResourceEdition(true);
      }
    }
  }

  /**
   * A book matching an existing language code, country and dialect is switched to the stored
   * LanguageInfo so both share one object. Otherwise its own info is persisted unless readOnly is
   * set or the run is sef-backed.
   */
  public void consolidateLanguageInfo()
  {
    for (BookMetadata bm : metadataMap.values())
    {
      LanguageInfo bmInfo = bm.getLanguageInfo();
      LanguageInfo existingLangInfo = null;
      if (!isSefBacked())
      {
        existingLangInfo =
          DaoManager.getLanguageInfoDao()
            .findInitialized(bmInfo
                  .getLanguageCode(), bmInfo
                  .getCountry(), bmInfo
                  .getDialect());
      }

      if (existingLangInfo == null)
      {
        // nothing already exists to share
        if (!readOnly && !isSefBacked())
        {
          // Persist language info from rdf extensions
          DaoManager.getLanguageInfoDao()
              .makePersistent(bmInfo);
        }
      }
      else
      {
        bm.setLanguageInfo(existingLangInfo);
      }
    }
  }

  /**
   * Source nodes are RDF containers whose members _1, _2 and so on point to book URIs. _1 becomes
   * the prime book and the last member becomes the parent. A member URI not among the read books
   * yields null.
   */
  public void fixupBNodes()
  {
    Map<URI, Value> bnodeData;

    for (Map.Entry<String, BookMetadata> entry : needSource.entrySet())
    {
      String bnodeId = entry.getKey();
      BookMetadata bookMD = entry.getValue();

      bnodeData = bnodes.get(bnodeId);

      // The size includes the rdf:type entry, so type plus _1, _2 and _3 gives size 4 and parent
      // index _3. With a single member, _1 is both prime and parent.
      String parentIndex = "_" + (bnodeData.size() - 1);
      for (Map.Entry<URI, Value> bnodeEntry : bnodeData.entrySet())
      {
        URI pred = bnodeEntry.getKey();
        assert pred.getNamespace()
            .equals("http://www.w3.org/1999/02/22-rdf-syntax-ns#");

        if (pred.getLocalName()
            .equals("type"))
          continue;

        // Each value other than the type must be a URI for this cast. bookURIToId strips the book
        // prefix without checking that it is there.
        URI obj = (URI) bnodeEntry.getValue();
        String id = bookURIToId(obj);
        BookMetadata bm = metadataMap.get(id);

        if (pred.getLocalName()
            .equals("_1"))
          bookMD.setPrimeBookMetadata(bm);

        if (pred.getLocalName()
            .equals(parentIndex))
          bookMD.setParentBookMetadata(bm);
      }
    }

    for (Map.Entry<String, BookMetadata> entry : needRights.entrySet())
    {
      bnodeData =
          bnodes.get(entry.getKey());

      if (bnodeData == null)
        continue;

      for (Map.Entry<URI, Value> data : bnodeData.entrySet())
      {
        handleBNode(data.getKey(), entry.getValue(), data.getValue());
      }
    }
  }

  /**
   * Predicates other than these five are ignored, and each value must be a Literal.
   */
  protected static void handleBNode(URI pred, BookMetadata bm, Object data)
  {
    if (pred.getLocalName()
        .equals("title"))
    {
      bm.setCopyrightHolder(((Literal) data).getLabel());
    }
    else
        if (pred.getLocalName()
        .equals("address"))
    {
      bm.setCopyrightAddress(((Literal) data).getLabel());
    }
    else
            if (pred.getLocalName()
        .equals("email"))
    {
      bm.setCopyrightEmail(((Literal) data).getLabel());
    }
    else
                if (pred.getLocalName()
        .equals("homepage"))
    {
      bm.setCopyrightUrl(((Literal) data).getLabel());
    }
    else
                    if (pred.getLocalName()
        .equals("dateCopyrighted"))
    {
      bm.setCopyrightYear(((Literal) data).getLabel());
    }
  }

  private static String bookURIToId(URI bookURI)
  {
    return bookURI.getURI()
        .substring("urn:selnovik:book:"
            .length());
  }

  private static boolean isBookURI(URI bookURI)
  {
    return bookURI.getURI()
        .startsWith("urn:selnovik:book:");
  }

  public boolean isReadOnly()
  {
    return readOnly;
  }

  public void setReadOnly(boolean readOnly)
  {
    this.readOnly = readOnly;
  }

  public boolean isSefBacked()
  {
    return sefBacked;
  }

  public void setSefBacked(boolean sefBacked)
  {
    this.sefBacked = sefBacked;
  }

  /**
   * Maps the book code to its metadata for every book subject seen since the last reset.
   */
  private Map<String, BookMetadata> metadataMap =
      new HashMap<String, BookMetadata>();

  /**
   * Maps the blank node id to its predicate-to-value pairs.
   */
  private Map<String, Map<URI, Value>> bnodes =
      new HashMap<String, Map<URI, Value>>();

  /**
   * Maps the blank node id to the book whose rights or source refer to it. Resolved in
   * fixupBNodes.
   */
  private Map<String, BookMetadata> needRights =
      new HashMap<String, BookMetadata>();
  private Map<String, BookMetadata> needSource =
      new HashMap<String, BookMetadata>();

  /**
   * readOnly blocks the makePersistent calls, and sefBacked skips book, language and country
   * lookups.
   */
  private boolean readOnly;
  private String fileVersion;
  private boolean sefBacked;
  /**
   * Holds the layout values gathered since the most recent new book code.
   */
  private LayoutValues layout;

  /**
   * Protected so the version-12 layout parsing can honour it. When set, an unmatched layout is
   * stored as null instead of throwing.
   */
  protected boolean ignoreInvalidLayout;

  /**
   * Holds partial layout fields until all three are set.
   */
  private static class LayoutValues
  {
    Binding binding;
    String label;
    LayoutType type;

    boolean isComplete()
    {
      return binding != null && label != null && type != null;
    }

    public String toString()
    {
      final StringBuilder sb1 = new StringBuilder();
      sb1.append("LayoutValues");
      sb1.append("{binding=")
          .append(binding);
      sb1.append(", label='")
          .append(label)
          .append('\'');
      sb1.append(", type=")
          .append(type);
      sb1.append('}');
      return sb1.toString();
    }
  }
}
