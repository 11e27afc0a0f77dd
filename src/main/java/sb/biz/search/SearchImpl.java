/*
 * Answers book-code searches by driving a single search engine owned by this object: each browse
 * or search method clears the engine's criteria, adds the criteria for that request, runs it and
 * returns the engine's book codes. The engine keeps its criteria between calls, so refresh reruns
 * whatever the last request left there. A criteria type pairs a criteria-map key with a property
 * path into book metadata. The map of all eleven types is built once when the object is created,
 * while the type getters build a fresh instance on each call.
 */
package sb.biz.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sb.model.LanguageInfo;

/**
 * Implementation of {@link Search}.
 */
public class SearchImpl implements Search {
    protected final SearchEngine engine = new HibernateSearchEngine();

    /**
     * Built during field initialization, which runs before any subclass constructor body, so an
     * override of createCriteriaTypeMap or of a type getter cannot rely on subclass fields being
     * set yet.
     */
    protected Map<String, CriteriaType> criteriaTypes = createCriteriaTypeMap();

    /** {@inheritDoc} */
    public Map<String, CriteriaType> getCriteriaTypeMap() {
        return criteriaTypes;
    }

    /** {@inheritDoc} */
    public CriteriaType getCriteriaType(final String criteriaId) {
        // This is a plain HashMap lookup, so an id that is not one of the eleven keys gives null.
        return criteriaTypes.get(criteriaId);
    }

    /** {@inheritDoc} */
    public List<String> getCriteriaTypes() {
        // A new list is built on every call and holds the same eleven keys as the criteria map, so
        // a caller may change it without affecting this object.
        List<String> result = new ArrayList<String>();
        result.add(COLL_TYPE);
        result.add(COPYRIGHT_ID);
        result.add(LANG_CODE_TYPE);
        result.add(LANG_NAME_TYPE);
        result.add(PUB_DATE_TYPE);
        result.add(SERIES_ID);
        result.add(SHELL_IDEN_ID);
        result.add(SHELL_TITLE_TYPE);
        result.add(SVN_TYPE);
        result.add(TITLE_TYPE);
        result.add(TOPIC_TYPE);
        return result;
    }

    /**
     * @return map of criteria strings --> criteria types
     */
    protected Map<String, CriteriaType> createCriteriaTypeMap() {
        Map<String, CriteriaType> result = new HashMap<String, CriteriaType>();

        result.put(COLL_TYPE, getCollectionType());
        result.put(COPYRIGHT_ID, getCopyrightType());
        result.put(LANG_CODE_TYPE, getLanguageCodeType());
        result.put(LANG_NAME_TYPE, getLanguageNameType());
        result.put(PUB_DATE_TYPE, getPublishedDateType());
        result.put(SERIES_ID, getSeriesType());
        result.put(SHELL_IDEN_ID, getShellIdType());
        result.put(SHELL_TITLE_TYPE, getShellTitleType());
        result.put(SVN_TYPE, getSoftwareVersionType());
        result.put(TITLE_TYPE, getTitleType());
        result.put(TOPIC_TYPE, getTopicType());

        return result;
    }

    /** @inheritDoc */
    public List<String> refresh() {
        // There is no reset here, so the criteria left by the last browse or search call are
        // reused.
        engine.execute();
        return engine.getBookCodes();
    }

    public List<String> browseAll() {
        // No criteria are added after the reset, so the engine runs without any filter.
        engine.reset();

        engine.execute();

        return engine.getBookCodes();
    }

    /**{@inheritDoc}*/
    public List<String> browseByTitle(final String title) {
        return browseByTitle(title, MatchType.ANYWHERE);
    }

    /**{@inheritDoc}*/
    public List<String> browseByTitle(final String title, final MatchType match) {
        engine.reset();

        // Only this title criterion carries the caller's match type; the other browse methods use
        // the two-argument Criterion constructor.
        engine.addCriterion(new Criterion(getTitleType(), title, match));

        engine.execute();

        return engine.getBookCodes();
    }

    /** {@inheritDoc} */
    public List<String> browseBySubject(final String title) {
        engine.reset();

        engine.addCriterion(new Criterion(getTopicType(), title));

        engine.execute();
        return engine.getBookCodes();
    }

    /** {@inheritDoc} */
    public List<String> browseByLanguage(final LanguageInfo languageInfo) {
        engine.reset();

        // Two criteria are added, one for the language code's langID and one for the dialect. The
        // engine is already reset at this point, so a null languageInfo or language code throws
        // here and leaves the engine with no criteria.
        engine.addCriterion(new Criterion(getLanguageCodeType(),
                languageInfo.getLanguageCode().getLangID()));
        engine.addCriterion(new Criterion(getLanguageNameType(), languageInfo
                .getDialect()));

        engine.execute();
        return engine.getBookCodes();
    }

    /** {@inheritDoc} */
    public List<String> browseByCollection(final String title) {
        engine.reset();

        engine.addCriterion(new Criterion(getCollectionType(), title));

        engine.execute();
        return engine.getBookCodes();
    }

    /**{@inheritDoc}*/
    public List<String> search(final List<Criterion> criteria) {
        engine.reset();

        // An empty list adds nothing, so the engine runs with no criteria, as in browseAll.
        for (Criterion criterion : criteria) {
            engine.addCriterion(criterion);
        }

        engine.execute();

        return engine.getBookCodes();
    }

    /**
     * Each type getter builds a new BasicCriteriaType that pairs a criteria-map key with a
     * property path rooted at bookMetadata. These are the same pairs that createCriteriaTypeMap
     * stores.
     */
    public CriteriaType getCollectionType() {
        return new BasicCriteriaType(COLL_TYPE,
                "bookMetadata.collection");
    }

    public CriteriaType getCopyrightType() {
        return new BasicCriteriaType(COPYRIGHT_ID,
                "bookMetadata.copyrightHolder");
    }

    public CriteriaType getLanguageCodeType() {
        return new BasicCriteriaType(LANG_CODE_TYPE,
                "bookMetadata.languageInfo.languageCode.langID");
    }

    public CriteriaType getLanguageNameType() {
        return new BasicCriteriaType(LANG_NAME_TYPE,
                "bookMetadata.languageInfo.dialect");
    }

    public CriteriaType getPublishedDateType() {
        return new BasicCriteriaType(PUB_DATE_TYPE,
                "bookMetadata.publishedDate");
    }

    public CriteriaType getSeriesType() {
        return new BasicCriteriaType(SERIES_ID, "bookMetadata.series");
    }

    public CriteriaType getShellIdType() {
        return new BasicCriteriaType(SHELL_IDEN_ID, "bookMetadata.bookCode");
    }

    public CriteriaType getShellTitleType() {
        // The shell title is read from the prime record's title, unlike getTitleType, which reads
        // the record's own title.
        return new BasicCriteriaType(SHELL_TITLE_TYPE,
                "bookMetadata.primeBookMetadata.title");
    }

    public CriteriaType getSoftwareVersionType() {
        return new BasicCriteriaType(SVN_TYPE, "bookMetadata.softwareVersion");
    }

    public CriteriaType getTitleType() {
        return new BasicCriteriaType(TITLE_TYPE, "bookMetadata.title");
    }

    public CriteriaType getTopicType() {
        return new BasicCriteriaType(TOPIC_TYPE, "bookMetadata.topics");
    }

}
