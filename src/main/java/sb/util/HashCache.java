/*
 * Stores byte blobs in a blob_storage table, keyed by the Base32 text of their SHA digest, so
 * identical content is stored once and found again by that key. saveData hashes the bytes, checks
 * exists, and inserts only when the key is absent. getData, exists and delete look rows up by key.
 * Each database call opens its own Hibernate session, uses its JDBC connection directly, and
 * closes the session in a finally block; small helpers convert between streams, UTF-8 strings and
 * byte arrays.
 */
package sb.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.hibernate.Session;

import sb.dao.DaoException;
import sb.util.db.HibernateUtil;

public class HashCache {


    /**
     * A single digest shared by every caller of getHash; it is reset before each use.
     */
    protected static MessageDigest messagedigest;

    static {
        try {
            messagedigest = MessageDigest.getInstance("SHA");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private HashCache() {
    }

    public static byte[] streamToBytes(InputStream stream) {
        byte[] res = new byte[0];
        try {
            byte[] buff = new byte[8192];
            // Reads until the stream reports end with -1 and does not close it. Each chunk copies
            // the whole result into a new array, so 10000 bytes arrive as 8192 bytes and then 1808
            // bytes.
            for (int readRes = stream.read(buff); readRes >= 0; readRes = stream.read(buff)) {
                res = addData(res, buff, readRes);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return res;
    }

    /**
     * Returns a new array holding source followed by the first len bytes of add; neither input is
     * changed.
     */
    static public byte[] addData(byte[] source, byte[] add, int len) {
        byte[] result = new byte[source.length + len];
        System.arraycopy(source, 0, result, 0, source.length);
        System.arraycopy(add, 0, result, source.length, len);
        return result;
    }

    /**
     * Null or empty input gives null rather than an empty string.
     */
    public static String bytesToString(byte[] bytes) {
        if (bytes == null || bytes.length == 0)
            return null;
        try {
            return new String(bytes, 0, bytes.length, "utf8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String saveData(InputStream data) {
        byte[] bytes = streamToBytes(data);
        return saveData(bytes);
    }

    public static String getHash(byte[] data) {
        messagedigest.reset();
        messagedigest.update(data);
        return Base32.encode(messagedigest.digest());
    }

    /**
     * Null or empty data gives null and touches no table. Otherwise the key is returned whether
     * the row was new or already present.
     */
    public static String saveData(byte[] data) {
        if (data == null || data.length == 0)
            return null;
        String hash = getHash(data);
        try {
            // The exists check and the insert are separate calls, so a row can appear in between;
            // insertData tolerates that case.
            if (!exists(hash)) {
                insertData(hash, data);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return hash;
    }


    private static void insertData(String hash, byte[] data) throws SQLException {
        Session sess = HibernateUtil.getSessionFactory().openSession();
        Connection conn = sess.connection();
        try {
            conn.setAutoCommit(false);
            // Columns are filled in table order: the hash first, then the data.
            String sql = "insert into blob_storage values (?, ?)";
            PreparedStatement stmt = conn.prepareStatement(sql);
            try {
                stmt.setString(1, hash);
                // The data is streamed with its exact length, so the stored blob matches the array
                // byte for byte.
                stmt.setBinaryStream(2, new ByteArrayInputStream(data), data.length);
                stmt.executeUpdate();
                conn.commit();
            } finally {
                stmt.close();
            }
        } catch (SQLException se) {
            // An insert failure is rolled back and rethrown, so saveData does not return the
            // hash; a failure because another caller stored the same hash meanwhile is not.
            conn.rollback();
            if (!exists(hash)) {
                throw se;
            }
        } finally {
            sess.close();
        }
    }


    /**
     * A null or blank key returns false without querying. SQL failures are wrapped in
     * DaoException, unlike the RuntimeException used by the other methods here.
     */
    public static boolean exists(String hash) {
        if (hash == null || hash.trim().length() == 0)
            return false;
        Session sess = HibernateUtil.getSessionFactory().openSession();
        Connection conn = sess.connection();
        try {
            String sql = "select * from blob_storage where hash = ?";
            PreparedStatement stmt = conn.prepareStatement(sql);
            try {
                stmt.setString(1, hash);
                ResultSet resultSet = stmt.executeQuery();
                try {
                    return resultSet.next();
                } finally {
                    resultSet.close();
                }
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new DaoException(e);
        } finally {
            sess.close();
        }
    }


    /**
     * A null or blank key returns null without querying; otherwise the first matching row's data
     * column is returned.
     */
    public static byte[] getData(String hash) {
        if (hash == null || hash.trim().length() == 0)
            return null;
        String sql = "select data from blob_storage where hash = ?";
        Session sess = HibernateUtil.getSessionFactory().openSession();
        Connection conn = sess.connection();
        try {
            PreparedStatement stmt = conn.prepareStatement(sql);
            try {
                stmt.setString(1, hash);
                ResultSet resultSet = stmt.executeQuery();
                try {
                    if (resultSet.next()) {
                        return resultSet.getBytes(1);
                    }
                } finally {
                    resultSet.close();
                }
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            sess.close();
        }
        // Reached when no row matches the key.
        return null;
    }

    /**
     * Package-private removal by key. A blank key is a no-op, and the delete is committed
     * explicitly because auto-commit is turned off.
     */
    static void delete(String hash) {
        if (hash == null || hash.trim().length() == 0)
            return;
        Session sess = HibernateUtil.getSessionFactory().openSession();
        Connection conn = sess.connection();
        try {
            conn.setAutoCommit(false);
            final String str = "delete from blob_storage where hash = ?";
            PreparedStatement stmt = conn.prepareStatement(str);
            try {
                stmt.setString(1, hash);
                stmt.execute();
                conn.commit();
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            // A failing rollback is only printed, so the original SQL error is the one rethrown.
            try {
                conn.rollback();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            throw new RuntimeException(e);
        } finally {
            sess.close();
        }
    }

    /**
     * Null gives null; otherwise the string's UTF-8 bytes, the inverse of bytesToString.
     */
    public static byte[] stringToBytes(String str) {
        if (str == null)
            return null;
        try {
            return str.getBytes("utf8");
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException(uee);
        }
    }
}
