package sb.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Tells the format of an image from the first bytes of its data.
 */
public class ImageInfo {

    public static final int FORMAT_JPEG = 0;
    public static final int FORMAT_GIF = 1;
    public static final int FORMAT_PNG = 2;
    public static final int FORMAT_BMP = 3;

    private InputStream in;
    private int format = -1;

    public void setInput(InputStream in) {
        this.in = in;
    }

    /**
     * Reads the signature of the input.
     * @return false if the input is not a known image format
     */
    public boolean check() {
        // Reset first, so an unknown or failed read leaves -1 rather than the previous format.
        format = -1;
        try {
            // Consumes two bytes of the stream. At end of data read gives -1, which matches no
            // signature.
            int b1 = in.read();
            int b2 = in.read();
            if (b1 == 0xff && b2 == 0xd8) {
                format = FORMAT_JPEG;
            } else if (b1 == 'G' && b2 == 'I') {
                format = FORMAT_GIF;
            } else if (b1 == 0x89 && b2 == 'P') {
                format = FORMAT_PNG;
            } else if (b1 == 'B' && b2 == 'M') {
                format = FORMAT_BMP;
            }
        } catch (IOException e) {
            format = -1;
        }
        return format >= 0;
    }

    /** One of the FORMAT_ constants, -1 if not known. */
    public int getFormat() {
        return format;
    }
}
