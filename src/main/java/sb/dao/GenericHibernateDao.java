package sb.dao;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.FlushMode;
import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;

import sb.util.db.HibernateUtil;

/**
 * Hibernate implementation of {@link GenericDao}; the entity class is the first type argument of
 * the subclass.
 */
public abstract class GenericHibernateDao<T, ID extends Serializable> implements GenericDao<T, ID> {

    private final Class<T> persistentClass;
    private Session session;

    @SuppressWarnings("unchecked")
    public GenericHibernateDao() {
        // Reads T from the direct superclass's type arguments, as in HibernateCountryDao extends
        // GenericHibernateDao<Country, String>. A raw subclass, or one extending a non-generic
        // subclass, fails this cast.
        persistentClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
    }

    public void setSession(Session session) {
        this.session = session;
    }

    /**
     * The session given, or the thread's current one once that has been closed.
     */
    protected Session getSession() {
        // The replacement is stored, so later calls keep using it until it closes too.
        if (session == null || !session.isOpen()) {
            session = HibernateUtil.getSession();
        }
        return session;
    }

    public Class<T> getPersistentClass() {
        return persistentClass;
    }

    public T findById(ID id) {
        return findById(id, false);
    }

    @SuppressWarnings("unchecked")
    public T findById(ID id, boolean lock) {
        if (lock) {
            // UPGRADE takes a row lock in the database, held until the transaction ends.
            return (T) getSession().get(persistentClass, id, LockMode.UPGRADE);
        }
        // get gives null, not a proxy, when no row has the id.
        return (T) getSession().get(persistentClass, id);
    }

    public List<T> findAll() {
        return findByCriteria();
    }

    public T makePersistent(T entity) {
        // saveOrUpdate inserts a new entity or reattaches a detached one; the same instance is
        // returned.
        getSession().saveOrUpdate(entity);
        return entity;
    }

    public void makeTransient(T entity) {
        getSession().delete(entity);
    }

    public void setReadOnly(boolean readOnly) {
        // MANUAL stops automatic flushing, so changes reach the database only on an explicit
        // flush. AUTO flushes before queries and at commit.
        getSession().setFlushMode(readOnly ? FlushMode.MANUAL : FlushMode.AUTO);
    }

    protected Criteria createCriteria() {
        return getSession().createCriteria(persistentClass);
    }

    /**
     * All entities matching every given criterion; null criteria are left out.
     */
    @SuppressWarnings("unchecked")
    protected List<T> findByCriteria(Criterion... criterion) {
        return build(criterion).list();
    }

    /**
     * The one entity matching every given (non-null) criterion, or null.
     */
    @SuppressWarnings("unchecked")
    protected T findUniqueByCriteria(Criterion... criterion) {
        return (T) build(criterion).uniqueResult();
    }

    private Criteria build(Criterion... criterion) {
        // eager joined collections would repeat the root row
        Criteria crit = createCriteria().setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        // With no arguments no restriction is added, so findAll gets every row.
        for (Criterion c : criterion) {
            if (c != null) {
                crit.add(c);
            }
        }
        return crit;
    }
}
