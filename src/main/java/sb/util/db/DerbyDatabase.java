/*
 * Points the Database base class at an embedded Derby store. The url is the prefix plus the
 * absolute database path with create=true, and getDbDir returns the parent of that path, which is
 * the directory that delete removes.
 */
package sb.util.db;

import java.io.File;
import java.sql.SQLException;

public class DerbyDatabase extends Database {
    
    public DerbyDatabase(File dbPath) {
        super(dbPath);
    }

    @Override
    public String getConnectionUrl() {
        String connectPath = getDbPath().getAbsolutePath();
        return getConnectionPrefix() + connectPath + ";create=true";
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
        return "org.apache.derby.jdbc.EmbeddedDriver";
    }

	@Override
	public String getConnectionPrefix() {
		return "jdbc:derby:";
	}

	@Override
	public boolean isDuplicateRecordException(SQLException e) {
		// Derby reports a unique-key violation with SQL state 23505.
		return e.getSQLState().equals("23505");
	}

	@Override
	protected String getDatabaseFile() {
		return "data.db";
	}
}
