package sb.model;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.Comparator;

/**
 * An item placed on a page: a thingy or an idea.
 */
public interface PageItem extends CuttableItem {

    /**
     * Orders items top to bottom, then left to right.
     */
    Comparator<PageItem> POSITIONAL_COMPARATOR = Selnovik.PositionalComparator;

    String getPageItemCode();

    /**
     * Code an item shares with its copies. Selnovik.findPrimeCode searches the whole book for it,
     * and null never matches.
     */
    String getPrimePageItemCode();

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    float getX();

    void setX(float x);

    float getY();

    void setY(float y);

    float getWidth();

    void setWidth(float width);

    float getHeight();

    void setHeight(float height);

    /**
     * Combines getX and getY.
     */
    Point2D.Float getLocation();

    Page getPage();

    void setPage(Page page);

    Booklet getBooklet();

    Selnovik getBook();

    float getPageWidth();

    float getPageHeight();

    int getBorderWidth();

    Color getForegroundColor();

    Color getBackgroundColor();

    PageItem getStudyLink();

    void setStudyLink(PageItem studyLink);

    /**
     * The three levels are passed in by the caller.
     */
    boolean isLevelAllowed(SelnovikUser user, Level contentKeyLevel, Level bookKeyLevel, Level requiredContentLevel);

    boolean isEditable(SelnovikUser user, Level contentKeyLevel, Level bestBookLevel);

    /**
     * True if the user may not change the item, with the keys the user holds.
     */
    boolean isRestricted(SelnovikUser user);

    void setPrimePageItemCode(String primePageItemCode);
}
