/*
 * Stand-in for Java Advanced Imaging's com.sun.media.jai.codec.ImageCodec, which no registry
 * serves. Each codec is an image format that javax.imageio reads or writes; decoding and encoding
 * are done by javax.imageio.
 */
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageCodec {
    private final String formatName;

    protected ImageCodec(String formatName) {
        this.formatName = formatName;
    }

    public String getFormatName() {
        return formatName;
    }

    /**
     * One codec per format name that javax.imageio can read or write, lower case.
     */
    public static Enumeration<ImageCodec> getCodecs() {
        Map<String, ImageCodec> codecs = new LinkedHashMap<String, ImageCodec>();
        for (String[] names : new String[][] {ImageIO.getReaderFormatNames(), ImageIO.getWriterFormatNames()}) {
            for (String name : names) {
                String key = name.toLowerCase();
                if (!codecs.containsKey(key)) codecs.put(key, new ImageCodec(key));
            }
        }
        return new Vector<ImageCodec>(codecs.values()).elements();
    }

    /**
     * The formats whose readers recognise the stream's content; the stream is left at its start.
     */
    public static String[] getDecoderNames(SeekableStream stream) throws IOException {
        List<String> names = new ArrayList<String>();
        stream.seek(0);
        ImageInputStream in = ImageIO.createImageInputStream(stream);
        try {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            while (readers.hasNext()) {
                String name = readers.next().getFormatName().toLowerCase();
                if (!names.contains(name)) names.add(name);
            }
        } finally {
            in.close();
            stream.seek(0);
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * An encoder writing the named format to the stream; the parameters are not used.
     */
    public static ImageEncoder createImageEncoder(final String name, final OutputStream out, Object param) {
        if (!ImageIO.getImageWritersByFormatName(name).hasNext()) {
            return null;
        }
        return image -> {
            if (!ImageIO.write(image, name, out)) {
                throw new IOException("No writer for " + name);
            }
        };
    }
}
