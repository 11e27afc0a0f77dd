package sb.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Stream copying.
 */
public class Streams {

    private Streams() {
    }

    /**
     * Copies everything from in to out; neither stream is closed.
     * @return the number of bytes copied
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        long total = 0;
        int n;
        // Stops at end of stream, when read returns -1.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            total += n;
        }
        // Flushed so that buffered output reaches the target even though out stays open.
        out.flush();
        return total;
    }

    /**
     * Copies a file.
     * @return false if the copy failed
     */
    public static boolean copy(File from, File to) {
        try {
            InputStream in = new FileInputStream(from);
            try {
                // An existing target file is overwritten.
                OutputStream out = new FileOutputStream(to);
                try {
                    copy(in, out);
                } finally {
                    // Both streams are closed even when the copy throws. A failing close also
                    // makes the result false.
                    out.close();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            Logger.getLogger(Streams.class).warn("Unable to copy " + from + " to " + to, e);
            return false;
        }
    }
}
