package sb.util;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.SeekableStream;
import com.sun.media.jai.opimage.CodecRIFUtil;

import java.awt.Frame;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.ImageInputStream;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import sb.dialog.EducatingDialog;
import sb.editor.comp.ImageBox;
import sb.model.MimeType;
import sb.model.SelnovikUser;
import sb.ui.Ruler;
import sb.ui.UIException;
import sb.ui.editor.Editor;
import sb.util.bundle.LocaleBundle;

/**
 * Static helpers for loading images through ImageIO, with JAI and a manual CMYK/YCCK conversion as
 * fallbacks; the ignore flag and the remembered choice are shared by every caller.
 */
public class ImageUtils
{

    /**
     * Not to warn user about this error message
     */
    public static boolean ignoreInvalidImages = false;
    /**
     * stores the user's earlier choice.
     */
    public static boolean prevChoice = false;

    /**
     * Convert CMYK jpeg to RGB. This function assumes that the jpeg being
     * passed is cmyk jpeg, it doesn't check the jpeg for color usage.
     *
     * @param data an Object containing the input to be used
     */
    public static BufferedImage convert(Object data) throws IOException
    {
        ImageInputStream iis = ImageIO.createImageInputStream(data);
        Iterator<ImageReader> iter;
        ImageReader reader = null;
        try {
            // Find a reader
            iter = ImageIO.getImageReaders(iis);
            if (iter == null || iter.hasNext() == false) {
                throw new RuntimeException("No ImageReaders found");
            }
            reader = iter.next();
            reader.setInput(iis);
            String format = reader.getFormatName(); // JPEG
            // Only JPEG formats are converted; any other format returns null so the caller can
            // fall back to JAI.
            if (!MimeType.JPEG.getExtensions().contains(format.toLowerCase())) {
                return null;
            }
            // Without knowing the image format we cannot detect in advance if it's a CMYK jpeg.
            // For CMYK jpegs we have to read the raster and perform color transforms manually.
            Raster ras = reader.readRaster(0, reader.getDefaultReadParam());
            // determine the type of jpeg: CMYK or YCCK
            int transform = getTransform();
            BufferedImage source = createJPEG4(ras, transform);
            return source;
        } finally {
            if (iis != null)
                iis.close();
            if (reader != null)
                reader.dispose();
        }
    }

    /**
     * Always returns 2, so convert always uses the YCCK path.
     */
    private static int getTransform()
    {
        // TODO: do more there to determine the color-transform value
        // Options: ask the user, do some heuristic based on color values
        // 0: CMYK, leave colors as is.
        // 2: YCCK, invert all colors but K and do YCbCr to RGB
        // Here we assume YCCK jpeg

        /**
         * Default value for Adobe color transform
         */
        int result = 2;

        return result;
    }

    private static BufferedImage createJPEG4(Raster raster, int xform)
    {
        int w = raster.getWidth();
        int h = raster.getHeight();
        byte[] rgb;
        // Only transform 2 selects the YCCK path; any other value is treated as plain CMYK.
        if (xform == 2) {
            rgb = convertAdobeYCCK(raster);
        } else {
            rgb = convertCMYK(raster);
        }
        // Builds an 8-bit, 3-band interleaved sRGB raster with scanline stride w*3 and band
        // offsets 0,1,2, matching the byte layout written by the converters.
        Raster newRaster = Raster.createInterleavedRaster(new DataBufferByte(rgb, rgb.length), w, h, w * 3, 3, new int[] {0, 1, 2}, null);
        ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
        ColorModel cm = new ComponentColorModel(cs, false, true, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        return new BufferedImage(cm, (WritableRaster) newRaster, true, null);
    }

    private static byte[] convertCMYK(Raster raster)
    {
        int w = raster.getWidth(), h = raster.getHeight();
        byte[] rgb = new byte[w * h * 3];

        int[] C = raster.getSamples(0, 0, w, h, 0, (int[]) null);
        int[] M = raster.getSamples(0, 0, w, h, 1, (int[]) null);
        int[] Y = raster.getSamples(0, 0, w, h, 2, (int[]) null);
        int[] K = raster.getSamples(0, 0, w, h, 3, (int[]) null);

        for (int i = 0, imax = C.length, base = 0; i < imax; i++, base += 3) {
            // k is the inverted black ink; kk scales the inverted colour by it, so K=255 gives k=0
            // and every channel ends at 255-0 and then 255, i.e. black after the final inversion.
            float k = 255 - K[i];
            float kk = k / 255f;
            float c = 255 - C[i];
            float m = 255 - M[i];
            float y = 255 - Y[i];
            // Min caps at 255 so the subtraction never goes negative; the result is inverted again
            // to turn ink coverage into RGB intensity.
            rgb[base] = (byte) (255 - Math.min(255.0f, c * kk + k));
            rgb[base + 1] = (byte) (255 - Math.min(255.0f, m * kk + k));
            rgb[base + 2] = (byte) (255 - Math.min(255.0f, y * kk + k));
        }
        return rgb;
    }

    private static byte[] convertAdobeYCCK(Raster raster)
    {
        int w = raster.getWidth(), h = raster.getHeight();
        byte[] rgb = new byte[w * h * 3];

        float[] Y = raster.getSamples(0, 0, w, h, 0, (float[]) null);
        float[] Cb = raster.getSamples(0, 0, w, h, 1, (float[]) null);
        float[] Cr = raster.getSamples(0, 0, w, h, 2, (float[]) null);
        float[] K = raster.getSamples(0, 0, w, h, 3, (float[]) null);

        for (int i = 0, imax = Y.length, base = 0; i < imax; i++, base += 3) {
            // K is taken from 220 rather than 255, which darkens every channel by 35 more than
            // plain inversion; e.g. K=0 gives k=220, so y=255 (Y=0) and neutral chroma yield
            // 255-220=35 before the contrast step.
            float k = 220 - K[i];
            // Y, Cb and Cr are stored inverted in this kind of JPEG, so each is flipped back
            // before the YCbCr to RGB step.
            float y = 255 - Y[i];
            float cb = 255 - Cb[i];
            float cr = 255 - Cr[i];

            float val = y + 1.402f * (cr - 128) - k;
            // Scales the distance from mid grey by 0.65 to reduce contrast; e.g. 35 becomes
            // (35-128)*0.65+128 = 67.55.
            val = (val - 128) * .65f + 128;
            // Clamps to 0..255 and rounds half up before narrowing, since a plain byte cast of an
            // out-of-range float would wrap.
            rgb[base] = val < 0.0f ? (byte) 0 : val > 255.0f ? (byte) 0xff : (byte) (val + 0.5f);

            val = y - 0.34414f * (cb - 128) - 0.71414f * (cr - 128) - k;
            val = (val - 128) * .65f + 128;
            rgb[base + 1] = val < 0.0f ? (byte) 0 : val > 255.0f ? (byte) 0xff : (byte) (val + 0.5f);

            val = y + 1.772f * (cb - 128) - k;
            val = (val - 128) * .65f + 128;
            rgb[base + 2] = val < 0.0f ? (byte) 0 : val > 255.0f ? (byte) 0xff : (byte) (val + 0.5f);
        }
        return rgb;
    }

    /**
     * Converts the given byteArray into a BufferedImage object.
     *
     * @param imageData image in the form of byte array
     * @return BufferedImage if image data is of valid image format
     * @throws UIException if the image data cannot be read
     */
    public static BufferedImage load(byte[] imageData)
    {
        BufferedImage src = null;
        try {
            long time = System.currentTimeMillis();
            SeekableStream stream = new ByteArraySeekableStream(imageData);
            try {
                src = ImageIO.read(stream); // ImageIO loading
                if (src == null) {
                    src = loadByJAI(stream);
                }
            } catch (IIOException e) {
                // An IIOException from ImageIO is taken as a possibly CMYK image; conversion is
                // only tried if the user accepts it.
                if (showCMYKImageWarning()) {
                    // ImageIO.read has already consumed the stream, so it is rewound before the
                    // second read.
                    stream.seek(0);
                    src = convert(stream);
                    // loadByJAI rewinds itself and closes the stream afterwards, so the stream
                    // cannot be reused after it.
                    if (src == null) {
                        src = loadByJAI(stream);
                    }
                }
            }
            Logger.getLogger(ImageBox.class).debug("Convert Source byte[] to Image Time: " + (System.currentTimeMillis() - time));
        } catch (Exception e) {
            // Any failure, including IOException from conversion, reaches the caller as an
            // unchecked UIException; if the user declines, null is returned.
            throw new UIException(e);
        }
        return src;
    }

    public static BufferedImage load(File path) throws IOException
    {
        BufferedImage image = null;
        try {
            image = ImageIO.read(path);
            if (image == null) {
                // ImageIO returns null when no reader fits, so JAI's fileload operator is tried
                // next.
                image = JAI.create("fileload", path.getAbsolutePath()).getAsBufferedImage();
            }
        } catch (IIOException e) {
            if (showCMYKImageWarning()) {
                SeekableStream stream = new FileSeekableStream(path);
                try {
                    image = convert(stream);
                    if (image == null) {
                        // Rewinds because convert consumed the stream before returning null for a
                        // non-JPEG.
                        stream.seek(0);
                        image = loadByJAI(stream);
                    }
                } finally {
                    stream.close();
                }
            }
        }

        return image;
    }

    /**
     * Load the image using JAI
     * @param stream
     */
    private static BufferedImage loadByJAI(SeekableStream stream) throws IOException
    { // JAI loading
        BufferedImage src = null;
        try {
            stream.seek(0); // rewind
            String[] codecs = ImageCodec.getDecoderNames(stream);
            // With no matching decoder the result stays null; the stream is closed either way.
            if (codecs.length > 0) {
                // FIXME: trying codecs[0] is not enough, all of them should be tried
                ParameterBlock params = new ParameterBlock();
                params.add(stream);
                PlanarImage planarImage = (PlanarImage) (CodecRIFUtil.create(codecs[0], params, null));
                src = planarImage.getAsBufferedImage();
            }
        } finally {
            stream.close();
        }
        return src;
    }

    /**
     * Function to determine image Acceptable
     *
     * @return boolean if true image is acceptable else not
     */
    private static boolean showCMYKImageWarning()
    {
        // Once ignoreInvalidImages is set, the stored answer is reused and no dialog is shown.
        if (ignoreInvalidImages) {
            return prevChoice;
        }

        //Find frame to set compoment as editor.
        Frame parent = null;
        Frame[] frames = Frame.getFrames();
        // The last Editor frame found becomes the dialog parent; with none, parent stays null.
        for (Frame frame : frames) {
            if (frame instanceof Editor) {
                parent = frame;
            }
        }

        //Ask user to drop image or to accept it
        String message = LocaleBundle.getText("sb.util.ImageUtils.WrongImage");
        int result = EducatingDialog.showConfirmMessage(parent, Editor.getEditorId(), message, null, SelnovikUser.Education.INCOMPATIBLE_IMAGE, false);
        // Stores the answer so later calls can reuse it once ignoreInvalidImages is set.
        prevChoice = (result == JOptionPane.YES_OPTION);
        return prevChoice;
    }

    /**
     * Returns a BufferedImage as is; otherwise copies the pixels into a new raster from the
     * image's own colour model and keeps its properties.
     */
    public static BufferedImage convert(RenderedImage img)
    {
        if (img instanceof BufferedImage) {
            return (BufferedImage) img;
        }
        ColorModel cm = img.getColorModel();
        WritableRaster raster = cm.createCompatibleWritableRaster(img.getWidth(), img.getHeight());
        boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();

        Hashtable<String, Object> properties = new Hashtable<String, Object>();
        String[] keys = img.getPropertyNames();
        if (keys != null) {
            for (String key : keys) {
                properties.put(key, img.getProperty(key));
            }
        }
        BufferedImage result = new BufferedImage(cm, raster, isAlphaPremultiplied, properties);
        // Copying after the BufferedImage is built is fine because the image wraps this same
        // raster.
        img.copyData(raster);
        return result;
    }

    /**
     * Returns the image size of the given file.
     *
     * @param inFile
     * @return image size in bits, or -1 if the file cannot be read
     */
    public static int getImageSize(File inFile)
    {
        try {
            String mime = MimeType.get(SBFileView.getExtension(inFile)).getDescription();
            Iterator<ImageReader> iterator = ImageIO.getImageReadersByMIMEType(mime);
            // Used only when the reader reports no image types.
            int bitsPerPixel = 24;//Default is 3 byte per pixel
            if (iterator.hasNext()) {
                ImageReader reader = iterator.next();

                ImageInputStream iis = ImageIO.createImageInputStream(inFile);
                try {
                    reader.setInput(iis);
                    Iterator<ImageTypeSpecifier> it = reader.getImageTypes(0);
                    if (it.hasNext()) {
                        ImageTypeSpecifier imageSpecifier = it.next();
                        bitsPerPixel = imageSpecifier.getColorModel().getPixelSize();
                    }
                    // Size is height*width*bits per pixel, e.g. 100x50 at 24 bits gives 120000 bits;
                    // int overflows past about 2^31 bits.
                    return reader.getHeight(0) * reader.getWidth(0) * bitsPerPixel;
                } finally {
                    if (iis != null)
                        iis.close();
                    reader.dispose();
                }
            }
            RenderedOp r = JAI.create("fileload", inFile.getAbsolutePath());
            return r.getWidth() * r.getHeight() * r.getColorModel().getPixelSize();
        } catch (IOException ex) {
            Logger.getLogger(ImageUtils.class).debug("", ex);
            return -1;
        }
    }

    /**
     * Function to get the Dimension object of the given RenderedImage.
     *
     * @param image
     * @return Dimension of the image.
     */
    public static FloatDimension getDimension(RenderedImage image)
    {
        FloatDimension picSize = new FloatDimension();
        if (image != null) {
            // Width and height are converted from pixels to inches; a null image gives the default
            // dimension.
            picSize.width = Ruler.pixelToInch(image.getWidth());
            picSize.height = Ruler.pixelToInch(image.getHeight());
        }
        return picSize;
    }

    /**
     * Function to get the Dimension object of the given File.
     *
     * @param file
     * @return Dimension of the image file.
     */
    public static FloatDimension getDimension(File file)
    {
        FloatDimension dimension = new FloatDimension();
        try {
            String mime = MimeType.get(SBFileView.getExtension(file)).getDescription();
            Iterator<ImageReader> iterator = ImageIO.getImageReadersByMIMEType(mime);
            if (iterator.hasNext()) {
                ImageReader reader = iterator.next();
                ImageInputStream ourImage;
                ourImage = ImageIO.createImageInputStream(file);
                try {
                    reader.setInput(ourImage);
                    // On IOException the dimension keeps its default value.
                    dimension.setSize(reader.getWidth(0), reader.getHeight(0));
                } finally {
                    if (ourImage != null)
                        ourImage.close();
                    reader.dispose();
                }
            } else {
                RenderedOp r = JAI.create("fileload", file.getAbsolutePath());
                dimension.setSize(r.getWidth(), r.getHeight());
            }
        } catch (IOException ex) {
            Logger.getLogger(ImageUtils.class).debug("", ex);
        }
        return dimension;
    }
}
