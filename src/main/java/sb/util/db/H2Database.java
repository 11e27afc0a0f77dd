/*
 * Adapts the Database base class to an H2 file database. The url carries lock mode, lock timeout
 * and file trace settings, and getDbDir returns the parent of the database path for deletion.
 * Import scripts are passed whole to H2's RUNSCRIPT command rather than split on semicolons by the
 * base class.
 */
package sb.util.db;

import java.io.File;
import java.sql.SQLException;
import java.sql.Statement;

import sb.dao.DaoException;

public class H2Database extends Database {

    public H2Database(File dbPath) {
        super(dbPath);
    }

    @Override
    public String getConnectionUrl() {
        String connectPath = getDbPath().getAbsolutePath();
        final int LOCK_MODE = 3;
        final int TRACE_LEVEL_FILE = 1;
        final int LOCK_TIMEOUT = 5000;
        // Example: the path /x gives
        // "jdbc:h2:file:/x;LOCK_MODE=3;LOCK_TIMEOUT=5000;TRACE_LEVEL_FILE=1".
        return 
        		getConnectionPrefix() + connectPath + 
        		";LOCK_MODE=" + LOCK_MODE +
        		";LOCK_TIMEOUT=" + LOCK_TIMEOUT +
        		";TRACE_LEVEL_FILE=" + TRACE_LEVEL_FILE;
    }

    @Override
	public File getDbDir() {
    	return super.getDbDir().getParentFile();
	}

    public String getDbName() {
        return "data";
    }

    @Override
    public String getJdbcDriverName() {
        return "org.h2.Driver";
    }

	@Override
	public String getConnectionPrefix() {
		return "jdbc:h2:file:";
	}

	/**
	 * Checks the error and state codes H2 reports for a duplicate key.
	 */
	@Override
	public boolean isDuplicateRecordException(SQLException e) {
		return (e.getErrorCode() == 30000 && e.getSQLState().equals("23505")) ||
			   (e.getErrorCode() == 23001 && e.getSQLState().equals("23001"));
	}
	
	@Override
	protected String getDatabaseFile() {
		return "data.db";
	}

	@Override
	public void runscript(File script) {
		// quotes in the path are doubled to keep the SQL literal intact
		final String sql = "RUNSCRIPT FROM '" + script.getPath().replace("'", "''") + '\'';
		try {
			// Runs on the shared connection, so one must already be open; the SQL state is passed
			// to DaoException together with the cause.
			final Statement stmt = connection.createStatement();
			try {
				stmt.execute(sql);
			} finally {
				stmt.close();
			}
		} catch (SQLException e) {
			throw new DaoException(e.getSQLState(), e);
		}
	}
}
