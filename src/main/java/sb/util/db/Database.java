/*
 * Manages one file-based JDBC database. Subclasses supply the driver class, connection url,
 * prefix, database file name and duplicate-key test, while this class adds user and password to
 * the url, holds one shared connection, and runs SQL through it. A call to build deletes the
 * database directory, opens a new connection and then runs each registered import script in the
 * order it was added. openConnection refuses to open a second connection while one is held, and
 * closeConnection resets the field to null so the database can be opened again.
 */
package sb.util.db;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

import sb.dao.DaoException;

public abstract class Database {

    /**
     * Scripts that build runs, in the order added; adding the same file twice runs it twice.
     */
    private final List<File> importFiles = new LinkedList<File>();
    private File dbPath;
    protected Connection connection;

    /**
     * A null path is rejected here because getDbDir, delete and the subclass urls dereference it;
     * setDbPath has no such check.
     */
    protected Database(File dbPath) {
        if(dbPath == null){
            throw new IllegalArgumentException("null dbdir");
        }
        this.dbPath = dbPath;
    }

    public void addImportFile(File importFile) {
        importFiles.add(importFile);
    }

    public String getClassPath() {
        return System.getProperty("user.dir");
    }

    public File getDbDir() {
        return dbPath;
    }

    public File getDbPath() {
        return dbPath;
    }

    public void setDbPath(File dbPath) {
        this.dbPath = dbPath;
    }

    public abstract String getJdbcDriverName();

    public abstract String getConnectionUrl();

    /**
     * Deletion comes first so the connection opened next starts from an empty store; if the old
     * directory cannot be removed, DaoException stops the rebuild before any connection is made.
     */
    protected void recreateDatabase() {
        delete();
        LogFactory.getLog(getClass()).info("Creating new database \"" + getDbPath() + '\"');
        createEmptyDatabase();
    }

    public List<File> getImportFiles() {
        return importFiles;
    }

    /**
     * Relies on the connection url creating the store on first connect, as Derby's create=true and
     * H2 file urls do.
     */
    public void createEmptyDatabase() {
        openConnection();
    }

    public void openConnection() {
        // Throws rather than replace a live connection, so callers must call closeConnection
        // before reopening.
        if (connection != null) {
            throw new IllegalStateException("Connection already open");
        }
        connection = createConnection();
        try {
			// With auto-commit on, each statement from executeStatement and runscript takes effect
			// at once, with no explicit commit.
			connection.setAutoCommit(true);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
    }
    
    public void setConnection(Connection conn) {
    	this.connection = conn;
    }

    protected Connection createConnection() {
        try {
        	// Loading the driver class registers it with DriverManager so the url lookup below can
        	// find it; any failure, including a missing driver, is wrapped in DaoException.
        	Class.forName(getJdbcDriverName());
            
            final String url = getFullConnectionUrl();

            // the full url carries the password, so only the plain url is logged
            Logger.getRootLogger().info("Connecting to " + getConnectionUrl());

            return DriverManager.getConnection(url);
        } catch (Exception e) {
            throw new DaoException(e);
        }
    }

    /**
     * Returns the connection url, including the user information.
     * @return the full connection url.
     */
    public String getFullConnectionUrl() {
        // Example: url "jdbc:derby:/x;create=true" becomes
        // "jdbc:derby:/x;create=true;user=selnovik;password=..." with each part joined by ';'.
        return getConnectionUrl() + ';' + getUserParm() + ';' + getPasswordParm();
    }

    /**
     * The url user parameter
     * @return the user parm
     */
    public String getUserParm() {
        return "user=" + getUser();
    }

    /**
     * The url password parameter
     * @return the password parm
     */
    public String getPasswordParm() {
        return "password=" + getPassword();
    }

    public void build() {
        // The first script that fails stops the rest and is wrapped in DaoException; because of
        // auto-commit, statements from earlier scripts stay applied.
        recreateDatabase();
        try {
            for (File file : getImportFiles()) {
                runscript(file);
            }
        } catch (Exception ex) {
            throw new DaoException(ex);
        }
    }

    public abstract boolean isDuplicateRecordException(SQLException e);

    /**
     * Splits the file on semicolons and runs each piece as one statement; a semicolon inside a
     * string literal or comment also ends a statement, and text after the last semicolon is never
     * run. Lines are joined with a line break between them.
     */
    public void runscript(File script) throws Exception {
        BufferedReader reader = new BufferedReader(new FileReader(script));
        String line = reader.readLine();
        StringBuffer stmt = new StringBuffer();
        while (line != null) {
            
            // Example: the line "a; b;" runs "a", then the remainder " b;" is treated as a new
            // line and runs " b"; when nothing follows the semicolon, the next line is read
            // instead.
            int semiColonIdx = line.indexOf(";");
            if (semiColonIdx > -1) {
                stmt.append(line.substring(0, semiColonIdx));
                // Each statement is echoed to standard output before it runs.
                System.out.println(stmt.toString());
                executeStatement(stmt.toString());
                stmt = new StringBuffer();
                if (line.length() > semiColonIdx + 1) {
                    line = line.substring(semiColonIdx + 1);
                } else {
                    line = reader.readLine();
                }
            } else {
                stmt.append(line).append('\n');
                line = reader.readLine();
            }
        }
    }

    /**
     * Deletes a file, or a directory together with everything in it.
     */
    private static boolean deleteDir(File dir) {
        // A plain file skips the loop and is deleted directly; the first child that cannot be
        // deleted ends the walk with false, leaving the remaining entries in place.
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            for (File aChildren : children) {
                boolean success = deleteDir(aChildren);
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Returns the login url.
     *
     * @return the login url.
     */
    protected String getLoginUrl() {
        return getConnectionUrl();
    }

    public String getUser() {
    	return "selnovik";
    }

    public String getPassword() {
        return "PASSWORD_PLACEHOLDER";
    }

    public void delete() {
        final File dir = getDbDir();
        // A missing directory is not an error. Subclasses may override getDbDir to return the
        // parent of the database path, in which case that whole parent directory is removed.
        if (dir.exists()) {
            if (!deleteDir(dir)) {
                throw new DaoException("Unable to delete old database.  Perhaps you have a program open that is accessing it?: " + getDbPath());
            }
        }
    }

    public Connection getConnection() {
        // Throws instead of returning null, so callers never receive a null connection.
        if (connection == null) {
            throw new RuntimeException("No open connection, refusing to return a null object");
        }
        return connection;
    }

    public void executeStatement(final String sql) {
        try {
                // Uses the shared connection, so openConnection or setConnection must have run
                // first; the statement is closed even when execution fails, and SQLException is
                // rethrown unchecked.
                final PreparedStatement stmt = connection.prepareStatement(sql);
                try {
                    stmt.executeUpdate();
                } finally {
                    stmt.close();
                }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
    
    public boolean isValidDbDir(File pathname) {
    	// A path that is not a directory, or cannot be read, gives a null listing and so returns
    	// false.
    	String contents[] = pathname.list();
    	if(contents == null) {
    		return false;
    	}
    	
		for(String s : contents) {
			// Matches by substring, so for "data.db" an entry named "data.db.lock" also counts as
			// valid.
			if(s.contains(this.getDatabaseFile())) {
				return true;
			}
		}
		
		return false;
    }
    
    protected abstract String getDatabaseFile();

	public abstract String getConnectionPrefix();
	
	public void closeConnection() {
        // Calling this with no connection does nothing.
        if (connection == null) {
        	return;
        }
        try {
			connection.close();
		} catch (SQLException e) {
			// A failed close is only logged; the field is still cleared so a later openConnection
			// can proceed.
			Logger.getRootLogger().error(e);
		}
        connection = null;
	}
}
