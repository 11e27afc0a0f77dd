/*
 * Loads and saves book metadata through Hibernate, using HQL, criteria queries and the
 * GenericHibernateDao helpers. Library queries join BookMetadata to Selnovik, so only metadata
 * that has a Selnovik row counts as being in the library. Most finders pass their results through
 * initialize, which loads each record's components while dirty checking is off. findByOwner,
 * findByStringMap and find return records without that step. The genealogy tree is built
 * recursively from findChildren, which merges parent-linked records with proofs.
 */
package sb.dao;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;

import sb.model.BookMetadata;
import sb.model.LanguageInfo;
import sb.model.User;

/**
 * Hibernate specific implementation of the DAO interface for
 * <code>BookMetadata</code>.
 */
public class HibernateBookMetadataDao extends
        GenericHibernateDao<BookMetadata, Long> implements BookMetadataDao {

    /** {@inheritDoc} */
    public void stampAndSave(BookMetadata bm, User user) {
        // The stamp is applied only when no save date exists yet, so later saves skip stamp
        // entirely and keep what the first stamp set.
        if(bm.getLastSavedDate() == null)
            bm.stamp(user);

        makePersistent(bm);
    }


    /** {@inheritDoc} */
    @SuppressWarnings("unchecked")
    public Set<String> findAllCollections() {
        String queryString = 
            "select bm.collection " +
            "from BookMetadata bm, Selnovik book " +
            "where book.bookMetadata = bm " +
            "and bm.collection is not null";
        Query query = getSession().createQuery(queryString);
        
        // The join yields one row for each Selnovik that uses the metadata, and the HashSet drops
        // the repeated collection names; null names are already excluded by the query.
        return new HashSet<String>(query.list());
    }

    /** {@inheritDoc} */
    public Collection<BookMetadata> findByLibrary() throws DaoException {
        // This theta join returns a metadata record once for each Selnovik that references it, so
        // the list can hold repeats.
        String qryStr = "select bm from BookMetadata bm, Selnovik book where book.bookMetadata = bm";
        Query qry = getSession().createQuery(qryStr);

        @SuppressWarnings("unchecked")
        final List<BookMetadata> list = qry.list();

        initialize(list);
        return list;
    }

    /**
     * Finds the distinct languages of the book metadata in the library.
     */
    @SuppressWarnings("unchecked")
    public Collection<LanguageInfo> findUsedLanguages() {
        // distinct collapses a language that several library books share into a single entry.
        String queryString = 
            "select distinct bm.languageInfo " +
            "from BookMetadata bm, Selnovik book " +
            "where bm = book.bookMetadata";
        Query query = getSession().createQuery(queryString);
        return query.list();
    }

    /** {@inheritDoc} */
    public Collection<BookMetadata> findByOwner(User owner) {
        // The match is on the owner's user code, so a null owner throws NullPointerException. The
        // results are not initialized.
        Collection<BookMetadata> metadata = findByCriteria(Restrictions.eq(
                "ownerUserCode", owner.getUserCode()));
        return metadata;
    }

    public BookMetadata findByBookCode(String code) {
        // If no record matches and null comes back, initialize skips it and null is returned as
        // is.
        BookMetadata bm = findUniqueByCriteria(Restrictions.eq("bookCode",
                code));
        initialize(bm);
        return bm;
    }

    @Override
    public List<BookMetadata> findAll() throws DaoException {
        // Overrides the inherited findAll only so that every record is initialized before it is
        // returned.
        List<BookMetadata> list = super.findAll();

        initialize(list);
        return list;
    }

    /**
     * search on shells
     */
    @SuppressWarnings("unchecked")
    public List<BookMetadata> findByShell(String primeBookCode)
            throws DaoException {

        // Returns every record whose prime has the given code. A prime that references itself, as
        // shells do, is included in its own result.
        String qrystr = 
            "select bm from BookMetadata bm, BookMetadata prime " +
            "where bm.primeBookMetadata = prime " +
            "and prime.bookCode = :primeBookCode";
        Query query = getSession().createQuery(qrystr);
        query.setParameter("primeBookCode", primeBookCode);

        final List<BookMetadata> list = query.list();

        initialize(list);

        return list;

    }

    /** {@inheritDoc} */
    public Collection<BookMetadata> findByCollection(String collection)
            throws DaoException {

        List<BookMetadata> list = findByCriteria(Restrictions.eq("collection",
                collection));

        initialize(list);

        return list;

    }

    public Collection<BookMetadata> findPrime() throws DaoException {
        String qrystr = "from BookMetadata bm where bm.primeBookMetadata = bm";
        Query query = getSession().createQuery(qrystr);

        @SuppressWarnings("unchecked")
        final List<BookMetadata> list = query.list();

        initialize(list);

        return list;
    }

    /** {@inheritDoc} */
    public boolean existsByBookCode(String bookCode) {
        // The count arrives as a Long in the single result row; any value above zero means the
        // code exists.
        String queryString = "select count(*) from BookMetadata bm where bm.bookCode = :bookCode";
        Query query = getSession().createQuery(queryString);
        query.setParameter("bookCode", bookCode);
        return ((Long) query.iterate().next()).intValue() > 0;
    }

    /** {@inheritDoc} */
    @SuppressWarnings("unchecked")
    public Collection<String> findAllTitles() {
        // Titles are not deduplicated, so a record used by several Selnovik rows contributes its
        // title once per row.
        Query query = getSession().createQuery(
                "select bm.title from BookMetadata bm, Selnovik book"
                        + " where book.bookMetadata = bm");
        List<String> list = query.list();

        return list;
    }

    public BookMetadata load(Long bookMetadataCode) throws DaoException {

        BookMetadata result = findById(bookMetadataCode, false);
        initialize(result);

        return result;
    }

    /** {@inheritDoc} */
    @SuppressWarnings("unchecked")
    public Collection<BookMetadata> findChildren(String parentCode) {

        // fetch the child records
        Query query = getSession().createQuery(
                "from BookMetadata bm where parentBookMetadata.bookCode = :code");
        query.setParameter("code", parentCode);
        List<BookMetadata> list = query.list();

        // find all proofs
        Criterion proofOfCrit = Restrictions.eq("proofOf", parentCode);
        // Proofs are appended after the parent-linked children without removing duplicates, so a
        // record that is both appears twice. initialize then runs on the combined list.
        list.addAll(findByCriteria(proofOfCrit));
        initialize(list);
        return list;
    }

    /**
     * Call {@link #initialize(BookMetadata)} on all elements in the collection
     * 
     * @param list
     *            group of BMs to initialize
     */
    private static void initialize(Iterable<BookMetadata> list) {
        for (BookMetadata bookMetadata : list) {
            initialize(bookMetadata);
        }
    }

    /**
     * Initialize all elements of the BookMetadata, but only if not null. This
     * also has the side-effect of turning on dirty-checking for this BM if it
     * was previously turned off
     * 
     * @param bookMetadata
     *            object to initialize
     */
    private static void initialize(BookMetadata bookMetadata) {
        if (bookMetadata == null) {
            return;
        }

        // turn off dirty-checking
        bookMetadata.setDirtyChecking(false);

        Initializer.initialize(bookMetadata);

        // turn dirty-checking back on
        bookMetadata.setDirtyChecking(true);

    }

    public DefaultMutableTreeNode buildShellGenealogy(
            String rootBookMetadataCode) {
        BookMetadata bm = findByBookCode(rootBookMetadataCode);
        // An unknown root code gives no tree at all, so callers must handle null.
        if (bm == null) {
            return null;
        }

        DefaultMutableTreeNode root = new DefaultMutableTreeNode(bm);
        // The recursion is depth first: each node's subtree is complete before its next sibling is
        // added. Every node costs one findChildren call, which means two queries.
        addChildren(root);

        return root;
    }

    /**
     * Add all children of a BookMetadata in a hierarchical order
     * 
     * @param parentNode
     *            The starting parent node. Any BMs which are a child of this
     *            node will be added.
     */
    private void addChildren(DefaultMutableTreeNode parentNode) {
        BookMetadata parent = (BookMetadata) parentNode.getUserObject();
        // Children appear in findChildren order, with parent-linked records first and proofs after
        // them.
        Collection<BookMetadata> children = findChildren(parent.getBookCode());
        for (BookMetadata child : children) {
            DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);
            parentNode.add(childNode);
            addChildren(childNode);
        }
    }

    /** {@inheritDoc} */
    public Collection<BookMetadata> getBookMetadatasInLibraryForShell(
            BookMetadata shell) {
        Collection<BookMetadata> result = new LinkedList<BookMetadata>();
        // Read-only mode is switched on for the whole loop and switched off once it ends.
        setReadOnly(true);
        for (BookMetadata bm : findByShell(shell.getBookCode())) {
            initialize(bm);
            // A record is kept only if the Selnovik DAO finds a book for it through its JDBC
            // check. DaoManager builds a new Selnovik DAO for each record.
            if (DaoManager.getBookDao().existsByMetadataJdbc(bm)) {
                result.add(bm);
            }
        }
        setReadOnly(false);
        return result;
    }

    /** {@inheritDoc} */
    @SuppressWarnings("unchecked")
    public List<BookMetadata> findByStringMap(Map<String, String> searchMap) {
        Criteria criteria = createCriteria();
        org.hibernate.criterion.Criterion fullSearch = null;
        // Entries are ORed in map iteration order. For example, {title:"ab", series:""} adds only
        // title like %ab%. An empty map, or one whose values are all empty, adds no restriction,
        // so every record is returned.
        for (Map.Entry<String, String> parm : searchMap.entrySet()) {
            fullSearch = or(fullSearch, parm.getKey(), parm.getValue());
        }
        if (fullSearch != null) {
            criteria.add(fullSearch);
        }

        return criteria.list();
    }

    /** {@inheritDoc} */
    @SuppressWarnings("unchecked")
    public List<BookMetadata> find(String searchPattern,
            Collection<String> searchFields) {
        Criteria criteria = createCriteria();
        org.hibernate.criterion.Criterion fullSearch = null;
        // Every field is matched against the same pattern, joined with OR. For example, fields
        // [title, series] with pattern "x" give title like %x% or series like %x%. An empty field
        // collection adds no restriction and returns every record.
        for (String searchField : searchFields) {
            org.hibernate.criterion.Criterion newCriterion = like(searchField,
                    searchPattern);
            fullSearch = (fullSearch == null) ? newCriterion : Restrictions.or(
                    fullSearch, newCriterion);
        }
        if (fullSearch != null) {
            criteria.add(fullSearch);
        }
        return criteria.list();
    }

    /**
     * Combines the given criterion with a like criterion for the field using
     * OR. The given criterion may be null. An empty value adds nothing.
     * 
     * @param origCriterion
     * @param field
     * @param value
     * @return the combined criterion
     */
    private static org.hibernate.criterion.Criterion or(
            org.hibernate.criterion.Criterion origCriterion, String field,
            String value) {
        // A null value throws NullPointerException here. An empty value returns the incoming
        // criterion unchanged, and that criterion may still be null.
        if (value.length() > 0) {
            org.hibernate.criterion.Criterion searchHolder = like(field, value);
            org.hibernate.criterion.Criterion newCriterion;
            if (origCriterion == null) {
                newCriterion = searchHolder;
            } else {
                // Nesting grows on the left, so three non-empty entries give or(or(a, b), c).
                newCriterion = Restrictions.or(origCriterion, searchHolder);
            }
            return newCriterion;
        } else {
            return origCriterion;
        }
    }

    /**
     * Builds a like criterion that matches the value anywhere in the field.
     * 
     * @param field
     * @param value
     * @return the like criterion
     */
    private static org.hibernate.criterion.Criterion like(String field,
            String value) {
        // MatchMode.ANYWHERE wraps the value as %value%, so callers need not add their own
        // surrounding wildcards.
        return Restrictions.like(field, value, MatchMode.ANYWHERE);
    }

}
