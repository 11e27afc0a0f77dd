package sb.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

/**
 * Shared check sums of the export files: a CRC32 and a SHA digest.
 * Both are shared state, so they are used from one thread at a time.
 */
public class CheckSumCalculator {

    /**
     * Shared by all callers; calculate resets it before every stream.
     */
    public static final CRC32 crc32 = new CRC32();

    public static final Sha crcSha = new Sha();

    private CheckSumCalculator() {
    }

    /**
     * Resets {@link #crc32} and feeds it the whole stream.
     * @return the number of bytes read
     */
    public static long calculate(InputStream in) throws IOException {
        crc32.reset();
        byte[] buf = new byte[8192];
        long size = 0;
        int n;
        // Reads to the end of the stream; an empty stream gives size 0.
        while ((n = in.read(buf)) > 0) {
            crc32.update(buf, 0, n);
            size += n;
        }
        return size;
    }

    /** SHA digest with the reset/update/getDigest calls the callers make. */
    public static class Sha {
        private final MessageDigest md;

        Sha() {
            try {
                // "SHA" is the SHA-1 digest; a JVM without it fails here with an unchecked
                // exception.
                md = MessageDigest.getInstance("SHA");
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        public void reset() {
            md.reset();
        }

        public void update(byte[] b, int off, int len) {
            md.update(b, off, len);
        }

        /** Returns the digest of what was fed since the last reset, and resets. */
        public byte[] getDigest() {
            // MessageDigest.digest also resets, so the next file starts fresh.
            return md.digest();
        }
    }
}
