/*
 * Lists thingies by owner, deletes the thingies taken off a book's pages, and clears blob_storage
 * rows that no thingy refers to.
 */
package sb.dao;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.hibernate.criterion.Restrictions;

import sb.model.Booklet;
import sb.model.Page;
import sb.model.Selnovik;
import sb.model.Thingy;
import sb.model.User;
import sb.util.db.HibernateUtil;

public class HibernateThingyDao extends GenericHibernateDao<Thingy, Long> implements ThingyDao {

    public List<Thingy> findByOwner(User owner) {
        // Matches on the owner's user code string rather than the user entity; owner must not be
        // null.
        return findByCriteria(Restrictions.eq("ownerUserCode", owner.getUserCode()));
    }

    public void deleteRemoved(Selnovik book) {
        for (Booklet booklet : book.getBooklets()) {
            for (Page page : booklet.getPages()) {
                for (Thingy thingy : page.takeRemovedThingies()) {
                    // A null id means the thingy was never saved, so there is no row to delete.
                    if (thingy.getId() != null) {
                        makeTransient(thingy);
                    }
                }
            }
        }
    }

    /**
     * Runs in a transaction of its own; the undo history keeps its texts in blob_storage too, so
     * this belongs at exit.
     */
    public void cleanHashCacheJdbc() {
        boolean started = DaoManager.startTransaction();
        try {
            Statement stmt = HibernateUtil.getConnection().createStatement();
            try {
                stmt.executeUpdate("delete from blob_storage where hash not in"
                        + " (select data_hash from thingy where data_hash is not null)");
            } finally {
                // Closed in finally, so the statement is released even when the delete fails.
                stmt.close();
            }
            DaoManager.commitTransaction(started);
        } catch (SQLException e) {
            // On an SQL failure the transaction is rolled back and the error is rethrown as a
            // DaoException.
            DaoManager.rollbackTransaction();
            throw new DaoException(e);
        }
    }
}
