/*
 * Routes mouse input on the editor's surfaces to the editor's rulers, status bar, scroll panes and
 * toolbars, on top of the base interaction handling. A left press records the control point and
 * pressed point on the rulers; drags move the rulers' pointer, pan the table top when the press
 * was in the book drag area, and hand positioning to the editor surface; a release clears the
 * study-link flag and resets the toolbars. Full-screen mode sends ruler and scroll updates to the
 * full-screen window instead of the main layout. Separately, a Swing timer scrolls the table top
 * while the pointer stays in a narrow band at an edge of its visible area.
 */
package sb.ui.editor;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import sb.biz.DrmManager;
import sb.editor.comp.IdeaComponent;
import sb.editor.comp.PageItemComponent;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.ui.editor.tabpane.KeywordTabPane;
import sb.ui.editor.tabpane.WeblinkTabPane;
import sb.ui.surface.BookletPageSurface;
import sb.ui.surface.InteractionListener;
import sb.ui.surface.SelectionModel;
import sb.ui.surface.StudyGuideSurface;
import sb.ui.surface.Surface;
import sb.ui.surface.SwingSurface;
import sb.ui.surface.TableTopSurface;
import sb.util.Platform;

/**
 * Interaction listener
 * 
 */
public class EditorInteractionListener extends InteractionListener {
	/**
	 * Width in pixels of the band inside each edge of the table top's visible area that triggers
	 * automatic scrolling.
	 */
	public static final int SCROLL_AREA_WIDTH = 10;
	/**
	 * Pixels added to or subtracted from a scroll bar value on each automatic scroll tick.
	 */
	public static final int SCROLL_STEP = 25;

	protected final Editor editor;

	/**
	 * Non-null only while automatic scrolling runs; it is created in checkScrollArea and stopped
	 * and cleared there or in mouseExited.
	 */
	protected Timer scrollTimer;
	/**
	 * Edge code from getScrollArea: 7 left, 1 top, 3 right, 5 bottom, 0 none; the timer listener
	 * reads it on every tick.
	 */
	protected int scrollArea;
	/**
	 * Set when the timer starts; ticks scroll only once more than 300 ms have passed since then.
	 */
	protected long lastScrollTime;

	/**
	 * The surface must be a SwingSurface, because the base constructor receives it through a cast.
	 */
	public EditorInteractionListener(Surface surface, Editor editor) {
		super((SwingSurface) surface, editor.getPopupManager());
		this.editor = editor;
	}

	/**
	 * Resets the thingy and drawing toolbars on every mouse release
	 * 
	 * @param pe
	 *            mouse event details
	 */
	@Override
	public void mouseReleased(MouseEvent pe) {
		// The flag is cleared after the base handling, so a value set in mouseLeftPressed holds
		// for the whole press, drag and release.
		super.mouseReleased(pe);
		studyLinkPointPressed = false;

		editor.getThingyToolBar().reset();
		editor.getDrawingToolBar().reset();
	}

	/**
	 * Decides whether the selected items may be dragged. All selected items
	 * must be editable; on Mac the pointer must have moved far enough from the
	 * pressed point, elsewhere the pointer must be over another surface.
	 * 
	 * @param pe
	 *            mouse event details
	 * @return is event resolves into component dragging
	 */
	@Override
	protected boolean isComponentDraggable(MouseEvent pe) {
		// Needs both the component under the pointer and the one under the pointer's screen
		// position, to tell whether the drag has crossed onto another surface.
		Component comp = getPageItemUnderMouseComponent(pe);
		Point p = new Point(pe.getPoint());
		SwingUtilities.convertPointToScreen(p, (Component) pe.getSource());
		Component newComp;
		if (editor.isFullScreen()) {
			newComp = SwingUtilities.getDeepestComponentAt(editor
					.getFullScreenWindow().getRootPane(), p.x, p.y);
		} else {
			newComp = SwingUtilities.getDeepestComponentAt(editor
					.getRootPane(), p.x, p.y);
		}
		Surface originalSurface = SwingSurface.getSurfaceForComponent(comp), currentSurface = SwingSurface
				.getSurfaceForComponent(newComp);

		boolean allowed = false;
		// An empty selection leaves allowed false, so nothing is draggable; one non-editable item
		// also blocks the drag.
		if (editor.getSelectionModel().size() > 0) {
			allowed = true;
			for (PageItem pageItem: editor.getSelectionModel().getSelections()) {
				if (!isEditable(pageItem)) {
					allowed = false; break; }
			}
		}
		if (Platform.isMac()) {
			allowed = allowed && comp instanceof PageItemComponent;
			// The drag starts only when no press point is recorded or the pointer is more than 10
			// pixels from it; the item under the mouse must also be a page item component.
			return (pressedPoint == null || pressedPoint.distance(p) > 10)
					&& allowed;
		}
		return originalSurface != currentSurface
				&& allowed;
	}

	/**
	 * Move pointer
	 * 
	 * @param pe
	 *            mouse event details
	 */
	@Override
	public void mouseMoved(MouseEvent pe) {
		super.mouseMoved(pe);
		moveRulerMousePointer(pe);
	}

	/**
	 * Method moves the pointer in the rulers that allows to depict current
	 * pointer position. It applies to different surface kinds, like
	 * booklet/table top in layout view and study guide.
	 * 
	 * @param pe
	 *            mouse event details
	 */
	private void moveRulerMousePointer(MouseEvent pe) {
		// Without an active book no ruler or status bar is updated; other surface kinds are also
		// ignored.
		if (editor.getActiveBook() != null)
			if ((surface instanceof BookletPageSurface
					|| surface instanceof TableTopSurface) && editor.isLayoutView()) {
				if (editor.isFullScreen()) {
					editor.getFullScreenWindow().getHorizontalRuler()
							.mouseMoved(pe);
					editor.getFullScreenWindow().getVerticalRuler()
							.mouseMoved(pe);
				} else {
					editor.getHorizontalRuler().mouseMoved(pe);
					editor.getVerticalRuler().mouseMoved(pe);
				}
				editor.getStatusBar().mouseMoved(pe);
			} else if (surface instanceof StudyGuideSurface) {
				if (editor.isFullScreen()) {
					editor.getFullScreenWindow().getHorizontalRuler()
							.mouseMoved(pe);
					editor.getFullScreenWindow().getVerticalRuler().mouseMoved(
							pe);
				} else {
					editor.getStudyGuidePanel().getHorizontalRuler().mouseMoved(
							pe);
					editor.getStudyGuidePanel().getVerticalRuler().mouseMoved(
							pe);
				}
				editor.getStatusBar().mouseMoved(pe);
			}
	}

	@Override
	public void mouseDragged(MouseEvent pe) {
		Selnovik selnovik = editor.getActiveBook();
		Component comp = (Component) pe.getSource();
		// Skipped while a focused editor pane is the drag source, so selecting text there does not
		// move the rulers' pointer.
		if (!(comp instanceof JEditorPane) || !comp.hasFocus())
			moveRulerMousePointer(pe);
		Point newDragPoint = new Point(pe.getPoint());
		if (surface.isBookDragArea(pe.getComponent(), pressedPoint)) {
			// The shift is the previous drag point minus the current one, so moving the mouse left
			// by 10 (100 to 90) gives +10 and scrolls the view right by 10.
			int xShift = lastDragPoint == null ? 0 : lastDragPoint.x
					- pe.getPoint().x;
			int yShift = lastDragPoint == null ? 0 : lastDragPoint.y
					- pe.getPoint().y;
			int v;
			if (editor.isFullScreen()) {
				v = editor.getFullScreenWindow().getFSTableTopScroll()
						.getHorizontalScrollBar().getValue();
				v += xShift;
				editor.getFullScreenWindow().getFSTableTopScroll()
						.getHorizontalScrollBar().setValue(v);

				v = editor.getFullScreenWindow().getFSTableTopScroll()
						.getVerticalScrollBar().getValue();
				v += yShift;
				editor.getFullScreenWindow().getFSTableTopScroll()
						.getVerticalScrollBar().setValue(v);
			} else {
				v = editor.getTableTopScrollPane().getHorizontalScrollBar()
						.getValue();
				v += xShift;
				editor.getTableTopScrollPane().getHorizontalScrollBar()
						.setValue(v);

				v = editor.getTableTopScrollPane().getVerticalScrollBar()
						.getValue();
				v += yShift;
				editor.getTableTopScrollPane().getVerticalScrollBar().setValue(v);
			}
			// Adding the shift back gives the previous point again (90 + 10 = 100), so the next
			// drag's shift is measured from the same place the content was just scrolled by.
			newDragPoint.x += xShift;
			newDragPoint.y += yShift;
		}
		lastDragPoint = newDragPoint;
		// For a published book only the table top panning above happens; positioning and the base
		// drag handling are skipped unless the drag is on the table top surface.
		if (selnovik != null && selnovik.isPublished()
				&& !(SwingSurface.getSurfaceForComponent(comp) instanceof TableTopSurface)) {
			return;
		}

		// Adding the component's origin turns the event point into its parent's coordinates before
		// positioning.
		Point eventPoint = new Point(pe.getPoint());
		eventPoint.x += comp.getX();
		eventPoint.y += comp.getY();

		((EditorSurface) surface).handlePositionUI(pe.getComponent(),
				eventPoint, pressedPoint);

		// Runs last, after panning and positioning; the surface must be an EditorSurface for the
		// cast above.
		super.mouseDragged(pe);
	}

	/**
	 * Invoked when a left mouse button has been pressed on a component.
	 * <p>
	 * Stops any editing in the keyword and weblink tabs and passes the
	 * pressed control point and position to the rulers.
	 * </p>
	 * 
	 * @param pe
	 *            mouse event details
	 */
	@Override
	protected void mouseLeftPressed(MouseEvent pe) {
		// Ends any edit under way in the keyword and weblink tabs before the press is handled.
		KeywordTabPane keywordTabPane = editor.getEditorTabPane()
				.getKeywordPane();
		if (keywordTabPane.isEditing()) {
			keywordTabPane.editingStopped(null);
		}
		WeblinkTabPane webLinkTabPane = editor.getEditorTabPane()
				.getWeblinkPane();
		if (webLinkTabPane.isEditing()) {
			webLinkTabPane.editingStopped(null);
		}
		super.mouseLeftPressed(pe);

		Component comp = pe.getComponent();
		if (comp instanceof PageItemComponent && surface.isInteractionEnabled()) {
			PageItemComponent pic = (PageItemComponent) comp;
			Point p = new Point(pe.getPoint());
			// Page item points are converted to surface coordinates, because the border manager
			// checks control points there.
			p = SwingUtilities.convertPoint(comp, p, surface);
			studyLinkPointPressed = surface.getBorderManager().isStudyLinkPoint(
					p, pic.getPageItem());

			int cp = surface.getBorderManager().getControlPoint(
					pic.getPageItem(), p);
			if (comp instanceof IdeaComponent) {
				// Idea components always report control point 0 to the rulers.
				cp = 0;
			}
			// In full screen only the full-screen window's rulers are updated; otherwise the
			// layout and study guide rulers both get the values.
			if (editor.isFullScreen()) {
				editor.getFullScreenWindow().getHorizontalRuler()
						.setControlPoint(cp);
				editor.getFullScreenWindow().getVerticalRuler().setControlPoint(
						cp);

				editor.getFullScreenWindow().getHorizontalRuler()
						.setPressedPoint(p);
				editor.getFullScreenWindow().getVerticalRuler().setPressedPoint(
						p);
			} else {
				editor.getHorizontalRuler().setControlPoint(cp);
				editor.getVerticalRuler().setControlPoint(cp);
				editor.getStudyGuidePanel().getHorizontalRuler()
						.setControlPoint(cp);
				editor.getStudyGuidePanel().getVerticalRuler().setControlPoint(
						cp);

				editor.getHorizontalRuler().setPressedPoint(p);
				editor.getVerticalRuler().setPressedPoint(p);
				editor.getStudyGuidePanel().getHorizontalRuler()
						.setPressedPoint(p);
				editor.getStudyGuidePanel().getVerticalRuler().setPressedPoint(
						p);
			}
		} else if (comp instanceof EditorSurface) {
			EditorSurface targetSurface = (EditorSurface) comp;
			// A press on the surface itself asks the border manager which page item owns the
			// point; with no owner the control point is left unchanged and only the pressed point
			// is set.
			PageItem pi = targetSurface.getBorderManager().getPointOwner(
					pe.getPoint());
			if (pi != null) {
				int cp = targetSurface.getBorderManager().getControlPoint(pi,
						pe.getPoint());
				if (editor.isFullScreen()) {
					editor.getFullScreenWindow().getHorizontalRuler()
							.setControlPoint(cp);
					editor.getFullScreenWindow().getVerticalRuler()
							.setControlPoint(cp);
				} else {
					editor.getHorizontalRuler().setControlPoint(cp);
					editor.getVerticalRuler().setControlPoint(cp);
					editor.getStudyGuidePanel().getHorizontalRuler()
							.setControlPoint(cp);
					editor.getStudyGuidePanel().getVerticalRuler()
							.setControlPoint(cp);
				}
			}
			editor.getHorizontalRuler().setPressedPoint(pe.getPoint());
			editor.getVerticalRuler().setPressedPoint(pe.getPoint());
			editor.getStudyGuidePanel().getHorizontalRuler().setPressedPoint(
					pe.getPoint());
			editor.getStudyGuidePanel().getVerticalRuler().setPressedPoint(
					pe.getPoint());
		}
	}

	/**
	 * Check if pointer is inside scroll area and start or stop the scroll
	 * timer accordingly.
	 * 
	 * @param pe
	 *            mouse event details
	 */
	protected void checkScrollArea(MouseEvent pe) {
		// The timer is created only on entering an edge band and is reused while the pointer stays
		// in any band, so moving along an edge does not restart the delay.
		int area = getScrollArea(pe);
		if (area > 0) {
			if (scrollTimer == null) {
				scrollTimer = new Timer(100, new ScrollAreaListener());
				scrollTimer.setInitialDelay(100);
				scrollTimer.start();
				lastScrollTime = System.currentTimeMillis();
			}
		} else if (scrollTimer != null) {
			scrollTimer.stop();
			scrollTimer = null;
		}
		scrollArea = area;
	}

	/**
	 * Get cursor scroll area. When pointer is within specified area<br>
	 * <b>SCROLL_AREA_WIDTH</b> editor starts performing automatic scrolling
	 * under the pointer.
	 * 
	 * @param pe
	 *            mouse event details
	 * @return scroll area identifier
	 */
	protected int getScrollArea(MouseEvent pe) {
		Point p = new Point(pe.getPoint());
		// The point goes through screen coordinates so events from any component land in the table
		// top surface's coordinates.
		SwingUtilities.convertPointToScreen(p, pe.getComponent());
		SwingUtilities.convertPointFromScreen(p, editor.getSurfaceManager()
				.getBookTableTopSurface());

		Rectangle vRect = editor.getSurfaceManager().getBookTableTopSurface()
				.getVisibleRect();
		if (vRect.contains(p)) {
			// Bands are tested left, top, right, bottom, so a corner matches the earlier one: a
			// point at x 5, y 5 returns 7. With x 0 and width 500, x 495 exceeds 490 and gives 3.
			if (vRect.x + SCROLL_AREA_WIDTH > p.x) {
				return 7;
			} else if (vRect.y + SCROLL_AREA_WIDTH > p.y) {
				return 1;
			} else if (vRect.x + vRect.width - SCROLL_AREA_WIDTH < p.x) {
				return 3;
			} else if (vRect.y + vRect.height - SCROLL_AREA_WIDTH < p.y) {
				return 5;
			}
		}
		return 0;
	}

	/**
	 * When pointer leaves editor area all scroll should be ceased
	 * 
	 * @param pe
	 *            mouse event details
	 */
	@Override
	public void mouseExited(MouseEvent pe) {
		// Clearing the code and timer stops scrolling at once, even if a tick is already queued.
		scrollArea = 0;
		if (scrollTimer != null) {
			scrollTimer.stop();
			scrollTimer = null;
		}
	}

	/**
	 * Timer for scrolling TableTop
	 */
	protected class ScrollAreaListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Every tick after the delay scrolls again, since lastScrollTime is not updated here;
			// a horizontal value of 60 on the left edge becomes 35, 10, then 0.
			if (System.currentTimeMillis() - lastScrollTime > 300) {
				int v;
				if (scrollArea == 7) {
					v = editor.getTableTopScrollPane()
							.getHorizontalScrollBar().getValue();
					v = Math.max(0, v - SCROLL_STEP);
					editor.getTableTopScrollPane().getHorizontalScrollBar()
							.setValue(v);
				} else if (scrollArea == 3) {
					v = editor.getTableTopScrollPane()
							.getHorizontalScrollBar().getValue();

					// Scrolling toward the end is capped at the bar's maximum, scrolling back at
					// 0.
					v = Math.min(editor.getTableTopScrollPane()
							.getHorizontalScrollBar().getMaximum(), v
							+ SCROLL_STEP);
					editor.getTableTopScrollPane().getHorizontalScrollBar()
							.setValue(v);
				} else if (scrollArea == 1) {
					v = editor.getTableTopScrollPane().getVerticalScrollBar()
							.getValue();
					v = Math.max(0, v - SCROLL_STEP);
					editor.getTableTopScrollPane().getVerticalScrollBar()
							.setValue(v);
				} else if (scrollArea == 5) {
					v = editor.getTableTopScrollPane().getVerticalScrollBar()
							.getValue();

					v = Math.min(editor.getTableTopScrollPane()
							.getVerticalScrollBar().getMaximum(), v
							+ SCROLL_STEP);
					editor.getTableTopScrollPane().getVerticalScrollBar()
							.setValue(v);
				}
			}
		}
	}

	/**
	 * Repaints the surface showing the currently selected page before the
	 * selection is handled for a new surface.
	 * 
	 * @param comp
	 *            target component
	 */
	@Override
	protected void deselectIfNewSurface(PageItemComponent comp) {
		// Repaints the surface showing the page of the current selection, found through the
		// surface manager, before the base class handles the change.
		SelectionModel selectionModel = surface.getSelectionModel();
		if (selectionModel.getPage() != null) {
			Surface s = editor.getSurfaceManager().getSurfaceForPage(
					selectionModel.getPage());
			if (s != null)
				((Component) s).repaint();
		}
		super.deselectIfNewSurface(comp);
	}
	
	@Override
	protected boolean isEditable(PageItem pageItem) {
		// Editability comes from DrmManager, and isComponentDraggable also uses this check.
		return DrmManager.isEditable(pageItem);
	}
}
