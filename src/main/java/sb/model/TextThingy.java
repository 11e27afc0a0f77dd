package sb.model;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

import sb.util.IdGen;

/**
 * A text box. Linked text boxes form a chain through which one text flows; each box shows the
 * part of the chain's text between its start and end offsets.
 */
@Entity
@DiscriminatorValue("TX")
public class TextThingy extends Thingy {

    @Column(name = "start_offset")
    private int startOffset;

    @Column(name = "end_offset")
    private int endOffset;

    @OneToOne
    @JoinColumn(name = "link_parent_id")
    private TextThingy linkParent;

    /**
     * The linkParent side writes the column. Setting only linkChild does not change the stored
     * link, so both sides must be set.
     */
    @OneToOne(mappedBy = "linkParent")
    private TextThingy linkChild;

    TextThingy() {
        super();
    }

    public TextThingy(String thingyCode) {
        super(thingyCode);
    }

    public String getDataAsString() {
        return getThingyData().getDataAsString();
    }

    public void setData(String text) {
        // The hash is taken before and after, so the box is marked dirty only when the text
        // actually changed.
        String hash = getThingyData().getCurrentHash();
        getThingyData().setData(text);
        checkDirty(hash, getThingyData().getCurrentHash());
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(int startOffset) {
        // Called before the assignment so it can compare the old value with the new one.
        checkDirty(this.startOffset, startOffset);
        this.startOffset = startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public void setEndOffset(int endOffset) {
        checkDirty(this.endOffset, endOffset);
        this.endOffset = endOffset;
    }

    public TextThingy getLinkParent() {
        return linkParent;
    }

    public void setLinkParent(TextThingy linkParent) {
        checkDirty(this.linkParent, linkParent);
        this.linkParent = linkParent;
    }

    public TextThingy getLinkChild() {
        return linkChild;
    }

    public void setLinkChild(TextThingy linkChild) {
        checkDirty(this.linkChild, linkChild);
        this.linkChild = linkChild;
    }

    public boolean isLinked() {
        return linkParent != null || linkChild != null;
    }

    /**
     * The first box of the chain this box belongs to (itself when unlinked).
     */
    public TextThingy getChainTop() {
        TextThingy top = this;
        // Stopping when the walk returns to this box keeps a loop through it from running forever;
        // it then ends at the box whose parent is this box.
        while (top.getLinkParent() != null && top.getLinkParent() != this) {
            top = top.getLinkParent();
        }
        return top;
    }

    /**
     * A box can take a linked child if it has none yet and is neither grouped nor repeating.
     */
    public boolean canBeParent() {
        return getLinkChild() == null && getGroupThingy() == null && !isRepeating();
    }

    /**
     * This box may follow the given box in a chain: the parent can take a child, this box is free
     * (no parent, not grouped, not repeating), the two are not already in one chain, and this box
     * lies on the parent's page or a later numbered page of the same booklet.
     */
    public boolean canBeChild(TextThingy parent) {
        if (parent == null || parent == this || !parent.canBeParent()) {
            return false;
        }
        if (getLinkParent() != null || getGroupThingy() != null || isRepeating()) {
            return false;
        }
        // This box has no parent, so it heads its own chain. Finding the parent below it means the
        // link would close a loop.
        for (TextThingy box = this; box != null; box = box.getLinkChild()) {
            if (box == parent) {
                return false;
            }
        }
        Page page = getPage();
        Page parentPage = parent.getPage();
        if (!isPageCompatible(parentPage, page)) {
            return false;
        }
        // The same page is allowed. Otherwise the child must come later in the booklet's page list
        // than the parent.
        return page == parentPage || page.getBooklet().getPages().indexOf(page)
                > parentPage.getBooklet().getPages().indexOf(parentPage);
    }

    /**
     * Boxes may be linked across two pages of one booklet that lie in the same part of it: the
     * front covers, the numbered pages or the back covers.
     */
    public static boolean isPageCompatible(Page page1, Page page2) {
        if (page1 == page2) {
            return true;
        }
        if (page1 == null || page2 == null || page1.getBooklet() == null
                || page1.getBooklet() != page2.getBooklet()) {
            return false;
        }
        return part(page1.getPageType()) == part(page2.getPageType());
    }

    private static int part(PageType type) {
        // Only equality of these values matters: 0 for front covers, 2 for back covers, 1 for
        // everything else.
        return type.isFront() ? 0 : type.isBack() ? 2 : 1;
    }

    /**
     * True if the text holds keywords or web links.
     */
    public boolean hasTextItems() {
        return TextItemUpdater.hasTextItems(getDataAsString());
    }

    /**
     * The item behind a pattern view proxy; null for a real text box.
     */
    public PageItem getProxiedObject() {
        return null;
    }

    @Override
    public Thingy getClone() {
        // The clone gets a fresh code. The offsets are set explicitly after copyTo.
        TextThingy clone = new TextThingy(IdGen.thingy());
        copyTo(clone);
        clone.setStartOffset(getStartOffset());
        clone.setEndOffset(getEndOffset());
        return clone;
    }
}
