package sb.dao;

import java.io.Serializable;
import java.util.List;

/**
 * Basic persistence operations of one entity type.
 *
 * @param <T> entity type
 * @param <ID> identifier type
 */
public interface GenericDao<T, ID extends Serializable> {

    T findById(ID id);

    /**
     * @param lock whether to lock the row for update
     */
    T findById(ID id, boolean lock);

    List<T> findAll();

    /** Saves a new entity or reattaches and updates a detached one. */
    T makePersistent(T entity);

    /**
     * The counterpart of makePersistent, taking the entity out of storage.
     */
    void makeTransient(T entity);

    /** While read only, the session does not write changes back. */
    void setReadOnly(boolean readOnly);
}
