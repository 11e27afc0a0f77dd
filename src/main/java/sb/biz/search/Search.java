package sb.biz.search;

import java.util.List;
import java.util.Map;

import sb.model.LanguageInfo;

/**
 * Interface for classes that find book metadata codes.
 */
public interface Search {

    /** key for selnovik title in criteria map */
    String SHELL_TITLE_TYPE = "sb.ui.LibraryBrowser.shellTitle";

    /** key for collection in criteria map */
    String COLL_TYPE        = "sb.ui.LibraryBrowser.collection";

    /** key for software version in criteria map */
    String SVN_TYPE         = "sb.ui.LibraryBrowser.softwareVersion";

    /** key for shell id in criteria map */
    String SHELL_IDEN_ID    = "sb.ui.LibraryBrowser.shellId";

    /** key for title in criteria map */
    String TITLE_TYPE       = "sb.ui.LibraryBrowser.title";

    /** key for topics in criteria map */
    String TOPIC_TYPE       = "sb.ui.LibraryBrowser.topic";

    /** key for published date in criteria map */
    String PUB_DATE_TYPE    = "sb.ui.LibraryBrowser.publishedDate";

    /** key for series in criteria map */
    String SERIES_ID        = "sb.ui.LibraryBrowser.series";

    /** key for language name in criteria map */
    String LANG_NAME_TYPE   = "sb.ui.LibraryBrowser.languageName";

    /** key for language code in criteria map */
    String LANG_CODE_TYPE   = "sb.ui.LibraryBrowser.language";

    /** key for copyright in criteria map */
    String COPYRIGHT_ID     = "sb.ui.LibraryBrowser.copyrightHolder";

    /**
     * @return map of criteria strings --> criteria types
     */
    Map<String, CriteriaType> getCriteriaTypeMap();

    /**
     * Redoes the most-recent search.
     * @return list, possibly empty, of matching book codes
     */
    List<String> refresh();

    /**
     * Resets search criteria and browses all titles.
     *
     * @return list, possibly empty, of matching book codes
     */
    List<String> browseAll();

    /**
     * Resets search criteria and browses titles that match the user-entered
     * title.
     *
     * @param title the title to search on
     *
     * @return list, possibly empty, of matching book codes
     */
    List<String> browseByTitle(String title);

    /**
     * Resets search criteria and browses titles that match the user-entered
     * title.
     *
     * @param title the title to search on
     * @param match ANYWHERE, BEGINNING, or ENTIRE.
     * @return list, possibly empty, of matching book codes
     */
    List<String> browseByTitle(String title, MatchType match);

    /**
     * Resets search criteria and browses subjects that match the user-entered
     * subject.
     *
     * @param subject the subject to search on
     *
     * @return list, possibly empty, of matching book codes
     */
    List<String> browseBySubject(String subject);

    /**
     * Resets search criteria and browses items that match the user-entered
     * language.
     *
     * @param language the language to search on
     *
     * @return list, possibly empty, of matching book codes
     */
    List<String> browseByLanguage(LanguageInfo language);

    /**
     * Resets search criteria and browses items that match the user-entered
     * collection.
     *
     * @param collection the collection to search on
     *
     * @return list, possibly empty, of matching book codes
     */
    List<String> browseByCollection(String collection);

    /**
     * Resets search criteria and searches based on the {@link Criterion}
     * objects in criteria.
     * @param criteria
     * @return list, possibly empty, of matching book codes
     */
    List<String> search(List<Criterion> criteria);

    /**
     * @param criteriaId
     * @return the criteria type for the given ID
     */
    CriteriaType getCriteriaType(String criteriaId);

    /**
     * @return the list of possible criteria types handled
     */
    List<String> getCriteriaTypes();
}
