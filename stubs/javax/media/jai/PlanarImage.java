/*
 * Stand-in for Java Advanced Imaging's javax.media.jai.PlanarImage, which no registry serves:
 * holds a decoded image.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

public class PlanarImage {
    protected final BufferedImage image;

    public PlanarImage(BufferedImage image) {
        this.image = image;
    }

    public BufferedImage getAsBufferedImage() {
        return image;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public ColorModel getColorModel() {
        return image.getColorModel();
    }
}
