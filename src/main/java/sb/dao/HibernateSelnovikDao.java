/*
 * Loads and saves whole books (Selnovik) together with their metadata and thingies. Every loader
 * marks the result clean and turns dirty checking back on, so changes are tracked only from the
 * moment the book is handed out. Saving and deleting run while the thingy constraints are
 * disabled, and they are enabled again afterwards. The initialized loaders fully load a book with
 * dirty checking off. getExcludedHashes compares a book's thingy data hashes against those of each
 * ancestor book.
 */
package sb.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

import sb.biz.UserManager;
import sb.model.BookMetadata;
import sb.model.Selnovik;
import sb.model.Thingy;
import sb.util.db.HibernateUtil;

public class HibernateSelnovikDao extends GenericHibernateDao<Selnovik, Long> implements SelnovikDao {
    @Override
    public void makeTransient(Selnovik entity) {
        // The thingy constraints are disabled around the delete and enabled again after it
        // returns.
        DaoManager.disableConstraints("thingy");
        super.makeTransient(entity);
        DaoManager.enableConstraints("thingy");
    }

    /**
     * Saves the book with the thingy constraints disabled and marks it clean afterwards.
     */
    @Override
    public Selnovik makePersistent(Selnovik selnovik) {
        // The steps run in a fixed order: dirty checking off, version stamp, first-save stamp,
        // save, deletion of removed thingies, then mark clean. The flush sends the pending SQL
        // before the constraints are enabled again.
        DaoManager.disableConstraints("thingy");

        selnovik.setDirtyChecking(false);
        selnovik.getBookMetadata().setLastEditedSoftwareVersion(sb.Selnovik.VERSION_AND_BUILD);
        // Only a book that has never been saved gets stamped with the active user.
        if (selnovik.getBookMetadata().getLastSavedDate() == null) {
            selnovik.getBookMetadata().stamp(UserManager.getActiveUser());
        }
        super.makePersistent(selnovik);
        DaoManager.getThingyDao().deleteRemoved(selnovik);
        setClean(selnovik);
        getSession().flush();

        DaoManager.enableConstraints("thingy");
        return selnovik;
    }

    public Selnovik findByMetadata(BookMetadata bm) {
        if (bm == null) {
            return null;
        }

        Selnovik selnovik = findUniqueByCriteria(Restrictions.eq("bookMetadata", bm));
        // setClean accepts null, so a missing book simply returns null.
        setClean(selnovik);
        return selnovik;
    }

    /**
     * Resets the change state and turns dirty checking back on; a null book is ignored.
     */
    private static void setClean(Selnovik selnovik) {
        if (selnovik != null) {
            selnovik.setClean();
            selnovik.setDirtyChecking(true);
        }
    }

    private static void setBooksClean(Iterable<Selnovik> shellbooks) {
        for (Selnovik selnovik : shellbooks) {
            setClean(selnovik);
        }
    }

    @Override
    public List<Selnovik> findAll() {
        // Marks every loaded book clean before returning the list.
        List<Selnovik> shellbooks = super.findAll();
        setBooksClean(shellbooks);
        return shellbooks;
    }

    public boolean existsById(Long id) throws DaoException {
        String hql = "select count(*) from Selnovik book where book.id = :id";
        Query query = getSession().createQuery(hql);
        query.setParameter("id", id);
        return ((Long) query.uniqueResult()).intValue() > 0;
    }

    public boolean existsByBookCode(String bookCode) throws DaoException {
        String hql = "select count(*) from Selnovik book where book.bookMetadata.bookCode = :bookCode";
        Query query = getSession().createQuery(hql);
        query.setParameter("bookCode", bookCode);
        return ((Long) query.uniqueResult()).intValue() > 0;
    }

    @Deprecated
    public boolean existsByMetadataJdbc(BookMetadata bookMetadata) throws DaoException {
        // Metadata that has never been saved has no id and cannot be referenced by a book row, so
        // the answer is false without touching the database.
        if (bookMetadata.getId() == null) {
            return false;
        }

        // Runs in its own new session rather than the current one; the finally block closes that
        // session on every path.
        Session sess = HibernateUtil.getSessionFactory().openSession();
        Connection conn = sess.connection();
        try {
            conn.setAutoCommit(false);

            String sql = "select 1 from book where BOOK_METADATA_ID = ?";
            PreparedStatement stmt = conn.prepareStatement(sql);
            try {
                stmt.setLong(1, bookMetadata.getId());
                ResultSet rs = stmt.executeQuery();
                try {
                    boolean exists = rs.next();

                    conn.commit();
                    return exists;

                } finally {
                    rs.close();
                }

            } finally {
                stmt.close();
            }

        } catch (SQLException e) {
            // A failure during rollback is ignored so that the original SQLException is the one
            // wrapped in DaoException.
            try {
                conn.rollback();
            } catch (SQLException ignored) {
            }

            throw new DaoException(e);

        } finally {
            sess.close();
        }
    }

    @Override
    public Selnovik findById(Long id) {
        Selnovik selnovik = findById(id, false);
        setClean(selnovik);
        return selnovik;
    }

    public Selnovik findByBookCode(String bookCode) throws DaoException {
        String hql = "from Selnovik book where book.bookMetadata.bookCode = :bookCode";

        Query query = getSession().createQuery(hql);
        query.setParameter("bookCode", bookCode);
        Selnovik selnovik = (Selnovik) query.uniqueResult();
        setClean(selnovik);
        return selnovik;
    }

    /**
     * A book must exist for the code, because the result is used without a null check. It is
     * initialized with dirty checking off and marked clean afterwards.
     */
    public Selnovik findByBookCodeInitialized(String bookCode) {
        BookMetadata bm = DaoManager.getBookMetadataDao().findByBookCode(bookCode);
        Selnovik selnovik = findByMetadata(bm);
        selnovik.setDirtyChecking(false);
        Logger.getLogger(getClass()).debug("Initializing book");
        Initializer.initialize(selnovik);
        Logger.getLogger(getClass()).debug("Done Initializing book");
        setClean(selnovik);
        return selnovik;
    }

    public Selnovik findByIdInitialized(Long id) {
        Selnovik selnovik = findById(id, false);
        selnovik.setDirtyChecking(false);
        Initializer.initialize(selnovik);
        setClean(selnovik);
        return selnovik;
    }

    /**
     * Collects the data hashes of this book's thingies, including repeating ones, that also appear
     * in any ancestor book, each hash at most once. Example: a hash present in the book and in its
     * grandparent is included even when the parent lacks it. A book with no parent gives an empty
     * list.
     */
    public List<String> getExcludedHashes(String bookCode) {
        List<String> excludedHashes = new LinkedList<String>();
        Selnovik selnovik = findByBookCodeInitialized(bookCode);
        BookMetadata bookMetadata = selnovik.getBookMetadata();
        List<BookMetadata> parentMetadatas = getParentMetadatas(bookMetadata);

        if (parentMetadatas.isEmpty()) {
            return excludedHashes;

        } else {
            Set<Thingy> thingies = selnovik.getAllThingiesAndRepeatingThingies();

            thingyLoop:
            for (Thingy thingy : thingies) {
                String dataHash = thingy.getDataHash();

                if (dataHash != null && !excludedHashes.contains(dataHash)) {
                    for (BookMetadata metadata : parentMetadatas) {
                        // Each ancestor book is loaded again for every thingy checked; an ancestor
                        // metadata with no stored book is skipped.
                        Selnovik parentSelnovik = findByMetadata(metadata);

                        if (parentSelnovik == null) {
                            continue;
                        }

                        Set<Thingy> parentThingies = parentSelnovik.getAllThingiesAndRepeatingThingies();
                        for (Thingy parentThingy : parentThingies) {
                            String parentDataHash = parentThingy.getDataHash();

                            if (parentDataHash != null && parentDataHash.equals(dataHash)) {
                                excludedHashes.add(dataHash);
                                // The first match is enough, so the search moves straight on to
                                // the next thingy.
                                continue thingyLoop;
                            }
                        }
                    }
                }
            }
        }

        return excludedHashes;
    }

    /**
     * Walks the parent chain upward; the nearest parent comes first and the root comes last.
     */
    private static List<BookMetadata> getParentMetadatas(BookMetadata bookMetadata) {
        List<BookMetadata> parentMetadatas = new LinkedList<BookMetadata>();

        for (BookMetadata parentBookMetadata = bookMetadata.getParentBookMetadata(); parentBookMetadata != null;
             parentBookMetadata = parentBookMetadata.getParentBookMetadata()) {
            parentMetadatas.add(parentBookMetadata);
        }
        return parentMetadatas;
    }
}
