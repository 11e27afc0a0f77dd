package sb.model;

/**
 * Kind of a page in a booklet. Stored through EnumUserType by constant name.
 */
public enum PageType {
    /**
     * Rows store the constant name, so renaming a constant breaks stored pages. The string
     * argument is only the export name.
     */
    FRONT_COVER("frontCover"),
    INSIDE_FRONT_COVER("insideFrontCover"),
    CONTENT_PAGE("content"),
    APPENDIX("appendix"),
    GLOSSARY("glossary"),
    INSIDE_BACK_COVER("insideBackCover"),
    BACK_COVER("backCover");

    private final String name;

    private PageType(String name) {
        this.name = name;
    }

    /**
     * Name written to exported books.
     */
    public String getName() {
        return name;
    }

    /**
     * Matches the export name, not the constant name. An unknown or null name throws
     * IllegalArgumentException.
     */
    public static PageType getByName(String name) {
        for (PageType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown page type: " + name);
    }

    /**
     * True for an ordinary numbered page.
     */
    public boolean isContent() {
        return this == CONTENT_PAGE;
    }

    /**
     * True for the numbered pages between the covers: content, appendix and glossary.
     */
    public boolean isContentTypePage() {
        // Page.addIdea accepts ideas only on pages of these types.
        return this == CONTENT_PAGE || this == APPENDIX || this == GLOSSARY;
    }

    /**
     * True for any of the four cover pages.
     */
    public boolean isCover() {
        // Together, isFront and isBack cover exactly the four cover constants.
        return isFront() || isBack();
    }

    public boolean isOutsideCover() {
        return this == FRONT_COVER || this == BACK_COVER;
    }

    public boolean isInsideCover() {
        return this == INSIDE_FRONT_COVER || this == INSIDE_BACK_COVER;
    }

    public boolean isFront() {
        return this == FRONT_COVER || this == INSIDE_FRONT_COVER;
    }

    public boolean isBack() {
        return this == INSIDE_BACK_COVER || this == BACK_COVER;
    }
}
