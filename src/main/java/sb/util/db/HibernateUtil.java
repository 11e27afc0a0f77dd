package sb.util.db;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.cfg.Environment;
import org.hibernate.context.CurrentSessionContext;
import org.hibernate.engine.SessionFactoryImplementor;

import sb.dao.DaoException;
import sb.dao.SILLoader;
import sb.util.Platform;

/**
 * The session factory over the embedded H2 database at {@link Platform#getDatabasePath()}, and one
 * session per thread that lasts one transaction: commit and rollback close it, so objects
 * loaded in it are detached afterwards and are reattached with makePersistent.
 * <p>
 * On first start the tables are created from the mapped entities (hibernate.cfg.xml) and the
 * rows of sb/dao/schema.sql are loaded.
 */
public class HibernateUtil {

    private static final String SEED_SCRIPT = "sb/dao/schema.sql";

    private static SessionFactory sessionFactory;
    /** The database path the factory was built on. */
    private static File sessionFactoryPath;
    /**
     * One session per thread. A thread that never commits or rolls back keeps its session open.
     */
    private static final ThreadLocal<Session> SESSION = new ThreadLocal<Session>();

    private HibernateUtil() {
    }

    /**
     * The factory of the database Platform.getDatabasePath() names; a factory built on another
     * path is closed and one for the new path built.
     */
    public static synchronized SessionFactory getSessionFactory() {
        // Compared as an absolute file, so a relative path is resolved against the working
        // directory before the check.
        File path = Platform.getDatabasePath().getAbsoluteFile();
        if (sessionFactory != null && !sessionFactory.isClosed() && !path.equals(sessionFactoryPath)) {
            // Only the calling thread's session is closed here. Sessions held by other threads
            // still belong to the old factory.
            closeSession();
            sessionFactory.close();
        }
        if (sessionFactory == null || sessionFactory.isClosed()) {
            sessionFactory = buildSessionFactory();
            sessionFactoryPath = path;
            // Runs only when a factory is built: on first use, after a path change, or after the
            // factory was closed.
            loadLanguages(path);
        }
        return sessionFactory;
    }

    private static SessionFactory buildSessionFactory() {
        Database db = new H2Database(Platform.getDatabasePath());
        Logger.getLogger(HibernateUtil.class).info("Opening " + db.getConnectionUrl());
        AnnotationConfiguration cfg = new AnnotationConfiguration().configure();
        cfg.setProperty(Environment.DRIVER, db.getJdbcDriverName());
        cfg.setProperty(Environment.URL, db.getConnectionUrl());
        cfg.setProperty(Environment.USER, db.getUser());
        cfg.setProperty(Environment.PASS, db.getPassword());
        // Makes getCurrentSession() return the ThreadLocal session of this class.
        cfg.setProperty(Environment.CURRENT_SESSION_CONTEXT_CLASS, ThreadSessionContext.class.getName());
        SessionFactory factory = cfg.buildSessionFactory();
        seed(factory);
        return factory;
    }

    /**
     * Creates the data store table (not an entity: sb.util.HashCache reads it over JDBC) and, in
     * a database without layouts, loads the standard rows.
     */
    private static void seed(SessionFactory factory) {
        Session session = factory.openSession();
        try {
            Transaction tx = session.beginTransaction();
            // Plain JDBC on the session's connection, inside the transaction committed below.
            Statement stmt = session.connection().createStatement();
            try {
                // "if not exists" lets this run on every start without failing.
                stmt.execute("create table if not exists blob_storage"
                        + " (hash varchar(255) not null primary key, data blob)");
                // An empty layout table marks a new database. The table must already exist, made
                // from the mapped entities.
                ResultSet rs = stmt.executeQuery("select count(*) from layout");
                rs.next();
                if (rs.getInt(1) == 0) {
                    // H2's RUNSCRIPT reads the seed rows from the classpath as UTF-8.
                    stmt.execute("runscript from 'classpath:" + SEED_SCRIPT + "' charset 'UTF-8'");
                }
            } finally {
                stmt.close();
            }
            tx.commit();
        } catch (SQLException e) {
            // SQL failures come out as DaoException; the session is closed either way.
            throw new DaoException(e);
        } finally {
            session.close();
        }
    }

    /**
     * A new database also gets the country and language tables that sb.dao.SILLoader loads (a new
     * book's language comes from them).
     */
    private static void loadLanguages(File path) {
        // A session of its own, so the thread's session and its transaction are not touched.
        Session session = sessionFactory.openSession();
        try {
            Transaction tx = session.beginTransaction();
            Number rows = (Number) session.createSQLQuery("select count(*) from language_code").uniqueResult();
            // Only an empty language_code table triggers the full load.
            if (rows.intValue() == 0) {
                Database db = new H2Database(path);
                db.setConnection(session.connection());
                new SILLoader(db).loadFull();
            }
            tx.commit();
        } finally {
            session.close();
        }
    }

    /**
     * The session of this thread, opened when there is none.
     */
    public static Session getSession() {
        Session session = SESSION.get();
        // A session closed by commit or rollback is replaced by a new one. getSessionFactory may
        // also rebuild the factory when the path changed.
        if (session == null || !session.isOpen()) {
            session = getSessionFactory().openSession();
            SESSION.set(session);
        }
        return session;
    }

    public static void beginTransaction() {
        getSession().beginTransaction();
    }

    /**
     * Commits and closes the thread's session.
     */
    public static void commitTransaction() {
        try {
            getSession().getTransaction().commit();
        } catch (HibernateException e) {
            // A failed commit is rolled back, which closes the session, and is then rethrown as
            // DaoException.
            rollbackTransaction();
            throw new DaoException(e);
        }
        // Closing ends the unit of work; objects loaded in it are detached from here on.
        closeSession();
    }

    public static void rollbackTransaction() {
        try {
            Transaction tx = getSession().getTransaction();
            // Only an active transaction is rolled back, and the session is closed in every case.
            // With no session, getSession opens one just for this check.
            if (tx.isActive()) {
                tx.rollback();
            }
        } finally {
            closeSession();
        }
    }

    public static void closeSession() {
        Session session = SESSION.get();
        // Removed before closing, so the thread gets a new session next time even if close throws.
        SESSION.remove();
        if (session != null && session.isOpen()) {
            session.close();
        }
    }

    /**
     * The JDBC connection of the thread's session, for statements Hibernate does not cover.
     */
    @SuppressWarnings("deprecation")
    public static Connection getConnection() {
        // Belongs to the thread's session and goes away when commit or rollback closes it.
        return getSession().connection();
    }

    /**
     * Makes SessionFactory.getCurrentSession() hand out the thread's session.
     */
    public static class ThreadSessionContext implements CurrentSessionContext {

        /**
         * Hibernate creates the context through this constructor; the factory is not kept.
         */
        public ThreadSessionContext(SessionFactoryImplementor factory) {
        }

        public org.hibernate.classic.Session currentSession() {
            // Goes through getSession, so it may open a session on the factory of the current
            // database path.
            return (org.hibernate.classic.Session) getSession();
        }
    }
}
