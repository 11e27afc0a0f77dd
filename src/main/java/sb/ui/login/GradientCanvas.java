package sb.ui.login;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * A canvas that paints a fixed gradient, built once at its first paint.
 */
public class GradientCanvas extends JPanel {

  private final Color GRAY = new Color(120, 140, 151);

  private BufferedImage img;

  @Override
  public void paintComponent(Graphics g) {
    // The image is built once from the size at first paint, so a later resize keeps the old image
    // rather than rebuilding it.
    if (img == null) {
      constructImage();
    }

    g.drawImage(img, 0, 0, this);
  }

  /**
   * Construct the image, a linear gradient filling the component's current dimensions.
   */
  private void constructImage() {
    int w = getWidth();
    int h = getHeight();
    // A zero width or height here makes BufferedImage throw, so the first paint must come after
    // layout.
    img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g2d = img.createGraphics();
    Rectangle clip = new Rectangle(0, 0, w, h);

    // The gradient runs from white at (300, 130) to gray at the bottom-right corner; on a 670x420
    // panel that is (300, 130) to (670, 420).
    GradientPaint gradient = new GradientPaint(300, 130, Color.WHITE, clip.width, clip.height, GRAY);
    g2d.setPaint(gradient);
    g2d.fillRect(0, 0, clip.width, clip.height);
    g2d.dispose();
    img.flush();
  }
}
