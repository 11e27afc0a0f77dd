/*
 * writeBook drives the export: it attaches the shared TransformerHandler to an in-memory buffer,
 * opens a bookexport root, then descends from book to booklets, pages, thingies and ideas before
 * writing keywords, weblinks and fonts. Every element writer shares one AttributesImpl, so each
 * clears it, adds its attributes and only then calls startElement, which sends the current
 * attribute list with the element. Group thingies recurse back into addAllThingies for their
 * members. The caller's stream is written only after the whole document is buffered, so an
 * exception midway leaves that stream untouched.
 */
package sb.exim;

import com.selnovik.key.KeyManager;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import sb.model.BookFont;
import sb.model.BookMetadata;
import sb.model.Booklet;
import sb.model.GraphicsThingy;
import sb.model.GroupThingy;
import sb.model.Idea;
import sb.model.ImageThingy;
import sb.model.Keyword;
import sb.model.MediaThingy;
import sb.model.ObjectPermission;
import sb.model.Page;
import sb.model.Selnovik;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.model.ThingyMetadata;
import sb.model.ThingyRepeatPattern;
import sb.model.Weblink;
import sb.util.ProgressIndicator;
import sb.util.RevisionHandler;

/**
 * Streams a Selnovik as SAX events into one XML document, optionally encrypts it, and records the
 * data hashes of every thingy it writes.
 */
class BookDataWriter {
	/**
	 * Emitted as the version attribute on the bookexport root element.
	 */
	public static final int BOOK_VERSION = 13;

	/**
	 * May be null, in which case display does nothing.
	 */
	public ProgressIndicator indicator;

	/**
	 * Created once by setupTransformer; each writeBook call points it at a fresh byte buffer.
	 */
	public TransformerHandler xmlout;

	/**
	 * Passed with every startElement call, so attributes left over from a previous element would
	 * land on the next one; that is why writers clear it first.
	 */
	public AttributesImpl atts = new AttributesImpl();

	public Selnovik selnovik;

	/**
	 * True makes thingy hashes come from getDataHash; false makes them come from the thingy data's
	 * current hash.
	 */
	private boolean saved = true;

	/**
	 * Never cleared, so hashes from every writeBook call on this writer accumulate here;
	 * duplicates collapse because it is a set.
	 */
	private Set<String> thingyDataHashValues = new HashSet<String>();

	BookDataWriter() {
		this(null);
	}

	BookDataWriter(ProgressIndicator indicator) {
		this.indicator = indicator;
		setupTransformer();
	}

	/**
	 * Configures UTF-8 output without indentation plus a system doctype; a failure to create the
	 * handler is wrapped in EximException.
	 */
	private void setupTransformer() {
		SAXTransformerFactory tf = (SAXTransformerFactory) TransformerFactory.newInstance();
		try {
			xmlout = tf.newTransformerHandler();
		} catch (TransformerConfigurationException e) {
			throw new EximException(e);
		}
		Transformer transformer = xmlout.getTransformer();
		transformer.setOutputProperty("encoding", "UTF-8");
		transformer.setOutputProperty("indent", "no");
		transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM,
				"http://www.publisher.example/dtd/sef-12.dtd");
	}

	public Set<String> getThingyDataHashes() {
		return thingyDataHashValues;
	}

	/**
	 * Returns 2, matching the two display calls writeBook makes, each of which advances the
	 * indicator by one step.
	 */
	public static int getTaskLength() {
		return 2;
	}

	/**
	 * Reads the title of selnovik, so it depends on writeBook having set that field first.
	 */
	public void display(String s) {
		if (indicator != null) {
			indicator.setText(selnovik.getTitle() + " - " + s);
			indicator.increment();
		}
	}

	/**
	 * A null value writes no element at all, whereas addStringElement would still write an empty
	 * one.
	 */
	private void addElement(String name, String value) throws SAXException {
		if (value == null) {
			return;
		}
		// Cleared so the element carries no attributes.
		atts.clear();
		addStringElement(name, value);
	}

	private void addStringElement(String name, String value) throws SAXException {
		startElement(name);
		if (value != null)
			xmlout.characters(value.toCharArray(), 0, value.length());
		endElement(name);
	}

	/**
	 * A null value leaves the attribute out entirely; others are added with empty namespace and
	 * CDATA type.
	 */
	private void addAttribute(String name, String value) {
		if (value == null)
			return;
		atts.addAttribute("", "", name, "CDATA", value);
	}

	/**
	 * Used for numbers and other objects, written via toString; a null value writes no element.
	 */
	private void addElement(String name, Object value) throws SAXException {
		if (value == null) {
			return;
		}
		atts.clear();
		String stringValue = value.toString();
		if (stringValue == null) {
			addAttribute("null", "null");
		}
		addStringElement(name, stringValue);
	}

	private void startElement(String qName) throws SAXException {
		xmlout.startElement("", "", qName, atts);
	}

	private void endElement(String qName) throws SAXException {
		xmlout.endElement("", "", qName);
	}

	public void writeBook(OutputStream outMain, Selnovik selnovik, boolean saved,
			boolean skipEncryption) {
		// selnovik and saved must be set before display reads the title and before any thingy hash
		// is chosen.
		this.selnovik = selnovik;
		this.saved = saved;
		display("");

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Result streamResult = new StreamResult(out);
			xmlout.setResult(streamResult);
			xmlout.startDocument();
			atts.clear();
			// These attributes are added before startElement("bookexport") so they land on the
			// root element.
			addAttribute("version", Integer.toString(BOOK_VERSION));
			addAttribute("generator", "Selnovik " + sb.Selnovik.VERSION_AND_BUILD);
			addAttribute("build ", RevisionHandler.getRevision());

			startElement("bookexport");
			addBook();
			endElement("bookexport");
			xmlout.endDocument();

			// The complete document is now in memory.
			byte[] contentBytes = out.toByteArray();

			// Encryption happens only when the book metadata requires it and the caller did not
			// ask to skip it; the same array passed to KeyManager.encrypt is what gets written.
			if (SEFWriter.isNeedEncryption(selnovik.getBookMetadata()) && !skipEncryption) {
				KeyManager.encrypt(contentBytes);
			}
			outMain.write(contentBytes);

		} catch (SAXException e) {
			throw new EximException(e);
		} catch (IOException e) {
			throw new EximException(e);
		}
		display("");
	}

	/**
	 * An empty collection writes no group element at all, the pattern every group writer here
	 * follows.
	 */
	private void addPages(Collection<Page> pages) throws SAXException {
		if (pages.isEmpty())
			return;
		String PAGE_GROUP = "page_group";
		atts.clear();
		startElement(PAGE_GROUP);
		for (Page page : pages) {
			addPage(page);
		}
		endElement(PAGE_GROUP);
	}

	private void addThingyRepeatPatterns(Collection<ThingyRepeatPattern> patterns)
			throws SAXException {
		if (patterns.isEmpty())
			return;
		final String THINGY_REPEAT_PATTERN_GROUP = "thingy_repeat_pattern_group";
		atts.clear();
		startElement(THINGY_REPEAT_PATTERN_GROUP);
		for (ThingyRepeatPattern thingyRepeatPattern : patterns) {
			addThingyRepeatPattern(thingyRepeatPattern);
		}
		endElement(THINGY_REPEAT_PATTERN_GROUP);
	}

	/**
	 * The wrapper carries the thingy code as an attribute and nests the full thingy element,
	 * followed by the repeat range and the repeat type.
	 */
	private void addThingyRepeatPattern(ThingyRepeatPattern thingyRepeatPattern)
			throws SAXException {
		atts.clear();
		addAttribute("thingy_code", thingyRepeatPattern.getThingy().getPageItemCode());
		startElement("thingy_repeat_pattern");
		addThingy(thingyRepeatPattern.getThingy());
		addElement("repeat_start", thingyRepeatPattern.getRepeatStart());
		addElement("repeat_end", thingyRepeatPattern.getRepeatEnd());
		addElement("even_odd_both", thingyRepeatPattern.getRepeatType());
		endElement("thingy_repeat_pattern");
	}

	/**
	 * Thingies are written by type rather than in collection order: text, media, graphics, group,
	 * then image. Each pass also matches subclasses, so a class extending more than one of these
	 * types appears in every matching pass.
	 */
	private void addAllThingies(Collection<Thingy> thingies) throws SAXException {
		if (thingies.isEmpty())
			return;
		final String THINGY_GROUP = "thingy_group";
		atts.clear();
		startElement(THINGY_GROUP);
		addTextThingies(thingies);
		addMediaThingies(thingies);
		addGraphicsThingies(thingies);
		addGroupThingies(thingies);
		addImageThingies(thingies);
		endElement(THINGY_GROUP);
	}

	private void addTextThingies(Iterable<Thingy> thingies) throws SAXException {
		addThingies(getThingiesByClass(thingies, TextThingy.class));
	}

	private void addMediaThingies(Iterable<Thingy> thingies) throws SAXException {
		addThingies(getThingiesByClass(thingies, MediaThingy.class));
	}

	private void addGraphicsThingies(Iterable<Thingy> thingies) throws SAXException {
		addThingies(getThingiesByClass(thingies, GraphicsThingy.class));
	}

	private void addGroupThingies(Iterable<Thingy> thingies) throws SAXException {
		addThingies(getThingiesByClass(thingies, GroupThingy.class));
	}

	private void addImageThingies(Iterable<Thingy> thingies) throws SAXException {
		addThingies(getThingiesByClass(thingies, ImageThingy.class));
	}

	private void addThingies(Iterable<Thingy> thingies) throws SAXException {
		for (Thingy thingy : thingies) {
			addThingy(thingy);
		}
	}

	/**
	 * Builds a new list in iteration order; isAssignableFrom accepts subclasses of klass as well
	 * as klass itself.
	 */
	private static Iterable<Thingy> getThingiesByClass(Iterable<Thingy> thingies,
			Class<? extends Thingy> klass) {
		Collection<Thingy> list = new LinkedList<Thingy>();
		for (Thingy thingy : thingies) {
			if (klass.isAssignableFrom(thingy.getClass())) {
				list.add(thingy);
			}
		}
		return list;
	}

	/**
	 * Checks run in this order, so a class that is more than one of these types takes the first
	 * matching name. Any other type throws ImportException, which writeBook does not catch.
	 */
	private static String getThingyName(Thingy thingy) {
		if (thingy instanceof GroupThingy)
			return "group_thingy";
		if (thingy instanceof TextThingy)
			return "text_thingy";
		if (thingy instanceof MediaThingy)
			return "media_thingy";
		if (thingy instanceof GraphicsThingy)
			return "graphics_thingy";
		if (thingy instanceof ImageThingy)
			return "image_thingy";
		throw new ImportException("Unknown thingy type: " + thingy);
	}

	/**
	 * Attributes are set before startElement; page_code is omitted when the thingy has no page.
	 * Common fields come first in fixed order, then type-specific ones, and a group thingy nests a
	 * thingy_group of its members inside its own element.
	 */
	private void addThingy(Thingy thingy) throws SAXException {
		atts.clear();
		addAttribute("thingy_code", thingy.getPageItemCode());
		addAttribute("type", getThingyName(thingy));
		if (thingy.getPage() != null) {
			addAttribute("page_code", thingy.getPage().getPageCode());
		}
		startElement("thingy");
		addElement("x", thingy.getX());
		addElement("y", thingy.getY());
		addElement("z", thingy.getZ());
		addElement("width", thingy.getWidth());
		addElement("height", thingy.getHeight());
		addElement("usage_permission_key", thingy.getUsagePermission().getLegacyValue());
		addElement("owner_user_code", thingy.getOwnerUserCode());
		addElement("owner_hash_id", thingy.getOwnerHashCode());

		if (thingy.getLineStyle() != null) {
			addElement("line_style", thingy.getLineStyle().getName());
		}
		// Colors are written as the packed ARGB int from getRGB, e.g. opaque red becomes -65536; a
		// null color is written as the text "null" rather than omitted.
		addElement("foreground_color", convertColor(thingy.getForegroundColor()));
		addElement("background_color", convertColor(thingy.getBackgroundColor()));

		if (thingy.getGroupThingy() != null)
			addElement("group_thingy_code", thingy.getGroupThingy().getPageItemCode());
		addElement("parent_thingy_code", thingy.getPrimePageItemCode());

		addElement("object_name", thingy.getName());

		addElement("description", thingy.getDescription());
		addElement("notes", thingy.getNotes());

		// The hash element always comes after notes and before metadata.
		addThingyDataHashValue(thingy);

		if (thingy.getThingyMetadata() != null) {
			addThingyMetadata(thingy);
		}

		if (thingy.getStudyLink() != null) {
			addElement("study_link_code", thingy.getStudyLink().getPageItemCode());
		}

		if (thingy instanceof MediaThingy) {
			MediaThingy mediaThingy = (MediaThingy) thingy;

			if (mediaThingy.getMimeType() != null) {
				// mime_type appears only when known, as its primary extension, while media_type is
				// always written for media thingies.
				addElement("mime_type", mediaThingy.getMimeType().getPrimaryExtension());
			}
			addElement("media_type", Integer.toString(mediaThingy.getMediaType()));
		}
		if (thingy instanceof TextThingy) {
			TextThingy textThingy = (TextThingy) thingy;

			addElement("start_offset", textThingy.getStartOffset());
			addElement("end_offset", textThingy.getEndOffset());

			if (textThingy.getLinkParent() != null) {
				addElement("link_parent_code", textThingy.getLinkParent().getPageItemCode());
			}
		}

		if (thingy instanceof GraphicsThingy) {
			GraphicsThingy gThing = (GraphicsThingy) thingy;
			addElement("graphic_type", Integer.toString(gThing.getGraphicType()));
			// line_direction is written only for line graphics.
			if (gThing.isLine()) {
				addElement("line_direction", Integer.toString(gThing.getLineDirection()));
			}
		}

		if (thingy instanceof GroupThingy) {
			GroupThingy groupThingy = (GroupThingy) thingy;
			addAllThingies(groupThingy.getGroupMembers());
		}

		if (thingy instanceof ImageThingy) {
			ImageThingy imageThingy = (ImageThingy) thingy;
			addElement("preserve_aspect_ratio", boolToString(imageThingy.isPreserveAspectRatio()));
		}

		endElement("thingy");
	}

	private static String convertColor(Color color) {
		return color == null ? "null" : String.valueOf(color.getRGB());
	}

	private void addThingyDataHashValue(Thingy thingy) throws SAXException {
		// The hash is added to the set before the null check, so a null hash is recorded there
		// while no element is written.
		String hash = saved ? thingy.getDataHash() : thingy.getThingyData().getCurrentHash();
		thingyDataHashValues.add(hash);
		if (hash == null) {
			return;
		}
		// Cleared so data_hashvalue carries no attributes.
		atts.clear();
		startElement("data_hashvalue");
		xmlout.characters(hash.toCharArray(), 0, hash.length());
		endElement("data_hashvalue");
	}

	/**
	 * The metadata element repeats the thingy code as an attribute; first_publish_year comes from
	 * getCopyrightYear.
	 */
	private void addThingyMetadata(Thingy thingy) throws SAXException {
		final String THINGY_METADATA = "thingy_metadata";
		atts.clear();
		addAttribute("thingy_code", thingy.getPageItemCode());
		startElement(THINGY_METADATA);
		ThingyMetadata thingyMetadata = thingy.getThingyMetadata();
		addElement("copyright_holder", thingyMetadata.getCopyrightHolder());
		addElement("copyright_address", thingyMetadata.getCopyrightAddress());
		addElement("copyright_email", thingyMetadata.getCopyrightEmail());
		addElement("copyright_url", thingyMetadata.getCopyrightUrl());
		addElement("first_publish_year", thingyMetadata.getCopyrightYear());
		addElement("description_of_work", thingyMetadata.getDescriptionOfWork());
		endElement(THINGY_METADATA);
	}

	/**
	 * Reads weblinks from the selnovik field, so writeBook must have set it.
	 */
	private void addWeblinks() throws SAXException {
		final String WEBLINK_GROUP = "weblink_group";

		Collection<Weblink> weblinks = selnovik.getWeblinks();
		if (weblinks.isEmpty())
			return;

		atts.clear();
		startElement(WEBLINK_GROUP);
		for (Weblink weblink : weblinks) {
			addWeblink(weblink);
		}
		endElement(WEBLINK_GROUP);
	}

	private void addWeblink(Weblink weblink) throws SAXException {
		atts.clear();
		addAttribute("name", weblink.getName());
		startElement("weblink");
		addElement("text", weblink.getText());
		addElement("book_page_numbers", weblink.getBookPageNumbers());
		addElement("studyguide_page_numbers", weblink.getStudyguidePageNumbers());
		addElement("description", weblink.getDescription());
		addElement("url", weblink.getUrl());
		endElement("weblink");
	}

	/**
	 * Reads keywords from the selnovik field, so writeBook must have set it.
	 */
	private void addKeywords() throws SAXException {
		final String KEYWORD_GROUP = "keyword_group";
		Collection<Keyword> keywords = selnovik.getKeywords();
		if (keywords.isEmpty())
			return;
		atts.clear();
		startElement(KEYWORD_GROUP);
		for (Keyword keyword : keywords) {
			insertKeyword(keyword);
		}
		endElement(KEYWORD_GROUP);
	}

	private void insertKeyword(Keyword keyword) throws SAXException {
		atts.clear();
		addAttribute("name", keyword.getName());
		startElement("keyword");
		addElement("text", keyword.getText());
		addElement("book_page_numbers", keyword.getBookPageNumbers());
		addElement("studyguide_page_numbers", keyword.getStudyguidePageNumbers());
		addElement("description", keyword.getDescription());
		addElement("identify_all_occurrences", boolToString(keyword.isIdentifyAllOccurrences()));
		endElement("keyword");

	}

	/**
	 * Only each font's name is written, one font element per entry in the set.
	 */
	private void addFonts() throws SAXException {
		Set<BookFont> fonts = selnovik.getBookFonts();
		if (fonts.isEmpty()) {
			return;
		}
		atts.clear();
		final String FONTS_GROUP = "fonts_group";
		startElement(FONTS_GROUP);
		for (BookFont font: fonts) {
			addElement("font", font.getFontName());
		}
		endElement(FONTS_GROUP);
	}

	private void addIdeas(Collection<Idea> ideas) throws SAXException {
		if (ideas.isEmpty())
			return;
		final String IDEA_GROUP = "idea_group";
		atts.clear();
		startElement(IDEA_GROUP);
		for (Idea idea : ideas) {
			addIdea(idea);
		}
		endElement(IDEA_GROUP);
	}

	/**
	 * getPage is dereferenced without a check, so every idea written here must have a page. y is
	 * boxed as Float so the Object overload writes its toString, e.g. 12.5 becomes "12.5".
	 */
	private void addIdea(Idea idea) throws SAXException {
		atts.clear();
		addAttribute("idea_code", idea.getPageItemCode());
		addAttribute("page_code", idea.getPage().getPageCode());
		startElement("idea");
		addElement("anchored", boolToString(idea.isAnchored()));
		addElement("description", idea.getDescription());
		addElement("parent_idea_code", idea.getPrimePageItemCode());
		addElement("show_in_toc", boolToString(idea.isShowInToc()));
		addElement("title", idea.getName());
		addElement("y", Float.valueOf(idea.getY()));
		if (idea.getStudyLink() != null) {
			addElement("study_link_code", idea.getStudyLink().getPageItemCode());
		}
		endElement("idea");
	}

	/**
	 * usage_permission_key on the book is always PUBLIC, independent of any thingy's permission;
	 * booklets come first and keywords, weblinks and fonts last.
	 */
	private void addBook() throws SAXException {
		atts.clear();
		BookMetadata bm = selnovik.getBookMetadata();
		addAttribute("book_code", bm.getBookCode());
		startElement("book");

		addBooklets();
		addElement("usage_permission_key", Integer.toString(ObjectPermission.PUBLIC.getLegacyValue()));
		addElement("scale_printing", boolToString(selnovik.isScalePrinting()));
		addElement("restrict_setup", boolToString(selnovik.isRestrictSetup()));
		addElement("default_font", selnovik.getDefaultFont());

		addKeywords();
		addWeblinks();
		addFonts();
		endElement("book");
	}

	/**
	 * Unlike the other groups, booklet_group is always written; it holds the content booklet and
	 * the study guide only when one exists.
	 */
	private void addBooklets() throws SAXException {
		final String BOOKLET_GROUP = "booklet_group";
		atts.clear();
		startElement(BOOKLET_GROUP);
		addBooklet(selnovik.getContent());
		if (selnovik.getStudyGuide() != null) {
			addBooklet(selnovik.getStudyGuide());
		}
		endElement(BOOKLET_GROUP);
	}

	/**
	 * Pages and repeat patterns precede the booklet settings, and margins are written with
	 * Float.toString.
	 */
	private void addBooklet(Booklet booklet) throws SAXException {
		atts.clear();
		addAttribute("booklet_type", booklet.getType().toString());
		startElement("booklet");
		addPages(booklet.getPages());
		addThingyRepeatPatterns(booklet.getThingyRepeatPatterns());
		addElement("metric", boolToString(booklet.isMetric()));
		addElement("top_margin", Float.toString(booklet.getTopMargin()));
		addElement("bottom_margin", Float.toString(booklet.getBottomMargin()));
		addElement("inside_margin", Float.toString(booklet.getInsideMargin()));
		addElement("outside_margin", Float.toString(booklet.getOutsideMargin()));
		addElement("enable_common_margin", boolToString(booklet.isEnableCommonMargin()));
		addElement("include_appendix_page", boolToString(booklet.isIncludeAppendixPage()));
		addElement("include_glossary_page", boolToString(booklet.isIncludeGlossaryPage()));
		addElement("include_toc", boolToString(booklet.isIncludeToc()));
		addElement("motif", booklet.getMotif());
		addElement("page_auto_inserted", boolToString(booklet.isPageAutoInserted()));
		endElement("booklet");
	}

	/**
	 * Within a page, all thingies are written before its ideas.
	 */
	private void addPage(Page page) throws SAXException {
		atts.clear();
		addAttribute("page_code", page.getPageCode());
		addAttribute("page_type_name", page.getPageType().getName());
		addAttribute("page_number", String.valueOf(page.getPageNumber()));
		startElement("page");

		addAllThingies(page.getThingies());
		addIdeas(page.getIdeas());

		endElement("page");
	}

	/**
	 * Booleans are encoded as "Y" or "N" throughout the export.
	 */
	protected static String boolToString(boolean value) {
		return value ? "Y" : "N";
	}
}
