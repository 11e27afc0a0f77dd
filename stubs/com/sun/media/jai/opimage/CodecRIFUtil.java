/*
 * Stand-in for Java Advanced Imaging's com.sun.media.jai.opimage.CodecRIFUtil, which no registry
 * serves: decodes the stream held by the parameter block through javax.imageio.
 */
package com.sun.media.jai.opimage;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.media.jai.PlanarImage;

public class CodecRIFUtil {

    public static PlanarImage create(String type, ParameterBlock params, RenderingHints hints) {
        try {
            ImageInputStream in = ImageIO.createImageInputStream((InputStream) params.getObjectParameter(0));
            try {
                Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(type);
                if (!readers.hasNext()) return null;
                ImageReader reader = readers.next();
                reader.setInput(in);
                BufferedImage image = reader.read(0);
                reader.dispose();
                return new PlanarImage(image);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
