package sb.model;

import sb.util.IdGen;

/**
 * A group made on the fly to carry a multiple selection (cut, copy, drag); never stored.
 */
public class FakeGroupThingy extends GroupThingy {

    /**
     * Gets a fresh code like any new thingy; setPage marks nothing dirty because checkDirty is
     * overridden below.
     */
    public FakeGroupThingy(Page page) {
        super(IdGen.thingy());
        setPage(page);
    }

    /**
     * Building or changing the carrier leaves the book unchanged.
     */
    @Override
    protected void checkDirty(Object oldValue, Object newValue) {
    }
}
