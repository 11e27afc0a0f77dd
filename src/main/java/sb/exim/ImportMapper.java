/*
 * Builds a book model from a tree of Node objects, one for each XML element whose name isNode
 * accepts; isGroup names the wrapper elements that only hold such nodes. setBackingMetadata must
 * be called before map, because map looks the book's metadata up by its book_code attribute. map
 * then builds booklets, pages, thingies and ideas, then keywords, weblinks and fonts. As it goes
 * it fills the instance maps: items by code, plus the pending link-parent and study-link codes.
 * resolveReferences runs last and turns those codes into object references.
 */
package sb.exim;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

import sb.model.BookMetadata;
import sb.model.Booklet;
import sb.model.BookletType;
import sb.model.GraphicsThingy;
import sb.model.GroupThingy;
import sb.model.Idea;
import sb.model.ImageThingy;
import sb.model.Keyword;
import sb.model.LineStyle;
import sb.model.MediaThingy;
import sb.model.MimeType;
import sb.model.ObjectPermission;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.PageType;
import sb.model.RepeatType;
import sb.model.Selnovik;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.model.ThingyMetadata;
import sb.model.ThingyRepeatPattern;
import sb.model.Weblink;

/**
 * Turns the element tree of a book's XML (as BookDataWriter writes it) into the book's model.
 * Codes that refer to other items (link parents, study links) are set once all items exist.
 */
public abstract class ImportMapper {

    /** An element of the book's XML that becomes a model object, with its simple values. */
    public static class Node {
        /**
         * Element name, matched exactly by children(String).
         */
        final String name;
        final Map<String, String> attributes = new HashMap<String, String>();
        final Map<String, String> values = new LinkedHashMap<String, String>();
        final List<Node> children = new ArrayList<Node>();

        public Node(String name, Attributes atts) {
            this.name = name;
            // SAX attributes are copied here because the parser's Attributes object is only valid
            // during its startElement call.
            for (int i = 0; i < atts.getLength(); i++) {
                attributes.put(atts.getQName(i).trim(), atts.getValue(i));
            }
        }

        /**
         * Looks one level deep only and returns a new list in document order, which is empty when
         * no child has the name.
         */
        List<Node> children(String childName) {
            List<Node> result = new ArrayList<Node>();
            for (Node child : children) {
                if (child.name.equals(childName)) {
                    result.add(child);
                }
            }
            return result;
        }
    }

    private static final List<String> NODES = Arrays.asList("book", "booklet", "page", "thingy",
            "thingy_repeat_pattern", "thingy_metadata", "idea", "keyword", "weblink", "font");
    private static final List<String> GROUPS = Arrays.asList("bookexport", "booklet_group", "page_group",
            "thingy_group", "thingy_repeat_pattern_group", "idea_group", "keyword_group", "weblink_group",
            "fonts_group");

    /**
     * Book code to metadata; while this is unset, map throws MissingDataException for every book.
     */
    private Map<String, BookMetadata> backingMetadata;
    private Selnovik book;
    /**
     * Only thingies that carry a data_hashvalue get an entry.
     */
    private final Map<Thingy, String> hashValues = new HashMap<Thingy, String>();
    /**
     * Every mapped thingy and idea by its code, including group members and repeat-pattern
     * thingies, in one map shared by both kinds; a repeated code replaces the earlier entry.
     */
    private final Map<String, PageItem> items = new HashMap<String, PageItem>();
    /**
     * Keys are only Thingy or Idea objects, since only mapThingy and mapIdea add entries;
     * resolveReferences casts on that basis.
     */
    private final Map<Object, String> studyLinks = new HashMap<Object, String>();
    private final Map<TextThingy, String> linkParents = new HashMap<TextThingy, String>();

    public static boolean isNode(String element) {
        return NODES.contains(element);
    }

    public static boolean isGroup(String element) {
        return GROUPS.contains(element);
    }

    public void setBackingMetadata(Map<String, BookMetadata> backingMetadata) {
        this.backingMetadata = backingMetadata;
    }

    public Selnovik getBook() {
        return book;
    }

    /** The data hash of each imported thingy. */
    public Map<Thingy, String> getHashValues() {
        return hashValues;
    }

    /** Builds the book from its "book" element. */
    public void map(Node bookNode) {
        // A missing book_code gives null here, which finds no metadata and so throws as well.
        String bookCode = bookNode.attributes.get("book_code");
        BookMetadata metadata = backingMetadata == null ? null : backingMetadata.get(bookCode);
        if (metadata == null) {
            throw new MissingDataException("No metadata for book " + bookCode);
        }
        book = new Selnovik(metadata);
        for (Node node : bookNode.children("booklet")) {
            Booklet booklet = mapBooklet(node);
            if (booklet.isStudyGuide()) {
                book.setStudyGuide(booklet);
            } else {
                book.setContent(booklet);
            }
        }
        // Absent flags read as false, because bool only accepts "Y".
        book.setScalePrinting(bool(bookNode, "scale_printing"));
        book.setRestrictSetup(bool(bookNode, "restrict_setup"));
        book.setDefaultFont(bookNode.values.get("default_font"));
        // Keyword and weblink names come from attributes and everything else from values; a
        // missing value becomes null in the model, not an error.
        for (Node node : bookNode.children("keyword")) {
            Keyword keyword = new Keyword(book, node.attributes.get("name"));
            keyword.setText(node.values.get("text"));
            keyword.setBookPageNumbers(node.values.get("book_page_numbers"));
            keyword.setStudyguidePageNumbers(node.values.get("studyguide_page_numbers"));
            keyword.setDescription(node.values.get("description"));
            keyword.setIdentifyAllOccurrences(bool(node, "identify_all_occurrences"));
            book.addKeyword(keyword);
        }
        for (Node node : bookNode.children("weblink")) {
            Weblink weblink = new Weblink(book, node.attributes.get("name"));
            weblink.setText(node.values.get("text"));
            weblink.setBookPageNumbers(node.values.get("book_page_numbers"));
            weblink.setStudyguidePageNumbers(node.values.get("studyguide_page_numbers"));
            weblink.setDescription(node.values.get("description"));
            weblink.setUrl(node.values.get("url"));
            book.addWeblink(weblink);
        }
        for (Node node : bookNode.children("font")) {
            book.addBookFont(node.values.get("font"));
        }
        // Runs last because a link parent or study-link target may be mapped after the item that
        // refers to it, for example a content thingy pointing into the study guide booklet.
        resolveReferences();
    }

    protected Booklet mapBooklet(Node node) {
        Booklet booklet = new Booklet(book, BookletType.valueOf(node.attributes.get("booklet_type")));
        for (Node pageNode : node.children("page")) {
            // page_number is required: Integer.parseInt throws NumberFormatException when it is
            // missing or not numeric.
            Page page = new Page(pageNode.attributes.get("page_code"),
                    PageType.getByName(pageNode.attributes.get("page_type_name")),
                    Integer.parseInt(pageNode.attributes.get("page_number")));
            booklet.addPage(page);
            // On each page, thingies are mapped before ideas; both register their codes in items
            // as they go.
            for (Node thingyNode : pageNode.children("thingy")) {
                page.addThingy(mapThingy(thingyNode));
            }
            for (Node ideaNode : pageNode.children("idea")) {
                page.addIdea(mapIdea(ideaNode));
            }
        }
        for (Node patternNode : node.children("thingy_repeat_pattern")) {
            // Only the first thingy child is used, and a pattern with none throws
            // IndexOutOfBoundsException from get(0).
            ThingyRepeatPattern pattern = new ThingyRepeatPattern(mapThingy(patternNode.children("thingy").get(0)));
            pattern.setRepeatStart(Integer.parseInt(patternNode.values.get("repeat_start")));
            pattern.setRepeatEnd(Integer.parseInt(patternNode.values.get("repeat_end")));
            pattern.setRepeatType(RepeatType.valueOf(patternNode.values.get("even_odd_both")));
            booklet.addRepeatPattern(pattern);
        }
        booklet.setMetric(bool(node, "metric"));
        // The four margins are required, because Float.parseFloat throws on a missing (null)
        // value.
        booklet.setTopMargin(Float.parseFloat(node.values.get("top_margin")));
        booklet.setBottomMargin(Float.parseFloat(node.values.get("bottom_margin")));
        booklet.setInsideMargin(Float.parseFloat(node.values.get("inside_margin")));
        booklet.setOutsideMargin(Float.parseFloat(node.values.get("outside_margin")));
        booklet.setEnableCommonMargin(bool(node, "enable_common_margin"));
        booklet.setIncludeAppendixPage(bool(node, "include_appendix_page"));
        booklet.setIncludeGlossaryPage(bool(node, "include_glossary_page"));
        booklet.setIncludeToc(bool(node, "include_toc"));
        booklet.setMotif(node.values.get("motif"));
        booklet.setPageAutoInserted(bool(node, "page_auto_inserted"));
        return booklet;
    }

    protected Thingy mapThingy(Node node) {
        String code = node.attributes.get("thingy_code");
        String type = node.attributes.get("type");
        Map<String, String> v = node.values;
        Thingy thingy;
        // The type attribute picks the subclass, and a missing or unknown type throws
        // ImportException. In each branch, optional values are read only when present, so absent
        // ones keep the constructor's defaults.
        if ("text_thingy".equals(type)) {
            TextThingy text = new TextThingy(code);
            if (v.containsKey("start_offset")) {
                text.setStartOffset(Integer.parseInt(v.get("start_offset")));
            }
            if (v.containsKey("end_offset")) {
                text.setEndOffset(Integer.parseInt(v.get("end_offset")));
            }
            if (v.containsKey("link_parent_code")) {
                // Only the code is kept here; the actual link is made in resolveReferences once
                // all items exist.
                linkParents.put(text, v.get("link_parent_code"));
            }
            thingy = text;
        } else if ("media_thingy".equals(type)) {
            MediaThingy media = new MediaThingy(code, Integer.parseInt(v.get("media_type")));
            if (v.containsKey("mime_type")) {
                media.setMimeType(MimeType.get(v.get("mime_type")));
            }
            thingy = media;
        } else if ("graphics_thingy".equals(type)) {
            GraphicsThingy graphics = new GraphicsThingy(code, Integer.parseInt(v.get("graphic_type")));
            if (v.containsKey("line_direction")) {
                graphics.setLineDirection(Integer.parseInt(v.get("line_direction")));
            }
            thingy = graphics;
        } else if ("group_thingy".equals(type)) {
            GroupThingy group = new GroupThingy(code);
            // Members are mapped recursively, so each one is put into items before the group that
            // holds it.
            for (Node member : node.children("thingy")) {
                group.addGroupMember(mapThingy(member));
            }
            thingy = group;
        } else if ("image_thingy".equals(type)) {
            ImageThingy image = new ImageThingy(code);
            image.setPreserveAspectRatio(bool(node, "preserve_aspect_ratio"));
            thingy = image;
        } else {
            throw new ImportException("Unknown thingy type: " + type);
        }
        // x, y, z, width, height and usage_permission_key are required for every type; a missing
        // one throws from the parse call.
        thingy.setX(Float.parseFloat(v.get("x")));
        thingy.setY(Float.parseFloat(v.get("y")));
        thingy.setZ(Integer.parseInt(v.get("z")));
        thingy.setWidth(Float.parseFloat(v.get("width")));
        thingy.setHeight(Float.parseFloat(v.get("height")));
        thingy.setUsagePermission(ObjectPermission.getByLegacyValue(Integer.parseInt(v.get("usage_permission_key"))));
        thingy.setOwnerUserCode(v.get("owner_user_code"));
        thingy.setOwnerHashCode(v.get("owner_hash_id"));
        if (v.containsKey("line_style")) {
            thingy.setLineStyle(LineStyle.getByName(v.get("line_style")));
        }
        // "-16777216" is 0xFF000000, which gives alpha 255 and RGB 0, so opaque black; "null" or
        // an absent value leaves the colour null.
        thingy.setForegroundColor(color(v.get("foreground_color")));
        thingy.setBackgroundColor(color(v.get("background_color")));
        thingy.setPrimePageItemCode(v.get("parent_thingy_code"));
        thingy.setName(v.get("object_name"));
        thingy.setDescription(v.get("description"));
        thingy.setNotes(v.get("notes"));
        if (v.containsKey("data_hashvalue")) {
            hashValues.put(thingy, v.get("data_hashvalue"));
        }
        // A separate ThingyMetadata is built for each child and passed to setThingyMetadata in
        // document order.
        for (Node mdNode : node.children("thingy_metadata")) {
            ThingyMetadata metadata = new ThingyMetadata(thingy);
            metadata.setCopyrightHolder(mdNode.values.get("copyright_holder"));
            metadata.setCopyrightAddress(mdNode.values.get("copyright_address"));
            metadata.setCopyrightEmail(mdNode.values.get("copyright_email"));
            metadata.setCopyrightUrl(mdNode.values.get("copyright_url"));
            metadata.setCopyrightYear(mdNode.values.get("first_publish_year"));
            metadata.setDescriptionOfWork(mdNode.values.get("description_of_work"));
            thingy.setThingyMetadata(metadata);
        }
        if (v.containsKey("study_link_code")) {
            studyLinks.put(thingy, v.get("study_link_code"));
        }
        // A group is registered after all its members.
        items.put(code, thingy);
        return thingy;
    }

    protected Idea mapIdea(Node node) {
        // Ideas share the items map with thingies, so an idea whose code matches a thingy's
        // replaces it there.
        String code = node.attributes.get("idea_code");
        Idea idea = new Idea(code);
        idea.setAnchored(bool(node, "anchored"));
        idea.setDescription(node.values.get("description"));
        idea.setPrimePageItemCode(node.values.get("parent_idea_code"));
        idea.setShowInToc(bool(node, "show_in_toc"));
        // The idea's title becomes its name, and y is the only position read for an idea.
        idea.setName(node.values.get("title"));
        idea.setY(Float.parseFloat(node.values.get("y")));
        if (node.values.containsKey("study_link_code")) {
            studyLinks.put(idea, node.values.get("study_link_code"));
        }
        items.put(code, idea);
        return idea;
    }

    private void resolveReferences() {
        // A code with no matching item, or one that names something other than a TextThingy, is
        // skipped and leaves no link; a found parent is linked both ways.
        for (Map.Entry<TextThingy, String> entry : linkParents.entrySet()) {
            PageItem parent = items.get(entry.getValue());
            if (parent instanceof TextThingy) {
                entry.getKey().setLinkParent((TextThingy) parent);
                ((TextThingy) parent).setLinkChild(entry.getKey());
            }
        }
        for (Map.Entry<Object, String> entry : studyLinks.entrySet()) {
            // When no item has the code, target is null and setStudyLink receives null.
            PageItem target = items.get(entry.getValue());
            if (entry.getKey() instanceof Thingy) {
                ((Thingy) entry.getKey()).setStudyLink(target);
            } else {
                ((Idea) entry.getKey()).setStudyLink(target);
            }
        }
    }

    /** Y or N, as BookDataWriter writes booleans. */
    protected static boolean bool(Node node, String element) {
        // Any other value, including lower-case "y" or an absent element, gives false.
        return "Y".equals(node.values.get(element));
    }

    /** A signed ARGB integer, or "null". */
    protected static Color color(String value) {
        // The true argument makes the top byte alpha, so "-1" (0xFFFFFFFF) is opaque white and
        // "16777215" (0x00FFFFFF) is fully transparent white.
        return value == null || "null".equals(value) ? null : new Color(Integer.parseInt(value), true);
    }
}
