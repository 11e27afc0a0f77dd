/*
 * Routes mouse events on a surface to whichever tool is active on the surface under the pointer. A
 * press finds the deepest component at the pointer and records its surface in pressedSurface.
 * Depending on the tool, the press then starts a zoom band, links textboxes, makes a study link,
 * or creates a page item through a command and attaches a rubber band to it. A drag moves that
 * band and item, and a release finishes the job: it runs tool-specific follow-up, applies a
 * default size on a plain click, selects the item and clears the tool. Drag, release, click and
 * the zoom helpers read state left by the last press (pressedSurface, pressedPoint,
 * addedComponent, bandOperation, zoomStartPoint), so they assume a press came first.
 */
package sb.ui.surface;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Stack;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.undo.UndoableEdit;

import sb.dao.DaoManager;
import sb.editor.comp.ImageBox;
import sb.editor.comp.LineGraphicsBox;
import sb.editor.comp.PageItemComponent;
import sb.editor.comp.TextboxPane;
import sb.model.ImageThingy;
import sb.model.MediaThingy;
import sb.model.PageItem;
import sb.model.Thingy;
import sb.ui.ImageFileChooser;
import sb.ui.Ruler;
import sb.ui.UnableDeletePageException;
import sb.ui.editor.Editor;
import sb.ui.editor.EditorSurface;
import sb.ui.editor.outline.OutlineEditorTree;
import sb.ui.editor.zoom.TableTopZoomCommand;
import sb.ui.editor.zoom.ZoomOption;
import sb.ui.surface.action.AddCloneCommand;
import sb.ui.surface.action.AddGraphicsCommand;
import sb.ui.surface.action.AddImageCommand;
import sb.ui.surface.action.AddMediaCommand;
import sb.ui.surface.action.AddTextCommand;
import sb.ui.textbox.Textbox;
import sb.ui.textbox.TextboxEditorPane;
import sb.ui.undo.BookUndoManager;
import sb.ui.undo.edits.AddDeleteComponentEdit;
import sb.ui.undo.edits.StudyLinkEdit;
import sb.util.Command;
import sb.util.FloatDimension;
import sb.util.bundle.LocaleBundle;

/**
 * Responsible for listening to and handling mouse events on a surface.
 * 
 */
public class InsertMouseHandler extends MouseInputAdapter {

  private final Editor editor;
  /**
   * Surface whose coordinate space every event point is converted into before hit testing with
   * getComponentAt.
   */
  private final Surface coveredSurface;
  /**
   * Item created by the current press, or null when the press created nothing; drag and release
   * act on the item only while this is set.
   */
  private PageItemComponent addedComponent;
  /**
   * Press location in pressedSurface coordinates; null from the start of each press until the
   * press passes the tool and permission checks.
   */
  protected Point pressedPoint = new Point();
  /**
   * Operation code handed to the rubber band on every redraw: 0 normally, 1 with Shift held, and 4
   * with Shift held for line boxes.
   */
  private int bandOperation;
  /**
   * Surface that owns the component under the last press; most methods below dereference it, so
   * they need a prior press.
   */
  private SwingSurface pressedSurface;
  /**
   * Zoom press point in the event source's own coordinates, not the surface's; releaseZoom
   * compares raw release points against it.
   */
  protected Point zoomStartPoint;

  /**
   * Construct a InsertMouseHandler.
   * 
   * @param surface
   *            is the surface on which mouse events will be handled.
   */
  public InsertMouseHandler(Editor editor, Surface surface) {
    this.editor = editor;
    this.coveredSurface = surface;
  }

  /**
   * A click follows press and release, so pressedSurface already reflects this gesture when the
   * zoom tool is tested.
   */
  @Override
  public void mouseClicked(MouseEvent e) {
    if (isZoomTool()) {
      clickZoom(e);
    }
  }

  @Override
  public void mousePressed(MouseEvent e) {
    Point surfacePoint = getSurfacePoint(e);
    Component component = getComponentAt(surfacePoint);
    pressedSurface = SwingSurface.getSurfaceForComponent(component);
    // Clear what the previous gesture left behind, so that an early return below leaves drag and
    // release with no item to move.
    addedComponent = null;
    pressedPoint = null;

    if (isZoomTool()) {
      pressZoom(e);
      editor.getStudyLinkManager().resetTool();
      return;
    }

    // A link-tool press is one-shot: whether or not a link is made, the tool is cleared and
    // linkFlag is raised before returning.
    if (isLinkTool()) {
      if (component instanceof TextboxEditorPane) {
        if (((TextboxPane) component).getTextbox() != null) {
          final Textbox tb = ((TextboxPane) component).getTextbox();
          // A link is made only when a pending textbox exists and the clicked textbox accepts it
          // as a child; otherwise focus goes to the clicked textbox's surface instead.
          if (Textbox.getTemptextbox() != null && tb.canBeChild(Textbox.getTemptextbox())) {
            tb.link(Textbox.getTemptextbox());
          } else {
            // The focus request is queued with invokeLater so that it runs after the current event
            // has been handled.
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {

                ((Component) tb.getSurface()).requestFocus();
              }
            });
          }
        }
      }

      editor.getSurfaceManager().setActiveTool(null);
      Textbox.linkFlag = true;
      return;
    }
    // Only left-button presses with a permitted tool on an unrestricted surface go on; any other
    // press also resets a pending study link.
    if (!SwingUtilities.isLeftMouseButton(e) || pressedSurface.isRestricted() || !pressedSurface.toolPermitted()) {
      editor.getStudyLinkManager().resetTool();
      return;
    }

    /* Perform a check to prevent linking a study item twice */
    if (isStudyLinkTool(pressedSurface)) {
      if (!editor.getStudyLinkManager().isStudyLinkAllowed(component)) {
        editor.getStudyLinkManager().resetTool();
        return;
      }

      // A study-link press on an existing item links to it and returns. A press on anything else
      // falls through to add, which places a clone or an idea instead.
      if (component instanceof PageItemComponent) {
        studyLink((PageItemComponent) component);
        return;
      }

      else if (component instanceof TextboxPane) {
        studyLink(((TextboxPane) component).getTextbox());
        return;
      }
    }

    // Moves the point from coveredSurface coordinates into pressedSurface coordinates, which the
    // band and the add commands use.
    pressedPoint = SwingUtilities.convertPoint((Component) coveredSurface, surfacePoint, pressedSurface);
    pressedSurface.pressedPoint = new Point(pressedPoint);

    // Selection events stay disabled until mouseReleased turns them back on, so the deselect and
    // the add below do not fire selection updates mid-gesture.
    pressedSurface.getSelectionModel().setDisableEvents(true);
    pressedSurface.getSelectionModel().deselectAll();

    pressedSurface.getRubberBandManager().reset();

    // Taken before add runs, so it reflects whether a study link was pending at the time of the
    // press.
    boolean studyLinkPerformed = editor.getStudyLinkManager().getLinkableItem() != null;
    addedComponent = add(pressedPoint);
    // When nothing was added, the press ends here with no band set up, and drag then returns early
    // because addedComponent is null.
    if (addedComponent == null) {
      return;
    }
    ((Component) addedComponent).requestFocus();

    // Shift picks a different band operation for line boxes (4) than for all other items (1);
    // without Shift both use 0.
    if (addedComponent instanceof LineGraphicsBox) {
      this.bandOperation = (e.isShiftDown()) ? 4 : 0;
    } else {
      this.bandOperation = (e.isShiftDown()) ? 1 : 0;
    }

    Collection<PageItem> pageItems = new LinkedList<PageItem>();
    pageItems.add(addedComponent.getPageItem());
    pressedSurface.setControlPoint(4);

    // We add a band annotated with the component being added.
    pressedSurface.getRubberBandManager().init(pageItems);
    pressedSurface.getRubberBandManager().setMode(2);

    pressedSurface.getRubberBandManager().setOriginalPoint(pressedPoint);

    // A study link affects how items are shown in the outline, so both the book and the opposite
    // outline trees redraw their cells.
    if (studyLinkPerformed) {
      boolean book = addedComponent.getPageItem().getBooklet().isBook();
      OutlineEditorTree outlineTree = editor.getOutlineEditorTree(book);
      outlineTree.updateCellRenderers();
      OutlineEditorTree oppositeTree = editor.getOutlineEditorTree(!book);
      oppositeTree.updateCellRenderers();
    }

    /* Sync the ruler with the component being added */
    if (pressedSurface != null) {
      /* Adjust pressed point on the tabletop or study guide surface */
      Point pp = new Point(surfacePoint);

      // In full screen the full-screen window's rulers are updated instead of the editor's own
      // rulers.
      if (editor.isFullScreen()) {
        updateRuler(editor.getFullScreenWindow().getHorizontalRuler(), pp);
        updateRuler(editor.getFullScreenWindow().getVerticalRuler(), pp);
      } else {
        updateRuler(editor.getHorizontalRuler(), pp);
        updateRuler(editor.getVerticalRuler(), pp);
      }

      /* North-west study guide page panel location relative to editor */
      Point ppNW = editor.getStudyGuidePanel().getNWPagePoint();
      // The study guide rulers measure from the guide's north-west page corner, so pp is shifted
      // by that offset before they are updated.
      pp.x += ppNW.x;
      pp.y += ppNW.y;

      updateRuler(editor.getStudyGuidePanel().getHorizontalRuler(), pp);
      updateRuler(editor.getStudyGuidePanel().getVerticalRuler(), pp);
    }
  }

  /**
   * Gives the ruler a zero-size shadow rectangle at the press point and records that point, with
   * control point -2.
   */
  private static void updateRuler(Ruler ruler, Point pp) {
    ruler.setControlPoint(-2);
    ruler.setShadow(new Rectangle(pp, new Dimension(0, 0)));
    ruler.setPressedPoint(pp);
  }

  /**
   * Handles both zoom band dragging and the sizing of a newly added item; right-button drags are
   * ignored.
   */
  @Override
  public void mouseDragged(MouseEvent e) {
    if (!SwingUtilities.isLeftMouseButton(e)) {
      return;
    }

    Point surfacePoint = getSurfacePoint(e);
    // The drag point is clamped to the surface so that the band cannot run far past its edges.
    Point dragPoint = SwingUtilities.convertPoint((Component) coveredSurface, surfacePoint, pressedSurface);
    adjustPointToSurface(dragPoint, pressedSurface);

    // A zoom drag only redraws the band. The next check then returns, because a zoom press leaves
    // addedComponent null.
    if (isZoomTool()) {
      pressedSurface.getRubberBandManager().redraw(dragPoint, bandOperation);
      pressedSurface.repaint();
    }

    if (addedComponent == null) {
      return;
    }

    /* North-west page location of StudyGuide */
    Point ppNW = new Point(0, 0);

    // Only a study guide surface is offset by the guide's page origin; every other surface uses a
    // zero offset.
    if (pressedSurface instanceof StudyGuideSurface) {
      ppNW = editor.getStudyGuidePanel().getNWPagePoint();
    }

    /* Account for offset of the StudyGuide location on the editor */
    surfacePoint.x += ppNW.x;
    surfacePoint.y += ppNW.y;
    ((EditorSurface) pressedSurface).handlePositionUI((Component) addedComponent, new Point(surfacePoint),
        pressedPoint);

    // The band redraws after handlePositionUI, using the clamped point and the operation chosen at
    // press time.
    pressedSurface.getRubberBandManager().redraw(dragPoint, bandOperation);
  }

  /**
   * Finishes the gesture: applies the insert or page tool, re-enables selection events, and either
   * completes a zoom or clears the active tool.
   */
  @Override
  public void mouseReleased(MouseEvent e) {
    // Non-left releases outside zoom are passed to the surface's own interaction listener instead.
    if (!SwingUtilities.isLeftMouseButton(e) && !isZoomTool()) {
      pressedSurface.getInteractionListener().mouseReleased(e);
      return;
    }

    // Because && binds tighter than ||, this finalizes when an item was added, or when an
    // unrestricted surface has an active page tool.
    if (addedComponent != null || (!pressedSurface.isRestricted() && pressedSurface.getActiveTool() != null)
        && pressedSurface.getActiveTool().isPageTool()) {
      finalizeOperation(e);
    }
    pressedSurface.getSelectionModel().setDisableEvents(false);
    if (isZoomTool()) {
      releaseZoom(e);
      zoomStartPoint = null;
    } else {
      // Tools other than zoom last for one gesture; the editor's active tool is cleared after each
      // release.
      editor.setActiveTool(null);
    }
  }

  /**
   * Finishes the insert: tool follow-up, band processing or default sizing, then selection of the
   * new item.
   */
  private void finalizeOperation(MouseEvent e) {

    // The tool step runs first, so choosers and textbox attributes are applied before the item is
    // sized and selected.
    finalizeToolOperation(pressedPoint);

    Point finalPoint = SwingUtilities.convertPoint((Component) coveredSurface, getSurfacePoint(e), pressedSurface);
    // A release at exactly the press point counts as a click; any other point lets the band apply
    // the dragged size.
    boolean dragged = !finalPoint.equals(pressedPoint);
    if (dragged) {
      pressedSurface.getRubberBandManager().process(false);
    } else {
      if (addedComponent != null) {
        if (addedComponent.getPageItem().getStudyLink() == null) {
          PageItemComponent pic = addedComponent;
          // On a click, items that have no study link take their default size, except image boxes,
          // which keep the size they already have.
          if (!(pic instanceof ImageBox)) {
            FloatDimension defaultSize = addedComponent.getDefaultSize();
            pic.getPageItem().setWidth(defaultSize.width);
            pic.getPageItem().setHeight(defaultSize.height);
            ((Component) pic).setBounds(pic.getX(), pic.getY(), pic.getWidth(), pic.getHeight());
          }
          /* Make the page item persistent if it is on the tabletop */
          if (pressedSurface instanceof TableTopSurface) {
            // The persist runs inside a transaction and only for tabletop items; items on other
            // surfaces are not persisted here.
            DaoManager.startTransaction();
            DaoManager.getPageItemDao().makePersistent(pic.getPageItem());
            DaoManager.commitTransaction();
          }
        }
      }
    }
    pressedSurface.getRubberBandManager().reset();
    if (addedComponent != null) {
      // Selects the new item, passing true as the second argument only when the item is a Textbox;
      // line boxes are also made visible here.
      pressedSurface.getSelectionModel().select(addedComponent, addedComponent instanceof Textbox);
      if (addedComponent instanceof LineGraphicsBox) {
        addedComponent.setVisible(true);
      }
    }
  }

  /**
   * Sets the cursor on the event source for the active tool, then forwards the move to the rulers
   * and status bar of the view under the pointer.
   */
  @Override
  public void mouseMoved(MouseEvent e) {
    Component glassPane = (Component) e.getSource();
    Point containerPoint = getSurfacePoint(e);

    Component component = getComponentAt(containerPoint);
    Surface surface = SwingSurface.getSurfaceForComponent(component);
    // Moves over anything that belongs to no surface are ignored, so the cursor is left as it was.
    if (surface == null) {
      return;
    }

    // Checked in order: no tool, zoom, restricted or forbidden, study link, textbox link, then any
    // other tool. Zoom shows its cursor even on restricted surfaces.
    if (surface.getActiveTool() == null) {
      glassPane.setCursor(Cursor.getDefaultCursor());
      component.setCursor(Cursor.getDefaultCursor());
    } else if (surface.getActiveTool().equals(SurfaceTool.ZOOM)) {
      glassPane.setCursor(surface.getActiveTool().getCursor());
    } else if (surface.isRestricted() || !surface.toolPermitted()) {
      glassPane.setCursor(SurfaceCursor.INVALID_CURSOR);
    } // Check if the cursor is hovering over a component already in a studylink
    // and set the cursor invalid.
    else if (isStudyLinkTool(surface)) {
      if (editor.getStudyLinkManager().isStudyLinkAllowed(component)) {
        glassPane.setCursor(surface.getActiveTool().getCursor());
      } else {
        glassPane.setCursor(SurfaceCursor.INVALID_CURSOR);
      }
    }

    else if (this.isLinkTool() || isLinkTool(surface)) {
      // invalid unless hovering over a textbox that can take the link
      glassPane.setCursor(SurfaceCursor.INVALID_CURSOR);
      // The invalid cursor set just above is replaced only over a textbox that can take the
      // pending textbox as a child.
      if (component instanceof TextboxEditorPane) {
        if (((TextboxPane) component).getTextbox() != null) {
          final Textbox tb = ((TextboxPane) component).getTextbox();
          if (Textbox.getTemptextbox() != null && tb.canBeChild(Textbox.getTemptextbox())) {
            glassPane.setCursor(surface.getActiveTool().getCursor());
          }
        }
      }
    } else {
      glassPane.setCursor(surface.getActiveTool().getCursor());
    }
    // Ruler and status bar updates need an active book. Book and tabletop surfaces forward only in
    // layout view, while study guide surfaces always forward.
    if (editor.getActiveBook() != null) {
      if (((surface instanceof BookletPageSurface) || (surface instanceof TableTopSurface))
          && (editor.isLayoutView())) {
        if (editor.isFullScreen()) {
          editor.getFullScreenWindow().getHorizontalRuler().mouseMoved(e);
          editor.getFullScreenWindow().getVerticalRuler().mouseMoved(e);
        } else {
          editor.getHorizontalRuler().mouseMoved(e);
          editor.getVerticalRuler().mouseMoved(e);
        }
        editor.getStatusBar().mouseMoved(e);
      } else if (surface instanceof StudyGuideSurface) {
        editor.getStudyGuidePanel().getHorizontalRuler().mouseMoved(e);
        editor.getStudyGuidePanel().getVerticalRuler().mouseMoved(e);
        editor.getStatusBar().mouseMoved(e);
      }
    }
  }

  /**
   * Hit tests against the deepest component, so a press can land on an inner editor pane rather
   * than on its wrapper.
   */
  private Component getComponentAt(Point surfacePoint) {
    return SwingUtilities.getDeepestComponentAt((Component) coveredSurface, surfacePoint.x, surfacePoint.y);
  }

  /**
   * Converts from the event source's coordinates into coveredSurface coordinates.
   */
  private Point getSurfacePoint(MouseEvent e) {
    return SwingUtilities.convertPoint((Component) e.getSource(), e.getPoint(), (Component) coveredSurface);
  }

  /**
   * Clamps in place to [-6, width-9] and [-6, height-9]; for example, on an 800-wide surface x=900
   * becomes 791 and x=-20 becomes -6. The minimum is applied last, so it wins on very small
   * surfaces.
   */
  private static void adjustPointToSurface(Point surfacePoint, Surface surface) {
    if (surfacePoint != null) {
      surfacePoint.x = adjustToMax(surfacePoint.x, surface.getWidth() - (1 + 8));
      surfacePoint.y = adjustToMax(surfacePoint.y, surface.getHeight() - (1 + 8));
      surfacePoint.x = adjustToMin(surfacePoint.x);
      surfacePoint.y = adjustToMin(surfacePoint.y);
    }
  }

  private static int adjustToMax(int pos, int max) {
    return (pos > max) ? max : pos;
  }

  private static int adjustToMin(int pos) {
    return (pos < -(1 + 5)) ? -(1 + 5) : pos;
  }

  /**
   * Add an item to table top page.
   * 
   * @param p
   *            specifies the point where the object will be added.
   * @return A reference to the added item if successful, <code>null</code>
   *         otherwise.
   */
  public PageItemComponent add(Point p) {
    PageItemComponent compAdded;
    // The commands get a copy of the point, so nothing they do to it can change the caller's
    // pressedPoint.
    Point clickPoint = (Point) p.clone();
    SurfaceTool tool = pressedSurface.getActiveTool();
    if (tool == null) {
      return null;
    }
    // A study link takes priority over the active tool: a pending Thingy is cloned at the point,
    // while any other pending item goes to the ideas handler.
    if (isStudyLinkTool(pressedSurface)) {
      if (editor.getStudyLinkManager().getLinkableItem() instanceof Thingy) {
        Command command = new AddCloneCommand(editor, pressedSurface, clickPoint);
        compAdded = (PageItemComponent) command.execute();
      } else {
        compAdded = editor.getIdeasHandler().add(pressedSurface, clickPoint);
      }
    } else if (tool.equals(SurfaceTool.INSERT_TEXT)) {
      Command addTextBox = new AddTextCommand(editor, pressedSurface, clickPoint);
      compAdded = (PageItemComponent) addTextBox.execute();
    } else if (tool.equals(SurfaceTool.INSERT_IMAGE)) {
      // The wait cursor is shown only while the image command runs, and the previous cursor is
      // restored afterwards.
      Cursor cur = pressedSurface.getCursor();
      pressedSurface.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      Command addImageCmd = new AddImageCommand(editor, pressedSurface, clickPoint);
      compAdded = (PageItemComponent) addImageCmd.execute();
      pressedSurface.setCursor(cur);
    } else if (tool.equals(SurfaceTool.INSERT_IDEA)) {
      // With no ideas handler the idea tool adds nothing, which ends the press early.
      if (editor.getIdeasHandler() != null) {
        compAdded = editor.getIdeasHandler().add(pressedSurface, clickPoint);
      } else {
        compAdded = null;
      }
    } else if (tool.equals(SurfaceTool.INSERT_AUDIO)) {
      // Audio and video share one command, which tells them apart by the last argument (1 for
      // audio, 2 for video).
      Command addAudioClip = new AddMediaCommand(editor, pressedSurface, clickPoint, 1);
      compAdded = (PageItemComponent) addAudioClip.execute();
    } else if (tool.equals(SurfaceTool.INSERT_VIDEO)) {
      Command addVideoClip = new AddMediaCommand(editor, pressedSurface, clickPoint, 2);
      compAdded = (PageItemComponent) addVideoClip.execute();
    } else if (tool.equals(SurfaceTool.INSERT_LINE)) {
      // Line, rectangle and oval share one graphics command and differ only in the type code
      // passed to it.
      compAdded = addGraphicsBox(clickPoint, 7);
    } else if (tool.equals(SurfaceTool.INSERT_RECTANGLE)) {
      compAdded = addGraphicsBox(clickPoint, 8);
    } else if (tool.equals(SurfaceTool.INSERT_OVAL)) {
      compAdded = addGraphicsBox(clickPoint, 9);
    } else {
      // Tools that place no item, such as page, zoom or link tools, return null here.
      return null;
    }
    // When the surface does not support undo, the active undo manager's cache is cleared after a
    // successful add.
    if (compAdded != null) {
      if (!pressedSurface.isUndoable()) {
        BookUndoManager manager = editor.getEditorUndoManager().getActiveManager();
        if (manager != null) {
          manager.clearCache();
        }
      }
    }
    return compAdded;
  }

  /**
   * Runs the graphics command at the click point and returns its result cast to a page item
   * component.
   */
  private PageItemComponent addGraphicsBox(Point clickPoint, int type) {
    return (PageItemComponent) new AddGraphicsCommand(editor, pressedSurface, clickPoint, type).execute();
  }

  /**
   * Called on release before sizing. The image, audio, video and text branches cast
   * addedComponent, so they rely on add having created the matching item type.
   */
  public void finalizeToolOperation(Point point) {
    if (pressedSurface == null) {
      return;
    }
    SurfaceTool tool = pressedSurface.getActiveTool();
    if (tool == null) {
      return;
    }
    if (tool.equals(SurfaceTool.INSERT_PAGE)) {
      // Page tools act on the whole pressed surface; the point is not used.
      editor.getPagesHandler().insert(pressedSurface, true);
    } else if (tool.equals(SurfaceTool.DELETE_PAGE)) {
      try {
        editor.getPagesHandler().delete(pressedSurface, true);
      } catch (UnableDeletePageException dpe) {
        // inform the user of the exception through a dialog pane
        final String title = LocaleBundle.loadText("sb.biz.PagesHandler.Title");
        // A failed page delete is reported in an information dialog, and the release then goes on
        // as usual.
        JOptionPane.showMessageDialog(editor, dpe.getMessage(), title, JOptionPane.INFORMATION_MESSAGE);
      }
    } else if (tool.equals(SurfaceTool.INSERT_IMAGE)) {
      // The chooser gets the new image's thingy together with the press point converted to page
      // coordinates.
      ImageBox imageBox = (ImageBox) addedComponent;
      ImageThingy imageThingy = imageBox.getImageThingy();
      Point2D.Float pagePoint = pressedSurface.getPagePoint(point);
      ImageFileChooser fc = editor.getImageFileChooser();
      fc.addImage(pagePoint, imageThingy);
    } else if (tool.equals(SurfaceTool.INSERT_AUDIO)) {
      Cursor cur = pressedSurface.getCursor();
      pressedSurface.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      editor.getAudioFileChooser().addMedia((MediaThingy) addedComponent.getPageItem(), false);
      // set hash on added delete component edit
      BookUndoManager undoManager = editor.getEditorUndoManager().getActiveManager();
      // Only the newest edit is checked, and it gets the item's hash only when it is an
      // AddDeleteComponentEdit; an empty stack is skipped.
      if (undoManager != null) {
        Stack<UndoableEdit> undoList = undoManager.getUndoList();
        if (undoList.size() > 0) {
          UndoableEdit edit = undoList.peek();
          if (edit instanceof AddDeleteComponentEdit) {
            ((AddDeleteComponentEdit) edit).setThingyHash(addedComponent.getPageItem());
          }
        }
      }
      pressedSurface.setCursor(cur);
    } else if (tool.equals(SurfaceTool.INSERT_VIDEO)) {
      // Same as audio, but without switching to the wait cursor.
      editor.getVideoFileChooser().addMedia((MediaThingy) addedComponent.getPageItem(), false);
      // set hash on added delete component edit
      BookUndoManager undoManager = editor.getEditorUndoManager().getActiveManager();
      if (undoManager != null) {
        Stack<UndoableEdit> undoList = undoManager.getUndoList();
        if (undoList.size() > 0) {
          UndoableEdit edit = undoList.peek();
          if (edit instanceof AddDeleteComponentEdit) {
            ((AddDeleteComponentEdit) edit).setThingyHash(addedComponent.getPageItem());
          }
        }
      }
    } else if (tool.equals(SurfaceTool.INSERT_TEXT)) {
      ((Textbox) addedComponent).makeUpAttrs();
    }
  }

  /**
   * True for the plus, minus and plain zoom tools on pressedSurface.
   */
  public boolean isZoomTool() {
    SurfaceTool tool = pressedSurface.getActiveTool();
    if (tool != null) {
      if (tool.equals(SurfaceTool.ZOOM_PLUS) || tool.equals(SurfaceTool.ZOOM_MINUS)
          || tool.equals(SurfaceTool.ZOOM)) {
        return true;
      }
    }
    return false;
  }

  public boolean isLinkTool() {
    return isLinkTool(pressedSurface);
  }

  /**
   * Safe to call with a null surface, which counts as no link tool.
   */
  public static boolean isLinkTool(Surface surface) {
    if (surface == null) {
      return false;
    }
    SurfaceTool tool = surface.getActiveTool();
    return tool != null && tool.equals(SurfaceTool.LINK_TEXTBOX);
  }

  public static boolean isStudyLinkTool(Surface surface) {
    SurfaceTool tool = surface.getActiveTool();
    if (tool != null) {
      if (tool.equals(SurfaceTool.STUDY_LINK)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Starts a zoom band. The stored start point keeps event coordinates, while the band origin is
   * moved to surface coordinates through screen space and clamped.
   */
  public void pressZoom(MouseEvent me) {
    zoomStartPoint = me.getPoint();
    Point zp = new Point(zoomStartPoint);
    SwingUtilities.convertPointToScreen(zp, me.getComponent());
    SwingUtilities.convertPointFromScreen(zp, pressedSurface);
    adjustPointToSurface(zp, pressedSurface);
    pressedSurface.getRubberBandManager().setMultipleSelection(true);
    pressedSurface.getRubberBandManager().setMode(2);
    pressedSurface.getRubberBandManager().canceling = false;
    pressedSurface.getRubberBandManager().setOriginalPoint(new Point(zp));
    pressedSurface.getRubberBandManager().setCurrentPoint(new Point(zp));
  }

  /**
   * Zooms one step around the pointer: computes the new percentage, then adjusts the visible
   * center so the content under the pointer stays close to where it was.
   */
  public void clickZoom(MouseEvent me) {
    double zoomFactor = pressedSurface.getZoomFactor();
    int curPct = (int) Math.round(zoomFactor * 100);

    boolean zoomIn = pressedSurface.getActiveTool() == SurfaceTool.ZOOM_PLUS
        || (pressedSurface.getActiveTool() != SurfaceTool.ZOOM_MINUS && SwingUtilities.isLeftMouseButton(me));
    // Each click steps the zoom by 10 percentage points, and ZoomOption.trimZoomPct keeps the
    // result in range. The ZOOM_PLUS tool, or the left button with any tool but ZOOM_MINUS, zooms
    // in; anything else zooms out.
    int newPct = ZoomOption.trimZoomPct(curPct + 10 * (zoomIn ? 1 : -1));

    // Ratio of old to new percentage; for example, zooming in from 100 to 110 gives about 0.909.
    float diff = (float) curPct / (float) newPct;
    Point mp = new Point(me.getPoint());
    SwingUtilities.convertPointToScreen(mp, me.getComponent());

    // Convert click point to what gets zoomed
    if (!pressedSurface.getPage().isStudyGuidePage()) {
      // Book pages zoom the book tabletop (the full-screen one when in full screen) and pass the
      // adjusted center to the zoom command.
      if (editor.isFullScreen()) {
        SwingUtilities.convertPointFromScreen(mp, editor.getSurfaceManager().getBookTableTopSurfaceFS());
        Point center = TableTopZoomCommand.getCenter(editor.getSurfaceManager().getBookTableTopSurfaceFS()
            .getVisibleRect());
        calculateNewCenter(diff, center, mp);
        editor.getFullScreenWindow().getZoomCommand().execute(new ZoomOption(newPct), center);
      } else {
        SwingUtilities.convertPointFromScreen(mp, editor.getSurfaceManager().getBookTableTopSurface());
        Point center = TableTopZoomCommand.getCenter(editor.getSurfaceManager().getBookTableTopSurface()
            .getVisibleRect());
        calculateNewCenter(diff, center, mp);
        editor.getTabletopZoomCommand().execute(new ZoomOption(newPct), center);
      }
    } else if ((pressedSurface instanceof StudyGuideSurface) || (pressedSurface.getPage().isStudyGuidePage())) {
      if (editor.isFullScreen()) {
        SwingUtilities.convertPointFromScreen(mp, editor.getSurfaceManager().getSgTableTopSurfaceFS());
        Point center = TableTopZoomCommand.getCenter(editor.getSurfaceManager().getSgTableTopSurfaceFS()
            .getVisibleRect());
        calculateNewCenter(diff, center, mp);
        // Study guide zooms pass only the new percentage to the zoom command.
        editor.getFullScreenWindow().getZoomCommand().execute(newPct);
      } else {
        SwingUtilities.convertPointFromScreen(mp, editor.getSurfaceManager().getSgTableTopSurface());
        Point center = TableTopZoomCommand.getCenter(editor.getSurfaceManager().getSgTableTopSurface()
            .getVisibleRect());
        calculateNewCenter(diff, center, mp);
        editor.getStudyGuidePanel().getZoomCommand().execute(newPct);
      }
    }
  }

  /**
   * Shifts center toward mp by (1 - diff) of their distance, then scales by 1/diff for the new
   * zoom, mutating center. For example, diff 0.909, center (500,400) and mp (610,400) give x: 500
   * + 10 = 510, then 561; y: 400 becomes 440.
   */
  public static void calculateNewCenter(float diff, Point center, Point mp) {
    float diff2 = 1.0f - diff;
    float xShift = (center.x - mp.x) * diff2;
    float yShift = (center.y - mp.y) * diff2;
    center.x = Math.round(center.x - xShift);
    center.y = Math.round(center.y - yShift);
    center.y = Math.round(center.y / diff);
    center.x = Math.round(center.x / diff);
  }

  /**
   * Ends a zoom drag. The band is reset first; releases within 5 pixels of the start on both axes,
   * or bands under 5 pixels on either side, leave the zoom as it was.
   */
  public void releaseZoom(MouseEvent me) {
    pressedSurface.getRubberBandManager().setMultipleSelection(false);
    pressedSurface.getRubberBandManager().reset();

    if (zoomStartPoint == null || (Math.abs(me.getPoint().x - zoomStartPoint.x) < 5)
        && (Math.abs(me.getPoint().y - zoomStartPoint.y) < 5)) {
      return;
    }

    Rectangle r = pressedSurface.getRubberBandManager().getMultipleSelectionRectangle();
    if (r.width < 5 || r.height < 5) {
      return;
    }

    if (editor.isFullScreen()) {
      Dimension displaySize = editor.getFullScreenWindow().getScroll().getSize();
      // For example, an 806x606 view and a 200x100 band give min(4, 6) = 4, capped to 2.55, minus
      // 0.05, so 2.5 (250%).
      double zoom = computeZoomFactor(displaySize, r.getSize());
      Point newCenter = new Point(r.x + r.width / 2, r.y + r.height / 2);
      SwingUtilities.convertPointToScreen(newCenter, pressedSurface);
      SwingUtilities.convertPointFromScreen(newCenter, editor.getSurfaceManager().getBookTableTopSurfaceFS());
      // The band center is scaled by new zoom over current zoom; at 1.0 going to 2.5, the point
      // (300,200) becomes (750,500).
      float ratio = (float) (zoom / pressedSurface.getZoomFactor());
      newCenter.x = Math.round(ratio * newCenter.x);
      newCenter.y = Math.round(ratio * newCenter.y);
      editor.getFullScreenWindow().getZoomCommand().execute(new ZoomOption((int) Math.round(zoom * 100)), newCenter);
    } else {
      Dimension displaySize = editor.getTableTopScrollPane().getSize();
      // Adjust for studyguide if pressedSurface is a StudyGuideSurface
      // or if the page is a StudyGuide page
      if (pressedSurface instanceof StudyGuideSurface || pressedSurface.getPage().isStudyGuidePage()) {
        displaySize = editor.getStudyGuidePanel().getStudyguideScrollPane().getSize();
      }
      double zoom = computeZoomFactor(displaySize, r.getSize());
      // Outside full screen the band zoom is never below 25%.
      zoom = Math.max(0.25, zoom);
      Point newCenter = new Point(r.x + r.width / 2, r.y + r.height / 2);
      SwingUtilities.convertPointToScreen(newCenter, pressedSurface);
      SwingUtilities.convertPointFromScreen(newCenter,
          (pressedSurface instanceof StudyGuideSurface || pressedSurface.getPage().isStudyGuidePage())
              ? editor.getSurfaceManager().getSgTableTopSurface()
              : editor.getSurfaceManager().getBookTableTopSurface());
      float ratio = (float) (zoom / pressedSurface.getZoomFactor());
      newCenter.x = Math.round(ratio * newCenter.x);
      newCenter.y = Math.round(ratio * newCenter.y);
      if (pressedSurface instanceof StudyGuideSurface || pressedSurface.getPage().isStudyGuidePage()) {
        editor.getStudyGuidePanel().getZoomCommand().execute(new ZoomOption(
            (int) Math.round(zoom * 100)), newCenter);
      } else {
        editor.getTabletopZoomCommand().execute(new ZoomOption((int) Math.round(zoom * 100)), newCenter);
      }
    }

    zoomStartPoint = null;
  }

  /**
   * Fits the band inside the view less 6 pixels on each axis, takes the smaller of the two ratios,
   * caps it at 2.55 and subtracts 0.05, so the result is at most 2.5. Callers reject bands under 5
   * pixels first, so it never divides by zero.
   */
  protected static double computeZoomFactor(Dimension displaySize, Dimension rSize) {
    double widthZoomFactor = (double) (displaySize.width - 6) / rSize.width;
    double heightZoomFactor = (double) (displaySize.height - 6) / rSize.height;
    double fillFactor = Math.min(widthZoomFactor, heightZoomFactor);
    fillFactor = Math.min(fillFactor, 2.55);
    final double fudgeFactor = 0.05;
    return fillFactor - fudgeFactor;
  }

  /**
   * Links the pending item to the clicked item through an undoable edit, then clears the study
   * link tool; always returns true.
   */
  protected boolean studyLink(PageItemComponent pic) {
    PageItem linkableItem = editor.getStudyLinkManager().getLinkableItem();
    PageItem pageItem = pic.getPageItem();

    // A Thingy that belongs to a group is replaced by its group, so the link attaches to the whole
    // group.
    if (pageItem instanceof Thingy && ((Thingy) pageItem).getGroupThingy() != null) {
      pageItem = ((Thingy) pageItem).getGroupThingy();
    }

    StudyLinkEdit edit = new StudyLinkEdit(editor, linkableItem, pageItem, true);
    edit.doEdit();
    // The edit is applied first and then recorded on the active undo manager, so undo can reverse
    // the link.
    editor.getEditorUndoManager().getActiveManager().addEdit(edit);
    editor.getStudyLinkManager().resetTool();
    return true;
  }
}
