package sb.ui.editor.patternview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.cglib.proxy.Enhancer;

import sb.model.Booklet;
import sb.model.Idea;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.model.Thingy;
import sb.model.ThingyRepeatPattern;
import sb.util.IdGen;

/**
 * PatternViewPage contains idea, thingy and thingy proxies. Page is used specifically for PatternView.
 */
public class PatternViewPage extends Page {
    /** Last active idea for constructing idea proxy. */
    private Idea ideaProxy;

    /** Idea is set separately and it can be null - this field holds it if it's not null. */
    private Idea idea;

    /** Thingy proxies. */
    private final List<Thingy> thingyProxies;

    /**
     * Constructs page based on idea.
     *
     * @param idea actually active idea item to build page from
     */
    public PatternViewPage(Idea idea) {
        super(IdGen.page());

        // The callback is created before the proxy so the proxy can route calls to the real idea.
        PageItemCallback callback = new PageItemCallback(idea);

        this.idea = idea;
        booklet = idea.getBooklet();


        // The callback is marked constructed only after the proxy exists, so setup calls during
        // creation are told apart from later ones.
        ideaProxy = createIdeaProxy(idea, callback);
        callback.setConstructed(true);
        // thingyProxies depends on booklet and idea already being assigned above.
        thingyProxies = buildThingyProxies();
    }

    /**
     * Constructs page based on booklet. Contains all items from booklet.
     *
     * @param booklet booklet to build content from
     */
    public PatternViewPage(Booklet booklet) {
        super(IdGen.page());

        this.booklet = booklet;
        // With no idea, ideaProxy stays null, and getPatterns and addRepeatingThingies keep every
        // pattern.
        thingyProxies = buildAllThingyProxies();
    }

    /**
     * Ignored; the booklet is fixed when the page is constructed.
     *
     * @param booklet booklet to set
     */
    @Override
    public void setBooklet(Booklet booklet) {
    }

    /**
     * Get booklet in which page exists.
     *
     * @return parent booklet for page
     */
    @Override
    public Booklet getBooklet() {
        return booklet;
    }

    /**
     * Create idea proxy.
     *
     * @param _idea selected idea
     * @param callback listener for idea
     *
     * @return new idea proxy
     */
    private static Idea createIdeaProxy(Idea _idea, PageItemCallback callback) {
        // cglib subclasses the idea's runtime class, so the proxy passes instanceof checks and is
        // returned by findMatchingObject for any idea.
        Idea proxy = (Idea) Enhancer.create(_idea.getClass(), callback);
        proxy.setHeight(_idea.getHeight());
        proxy.setY(_idea.getY());
        proxy.setName(_idea.getName());

        return proxy;
    }

    /**
     * Builds thingy proxies viable for display in current idea.
     *
     * @return new thingy proxy for current idea.
     */
    private List<Thingy> buildThingyProxies() {
        List<Thingy> thingies = booklet.getThingiesUnderIdea(idea);
        Set<ThingyRepeatPattern> patterns = getPatterns(booklet);

        return convertToProxies(thingies, patterns);
    }

    /**
     * Build thingy proxy for each type of thingy. Doesn't trim thingies only to active idea.
     *
     * @return thingy proxies
     */
    private List<Thingy> buildAllThingyProxies() {
        List<Thingy> thingies = new ArrayList<Thingy>();
        for(Page page: booklet.getContentTypePages()) {
            thingies.addAll(page.getThingies());
        }
        // Thingies gathered from several pages are sorted by position so proxy order matches
        // layout order, not page order.
        Collections.sort(thingies, Selnovik.PositionalComparator);
        Set<ThingyRepeatPattern> patterns = getPatterns(booklet);

        return convertToProxies(thingies, patterns);
    }

    /**
     * @return patterns under current idea
     */
    private Set<ThingyRepeatPattern> getPatterns(Booklet content) {
        Set<ThingyRepeatPattern> patterns = new HashSet<ThingyRepeatPattern>();

        for(ThingyRepeatPattern pattern : content.getThingyRepeatPatterns()) {
            for(Page page : pattern.getPages()) {
                // A null idea means the booklet-wide page, so no pattern is filtered out.
                if(idea != null && !content.isUnderIdea(idea, pattern, page.getPageNumber())) {
                    continue;
                }
                patterns.add(pattern);
            }
        }

        return patterns;
    }

    /**
     * Convert thingies and patterns into thingy proxies.
     *
     * @param thingies original thingies
     * @param patterns original patterns
     */
    private List<Thingy> convertToProxies(List<Thingy> thingies, Set<ThingyRepeatPattern> patterns) {
        List<Thingy> result = new ArrayList<Thingy>(thingies.size());

        for(Thingy thingy : thingies) {
            Thingy thingyProxy = createThingyProxy(thingy);

            result.add(thingyProxy);
        }

        //add repeating thingies
        addRepeatingThingies(patterns, result);

        return result;
    }

    /**
     * Add repeating thingies to result set.
     *
     * @param patterns patterns of thingies
     * @param result result set
     */
    private void addRepeatingThingies(Set<ThingyRepeatPattern> patterns, List<Thingy> result) {
        for(ThingyRepeatPattern pattern : patterns) {
            for(Page page : pattern.getPages()) {
                // Only the first matching page of a pattern is used, giving one proxy per pattern
                // placed on that page.
                if(idea == null || booklet.isUnderIdea(idea, pattern, page.getPageNumber())) {
                    Thingy thingyProxy = createThingyProxy(pattern.getThingy());
                    thingyProxy.setPage(page);
                    result.add(thingyProxy);

                    break; //add thingy just once from pattern
                }
            }
        }
    }

    /**
     * Convert thingy to proxy.
     *
     * @param thingy original thingy
     *
     * @return thingy proxy
     */
    private static Thingy createThingyProxy(Thingy thingy) {
        String primeThingyCode = thingy.getPrimePageItemCode();

        PageItemCallback callback = new PageItemCallback(thingy);
        Thingy thingyProxy = (Thingy)Enhancer.create(thingy.getClass(), callback);
        // Constructed is set before the geometry setters here, unlike the idea proxy, where the
        // setters run earlier.
        callback.setConstructed(true);
        thingyProxy.setY(thingy.getY());
        thingyProxy.setHeight(thingy.getHeight());
        thingyProxy.setWidth(thingy.getWidth());
        thingyProxy.setX(thingy.getX());

        // Checks that the proxy still reports the original's prime code, which findMatchingObject
        // relies on to match items.
        assert(thingyProxy.getPrimePageItemCode().equals(primeThingyCode));
        return thingyProxy;
    }

    /**
     * Get thingy proxies created according to last active idea.
     *
     * @return thingy proxies
     */
    public List<Thingy> getThingyProxies() {
        return thingyProxies;
    }

    /**
     * Get all Y coords of items in page
     *
     * @return Set of used Y coords
     */
    public Set<Float> getYCoords() {
        // A Set, so items sharing a Y coordinate appear once.
        Set<Float> result = new HashSet<Float>();

        if (ideaProxy != null)
            result.add(ideaProxy.getY());

        for (Thingy thingyProxy : thingyProxies)
            result.add(thingyProxy.getY());

        return result;
    }

    /**
     * Get idea proxy created according to last active idea.
     *
     * @return idea proxy
     */
    public Idea getIdeaProxy() {
        return ideaProxy;
    }

    /**
     * {@inheritDoc}
     */
    public PageItem findMatchingObject(PageItem pageItem) {
        // Any idea maps to the single idea proxy, which is null on a page built from a booklet.
        if(pageItem instanceof Idea) {
            return getIdeaProxy();
        }

        for(Thingy thingy: getThingyProxies()) {
            if(thingy.getPrimePageItemCode().equals(pageItem.getPrimePageItemCode())) {
                return thingy;
            }
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    public Set<Thingy> getRepeatingThingies() {
        // These collections are deliberately null on this page, so callers must handle null.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public Set<ThingyRepeatPattern> getRepeatPatterns() {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public Set<Idea> getIdeas() {
        return null;
    }

    /**
     * @return selnovik of the page
     */
    @Override
    public Selnovik getBook() {
        // Without an idea proxy the book comes from the booklet, and is null if the booklet is
        // null.
        if(ideaProxy == null) {
            return booklet == null ? null : booklet.getSelnoVik();
        } else {
            return ideaProxy.getBook();
        }
    }
}
