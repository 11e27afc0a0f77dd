package sb.ui.editor.patternview;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

import sb.model.Page;
import sb.model.PageItem;

/**
 * Simple domain model class that represents a dual column row in the pattern view pane. An entry is
 * created for an idea parent and common sibling page items.
 * 
 */
public class PatternViewEntry {

    /** The left page item. */
    private PageItem pageItemOne;

    /** The right page item. */
    private PageItem pageItemTwo;

    /**
     * Instantiates a new pattern view entry.
     * 
     * @param pageItemOne
     *            the page item one
     * @param pageItemTwo
     *            the page item two
     */
    PatternViewEntry(final PageItem pageItemOne, final PageItem pageItemTwo) {
        // At least one item must be non-null before getY, getX or getParentId is called, or they
        // throw NullPointerException.
        this.pageItemOne = pageItemOne;
        this.pageItemTwo = pageItemTwo;
    }

    /**
     * Sets the y.
     * 
     * @param y
     *            the new y
     */
    void setY(final float y) {
        // Both sides get the same y so the pair sits on one row.
        if (pageItemOne != null) {
            pageItemOne.setY(y);
        }
        if (pageItemTwo != null) {
            pageItemTwo.setY(y);
        }
    }

    /**
     * Sets the x.
     * 
     * @param x
     *            the new x
     */
    void setX(final float x) {
        if (pageItemOne != null) {
            pageItemOne.setX(x);
        }
        if (pageItemTwo != null) {
            pageItemTwo.setX(x);
        }
    }

    /**
     * Gets the y.
     * 
     * @return the y
     */
    float getY() {
        if (pageItemOne != null) {
            return pageItemOne.getY();
        } else {
            return pageItemTwo.getY();
        }
    }

    /**
     * Gets the x.
     * 
     * @return the x
     */
    float getX() {
        if (pageItemOne != null) {
            return pageItemOne.getX();
        } else {
            return pageItemTwo.getX();
        }
    }

    /**
     * Adjust size.
     */
    public void adjustSize() {
        if (pageItemOne != null) {
            // Both items take the larger width and height of the pair. For example, heights 2 and
            // 3 both become 3.
            pageItemOne.setWidth(getWidth());
            pageItemOne.setHeight(getHeight());
        }
        if (pageItemTwo != null) {
            pageItemTwo.setWidth(getWidth());
            pageItemTwo.setHeight(getHeight());
        }
    }

    /**
     * Gets the height.
     * 
     * @return the height
     */
    float getHeight() {
        // A missing side adds nothing. If neither side is set, the height is 0.
        float height = 0.0f;
        if (pageItemOne != null) {
            height = pageItemOne.getHeight();
        }
        if (pageItemTwo != null) {
            height = Math.max(height, pageItemTwo.getHeight());
        }
        return height;
    }

    /**
     * Gets the width.
     * 
     * @return the width
     */
    float getWidth() {
        float width = 0.0f;
        if (pageItemOne != null) {
            width = pageItemOne.getWidth();
        }
        if (pageItemTwo != null) {
            width = Math.max(width, pageItemTwo.getWidth());
        }
        return width;
    }

    /**
     * Gets the parent id.
     * 
     * @return the parent id
     */
    String getParentId() {
        // The left item's code decides when both sides are set. The two codes match anyway, since
        // the map keyed them together.
        if (pageItemOne != null) {
            return pageItemOne.getPrimePageItemCode();
        } else {
            return pageItemTwo.getPrimePageItemCode();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object o) {
        // Equality rests only on the parent id. Comparing with a non-entry throws
        // ClassCastException, and comparing with null throws NullPointerException.
        final PatternViewEntry other = (PatternViewEntry) o;

        return new EqualsBuilder().append(this.getParentId(), other.getParentId()).isEquals();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(this.getParentId()).toHashCode();
    }

    /**
     * Gets the page item one.
     * 
     * @return the page item one
     */
    public PageItem getPageItemOne() {
        return pageItemOne;
    }

    /**
     * Sets the page item one.
     * 
     * @param pageItemOne
     *            the page item one
     */
    public void setPageItemOne(final PageItem pageItemOne) {
        this.pageItemOne = pageItemOne;
    }

    /**
     * Gets the page item two.
     * 
     * @return the page item two
     */
    public PageItem getPageItemTwo() {
        return pageItemTwo;
    }

    /**
     * Sets the page item two.
     * 
     * @param pageItemTwo
     *            the page item two
     */
    public void setPageItemTwo(final PageItem pageItemTwo) {
        this.pageItemTwo = pageItemTwo;
    }

    /**
     * Gets the page for this.
     * 
     * @return the page
     */
    public Page getPage() {
        // Returns null when both sides are empty. The comparator would then throw when it reads
        // the page number.
        if (pageItemOne != null) {
            return pageItemOne.getPage();
        } else if (pageItemTwo != null) {
            return pageItemTwo.getPage();
        }

        return null;
    }
}
