/*
 * Builds one HQL query from the criteria added since the last reset, joining each criterion's
 * condition with and. It binds their values by position and keeps the distinct book codes the
 * query returns. Property metadata from the session factory decides when a path needs its own
 * join. getBookCodes returns the last result until execute or reset replaces it.
 */
package sb.biz.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.metadata.ClassMetadata;

import sb.model.BookMetadata;
import sb.util.db.HibernateUtil;

/**
 * Searches the books stored in the library with HQL. Criterion properties are
 * paths from the alias <code>bookMetadata</code>; text values match without
 * regard to case, a collection property (topics) matches any of its elements.
 * Must run inside a transaction.
 */
public class HibernateSearchEngine implements SearchEngine {
    private final List<Criterion> criteria = new ArrayList<Criterion>();
    /**
     * Replaced rather than cleared on each execute or reset, so a list a caller already holds
     * keeps the earlier result.
     */
    private List<String> bookCodes = new ArrayList<String>();

    public void reset() {
        criteria.clear();
        bookCodes = new ArrayList<String>();
    }

    public void addCriterion(Criterion criterion) {
        criteria.add(criterion);
    }

    @SuppressWarnings("unchecked")
    public void execute() {
        Session session = HibernateUtil.getSession();
        ClassMetadata metadata = session.getSessionFactory().getClassMetadata(BookMetadata.class);
        List<String> properties = Arrays.asList(metadata.getPropertyNames());
        StringBuilder from = new StringBuilder(
                "select bookMetadata.bookCode from Selnovik book join book.bookMetadata bookMetadata");
        StringBuilder where = new StringBuilder();
        List<Object> values = new ArrayList<Object>();

        for (int i = 0; i < criteria.size(); i++) {
            Criterion criterion = criteria.get(i);
            String path = criterion.getType().getProperty();
            // Drops the first path segment, e.g. bookMetadata.topics becomes topics, so the name
            // can be looked up among the mapped properties. A path without a dot is used whole,
            // since indexOf returns -1.
            String property = path.substring(path.indexOf('.') + 1);
            if (properties.contains(property)
                    && metadata.getPropertyType(property).isCollectionType()) {
                // Each collection criterion gets its own alias from its index, e.g. c2, so each
                // condition can be met by a different element.
                from.append(" join ").append(path).append(" c").append(i);
                path = "c" + i;
            }
            where.append(where.length() == 0 ? " where " : " and ");
            Object value = criterion.getValue();
            if (value == null) {
                where.append(path).append(" is null");
            } else if (value instanceof String) {
                where.append("lower(").append(path).append(") like ?");
                String text = ((String) value).toLowerCase();
                // ENTIRE adds no wildcard, so like acts as a case-insensitive equality unless the
                // value itself contains % or _.
                switch (criterion.getMatchType()) {
                case ANYWHERE:
                    text = "%" + text + "%";
                    break;
                case BEGIN:
                    text = text + "%";
                    break;
                default:
                    break;
                }
                values.add(text);
            } else {
                where.append(path).append(" = ?");
                values.add(value);
            }
        }

        // Parameters are bound in the order the values were added, which matches the order of the
        // ? marks. Null criteria add no marks and no values.
        Query query = session.createQuery(from.append(where).toString());
        for (int i = 0; i < values.size(); i++) {
            query.setParameter(i, values.get(i));
        }
        // Joins over collections can return a book once per matching element. The LinkedHashSet
        // keeps only the first occurrence of each code, in query order.
        bookCodes = new ArrayList<String>(new LinkedHashSet<String>(query.list()));
    }

    public List<String> getBookCodes() {
        return bookCodes;
    }
}
