package sb.ui.editor.studyguide;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import sb.editor.comp.PageItemComponent;
import sb.model.Layout;
import sb.model.Page;
import sb.model.PageType;
import sb.model.Selnovik;
import sb.ui.Ruler;
import sb.ui.editor.Editor;
import sb.ui.editor.toolbar.PageNavigationToolBar;
import sb.ui.surface.MotifDecoration;
import sb.ui.surface.OverlayPanel;
import sb.ui.surface.Renderer;
import sb.ui.surface.StudyGuideSurface;
import sb.ui.surface.SurfaceCursor;
import sb.widget.WidgetManager;

/**
 * Displays a single study guide page, surrounded by motif decorations, with a
 * navigation tool bar holding the zoom combo box.
 */
public class StudyGuidePanel extends JPanel {
  /**
   * Default preferred size of the study guide scroll pane.
   */
  public static final Dimension STUDYGUIDE_PREFERRED_SIZE =
      new Dimension(400, 550);

  private final Editor editor;

  /**
   * The surface that holds the Study Guide page.
   */
  private final StudyGuideSurface studyGuideSurface;

  private final Ruler rulHor;

  private final Ruler rulVer;

  private final SGZoomCommand zoomCommand;

  private int inset = 20;

  /**
   * The study guide overlay panel.
   */
  private OverlayPanel sgOverlayPanel;

  /**
   * The base pane that holds the studyguide surface with the decorating motif.
   */
  private final JPanel basePanel;

  /**
   * The studyguide scroll pane where the basepane resides.
   */
  private final JScrollPane studyGuideSP;
  
  /**
   * Bottom panel of this instance. Contains StudyGuide navigation buttons and
   * ZoomCombo for StudyGuide.
   */
  private final SGPageNavigationToolBar pageNavigationBar;

  /**
   * Motif decorations.
   */
  private MotifDecoration motTopLeft = new MotifDecoration(1, 9);

  private MotifDecoration motTop = new MotifDecoration(1, 96);

  private MotifDecoration motTopRight = new MotifDecoration(1, 11);

  private MotifDecoration motLeft = new MotifDecoration(1, 7);

  private MotifDecoration motBottomRight =
      new MotifDecoration(1, 3);

  private MotifDecoration motBottom = new MotifDecoration(1, 95);

  private MotifDecoration motBottomLeft =
      new MotifDecoration(1, 5);

  private MotifDecoration motRight = new MotifDecoration(1, 1);

  public StudyGuidePanel(final Editor edi, OverlayPanel sgOvPanel) {
    // The surface is taken from the overlay panel's container, so a null overlay would fail at
    // once; the cast also requires that container to be a StudyGuideSurface.
    if (sgOvPanel == null) {
      throw new IllegalArgumentException("SG NULL!");
    }

    this.editor = edi;
    this.sgOverlayPanel = sgOvPanel;
    this.studyGuideSurface = (StudyGuideSurface)sgOverlayPanel.getContainer();

    setLayout(new BorderLayout());
    studyGuideSurface.setName("StudyGuide");

    rulHor = new Ruler(false, false);
    rulVer = new Ruler(true, false);
    // The base panel must exist before the scroll pane, because initStudyGuideSP wraps basePanel.
    basePanel = initBasePanel();
    studyGuideSP = initStudyGuideSP();

    zoomCommand =
        new SGZoomCommand(edi, edi.getRenderer(),
            edi.getSelectionModel(), edi.getSurfaceManager(), this);

    pageNavigationBar = new SGPageNavigationToolBar(edi);
    pageNavigationBar.getZoomCombo().setZoomCommand(zoomCommand);
    // Adds the book zoom option from the zoom command to the zoom combo's choices.
    pageNavigationBar.getZoomCombo().addItem(zoomCommand.getBookZoomOption());

    init();
  }

  /**
   * Returns the navigation tool bar.
   *
   * @return the navigation tool bar.
   */
  public PageNavigationToolBar getNavigationToolBar() {
    return pageNavigationBar;
  }

  /**
   * Determines the dimension of the paper once adjusted to the zoom factor.
   *
   * @return the adjusted paper dimension.
   */
  public Dimension getAdjustedPaperDimension() {
    final Selnovik activeBook = editor.getActiveBook();
    int h = 0;
    int w = 0;

    // With no active book both sizes stay 0, so the surface and base panel collapse to an empty
    // size.
    if (activeBook != null) {
      final Layout layout =
          activeBook.getBookMetadata().getLayout();
      final double heightInches = layout.getHeight();
      final double widthInches = layout.getWidth();

      // The zoomed paper size in pixels is inches times PIXELS_PER_INCH times the zoom factor,
      // rounded; for example 8.5 inches at 96 pixels per inch and zoom 0.5 gives 408.
      h =
          Math.round((float)heightInches * Editor.PIXELS_PER_INCH
              * (float)studyGuideSurface.getZoomFactor());
      w =
          Math.round((float)widthInches * Editor.PIXELS_PER_INCH
              * (float)studyGuideSurface.getZoomFactor());
    }
    return new Dimension(w, h);
  }

  /**
   * Determines the height of the base panel.
   *
   * @param paperDim the paper dimension
   * @return the base panel height
   */
  private static int getBasePanelHeight(final Dimension paperDim) {
    // Adds half an inch of margin below the paper; at 96 pixels per inch a 1056 pixel page gives a
    // 1104 pixel base panel.
    return Math.round(paperDim.height
        + 0.5f * Editor.PIXELS_PER_INCH);
  }

  /**
   * This method returns the paper width plus half an inch of margin.
   *
   * @param paperDim the adjusted paper dimension
   * @return the base panel width
   */
  private static int getBasePanelWidth(final Dimension paperDim) {
    return Math.round(paperDim.width + 0.5f
        * Editor.PIXELS_PER_INCH);
  }

  /**
   * Resize some study guide components according to zoom factor.
   */
  public void resizeStudyGuide() {
    // Runs in dependency order: surface size from the zoomed paper, then base panel size, then
    // motif positions from the surface bounds, then rulers from the final surface position.
    setSurfaceBounds();
    renderBasePanel();
    setMotifBounds();
    resizeRulers();
  }

  private void init() {
    add(studyGuideSP, BorderLayout.CENTER);
    add(pageNavigationBar, BorderLayout.SOUTH);
    
    studyGuideSurface.setBackground(Color.white);
    setMinimumSize(new Dimension(0, 0));
    rulHor.setPreferredWidth(2000);
    rulVer.setPreferredHeight(2000);
  }

  private JScrollPane initStudyGuideSP() {
    final JScrollPane result =
        WidgetManager.getScrollPane(basePanel);
    result.setPreferredSize(new Dimension(STUDYGUIDE_PREFERRED_SIZE));
    result.setBorder(new EmptyBorder(0, 0, 0, 0));
    result.getVerticalScrollBar().setUnitIncrement(20);
    result.getHorizontalScrollBar().setUnitIncrement(20);

    result.setRowHeaderView(rulVer);
    result.setColumnHeaderView(rulHor);
    
    return result;
  }

  /**
   * Creates the base panel holding the motif decorations and the overlay panel.
   */
  private JPanel initBasePanel() {
    final JPanel result = WidgetManager.getPanel();

    result.add(motTopLeft);
    motTopLeft.setOpaque(false);

    result.add(motTop);
    motTop.setOpaque(false);

    result.add(motTopRight);
    motTopRight.setOpaque(false);

    result.add(motRight);
    final TurnPageAdaptor mouseAdapter = new TurnPageAdaptor();
    motRight.addMouseListener(mouseAdapter);
    motRight.addMouseMotionListener(mouseAdapter);
    motRight.setOpaque(false);

    result.add(motBottomRight);
    motBottomRight.setOpaque(false);

    result.add(motBottom);
    motBottom.setOpaque(false);

    result.add(motBottomLeft);
    motBottomLeft.setOpaque(false);

    result.add(motLeft);
    motLeft.setBackground(Color.white);
    motLeft.setOpaque(false);

    sgOverlayPanel.setOpaque(false);
    result.add(sgOverlayPanel);
    
    // A null layout leaves every child where setMotifBounds puts it; without it the panel's layout
    // manager would override those bounds.
    result.setLayout(null);
    result.setOpaque(true);
    result.setBackground(new Color(168, 168, 168));
    // This preferred size applies only until renderBasePanel sets one from the zoomed paper size.
    result.setPreferredSize(new Dimension(820, 1100));
    return result;
  }

  /**
   * Sets the base panel's size and preferred size from the zoomed paper
   * dimension plus margin.
   */
  private void renderBasePanel() {
    final Dimension paperDim = getAdjustedPaperDimension();
    final int width = getBasePanelWidth(paperDim);
    final int height = getBasePanelHeight(paperDim);

    basePanel.setSize(width, height);
    basePanel.setPreferredSize(new Dimension(width, height));
  }

  private void setSurfaceBounds() {
    final Dimension paperDimension = getAdjustedPaperDimension();
    studyGuideSurface.setBounds(0, 0, paperDimension.width, paperDimension.height);
  }

  private void resizeRulers(){
    // The horizontal ruler starts 10 pixels left of the surface's left edge and ends at its right
    // edge.
    rulHor.setEnds(studyGuideSurface.getX() - 10, studyGuideSurface.getX() + 
        studyGuideSurface.getWidth(), 0);
    
    // Unlike the horizontal ruler, the vertical ruler's start is offset 10 pixels downward from
    // the surface top.
    rulVer.setEnds(studyGuideSurface.getY() + 10, studyGuideSurface.getY() + 
        studyGuideSurface.getHeight(), 0);
  }
  
  /**
   * Return the point of the page that is aligned to the base's North West point.
   *
   * @return the point.
   */
  public Point getNWPagePoint() {
    // Its x is the top-left motif width and its y is that motif's height plus the top inset, which
    // is where setMotifBounds puts the page's top-left corner.
    return new Point(motTopLeft.getWidth() , motTopLeft.getHeight() +
         getTranslateY());
  }

  /**
   * Order matters: the surface and overlay are placed from motTopLeft's bounds, and each later
   * motif reads the bounds set just before it, so motTopLeft must be set first and
   * setSurfaceBounds must already have sized the surface.
   */
  private void setMotifBounds() {      
    motTopLeft.setBounds(0, inset, motTopLeft.getMotifWidth(), motTopLeft.getMotifHeight());
    
    // Keeps the width and height from setSurfaceBounds and only moves the surface so its top-left
    // corner meets the inside corner of the top-left motif.
    studyGuideSurface.setBounds(motTopLeft.getWidth() + motTopLeft.getX(), 
        motTopLeft.getY() + motTopLeft.getHeight(), studyGuideSurface.getWidth(), 
        studyGuideSurface.getHeight());
    
    // The overlay panel gets exactly the surface bounds so that overlay drawing lines up with the
    // page.
    sgOverlayPanel.setBounds(motTopLeft.getWidth() + motTopLeft.getX(), 
        motTopLeft.getY() + motTopLeft.getHeight(), studyGuideSurface.getWidth(), 
        studyGuideSurface.getHeight());
    
    motTop.setBounds(motTopLeft.getWidth() + motTopLeft.getX(), inset, 
        studyGuideSurface.getWidth(), motTop.getMotifHeight());
    
    motTopRight.setBounds(studyGuideSurface.getWidth() + studyGuideSurface.getX(), 
        inset, motTopRight.getMotifWidth(), motTopRight.getMotifHeight());
    
    // The right motif spans only the page height; its mouse listener turns the page, so its bounds
    // set the clickable strip.
    motRight.setBounds(motTopRight.getX(),
        sgOverlayPanel.getY(), motRight.getMotifWidth(), 
        sgOverlayPanel.getHeight());
    
    motBottomRight.setBounds(motRight.getX(), 
        studyGuideSurface.getHeight() + studyGuideSurface.getY(), 
        motBottomRight.getMotifWidth(), motBottomRight.getMotifHeight());
    
    motBottom.setBounds(studyGuideSurface.getX(), motBottomRight.getY(), 
        studyGuideSurface.getWidth(), motBottom.getMotifHeight());
    
    motBottomLeft.setBounds(0, motBottom.getY(), 
        motBottomLeft.getMotifWidth(), motBottomLeft.getMotifHeight());
    
    motLeft.setBounds(0, studyGuideSurface.getY(), motLeft.getMotifWidth(), 
        studyGuideSurface.getHeight());
  }

  public StudyGuideSurface getStudyGuideSurface() {
    return this.studyGuideSurface;
  }
  
  public Ruler getHorizontalRuler(){
    return rulHor;
  }
  
  public Ruler getVerticalRuler(){
    return rulVer;
  }

  public JScrollPane getStudyguideScrollPane() {
    return this.studyGuideSP;
  }

  /**
   * Translates a point relative to the top-left corner of the component's
   * outline bounds to a point in the base panel, using
   * translateSurfacePoint(Point p).
   * @param ic the page item component whose outline gives the origin
   * @param p point to be translated
   */
  public void translateICPoint(PageItemComponent ic, Point p) {
    // The point is first made relative to the surface using the outline's top-left corner and then
    // moved by the surface offset; p is changed in place.
    final Rectangle r = ic.getOutline().getBounds();
    p.translate(r.x, r.y);
    translateSurfacePoint(p);
  }

  /**
   * Translates some point relative to surface origin region to point 
   * in current base and scroll panel.
   * @param p point to be translated
   */
  public void translateSurfacePoint(Point p) {
    // Adds the top-left motif width, the inset and that motif's height, so the result matches
    // getNWPagePoint on the y axis.
    p.translate(getTranslateX(), getTranslateY() + motTopLeft.getHeight());
  }

  public int getTranslateX() {
    return motTopLeft.getWidth();
  }

  public int getTranslateY() {
    return inset;
  }

  public void processUIState() {
    if (editor.getActiveBook() != null && 
        editor.getActiveBook().getStudyGuide() != null) {
      refreshPageNavBar();
      refreshSpiral();
    }
  }

  /**
   * Synchronizes the goto page text field and the navigation buttons with
   * the active study guide page.
   */
  public void refreshPageNavBar() {
    final Selnovik activeBook = editor.getActiveBook();
    // Only the book is checked here; getStudyGuide() is not null-checked, unlike processUIState.
    if (activeBook == null) {
      return;
    }

    // indexOf gives -1 when the active page is not in the study guide, and that -1 is passed as is
    // to the navigation bar.
    final int pos = activeBook.getStudyGuide().getPages().indexOf(
        editor.getActiveSgPage());

    pageNavigationBar.refreshGotoField(pos);
    pageNavigationBar.setButtonStatus(pos);
    
    refreshSpiral();
  }

  public void refreshSpiral() {
    // Content pages keep a white left strip; any other page type, or no page, takes the surface
    // background so the strip blends into the page.
    if (studyGuideSurface.getPage() != null && 
        studyGuideSurface.getPage().getPageType() == PageType.CONTENT_PAGE) {
      motLeft.setBackground(Color.white);
    } else {
      motLeft.setBackground(studyGuideSurface.getBackground());
    }
    motLeft.dirty();
  }

  /**
   * Both the surface and the left strip get the active page's color, and the base panel is
   * repainted so every motif shows the change.
   */
  public void reloadMotif(){
    final Page page = editor.getActiveSgPage();
    final Color color = Renderer.getPageColor(page);
    studyGuideSurface.setBackground(color);
    
    motLeft.setBackground(color);
    motLeft.dirty();
    
    basePanel.repaint();
  }
  
  public void motifDirty(){
    motBottom.dirty();
    motBottomLeft.dirty();
    motBottomRight.dirty();
    motLeft.dirty();
    motRight.dirty();
    motTop.dirty();
    motTopLeft.dirty();
    motTopRight.dirty();    
  }

  public SGZoomCommand getZoomCommand() {
    return zoomCommand;
  }

  public JPanel getBasePanel() {
    return basePanel;
  }

  /**
   * Passes the double-sided setting to the navigation tool bar when it differs
   * from the current one.
   * @param doubleSided whether the study guide is double sided
   */
  public void setDoubleSided(boolean doubleSided) {
    // The tool bar is updated only when the value changes, so repeated calls with the same setting
    // do nothing.
    if ((pageNavigationBar.isDoubleSided() != doubleSided)) {
      pageNavigationBar.setDoubleSided(doubleSided);
    }
  }

  /**
   * Turns to the next page when the right motif is clicked and shows a right
   * arrow cursor over it.
   */
  private class TurnPageAdaptor extends
      MouseMotionAdapter implements MouseListener {

    public void mouseClicked(MouseEvent e) {
      // In full screen the click uses the full-screen next action and otherwise the study guide
      // next-page action; the action gets a null event.
      if (editor.isFullScreen(  )) {
        editor.getActionManager().getFSNext().actionPerformed(null);
      } else {
        editor.getActionManager().getNextStudyGuidePage().actionPerformed(null);
      }
    }
        
    @Override
    public void mouseMoved(MouseEvent e) {
      SurfaceCursor.setRightArrowCursor(motRight);
    }
        
    public void mousePressed(MouseEvent e) {}
    
    public void mouseReleased(MouseEvent e) {}
    
    public void mouseEntered(MouseEvent e) {}
    
    public void mouseExited(MouseEvent e) {}
  }

  public MotifDecoration getRigthMotif() {
    return motRight;
  }
}
