/*
 * Stand-in for Java Advanced Imaging's javax.media.jai.JAI, which no registry serves. Only the
 * "fileload" operation the program uses, read through javax.imageio.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class JAI {

    private JAI() {
    }

    /**
     * "fileload" reads the image file whose path is given.
     */
    public static RenderedOp create(String operation, Object param) {
        if (!"fileload".equalsIgnoreCase(operation)) {
            throw new IllegalArgumentException("Unsupported operation: " + operation);
        }
        try {
            // Read now, unlike JAI, which defers loading until rendering.
            BufferedImage image = ImageIO.read(new File(String.valueOf(param)));
            if (image == null) {
                throw new IllegalArgumentException("Unreadable image: " + param);
            }
            return new RenderedOp(image);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
