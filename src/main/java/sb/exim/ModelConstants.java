package sb.exim;

/**
 * Constant values for methods used in parsing exported XML.  Not
 * meant to be used with a constructor &mdash; simply implement this
 * set of values within a class that parses export or import files.
 */
public interface ModelConstants {

    /** Prefix for the URN portion of a book ID. */
    public static final String URN_SELNOVIK_BOOK = "urn:selnovik:book:";

    /** An empty string. */
    public static final String EMPTY_STRING = "";

    /** <tt><b>generator</b></tt> */
    public static final String GENERATOR = "generator";

    /** <tt><b>version</b></tt> */
    public static final String VERSION = "version";

    /** <tt><b>build<space></b></tt> */
    public static final String BUILD = "build ";

    /** <tt><b>bookexport</b></tt> */
    public static final String BOOKEXPORT = "bookexport";

    /** <tt><b>booklet</b></tt> */
    public static final String BOOKLET = "booklet";

    /** <tt><b>booklet_type</b></tt> */
    public static final String BOOKLET_TYPE = "booklet_type";

    /** <tt><b>_group</b></tt> */
    public static final String GROUP = "_group";

    /** <tt><b>fonts</b></tt> */
    public static final String FONTS = "fonts";

    /** <tt><b>thingy_code</b></tt> */
    public static final String THINGY_CODE = "thingy_code";

    /** <tt><b>thingy_data</b></tt> */
    public static final String THINGY_DATA = "thingy_data";

    /** <tt><b>repeat_start</b></tt> */
    public static final String REPEAT_START = "repeat_start";

    /** <tt><b>repeat_end</b></tt> */
    public static final String REPEAT_END = "repeat_end";

    /** <tt><b>even_odd_both</b></tt> */
    public static final String EVEN_ODD_BOTH = "even_odd_both";

    // THINGY RELATED ----------------------------------------------------

    /** <tt><b>thingy</b></tt> */
    public static final String THINGY = "thingy";

    /** <tt><b>group_thingy</b></tt> */
    public static final String GROUP_THINGY = "group_thingy";

    /** <tt><b>text_thingy</b></tt> */
    public static final String TEXT_THINGY = "text_thingy";

    /** <tt><b>media_thingy</b></tt> */
    public static final String MEDIA_THINGY = "media_thingy";

    /** <tt><b>graphics_thingy</b></tt> */
    public static final String GRAPHICS_THINGY = "graphics_thingy";

    /** <tt><b>image_thingy</b></tt> */
    public static final String IMAGE_THINGY = "image_thingy";

    /** <tt><b>page_code</b></tt> */
    public static final String PAGE_CODE = "page_code";

    /** <tt><b>usage_permission_key</b></tt> */
    public static final String USAGE_PERMISSION_KEY = "usage_permission_key";

    /** <tt><b>owner_user_code</b></tt> */
    public static final String OWNER_USER_CODE = "owner_user_code";

    /** <tt><b>line_style</b></tt> */
    public static final String LINE_STYLE = "line_style";

    /** <tt><b>foreground_color</b></tt> */
    public static final String FOREGROUND_COLOR = "foreground_color";

    /** <tt><b>background_color</b></tt> */
    public static final String BACKGROUND_COLOR = "background_color";

    /** <tt><b>group_thingy_code</b></tt> */
    public static final String GROUP_THINGY_CODE = "group_thingy_code";

    /** <tt><b>parent_thingy_code</b></tt> */
    public static final String PARENT_THINGY_CODE = "parent_thingy_code";

    /** <tt><b>object_name</b></tt> */
    public static final String OBJECT_NAME = "object_name";

    /** <tt><b>description</b></tt> */
    public static final String DESCRIPTION = "description";

    /** <tt><b>notes</b></tt> */
    public static final String NOTES = "notes";

    /** <tt><b>mime_type</b></tt> */
    public static final String MIME_TYPE = "mime_type";

    /** <tt><b>media_type</b></tt> */
    public static final String MEDIA_TYPE = "media_type";

    /** <tt><b>start_offset</b></tt> */
    public static final String START_OFFSET = "start_offset";

    /** <tt><b>end_offset</b></tt> */
    public static final String END_OFFSET = "end_offset";

    /** <tt><b>link_parent_code</b></tt> */
    public static final String LINK_PARENT_CODE = "link_parent_code";

    /** <tt><b>graphic_type</b></tt> */
    public static final String GRAPHIC_TYPE = "graphic_type";

    /** <tt><b>line_direction</b></tt> */
    public static final String LINE_DIRECTION = "line_direction";

    /** <tt><b>preserve_aspect_ratio</b></tt> */
    public static final String PRESERVE_ASPECT_RATIO = "preserve_aspect_ratio";

    /** <tt><b>null</b></tt> */
    public static final String NULL = "null";

    /** <tt><b>data_hashvalue</b></tt> */
    public static final String DATA_HASHVALUE = "data_hashvalue";

    // THINGY METADATA RELATED -------------------------------------------

    /** <tt><b>thingy_metadata</b></tt> */
    public static final String THINGY_METADATA = "thingy_metadata";

    /** <tt><b>title</b></tt> */
    public static final String TITLE = "title";

    /** <tt><b>first_publish_year</b></tt> */
    public static final String FIRST_PUBLISH_YEAR = "first_publish_year";

    /** <tt><b>description_of_work</b></tt> */
    public static final String DESCRIPTION_OF_WORK = "description_of_work";

    /** <tt><b>weblink</b></tt> */
    public static final String WEBLINK = "weblink";

    /** <tt><b>text</b></tt> */
    public static final String TEXT = "text";

    /** <tt><b>book_page_numbers</b></tt> */
    public static final String BOOK_PAGE_NUMBERS = "book_page_numbers";

    /** <tt><b>studyguide_page_numbers</b></tt> */
    public static final String STUDYGUIDE_PAGE_NUMBERS = "studyguide_page_numbers";

    // WEBLINK METADATA RELATED ------------------------------------------

    /** <tt><b>url</b></tt> */
    public static final String URL = "url";

    /** <tt><b>keyword</b></tt> */
    public static final String KEYWORD = "keyword";

    // FONT RELATED ------------------------------------------------------

    /** <tt><b>font</b></tt> */
    public static final String FONT = "font";

    /** <tt><b>name</b></tt> */
    public static final String NAME = "name";

    // KEYWORD METADATA RELATED ------------------------------------------

    /** <tt><b>identify_all_occurrences</b></tt> */
    public static final String IDENTIFY_ALL_OCCURRENCES = "identify_all_occurrences";

    // IDEA RELATION RELATED ---------------------------------------------

    /** <tt><b>idea</b></tt> */
    public static final String IDEA = "idea";

    /** <tt><b>parent_idea_code</b></tt> */
    public static final String PARENT_IDEA_CODE = "parent_idea_code";

    /** <tt><b>study_link_code</b></tt> */
    public static final String STUDY_LINK_CODE = "study_link_code";

    // STUDY GUIDE IDEA RELATION RELATED ---------------------------------

    /** <tt><b>anchored</b></tt> */
    public static final String ANCHORED = "anchored";

    /** <tt><b>idea_code</b></tt> */
    public static final String IDEA_CODE = "idea_code";

    /** <tt><b>show_in_toc</b></tt> */
    public static final String SHOW_IN_TOC = "show_in_toc";

    // CONSTANTS ---------------------------------------------------------

    /** <tt><b>CDATA</b></tt> */
    public static final String CDATA = "CDATA";

    // BOOK METADATA RELATED ---------------------------------------------

    /** <tt><b>book_code</b></tt> */
    public static final String BOOK_CODE = "book_code";

    /** <tt><b>book</b></tt> */
    public static final String BOOK = "book";

    /** <tt><b>scale_printing</b></tt> */
    public static final String SCALE_PRINTING = "scale_printing";

    /** <tt><b>restrict_setup</b></tt> */
    public static final String RESTRICT_SETUP = "restrict_setup";

    /** <tt><b>default_font</b></tt> */
    public static final String DEFAULT_FONT = "default_font";

    /** <tt><b>enable_common_margin</b></tt> */
    public static final String ENABLE_COMMON_MARGIN = "enable_common_margin";

    /** <tt><b>include_appendix_page</b></tt> */
    public static final String INCLUDE_APPENDIX_PAGE = "include_appendix_page";

    /** <tt><b>include_glossary_page</b></tt> */
    public static final String INCLUDE_GLOSSARY_PAGE = "include_glossary_page";

    /** <tt><b>include_toc</b></tt> */
    public static final String INCLUDE_TOC = "include_toc";

    /** <tt><b>motif</b></tt> */
    public static final String MOTIF = "motif";

    // BOOKLET RELATED ---------------------------------------------------

    /** <tt><b>page_auto_inserted</b></tt> */
    public static final String PAGE_AUTO_INSERTED = "page_auto_inserted";

    /** <tt><b>page</b></tt> */
    public static final String PAGE = "page";

    /** <tt><b>page_number</b></tt> */
    public static final String PAGE_NUMBER = "page_number";

    /** <tt><b>page_type_name</b></tt> */
    public static final String PAGE_TYPE_NAME = "page_type_name";

    /** <tt><b>thingy_repeat_pattern</b></tt> */
    public static final String THINGY_REPEAT_PATTERN = "thingy_repeat_pattern";

    // layout specific related -------------------------------------------

    /** <tt><b>access_level</b></tt> */
    public static final String ACCESS_LEVEL = "access_level";

    /** <tt><b>resource_edition</b></tt> */
    public static final String RESOURCE_EDITION = "resource_edition";

    /** <tt><b>languageName</b></tt> */
    public static final String LANGUAGE_NAME = "languageName";

    /** <tt><b>binding</b></tt> */
    public static final String BINDING = "binding";

    /** <tt><b>bookSizeLabel</b></tt> */
    public static final String BOOK_SIZE_LABEL = "bookSizeLabel";

    /** <tt><b>layoutType</b></tt> */
    public static final String LAYOUT_TYPE = "layoutType";

    /** <tt><b>languageCountry</b></tt> */
    public static final String LANGUAGE_COUNTRY = "languageCountry";

    /** <tt><b>date</b></tt> */
    public static final String DATE = "date";

    /** <tt><b>homepage</b></tt> */
    public static final String HOMEPAGE = "homepage";

    /** <tt><b>license</b></tt> */
    public static final String LICENSE = "license";

    /** <tt><b>lat</b></tt> */
    public static final String LAT = "lat";

    /** <tt><b>long</b></tt> */
    public static final String LONG = "long";

    /** <tt><b>softwareVersion</b></tt> */
    public static final String SOFTWARE_VERSION = "softwareVersion";

    /** <tt><b>lastEditedSoftwareVersion</b></tt> */
    public static final String LAST_EDITED_SOFTWARE_VERSION = "lastEditedSoftwareVersion";

    /** <tt><b>series</b></tt> */
    public static final String SERIES = "series";
    
    /** <tt><b>collection</b></tt> */
    public static final String COLLECTION = "collection";

    /** <tt><b>subtitle</b></tt> */
    public static final String SUBTITLE = "subtitle";

    /** <tt><b>proofOf</b></tt> */
    public static final String PROOFOF = "proofOf";

    /** <tt><b>licenseText</b></tt> */
    public static final String LICENSE_TEXT = "licenseText";

    /** <tt><b>licenseSummary</b></tt> */
    public static final String LICENSE_SUMMARY = "licenseSummary";

    /** <tt><b>licenseType</b></tt> */
    public static final String LICENSE_TYPE = "licenseType";

    /** <tt><b>credit</b></tt> */
    public static final String CREDIT = "credit";

    /** <tt><b>credits</b></tt> */
    public static final String CREDITS = "credits";

    /** <tt><b>publishedDate</b></tt> */
    public static final String PUBLISHED_DATE = "publishedDate";

    /** <tt><b>lastSavedBy</b></tt> */
    public static final String LAST_SAVED_BY = "lastSavedBy";

    /** <tt><b>ownerUserCode</b></tt> */
    public static final String OWNERUSERCODE = "ownerUserCode";

    /** <tt><b>creatorUserCode</b></tt> */
    public static final String CREATORUSERCODE = "creatorUserCode";

    /** <tt><b>ownerHashId</b></tt> */
    public static final String OWNERHASHID = "ownerHashId";

    /** <tt><b>fileVersion</b></tt> */
    public static final String FILE_VERSION = "fileVersion";

    /** <tt><b>language</b></tt> */
    public static final String LANGUAGE = "language";

    /** <tt><b>identifier</b></tt> */
    public static final String IDENTIFIER = "identifier";

    /** <tt><b>urn:isbn:</b></tt> */
    public static final String URN_ISBN = "urn:isbn:";

    /** <tt><b>subject</b></tt> */
    public static final String SUBJECT = "subject";

    /** <tt><b>source</b></tt> */
    public static final String SOURCE = "source";

    /** <tt><b>rights</b></tt> */
    public static final String RIGHTS = "rights";

    /** <tt><b>address</b></tt> */
    public static final String ADDRESS = "address";

    /** <tt><b>email</b></tt> */
    public static final String EMAIL = "email";

    /** <tt><b>dateCopyrighted</b></tt> */
    public static final String DATE_COPYRIGHTED = "dateCopyrighted";

    /** <tt><b>Work</b></tt> */
    public static final String WORK = "Work";

    /** <tt><b>Agent</b></tt> */
    public static final String AGENT = "Agent";

    // POSITION AND SIZE RELATED -----------------------------------------

    /** <tt><b>x</b></tt> */
    public static final String X = "x";

    /** <tt><b>y</b></tt> */
    public static final String Y = "y";

    /** <tt><b>z</b></tt> */
    public static final String Z = "z";

    /** <tt><b>width</b></tt> */
    public static final String WIDTH = "width";

    /** <tt><b>height</b></tt> */
    public static final String HEIGHT = "height";

    // LEGACY ------------------------------------------------------------

    /**
     * <tt><b>content</b></tt>.
     * @deprecated
     */
    @Deprecated
    public static final String CONTENT = "content";

    /**
     * <tt><b>studyguide</b></tt>.
     * @deprecated
     */
    @Deprecated
    public static final String STUDYGUIDE = "studyguide";

    /**
     * <tt><b>content_idea</b></tt>.
     * @deprecated
     */
    @Deprecated
    public static final String CONTENT_IDEA = "content_idea";

    /**
     * <tt><b>studyguide_page_group</b></tt>.
     * @deprecated
     */
    @Deprecated
    public static final String STUDYGUIDE_PAGE_GROUP = "studyguide_page_group";

    /**
     * <tt><b>cover_type</b></tt>.
     * @deprecated
     */
    @Deprecated
    public static final String COVER_TYPE = "cover_type";

    /**
     * <tt><b>css</b></tt>.
     * @deprecated
     */
    @Deprecated
    public static final String CSS = "css";

    /**
     * <tt><b>include_studyguide</b></tt>.
     * @deprecated
     */
    @Deprecated
    public static final String INCLUDE_STUDYGUIDE = "include_studyguide";

    /**
     * <tt><b>print_color_keyword</b></tt>.
     * @deprecated
     */
    @Deprecated
    public static final String PRINT_COLOR_KEYWORD = "print_color_keyword";

    /**
     * <tt><b>print_color_weblink</b></tt>.
     * @deprecated
     */
    @Deprecated
    public static final String PRINT_COLOR_WEBLINK = "print_color_weblink";

    /**
     * <tt><b>studyguide_page</b></tt>.
     * @deprecated
     */
    @Deprecated
    public static final String STUDYGUIDE_PAGE = "studyguide_page";

    /**
     * <tt><b>content_page</b></tt>.
     * @deprecated
     */
    @Deprecated
    public static final String CONTENT_PAGE = "content_page";

    /**
     * <tt><b>content_thingy_repeat_pattern</b></tt>.
     * @deprecated
     */
    @Deprecated
    public static final String CONTENT_THINGY_REPEAT_PATTERN = "content_thingy_repeat_pattern";

    /**
     * <tt><b>studyguide_thingy_repeat_pattern</b></tt>.
     * @deprecated
     */
    @Deprecated
    public static final String STUDYGUIDE_THINGY_REPEAT_PATTERN = "studyguide_thingy_repeat_pattern";

    /**
     * <tt><b>page_id</b></tt>.
     * @deprecated
     */
    @Deprecated
    public static final String PAGE_ID = "page_id";

    /**
     * <tt><b>idea_id</b></tt>.
     * @deprecated
     */
    @Deprecated
    public static final String IDEA_ID = "idea_id";

    /**
     * <tt><b>thingy_id</b></tt>.
     * @deprecated
     */
    @Deprecated
    public static final String THINGY_ID = "thingy_id";

    /**
     * <tt><b>book_id</b></tt>.
     * @deprecated
     */
    @Deprecated
    public static final String BOOK_ID = "book_id";

    /**
     * <tt><b>group_thingy_id</b></tt>.
     * @deprecated
     */
    @Deprecated
    public static final String GROUP_THINGY_ID = "group_thingy_id";

    /**
     * <tt><b>parent_thingy_id</b></tt>.
     * @deprecated
     */
    @Deprecated
    public static final String PARENT_THINGY_ID = "parent_thingy_id";

    /**
     * <tt><b>link_parent_id</b></tt>.
     * @deprecated
     */
    @Deprecated
    public static final String LINK_PARENT_ID = "link_parent_id";

    /**
     * <tt><b>parent_idea_id</b></tt>.
     * @deprecated
     */
    @Deprecated
    public static final String PARENT_IDEA_ID = "parent_idea_id";

    /**
     * <tt><b>caption</b></tt>.
     * @deprecated
     */
    @Deprecated
    public static final String CAPTION = "caption";

    /**
     * <tt><b>owner</b></tt>.
     * @deprecated
     */
    @Deprecated
    public static final String OWNER_HASH_ID_LEGACY = "owner";

    /**
     * <tt><b>owner_hash_id</b></tt>.
     * @deprecated
     */
    @Deprecated
    public static final String OWNER_HASH_ID = "owner_hash_id";

    /**
     * <tt><b>max_generations</b></tt>.
     * @deprecated
     */
    @Deprecated
    public static final String MAX_GENERATIONS = "max_generations";

    /**
     * <tt><b>lock_level</b></tt>.
     * @deprecated
     */
    @Deprecated
    public static final String LOCK_LEVEL = "lock_level";

    /**
     * <tt><b>layout</b></tt>.
     * @deprecated
     */
    @Deprecated
    public static final String LAYOUT = "layout";

    /**
     * <tt><b>paper_size</b></tt>.
     * @deprecated
     */
    @Deprecated
    public static final String PAPER_SIZE = "paper_size";

}
