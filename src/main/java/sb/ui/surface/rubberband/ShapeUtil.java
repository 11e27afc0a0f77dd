package sb.ui.surface.rubberband;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;

import sb.editor.comp.LineGraphicsBox;
import sb.model.GraphicsThingy;
import sb.model.PageItem;
import sb.ui.Ruler;
import sb.widget.SLine2D;

public abstract class ShapeUtil
{
   static final LineUtil lineFactory = new LineUtil();
   static final EllipseUtil ellipseFactory = new EllipseUtil();
   static final Rectangle2DUtil rectFactory = new Rectangle2DUtil();

   //--------------------------------------------------------------------------
   public static ShapeUtil get(Shape shape)
   {
      // Rectangle2D is tested before Ellipse2D and Line2D; the three are disjoint, so the order
      // only sets which check runs first. Any other shape type, including null, throws.
      if (shape instanceof Rectangle2D)
         return rectFactory;
      else if (shape instanceof Ellipse2D)
         return ellipseFactory;
      else if (shape instanceof Line2D)
         return lineFactory;
      else
         throw new IllegalArgumentException("no util for shape: " + shape);
   }

   public abstract Shape create();

   //--------------------------------------------------------------------------
   /**
    * set the loc to origShape's loc + offs
    * @param shape Shape
    * @param origShape Shape
    * @param dx int
    * @param dy int
    */
   public void move(final Shape shape, final Shape origShape,
                          final int dx, final int dy)
   {
      // Both casts throw ClassCastException for a Line2D, so subclasses handling lines must
      // override every RectangularShape-based method here.
      RectangularShape rect = (RectangularShape)shape;
      RectangularShape origRect = (RectangularShape)origShape;

      // Position is always taken from origShape, not from the current one, so repeated drag calls
      // with cumulative offsets do not drift. For example, an original at (10,20) with dx=5, dy=-3
      // lands at (15,17).
      rect.setFrame(origRect.getX() + dx,
                    origRect.getY() + dy,
                    origRect.getWidth(),
                    origRect.getHeight());
   }

   //--------------------------------------------------------------------------
   public void reset(final Shape shape, final Shape origShape, boolean vert)
   {
      RectangularShape rect = (RectangularShape)shape;
      RectangularShape origRect = (RectangularShape)origShape;

      // Only the axis named by vert is restored from origShape; the other axis keeps its current
      // position and extent.
      if (vert)
         rect.setFrame(rect.getX(),
                       origRect.getY(),
                       rect.getWidth(),
                       origRect.getHeight());
      else
         rect.setFrame(origRect.getX(),
                       rect.getY(),
                       origRect.getWidth(),
                       rect.getHeight());
   }

   //--------------------------------------------------------------------------
   /**
    * this function is used to clone a shape
    * @param source Shape - the shape we want to obtain copy from
    * @return Shape - the newly cloned shape
    */
   public Shape copy(final Shape source)
   {
      // The copy has the runtime type this util creates, not necessarily the source's type, so
      // get(source) should pick the util.
      Shape target = this.create();
      set(target, source);
      return target;
   }

   //--------------------------------------------------------------------------
   /**
     * this function is used to set the shape's loc and size to the
     * source's
    * @param source Shape - the shape we want to use as a source
    */
   public void set(final Shape target, final Shape source)
   {
      RectangularShape rect = (RectangularShape)target;
      // The source only needs getBounds2D, so any Shape can feed a rectangular target; for a line
      // that yields its bounding box.
      rect.setFrame(source.getBounds2D());
   }

   //--------------------------------------------------------------------------
   /**
    * set the location in vertical manner if vert is true
    * else horizontal way
    * @param shape Shape
    * @param value double
    * @param vert boolean
    */
   public void setLocation(final Shape shape, final double value, boolean vert)
   {
      RectangularShape rect = (RectangularShape)shape;

      if (vert)
         rect.setFrame(rect.getX(), value,
                       rect.getWidth(), rect.getHeight());
      else
         rect.setFrame(value, rect.getY(),
                       rect.getWidth(), rect.getHeight());
   }

   //--------------------------------------------------------------------------
   /**
    * return the loc in vertical manner if vert is true or vice-versa
    * @param vert boolean
    * @return double
    */
   public double getLocation(final Shape shape, boolean vert)
   {
      RectangularShape rect = (RectangularShape)shape;
      return vert ? rect.getY() : rect.getX();
   }

   //--------------------------------------------------------------------------
   /**
    * return the shape's height if vert is true
    * else its width
    * @param vert vertical direction if true. horizontal otherwise
    */
   public double getSize(final Shape shape, final boolean vert)
   {
      RectangularShape rect = (RectangularShape)shape;
      return vert ? rect.getHeight() : rect.getWidth();
   }

   //--------------------------------------------------------------------------
   /**
    * resize the shape's height/width in vertical way if vert is true
    * else resize the width
    * @param value height or width to resize to
    * @param vert vertical direction if true. horizontal otherwise
    */
   protected void setSize(final Shape shape, final double value, final boolean vert)
   {
      // Setting the size keeps the top-left corner fixed, so the shape grows right or down.
      RectangularShape rect = (RectangularShape)shape;
      if (vert)
         rect.setFrame(rect.getX(), rect.getY(),
                       rect.getWidth(), value);
      else
         rect.setFrame(rect.getX(), rect.getY(),
                       value, rect.getHeight());
   }

   //--------------------------------------------------------------------------
   public static Shape getOutline(final PageItem pageItem,
                                  float zoom)
   {
      Shape shape;

      if (pageItem instanceof GraphicsThingy)
      {
         GraphicsThingy thingy = (GraphicsThingy)pageItem;
         if (thingy.isLine())
            shape = new SLine2D();
         else if (thingy.isOval())
            shape = new Ellipse2D.Float();
         else
            shape = new Rectangle2D.Float();
      }
      else
         shape = new Rectangle2D.Float();

      // Each value is scaled by zoom before conversion and rounded separately, so x+w may differ
      // by a pixel from the converted right edge.
      int x = Ruler.inchToPixel(pageItem.getX() * zoom);
      int y = Ruler.inchToPixel(pageItem.getY() * zoom);
      int w = Ruler.inchToPixel(pageItem.getWidth() * zoom);
      int h = Ruler.inchToPixel(pageItem.getHeight() * zoom);

      // Only SLine2D reaches the else branch, and it is created only for a GraphicsThingy, so the
      // cast on pageItem cannot fail.
      if (shape instanceof RectangularShape)
         ( (RectangularShape) shape).setFrame(x, y, w, h);
      else
      {
         SLine2D lineShape = (SLine2D) shape;
         GraphicsThingy line = (GraphicsThingy) pageItem;
         LineGraphicsBox.updateLine(lineShape, line.getLineDirection(), x, y, w, h);
      }

      return shape;
   }
}
