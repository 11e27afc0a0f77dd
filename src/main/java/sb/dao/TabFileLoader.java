package sb.dao;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import sb.util.db.Database;
import sb.util.db.HibernateUtil;

/**
 * Loads one table of the language data from a tab separated file on the class path (one row a
 * line, the columns in the order of the insert) over the given database's connection.
 */
abstract class TabFileLoader {

    private final Database database;
    private final String table;
    private final String file;
    private final String insert;

    /**
     * The tables come from the mapped entities, so the session factory is built first: it creates
     * them in a new database.
     */
    TabFileLoader(Database database, String table, String file, String insert) {
        this.database = database;
        this.table = table;
        this.file = file;
        this.insert = insert;
        HibernateUtil.getSessionFactory();
    }

    public void loadFull() throws IOException, SQLException {
        load(false);
    }

    /**
     * Rows of other tables that point at these (the index at the language codes) are left alone:
     * the same rows are loaded again.
     */
    public void delete() throws SQLException {
        Statement stmt = database.getConnection().createStatement();
        try {
            // Turned off so the delete succeeds while other tables still point at these rows. It
            // is turned back on in finally, even when the delete fails.
            stmt.execute("SET REFERENTIAL_INTEGRITY FALSE");
            // The table name is put straight into the SQL, so it must be a fixed name like those
            // the subclasses pass.
            stmt.executeUpdate("delete from " + table);
        } finally {
            stmt.execute("SET REFERENTIAL_INTEGRITY TRUE");
            stmt.close();
        }
    }

    /** Whether a row is left out of the simple load. */
    boolean skipInSimpleLoad(String[] row) {
        // By default every row is kept, so simple and full loads match.
        return false;
    }

    void load(boolean simple) throws IOException, SQLException {
        // Looked up through a class loader, so the path takes no leading slash.
        InputStream in = getClass().getClassLoader().getResourceAsStream(file);
        if (in == null) {
            throw new IOException("Missing data file " + file);
        }
        // Decoded as UTF-8 whatever the platform default is.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        // Only the statement and reader are closed here; the connection is left to the database
        // object.
        Connection con = database.getConnection();
        PreparedStatement stmt = con.prepareStatement(insert);
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // A blank line would otherwise insert a row of one empty string.
                if (line.trim().length() == 0) {
                    continue;
                }
                // split drops trailing empty fields: "a\tb\t\t" gives two values, not four, and
                // the unbound parameters make the insert fail.
                String[] row = line.split("\t");
                if (simple && skipInSimpleLoad(row)) {
                    continue;
                }
                for (int i = 0; i < row.length; i++) {
                    // JDBC parameters count from 1; every value goes in as a trimmed string.
                    stmt.setString(i + 1, row[i].trim());
                }
                // One insert a line; nothing is committed here.
                stmt.executeUpdate();
            }
        } finally {
            stmt.close();
            // Closing the reader also closes the class path stream.
            reader.close();
        }
    }
}
