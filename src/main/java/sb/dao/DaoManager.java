package sb.dao;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import sb.util.db.Database;
import sb.util.db.HibernateUtil;

/**
 * The <code>DaoManager</code> provides access to all the objects that have
 * dealings with persistent data.
 */
public class DaoManager {
    /**
     * One factory for the whole class. Each getXDao call below returns a new DAO bound to the
     * session that is current at that moment.
     */
    private static HibernateDaoFactory factory = new HibernateDaoFactory();

    /**
     * Completes half of a session. Indicates the {@link UnitOfWork} has
     * completed and so all the persisted changes should be written out to the
     * database.
     * 
     * @throws DaoException
     */
    public static void commitTransaction() throws DaoException {
        HibernateUtil.commitTransaction();
    }

    /**
     * Completes half of a session. Indicates the {@link UnitOfWork}
     * completed normally and so all the persisted changes should be written out
     * to the database only if this {@link UnitOfWork} really started the
     * transaction.
     * 
     * @param isStarter
     *            whether this {@link UnitOfWork} started this transaction
     * @throws DaoException
     *             if there is a problem accessing the data
     */
    public static void commitTransaction(boolean isStarter) throws DaoException {
        // Supports nested units of work. Pass the value returned by startTransaction, so only the
        // unit that began the transaction commits it and inner units leave it open.
        if (isStarter) {
            commitTransaction();
        }
    }

    /**
     * Rolls back all persisted changes since the beginning of this session.
     * Indicates an exception occurred while the {@link UnitOfWork} was in
     * operation and so nothing should be committed to the database.
     * 
     * @throws DaoException
     *             if there is a problem accessing the data; the session is
     *             closed in any case
     */
    public static void rollbackTransaction() throws DaoException {
        // A rollback failure is logged and not rethrown, so the session is still closed below.
        try {
            if (isTransactionStarted()) {
                HibernateUtil.rollbackTransaction();
            }
        } catch (Exception e) {
            Logger.getRootLogger().error("rollback failed");
        }
        // Runs even when no transaction was active, so every call ends with the session closed.
        HibernateUtil.closeSession();
    }

    /**
     * Start a session. Indicates the beginning of a {@link UnitOfWork}.
     * 
     * @throws DaoException
     * @return true if transaction started by this method.
     */
    public static boolean startTransaction() throws DaoException {
        // Returns true only when this call began the transaction. Returns false when one was
        // already active.
        if (!isTransactionStarted()) {
            HibernateUtil.beginTransaction();
            return true;
        }
        return false;
    }

    /**
     * Flush the pending changes of the current session to the database.
     */
    public static void flush() {
        HibernateUtil.getSession().flush();
    }

    /**
     * Clear the current session, discarding any changes not yet flushed.
     */
    public static void clear() {
        HibernateUtil.getSession().clear();
    }

    /**
     * Return whether the transaction has started.
     * 
     * @return <code>true</code> if the transaction has started
     */
    protected static boolean isTransactionStarted() {
        return HibernateUtil.getSession().getTransaction().isActive();
    }

    /**
     * Execute the given SQL statement and throw an exception if things go
     * wrong.
     * 
     * @param sql
     *            statement to run
     */
    private static void executeStatement(final String sql) {
        try {
            PreparedStatement stmt = HibernateUtil.getConnection()
                    .prepareStatement(sql);

            // The inner finally closes the statement even when executeUpdate throws.
            try {
                stmt.executeUpdate();
            } finally {
                stmt.close();
            }

        } catch (SQLException e) {
            // SQLException is wrapped unchecked, so callers of the constraint methods need no
            // throws clause.
            throw new RuntimeException(e);
        }

    }

    /**
     * Turn off integrity constraints on the given table.
     * 
     * @param table
     *            table to turn off constraints for
     */
    public static void disableConstraints(final String table) {
        // The table name is put into the SQL text as given, so it must be a bare table identifier.
        final String sql = "ALTER TABLE " + table
                + " SET REFERENTIAL_INTEGRITY FALSE";
        executeStatement(sql);
    }

    /**
     * Turn on integrity constraints on the given table.
     * 
     * @param table
     *            table to turn on constraints for
     */
    public static void enableConstraints(final String table) {
        // CHECK has existing rows verified as the constraints come back on. Rows written while
        // constraints were off can make this statement fail.
        final String sql = "ALTER TABLE " + table
                + " SET REFERENTIAL_INTEGRITY TRUE CHECK";
        executeStatement(sql);
    }

    /**
     * Close the open session and ultimately any database connections that go
     * with it.
     */
    public static void close() {
        HibernateUtil.closeSession();
        // The session is closed before its factory. After this, sessions can no longer come from
        // the factory, so this is for shutdown.
        HibernateUtil.getSessionFactory().close();
    }

    private static Database database;

    /**
     * @param database
     *            the database to use
     */
    public static void setDatabase(final Database database) {
        DaoManager.database = database;
    }

    /**
     * Provides access to all persistent access to shells and books.
     * 
     * @return shell-book DAO
     */
    public static SelnovikDao getBookDao() {
        return factory.getBookDao();
    }

    /**
     * Provides access to all persistent access to users.
     * 
     * @return user's DAO
     */
    public static UserDao getUserDao() {
        return factory.getUserDao();
    }

    /**
     * Provides access to all persistent access to pages.
     * 
     * @return page's DAO
     */
    public static PageDao getPageDao() {
        return factory.getPageDao();
    }

    /**
     * Provides access to all persistent access to locales.
     * 
     * @return locale's DAO
     */
    public static LocaleDao getLocaleDao() {
        return factory.getLocaleDao();
    }

    /**
     * Provides access to all persistent access to system parameters.
     * 
     * @return system parameter's DAO
     */
    public static SystemParameterDao getSystemParameterDao() {
        return factory.getSystemParameterDao();
    }

    /**
     * Provides access to all persistent access to book metadata.
     * 
     * @return book metadata's DAO
     */
    public static BookMetadataDao getBookMetadataDao() {
        return factory.getBookMetadataDao();
    }

    /**
     * Provides access to all persistent access to language indexes.
     * 
     * @return language index DAO
     */
    public static LanguageIndexDao getLanguageIndexDao() {
        return factory.getLanguageIndexDao();
    }

    /**
     * Provides access to all persistent access to language info.
     * 
     * @return language info DAO
     */
    public static LanguageInfoDao getLanguageInfoDao() {
        return factory.getLanguageInfoDao();
    }

    /**
     * Provides access to persistent access to thingys.
     * 
     * @return thingy's DAO
     */
    public static ThingyDao getThingyDao() {
        return factory.getThingyDao();
    }

    /**
     * Provides access to persistent access to thingy metadata.
     * 
     * @return thingy metadata's DAO
     */
    public static ThingyMetadataDao getThingyMetadataDao() {
        return factory.getThingyMetadataDao();
    }

    /**
     * Provides access to persistent access to countries.
     * 
     * @return country info DAO
     */
    public static CountryDao getCountryDao() {
        return factory.getCountryDao();
    }

    /**
     * Provides access to persistent access to language codes.
     * 
     * @return language code info DAO
     */
    public static LanguageCodeDao getLanguageCodeDao() {
        return factory.getLanguageCodeDao();
    }

    /**
     * Provides access to persistent access to keys.
     * 
     * @return keys DAO
     */
    public static KeyDao getKeyDao() {
        return factory.getKeyDao();
    }

    /**
     * @return {@link PageItem} DAO
     */
    public static PageItemDao getPageItemDao() {
        return factory.getPageItemDao();
    }

    /**
     * @return {@link Booklet} DAO
     */
    public static BookletDao getBookletDao() {
        return factory.getBookletDao();
    }
    
    /**
     * @return {@link Layout} DAO
     */
    public static LayoutDao getLayoutDao() {
        return factory.getLayoutDao();
    }
}
