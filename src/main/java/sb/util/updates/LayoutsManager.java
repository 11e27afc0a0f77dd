/*
 * Refreshes the layout table by running INSERT statements read either from the schema.sql resource
 * on the system classpath or from a URL in the application settings. Both paths parse the text
 * with readStatements and run each statement inside one DaoManager transaction. If anything
 * escapes, they roll back and log at debug level. Only the file path first deletes existing
 * layouts. Running it as a Runnable takes the file path.
 */
package sb.util.updates;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.LinkedList;

import org.apache.log4j.Logger;

import sb.dao.DaoManager;
import sb.util.SelnovikConstants;
import sb.util.db.HibernateUtil;

public class LayoutsManager implements Runnable {

    private static final String ERROR = "ERROR";
    private static final String VALUES = "VALUES";
    private static final String INSERT = "INSERT";

    public void run() {
        updateLayoutsFromFile();
    }

    public static void updateLayoutsFromFile() {
        BufferedReader br = null;
        try {
            InputStream is = ClassLoader.getSystemResourceAsStream("sb/dao/schema.sql");
            br = new BufferedReader(new InputStreamReader(is));
            Collection<String> inserts = readStatements(br);
            // The flag returned by startTransaction is handed back to commitTransaction unchanged.
            boolean shouldCommit = DaoManager.startTransaction();
            // Clearing runs in the same transaction as the inserts, so the table is refilled from
            // the file rather than merged with it.
            deleteLayouts();
            for (String insert : inserts) {
                insertLayout(insert);
            }
            DaoManager.commitTransaction(shouldCommit);
        } catch (Exception ex) {
            DaoManager.rollbackTransaction();
            Logger.getLogger(LayoutsManager.class).debug("", ex);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Logger.getLogger(LayoutsManager.class).debug("", e);
                }
            }
        }
    }

    public static void updateLayouts() {
        HttpURLConnection connection = null;
        BufferedReader br = null;
        try {
            connection = getConnection();
            br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            Collection<String> inserts = readStatements(br);
            boolean shouldCommit = DaoManager.startTransaction();
            for (String insert : inserts) {
                insertLayout(insert);
            }
            DaoManager.commitTransaction(shouldCommit);
        } catch (Exception ex) {
            DaoManager.rollbackTransaction();
            Logger.getLogger(LayoutsManager.class).debug("", ex);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Logger.getLogger(LayoutsManager.class).debug("", e);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpURLConnection getConnection() throws IOException {
        URL url = new URL(SelnovikConstants.SETTINGS.getString("url.layouts"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Enabling output and writing a single zero byte sends a request body, which makes
        // HttpURLConnection issue a POST; the caller then reads the response.
        conn.setDoOutput(true);
        conn.connect();
        conn.getOutputStream().write(0);
        return conn;
    }

    private static Collection<String> readStatements(BufferedReader br) throws IOException {
        Collection<String> inserts = new LinkedList<String>();
        String line;
        StringBuffer buffer = new StringBuffer();
        line = br.readLine();
        // Reading stops at end of input or at the first line containing ERROR, keeping only
        // statements completed before that line.
        while (line != null && !line.contains(ERROR)) {
            // A line with INSERT but no VALUES starts or extends a pending statement, and a line
            // with VALUES closes it. Lines are joined without separators, so INSERT INTO layout
            // (a) followed by VALUES (1) becomes INSERT INTO layout (a)VALUES (1). A line holding
            // both words is a whole statement by itself, and lines with neither word are dropped.
            if (line.contains(INSERT) && !line.contains(VALUES)) {
                buffer.append(line);
            }
            if (line.contains(VALUES)) {
                buffer.append(line);
                inserts.add(buffer.toString());
                buffer.delete(0, buffer.length());
            }
            line = br.readLine();
        }
        return inserts;
    }

    private static void deleteLayouts() throws SQLException {
        Statement stmt = null;
        try {
            stmt = HibernateUtil.getConnection().createStatement();
            // Each id is deleted through its own statement while this result is still open, so a
            // failure on one row leaves the others to be tried.
            ResultSet res = stmt.executeQuery("select layout_id from layout");
            while (res.next()) {
                int id = res.getInt(1);

                try {
                    Statement delStmt = HibernateUtil.getConnection().createStatement();
                    delStmt.executeUpdate("delete from layout where layout_id = " + id);
                    delStmt.close();
                } catch (Exception ex) {
                    // layouts that cannot be deleted are skipped
                }
            }
        } catch (Exception ex) {
            // If listing the ids fails, the method returns quietly and the caller goes on to the
            // inserts.
            return;
        } finally {
            if (stmt != null) stmt.close();
        }
    }

    private static void insertLayout(String insert) throws SQLException {
        Statement stmt = null;
        try {
            stmt = HibernateUtil.getConnection().createStatement();
            // Exceptions from executing are swallowed, so one bad statement does not roll back the
            // transaction; only closing the statement can throw to the caller.
            stmt.executeUpdate(insert);
        } catch (Exception ex) {
            // failed inserts are skipped
        } finally {
            if (stmt != null) stmt.close();
        }
    }
}
