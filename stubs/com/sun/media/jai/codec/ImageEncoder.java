/*
 * Stand-in for Java Advanced Imaging's com.sun.media.jai.codec.ImageEncoder, which no registry
 * serves: writes an image to the stream it was made for.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

public interface ImageEncoder {

    void encode(RenderedImage image) throws IOException;
}
