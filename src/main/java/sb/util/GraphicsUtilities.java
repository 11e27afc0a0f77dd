package sb.util;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Image scaling.
 */
public class GraphicsUtilities {

    private GraphicsUtilities() {
    }

    /**
     * Scales an image to the given size. With higherQuality a downscale goes in steps of at most
     * one half (bilinear at each step), which keeps detail; otherwise one nearest-neighbour pass.
     */
    public static BufferedImage getScaledInstance(BufferedImage img, int targetWidth, int targetHeight,
                                                  boolean higherQuality) {
        // Opaque sources are drawn into RGB; any other transparency keeps an alpha channel.
        int type = img.getTransparency() == BufferedImage.OPAQUE
                ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
        // A target of zero or less becomes 1, because a BufferedImage cannot have a zero side.
        targetWidth = Math.max(1, targetWidth);
        targetHeight = Math.max(1, targetHeight);
        BufferedImage ret = img;
        int w = higherQuality ? img.getWidth() : targetWidth;
        int h = higherQuality ? img.getHeight() : targetHeight;
        do {
            if (higherQuality) {
                // Halves each side until halving would undershoot, then takes the target exactly.
                // For example, a width of 1000 scaled to 300 goes to 500, then to 300.
                w = w / 2 >= targetWidth ? w / 2 : targetWidth;
                h = h / 2 >= targetHeight ? h / 2 : targetHeight;
            }
            BufferedImage tmp = new BufferedImage(w, h, type);
            Graphics2D g2 = tmp.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, higherQuality
                    ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
                    : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g2.drawImage(ret, 0, 0, w, h, null);
            g2.dispose();
            ret = tmp;
        } while (w != targetWidth || h != targetHeight);
        return ret;
    }
}
