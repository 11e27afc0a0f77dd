/*
 * Paints a decorative tiled background for one edge, corner or center piece of a book page, book
 * cover or study-guide frame. The constructor picks a loader by motif type, and that loader turns
 * the location into an image resource path or bundle key, sets the stretch flags and stores the
 * icon. On the first paint the icon is tiled into a buffer at the component's current size. That
 * buffer is copied into an accelerated volatile image, and later paints draw from the volatile
 * image. The motif color name is static and shared by every instance, so changing it reaches an
 * existing component only through its reload().
 */
package sb.ui.surface;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.model.SelnovikUser;
import sb.util.bundle.LocaleBundle;

public class MotifDecoration
extends JComponent{
  /**
   * Location codes passed to the constructor. loadBookMotif and the two inside-cover loaders
   * handle all twelve, while the study-guide and outer-cover loaders handle only some of them plus
   * the extra codes below.
   */
  public static final int NORTH_EAST_CORNER = 0;
  public static final int EAST = 1;
  public static final int SOUTH_EAST_CORNER = 2;
  public static final int SOUTH_EAST = 3;
  public static final int SOUTH_CENTER = 4;
  public static final int SOUTH_WEST = 5;
  public static final int SOUTH_WEST_CORNER = 6;
  public static final int WEST = 7;
  public static final int NORTH_WEST_CORNER = 8;
  public static final int NORTH_WEST = 9;
  public static final int NORTH_CENTER = 10;
  public static final int NORTH_EAST = 11;

  /**
   * Extra location codes used by the study-guide and outer-cover loaders. The book and
   * inside-cover loaders have no case for them, so they build a path with no location folder.
   */
  public static final int TOP = 95;
  public static final int BOTTOM = 96;
  public static final int CENTER = 97;
  public static final int BETWN_TOP_AND_NORTH_EAST = 99;
  public static final int BETWN_NORTH_WEST_AND_TOP = 910;
  public static final int BETWN_BOTTOM_AND_SOUTH_EAST = 911;
  public static final int BETWN_SOUTH_WEST_AND_BOTTOM = 912;

  /**
   * Motif types chosen in loadImage. Any other value runs no loader and leaves motifImage null.
   */
  public static final int MOTIF_BOOK = 0;
  public static final int MOTIF_STUDYGUIDE = 1;
  public static final int MOTIF_BOOK_FRONT_COVER = 2;
  public static final int MOTIF_BOOK_BACK_COVER = 3;
  public static final int MOTIF_BOOK_INSIDE_FRONT_COVER = 4;
  public static final int MOTIF_BOOK_INSIDE_BACK_COVER = 5;

  /**
   * When set, render draws one tile spanning the full height or width instead of repeating the
   * icon at its native size. Only the book and inside-cover loaders assign these flags, so other
   * motifs keep false and tile in both directions.
   */
  private boolean strechVertical;
  private boolean strechHorizontal;
  private int motifLocation;
  private int motifType;

  private ImageIcon motifImage;
  /**
   * bufImage holds the tiling rendered at the size the component had on its first paint, and
   * volImage is an accelerated copy of it. Both are rebuilt only after dirty() clears them.
   */
  private BufferedImage bufImage;
  private VolatileImage volImage;

  /**
   * Loaders build resource paths as directoryName + styleName + section folder + motifName.
   */
  private static String directoryName = "motif/";
  private static String styleName = "hardbacks/";
  private static String fileName = "light_blue.gif";

  private static String defaultMotifName = "light_blue";
  /**
   * Shared by all instances and read by the loaders when they run, so setMotifName affects only
   * components that are constructed or reloaded afterwards.
   */
  private static String motifName = defaultMotifName;
  /**
   * motifNames and motifColors are parallel arrays of ten entries each: getMotifColor returns
   * motifColors[i] for the name at motifNames[i].
   */
  protected static String [] motifNames = {"light_blue", "light_green", "pink", "light_purple",
                                         "pale_green","tan", "light_orange", "gray", "yellow", "white"};
  protected static String undefinedMotifName = "light_blue";
  protected static Color [] motifColors = {new Color(179,192,219), new Color(188,213,216),
                                         new Color(224,202,202), new Color(205,202,224),
                                         new Color(219,224,202),new Color(224,218,202),
                                         new Color(238,211,172), new Color(211,218,214),
                                         new Color(248,247,182), new Color(255,255,255) };
/**
 * Constructor
 * @param type Motif Type
 * @param location Motif Location
 */
  public MotifDecoration(int type, int location) {
    // The location must be stored before loadImage runs, because every loader switches on
    // motifLocation.
    motifLocation = location;
    motifType = type;
    loadImage(type);
  }
/**
 * Paint the background of this component
 * @param g the Graphic content
 */
  @Override
protected void paintComponent(java.awt.Graphics g){
    super.paintComponent(g);
    // The buffer is built lazily on the first paint because render needs the Graphics device
    // configuration and the component's laid-out bounds.
    if(bufImage == null)
      render(g);
    // Draws from the volatile copy, creating it if needed, and keeps the returned image so later
    // paints can reuse it.
    volImage = drawVolatileImage((Graphics2D)g, volImage, 0, 0, bufImage);
  }
/**
 * Set visible this component
 * @param aFlag visible to true
 */
  @Override
public void setVisible(boolean aFlag){
    super.setVisible(aFlag);
  }
/**
 * Render this component into the buffer image
 * @param g the graphic context
 */
  public void render(Graphics g){
    // Sized to the bounds at this moment. A later resize does not change the buffer until dirty()
    // clears it.
    bufImage  = ((Graphics2D)g).getDeviceConfiguration()
      .createCompatibleImage(getBounds().width,getBounds().height,
                             Transparency.TRANSLUCENT);
    Graphics gc = bufImage.createGraphics();
    if(motifImage != null && motifImage.getIconWidth() > 0){
      int _width = motifImage.getIconWidth();
      int _height = motifImage.getIconHeight();
      // A stretched axis uses the component's full size. For example, EAST in the book motif spans
      // the whole width and repeats the icon down the height.
      if(strechVertical)
        _height = getHeight();
      if(strechHorizontal)
        _width = getWidth();
      // Tiles from the top-left corner. Using <= and drawing full-size tiles lets the last row and
      // column run past the edge, so the whole area is covered. Example: an icon 10 wide on a
      // component 25 wide with no horizontal stretch gives x = 0, 10, 20, and the last tile is
      // clipped at 25.
      for(int y=0; y<=getBounds().height; y+=_height)
	for(int x=0; x<=getBounds().width; x+=_width){
	  // Filling with the background color first lets it show through any transparent parts of the
	  // motif icon.
	  gc.setColor(getBackground());
	  gc.fillRect(x,y,_width,_height);
	  gc.drawImage(motifImage.getImage(), x,y,_width,_height,this);
	}
    }else{
      // Loaders that do not handle the current location leave motifImage null, and a missing
      // resource leaves an empty icon; such a component paints plain white.
      gc.setColor(Color.white);
      gc.fillRect(0,0,getWidth(),getHeight());
    }
    gc.dispose();
  }
/**
 * Draw the given <b>Image</b> in accelerated graphic context
 * @param g the graphic Context
 * @param img the target background image
 * @param x the starting x position
 * @param y the starting y position
 * @param orig the orgin image to draw on buffer
 * @return the background image
 */
  public VolatileImage drawVolatileImage(Graphics2D g, VolatileImage img, int x, int y, Image orig) {
    // There is nothing rendered to copy yet, so no volatile image is created.
    if (orig == null)
      return null;
    // Volatile contents can be lost at any time, so the draw is retried up to MAX_TRIES times
    // before falling back to the buffered image.
    int MAX_TRIES = 100;
    for (int i = 0; i < MAX_TRIES; i++) {
      if (img != null) {
	g.drawImage(img, x, y, null);
	// A draw counts as successful only if the contents were not lost during it. Otherwise the
	// image is revalidated below and drawn again on the next pass.
	if (!img.contentsLost())
	  return img;
      } else {
	// On the first call this creates an accelerated image the size of orig and copies orig into
	// it. The loop's next pass then draws it.
	img = g.getDeviceConfiguration().createCompatibleVolatileImage(orig.getWidth(null), orig.getHeight(null));
	Graphics2D gc = img.createGraphics();
	gc.drawImage(orig, 0, 0, null);
	gc.dispose();
      }
      // INCOMPATIBLE falls through to RESTORED on purpose: a recreated image is empty and needs
      // orig copied in, just like a restored one. IMAGE_OK needs no action.
      switch(img.validate(g.getDeviceConfiguration())) {
      case VolatileImage.IMAGE_INCOMPATIBLE:
	img.flush();
	img = g.getDeviceConfiguration().createCompatibleVolatileImage(orig.getWidth(null), orig.getHeight(null));
      case VolatileImage.IMAGE_RESTORED:
	Graphics2D gc = img.createGraphics();
	gc.drawImage(orig, 0, 0, null);
	gc.dispose();
      }
    }
    // If every try failed, the non-accelerated buffer is drawn directly so the frame is still
    // painted, and the image is returned for the next paint to try again.
    g.drawImage(orig, x, y, null);
    return img;
  }
/**
 <b>getMotifHeight</b> is a method that retrieve the entire Motif Height
 @return the Motif's Height
*/
  public int getMotifHeight(){
    // Returns the native icon height, not the stretched tile height, and 0 when the loader set no
    // image.
    if(motifImage == null) return 0;
    return motifImage.getIconHeight();
  }
/**
 <b>getMotifWidth</b> is a method that retrieve the entire Motif Width
 @return the Motif's Width
*/
  public int getMotifWidth (){
    // Follows the same rule as getMotifHeight: the native icon width, or 0 when there is no image.
    if(motifImage == null) return 0;
    return motifImage.getIconWidth();
  }
/**
 <b>loadImage</b> is a method that load corresponding Motif
 @param type the given Motif Type
*/
  private void loadImage(int type){
    // There is no default case, so an unknown type loads nothing.
    switch(type) {
    case MOTIF_BOOK:
      loadBookMotif();
      break;
    case MOTIF_STUDYGUIDE:
      loadSGMotif();
      break;
    case MOTIF_BOOK_FRONT_COVER:
      loadBookFrontCoverMotif();
      break;
    case MOTIF_BOOK_BACK_COVER:
      loadBookBackCoverMotif();
      break;
    case MOTIF_BOOK_INSIDE_FRONT_COVER:
      loadBookInsideFrontCoverMotif();
      break;
    case MOTIF_BOOK_INSIDE_BACK_COVER:
      loadBookInsideBackCoverMotif();
    }
  }
/**
 <b>loadBookMotif</b> is a method that load corresponding Motif of type MOTIF_BOOK
*/
  private void loadBookMotif() {
    // Example: EAST with motifName light_blue gives motif/hardbacks/inside_middle/east/light_blue,
    // which LocaleBundle loads as an icon.
    String path = directoryName+styleName;
    switch (motifLocation) {
    case NORTH_EAST_CORNER:
      path += "inside_middle/north_east_corner/";
      strechVertical = true;
      strechHorizontal = true;
      break;
    case EAST:
      path += "inside_middle/east/";
      // East and west edges span the full width and repeat vertically.
      strechVertical = false;
      strechHorizontal = true;
      break;
    case SOUTH_EAST_CORNER:
      path += "inside_middle/south_east_corner/";
      strechVertical = true;
      strechHorizontal = true;
      break;
    case SOUTH_EAST:
      path += "inside_middle/south/";
      // South edges span the full height and repeat horizontally.
      strechVertical = true;
      strechHorizontal = false;
      break;
    case SOUTH_CENTER:
      path += "inside_middle/south_center/";
      strechVertical = true;
      strechHorizontal = true;
      break;
    case SOUTH_WEST:
      path += "inside_middle/south/";
      strechVertical = true;
      strechHorizontal = false;
      break;
    case SOUTH_WEST_CORNER:
      path += "inside_middle/south_west_corner/";
      strechVertical = true;
      strechHorizontal = true;
      break;
    case WEST:
      path += "inside_middle/west/";
      strechVertical = false;
      strechHorizontal = true;
      break;
    case NORTH_WEST_CORNER:
      path += "inside_middle/north_west_corner/";
      strechVertical = true;
      strechHorizontal = true;
      break;
    case NORTH_WEST:
      path += "inside_middle/north/";
      strechVertical = true;
      strechHorizontal = true;
      break;
    case NORTH_CENTER:
      path += "inside_middle/north_center/";
      strechVertical = true;
      strechHorizontal = true;
      break;
    case NORTH_EAST:
      path += "inside_middle/north/";
      strechVertical = true;
      strechHorizontal = true;
      break;
    }
    path += motifName;
    motifImage = LocaleBundle.loadImageIcon(path);
    // A missing resource is only reported on stderr. Construction still completes with the empty
    // icon.
    if(motifImage.getIconWidth() <= 0)
      System.err.println("ERROR! "+path);
  }
/**
 <b>loadSGMotif</b> is a method that load corresponding Motif of type MOTIF_STUDYGUIDE
*/
  private void loadSGMotif(){
    // Study-guide pieces come from LocaleBundle keys rather than built paths, so they do not
    // change with motifName. A location without a case leaves motifImage null.
    String path = directoryName+"spiral/";
    switch (motifLocation) {
    case EAST:
      motifImage  = LocaleBundle.loadImageIcon("icn.MOTIF_STUDYGUIDE.RightC");
      break;
    case SOUTH_EAST:
      motifImage  = LocaleBundle.loadImageIcon("icn.MOTIF_STUDYGUIDE.BottomRightC");
      break;
    case SOUTH_WEST:
      motifImage  = LocaleBundle.loadImageIcon("icn.MOTIF_STUDYGUIDE.BottomLeftC");
      break;
    case WEST:
      motifImage  = LocaleBundle.loadImageIcon("icn.MOTIF_STUDYGUIDE.Left");
      break;
    case NORTH_WEST:
      motifImage  = LocaleBundle.loadImageIcon("icn.MOTIF_STUDYGUIDE.TopLeftC");
      break;
    case NORTH_EAST:
      motifImage  = LocaleBundle.loadImageIcon("icn.MOTIF_STUDYGUIDE.TopRightC");
      break;
    case TOP:
      motifImage  = LocaleBundle.loadImageIcon("icn.MOTIF_STUDYGUIDE.Top");
      break;
    case BOTTOM:
      motifImage  = LocaleBundle.loadImageIcon("icn.MOTIF_STUDYGUIDE.Bottom");
      break;
    case CENTER:
      motifImage  = LocaleBundle.loadImageIcon("icn.MOTIF_STUDYGUIDE.Center");
      break;
    case BETWN_TOP_AND_NORTH_EAST:
      motifImage  = LocaleBundle.loadImageIcon("icn.MOTIF_STUDYGUIDE.TopAndEastTop");
      break;
    case BETWN_NORTH_WEST_AND_TOP:
      motifImage  = LocaleBundle.loadImageIcon("icn.MOTIF_STUDYGUIDE.WestTopAndTop");
      break;
    case BETWN_BOTTOM_AND_SOUTH_EAST:
      motifImage  = LocaleBundle.loadImageIcon("icn.MOTIF_STUDYGUIDE.BottomAndEastBottom");
      break;
    case BETWN_SOUTH_WEST_AND_BOTTOM:
      motifImage  = LocaleBundle.loadImageIcon("icn.MOTIF_STUDYGUIDE.WestBottomAndBottom");
      break;
    }
    path += motifName;
  }
/**
 <b>loadBookBackCoverMotif</b> is a method that load corresponding Motif of type MOTIF_BOOK_BACK_COVER
*/
  private void loadBookBackCoverMotif(){
    // On the outer back cover, edges and corners load per-color resources, while CENTER gets a
    // solid-color tile.
    String path = directoryName+styleName;
    switch (motifLocation) {
    case EAST:
      path += "back_cover/east/";
      break;
    case SOUTH_EAST:
      path += "back_cover/south_east_corner/";
      break;
    case SOUTH_WEST:
      path += "back_cover/south_west_corner/";
      break;
    case WEST:
      path += "back_cover/west/";
      break;
    case NORTH_WEST:
      path += "back_cover/north_west_corner/";
      break;
    case NORTH_EAST:
      path += "back_cover/north_east_corner/";
      break;
    case TOP:
      path += "back_cover/north/";
      break;
    case BOTTOM:
      path += "back_cover/south/";
      break;
    case CENTER:
      path += "inside_middle/west/";
      // Returns early with a 5x5 tile in the motif's color, so no resource is loaded and render
      // repeats the tile across the component.
      motifImage = getBlankImage(motifName);
      return;
    }
    path += motifName;
    motifImage = LocaleBundle.loadImageIcon(path);
    if(motifImage.getIconWidth() <= 0)
      System.err.println("ERROR! "+path);
  }
/**
 <b>loadBookFrontCoverMotif</b> is a method that load corresponding Motif of type MOTIF_BOOK_FRONT_COVER
*/
  private void loadBookFrontCoverMotif(){
    // Builds the same set of locations as the back-cover loader, but under front_cover. CENTER
    // again returns a solid-color tile.
    String path = directoryName+styleName;
    switch (motifLocation) {
    case EAST:
      path += "front_cover/east/";
      break;
    case SOUTH_EAST:
      path += "front_cover/south_east_corner/";
      break;
    case SOUTH_WEST:
      path += "front_cover/south_west_corner/";
      break;
    case WEST:
      path += "front_cover/west/";
      break;
    case NORTH_WEST:
      path += "front_cover/north_east_corner/";
      break;
    case NORTH_EAST:
      path += "front_cover/north_west_corner/";
      break;
    case TOP:
      path += "front_cover/north/";
      break;
    case BOTTOM:
      path += "front_cover/south/";
      break;
    case CENTER:
      path += "inside_middle/center/";
      motifImage = getBlankImage(motifName);
      return;
    }
    path += motifName;
    motifImage = LocaleBundle.loadImageIcon(path);
    if(motifImage.getIconWidth() <= 0)
      System.err.println("ERROR! "+path);
  }
/**
 <b>loadBookInsideFrontCoverMotif</b> is a method that load corresponding Motif of type MOTIF_BOOK_INSIDE_FRONT_COVER
*/
  private void loadBookInsideFrontCoverMotif() {
    // Uses the same locations and stretch flags as loadBookMotif, but under the inside_front_cover
    // folder.
    String path = directoryName+styleName;
    switch (motifLocation) {
    case NORTH_EAST_CORNER:
      path += "inside_front_cover/north_east_corner/";
      strechVertical = true;
      strechHorizontal = true;
      break;
    case EAST:
      path += "inside_front_cover/east/";
      strechVertical = false;
      strechHorizontal = true;
      break;
    case SOUTH_EAST_CORNER:
      path += "inside_front_cover/south_east_corner/";
      strechVertical = true;
      strechHorizontal = true;
      break;
    case SOUTH_EAST:
      path += "inside_front_cover/south/";
      strechVertical = true;
      strechHorizontal = false;
      break;
    case SOUTH_CENTER:
      path += "inside_front_cover/south_center/";
      strechVertical = true;
      strechHorizontal = true;
      break;
    case SOUTH_WEST:
      path += "inside_front_cover/south/";
      strechVertical = true;
      strechHorizontal = false;
      break;
    case SOUTH_WEST_CORNER:
      path += "inside_front_cover/south_west_corner/";
      strechVertical = true;
      strechHorizontal = true;
      break;
    case WEST:
      path += "inside_front_cover/west/";
      strechVertical = false;
      strechHorizontal = true;
      break;
    case NORTH_WEST_CORNER:
      path += "inside_front_cover/north_west_corner/";
      strechVertical = true;
      strechHorizontal = true;
      break;
    case NORTH_WEST:
      path += "inside_front_cover/north/";
      strechVertical = true;
      strechHorizontal = true;
      break;
    case NORTH_CENTER:
      path += "inside_front_cover/north_center/";
      strechVertical = true;
      strechHorizontal = true;
      break;
    case NORTH_EAST:
      path += "inside_front_cover/north/";
      strechVertical = true;
      strechHorizontal = true;
      break;
    }
    path += motifName;
    motifImage = LocaleBundle.loadImageIcon(path);
    if(motifImage.getIconWidth() <= 0)
      System.err.println("ERROR! "+path);
  }
/**
 <b>loadBookInsideBackCoverMotif</b> is a method that load corresponding Motif of type MOTIF_BOOK_INSIDE_BACK_COVER
*/
  private void loadBookInsideBackCoverMotif() {
    // Uses the same locations and stretch flags as loadBookMotif, but under the inside_back_cover
    // folder.
    String path = directoryName+styleName;
    switch (motifLocation) {
    case NORTH_EAST_CORNER:
      path += "inside_back_cover/north_east_corner/";
      strechVertical = true;
      strechHorizontal = true;
      break;
    case EAST:
      path += "inside_back_cover/east/";
      strechVertical = false;
      strechHorizontal = true;
      break;
    case SOUTH_EAST_CORNER:
      path += "inside_back_cover/south_east_corner/";
      strechVertical = true;
      strechHorizontal = true;
      break;
    case SOUTH_EAST:
      path += "inside_back_cover/south/";
      strechVertical = true;
      strechHorizontal = false;
      break;
    case SOUTH_CENTER:
      path += "inside_back_cover/south_center/";
      strechVertical = true;
      strechHorizontal = true;
      break;
    case SOUTH_WEST:
      path += "inside_back_cover/south/";
      strechVertical = true;
      strechHorizontal = false;
      break;
    case SOUTH_WEST_CORNER:
      path += "inside_back_cover/south_west_corner/";
      strechVertical = true;
      strechHorizontal = true;
      break;
    case WEST:
      path += "inside_back_cover/west/";
      strechVertical = false;
      strechHorizontal = true;
      break;
    case NORTH_WEST_CORNER:
      path += "inside_back_cover/north_west_corner/";
      strechVertical = true;
      strechHorizontal = true;
      break;
    case NORTH_WEST:
      path += "inside_back_cover/north/";
      strechVertical = true;
      strechHorizontal = true;
      break;
    case NORTH_CENTER:
      path += "inside_back_cover/north_center/";
      strechVertical = true;
      strechHorizontal = true;
      break;
    case NORTH_EAST:
      path += "inside_back_cover/north/";
      strechVertical = true;
      strechHorizontal = true;
      break;
    }
    path += motifName;
    motifImage = LocaleBundle.loadImageIcon(path);
    if(motifImage.getIconWidth() <= 0)
      System.err.println("ERROR! "+path);
  }

  public static String [] getMotifNames() {
    // Returns the shared array itself, so a caller that changes it also changes what getMotifColor
    // matches.
    return motifNames;
  }

  public static String getUndefinedMotifName() {
    return undefinedMotifName;
  }

  public static String getMotifName(){
    return motifName;
  }

  public static String getDefaultMotifName(){
    return defaultMotifName;
  }

  public static void setDefaultMotifName(String motif){
    // Saves the choice for the active user by default.
    setDefaultMotifName(motif, true);
  }
  
  public static void setDefaultMotifName(String motif, boolean save) {
    // The static name changes before the save, so it stays changed even if a persistence call
    // throws.
    defaultMotifName = motif;
    if (save) {
      // Stores the name as the DEFAULT_MOTIF_NAME parameter of the active user, set between
      // starting and committing the transaction.
      SelnovikUser user = UserManager.getActiveUser();
      DaoManager.startTransaction();
      DaoManager.getUserDao().makePersistent(user);
      user.setParameter("DEFAULT_MOTIF_NAME", motif);
      DaoManager.commitTransaction();
    }
  }

  public static void setMotifName(String name){
    // Null or blank input falls back to the default name. For example, "  " trims to length 0 and
    // selects defaultMotifName.
    if(name == null || name.trim().length() == 0)
      motifName = getDefaultMotifName();
    else
      motifName = name;
    fileName = motifName+".gif";
  }

  /**
   * Drops both cached images so the next paint re-renders at the current size, for example after a
   * resize or a motif change.
   */
  public void dirty(){
    if(bufImage != null)
      bufImage.flush();
    if(volImage != null)
      volImage.flush();
    bufImage = null;
    volImage = null;
  }

  public void reload(){
    // Clears the caches first so the old buffer does not keep showing the previous icon. reload
    // does not itself request a repaint.
    dirty();
    loadImage(motifType);
  }

  protected ImageIcon getBlankImage(String motifName) {
    // Builds a 5x5 opaque tile, which render repeats to fill the component with the motif color.
    BufferedImage img = new BufferedImage(5,5, BufferedImage.TYPE_INT_RGB);
    Graphics g = img.getGraphics();
    g.setColor(getMotifColor(motifName));
    g.fillRect(0,0,5,5);
    return new ImageIcon(img);
  }

  public static Color getMotifColor(String motifName) {
    // Null is treated as the default name, and an unknown name gives white. Example: pink matches
    // index 2 and returns (224,202,202).
    if (motifName == null) motifName = defaultMotifName;
    for(int i=0; i<motifNames.length; i++) {
      if (motifName.equals(motifNames[i]))
        return motifColors[i];
    }
    return Color.white;
  }

  
}
