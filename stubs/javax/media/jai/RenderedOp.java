/*
 * Stand-in for Java Advanced Imaging's javax.media.jai.RenderedOp, which no registry serves: the
 * result of an operation.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;

public class RenderedOp extends PlanarImage {

    public RenderedOp(BufferedImage image) {
        super(image);
    }
}
