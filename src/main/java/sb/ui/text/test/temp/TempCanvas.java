/*
 * Panel that lays out a fixed string as a glyph vector in bold 48-point Arial and paints it in
 * five rows, each placed by a cumulative translation. The rows are the plain glyphs, each glyph
 * rotated on its own, and the glyph outlines passed through PointConverter with modes 0, 1 and 2.
 * The rotateCenter field is shared state: init sets it, initGlyphVector replaces it, and
 * drawGlyphs reassigns it before most of the paint methods read it.
 */
package sb.ui.text.test.temp;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

import sb.ui.text.test.utils.PointConverter;

public class TempCanvas
   extends JPanel
{
   public static final int PAINT_OPTION_DRAW = 0;
   public static final int PAINT_OPTION_FILL = 1;

   /**
    * Nine points on y = 0, spaced 25 apart from x 0 to x 200.
    */
   Point2D[] sourceArray; // source of the shape points
   Point2D[] destArray;   // the transformed shape points
   Point2D rotateCenter;

   int shiftX = 10;
   int shiftY = 10;

   Dimension pref = new Dimension(220, 120);

   String text = "This is Arc Text test";
   Font font = new Font("Arial", Font.BOLD, 48);

   GlyphVector glyphs;
   int verticalShift = 200;

   public TempCanvas()
   {
      init();
   }

   protected void init()
   {
      sourceArray = new Point2D[] {
         new Point2D.Float(0,   0),
         new Point2D.Float(25,  0),
         new Point2D.Float(50,  0),
         new Point2D.Float(75,  0),
         new Point2D.Float(100,  0),
         new Point2D.Float(125,  0),
         new Point2D.Float(150,  0),
         new Point2D.Float(175,  0),
         new Point2D.Float(200,  0)
      };

      rotateCenter = new Point2D.Float(100, verticalShift);

      // transform runs before initGlyphVector, so destArray is computed around (100,
      // verticalShift) rather than the later text-based center.
      transform();
      initGlyphVector();
   }

   protected Shape getCircle(Point2D p)
   {
      // Small marker of size 5 whose corner sits 2 pixels up and left of p, so it lies almost
      // centered on p.
      return new Ellipse2D.Double(p.getX() - 2, p.getY() - 2, 5, 5);
   }

   @Override
   public void paintComponent(Graphics g)
   {
      super.paintComponent(g);
      Graphics2D g2d = (Graphics2D) g;

      // Restoring the saved transform undoes the translations that drawGlyphs adds up, so painting
      // after this call is not offset.
      AffineTransform oldTransform = g2d.getTransform();
      drawGlyphs(g2d);
      g2d.setTransform(oldTransform);
   }

   protected void drawGlyphs(Graphics2D g2d)
   {
      // Translations accumulate: the rows land at y 50, 100, 150 and 200, and the last row is also
      // shifted 100 to the right.
      g2d.translate(0, 50);

      g2d.setColor(Color.black);
      g2d.drawGlyphVector(glyphs, 0, 0);

      g2d.translate(0, 50);
      g2d.setColor(Color.yellow);
      // This reads whatever rotateCenter holds: on the first paint the value from initGlyphVector,
      // on later paints the value set at the end of the previous drawGlyphs call.
      paintRotatedGlyphs(g2d, PAINT_OPTION_FILL);

      g2d.setColor(Color.blue);
      g2d.translate(0, 50);
      rotateCenter = new Point2D.Float(50, 300);
      paintTransformedGlyphs(g2d, PAINT_OPTION_DRAW);

      g2d.setColor(Color.red);
      g2d.translate(0, 50);
      // Half the laid-out text width, so the next centers sit above the middle of the string.
      float newX = (float)glyphs.getLogicalBounds().getWidth()/2;
      rotateCenter = new Point2D.Double(newX+50, 100);
      paintArcGlyphs(g2d, PAINT_OPTION_FILL);

      g2d.setColor(Color.green.darker());
      g2d.translate(100, 0);
      rotateCenter = new Point2D.Double(newX, 50);
      paintUpArcGlyphs(g2d, PAINT_OPTION_DRAW);
   }

   @Override
   public Dimension getPreferredSize()
   {
      return pref;
   }

   protected void transform()
   {
      destArray = new Point2D[sourceArray.length];
      for (int i=0; i<sourceArray.length; i++)
      {
         // destArray keeps the length and order of sourceArray, one converted point per source
         // point.
         destArray[i] = PointConverter.convert(sourceArray[i], rotateCenter, null, 0);
      }
   }

   protected void initGlyphVector()
   {
      // The render context uses the default screen transform, with antialiasing off and fractional
      // metrics on.
      AffineTransform xf = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getDefaultTransform();
      FontRenderContext frc = new FontRenderContext(xf, false, true);
      int flag = 0;
      glyphs = font.layoutGlyphVector(frc, text.toCharArray(), 0, text.length(), flag);
      float newX = (float)glyphs.getLogicalBounds().getWidth()/2;
      // Centers the pivot at the text's horizontal middle, at a height equal to half the text
      // width.
      rotateCenter = new Point2D.Float(newX, newX);
   }

   protected void paintTransformedGlyphs(Graphics2D g2d, int paintOption)
   {
      int num = glyphs.getNumGlyphs();
      for (int i=0; i<num; i++)
      {
         if (paintOption == PAINT_OPTION_DRAW)
            g2d.draw(PointConverter.getTransformedShape(glyphs.getGlyphOutline(i), rotateCenter, 0));
         else
            g2d.fill(PointConverter.getTransformedShape(glyphs.getGlyphOutline(i), rotateCenter, 0));
      }
   }

   protected void paintRotatedGlyphs(Graphics2D g2d, int paintOption)
   {
      int num = glyphs.getNumGlyphs();
      AffineTransform old = g2d.getTransform();
      for (int i=0; i<num; i++)
      {
         Shape s = glyphs.getGlyphLogicalBounds(i);
         Rectangle2D bounds = s.getBounds2D();
         // Pivot at the horizontal middle of the glyph's logical box and at its bottom edge.
         Point2D pGlyphCenter = new Point2D.Double(bounds.getX() + bounds.getWidth()/2, bounds.getY() + bounds.getHeight());
         Point2D newGlyphCenter = PointConverter.convert(pGlyphCenter, rotateCenter, null, 0);
         double alpha = PointConverter.getAngle(pGlyphCenter, rotateCenter);
         // The rotation pivot uses the negated box height as its y, not pGlyphCenter's y.
         g2d.rotate(alpha, bounds.getX()+bounds.getWidth()/2, - bounds.getHeight());

         double diffX = pGlyphCenter.getX() - newGlyphCenter.getX();
         double diffY = pGlyphCenter.getY() - newGlyphCenter.getY();
         // Moves the glyph by the gap between its original and converted centers, with the y part
         // negated.
         g2d.translate(diffX, -diffY);

         if (paintOption == PAINT_OPTION_DRAW)
            g2d.draw(glyphs.getGlyphOutline(i));
         else
            g2d.fill(glyphs.getGlyphOutline(i));

         // Restoring after each glyph keeps the rotations and shifts from compounding across
         // glyphs.
         g2d.setTransform(old);
      }
   }

   protected void paintArcGlyphs(Graphics2D g2d, int paintOption)
   {
      int num = glyphs.getNumGlyphs();
      for (int i=0; i<num; i++)
      {
         // Same as the mode-0 loop but with mode 1; each outline is mapped separately around
         // rotateCenter.
         if (paintOption == PAINT_OPTION_DRAW)
            g2d.draw(PointConverter.getTransformedShape(glyphs.getGlyphOutline(i), rotateCenter, 1));
         else
            g2d.fill(PointConverter.getTransformedShape(glyphs.getGlyphOutline(i), rotateCenter, 1));
      }
   }

   protected void paintUpArcGlyphs(Graphics2D g2d, int paintOption)
   {
      int num = glyphs.getNumGlyphs();
      for (int i=0; i<num; i++)
      {
         // Mode 2 variant; draw strokes the outline, while any other option fills it.
         if (paintOption == PAINT_OPTION_DRAW)
            g2d.draw(PointConverter.getTransformedShape(glyphs.getGlyphOutline(i), rotateCenter, 2));
         else
            g2d.fill(PointConverter.getTransformedShape(glyphs.getGlyphOutline(i), rotateCenter, 2));
      }
   }


}
