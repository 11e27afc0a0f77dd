package sb.ui.editor.zoom;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import sb.model.Booklet;
import sb.model.Idea;
import sb.model.PageItem;
import sb.model.Thingy;
import sb.ui.action.EditorRulerZoomCommand;
import sb.ui.action.TableTopCenterCommand;
import sb.ui.editor.BookZoomOption;
import sb.ui.editor.BookletState;
import sb.ui.editor.Editor;
import sb.ui.editor.patternview.PatternViewPane;
import sb.ui.surface.SelectionModel;
import sb.ui.surface.TableTopSurface;

/**
 * ZoomCommand for the TableTop view of the Editor
 */
public class TableTopZoomCommand extends ZoomCommand {
	// fields
	private SelectionInfo selectionInfo;

	// table top zoom factor in effect before the current layout zoom
	private float prevLayoutZoomFactor;

	// external references
	private final Editor editor;
	private final TableTopSurface tableTopSurface;
	private Point oldCenter;
	private EditorRulerZoomCommand horRuler;
	private EditorRulerZoomCommand verRuler;

	/**
	 * Constructor.
	 * 
	 * @param editor
	 *            instance
	 * @param tableTopSurface
	 *            surface to zoom
	 */
	public TableTopZoomCommand(Editor editor, TableTopSurface tableTopSurface) {
		this.editor = editor;
		this.tableTopSurface = tableTopSurface;
		setBookZoomOption(new BookZoomOption(editor.getTableTopScrollPane(),
				tableTopSurface));
		init();
	}

	/**
	 * Creates the zoom commands for the horizontal and vertical rulers.
	 */
	private void init() {
		horRuler = new EditorRulerZoomCommand(editor, editor
				.getHorizontalRuler());
		verRuler = new EditorRulerZoomCommand(editor, editor.getVerticalRuler());
	}

	@Override
	protected void processZoom() {
		editor.saveText();
		SelectionModel model = editor.getSelectionModel();
		// The selection is captured at the start, before saveText or any zoom step can change it.
		selectionInfo = new SelectionInfo(model, editor.getSurfaceManager()); // capture
																				// immediately
		if (editor.isLayoutView()) {
			processLayoutZoom();
		} else {
			processPatternZoom();
		}
	}

	/**
	 * Zooms the pattern view and activates the item selected in the outline.
	 */
	private void processPatternZoom() {
		JTree outlineEditorTree = editor.getOutlineEditorTree(true);
		PatternViewPane patternViewPanel = editor.getPatternViewPanel();
		patternViewPanel.setZoomFactor(getZoomEvent().getZoomOption()
				.getFactor());
		Object obj = null;
		if (outlineEditorTree.getSelectionPaths() != null) {
			// Only the first selected path is used when several outline nodes are selected.
			obj = ((DefaultMutableTreeNode) outlineEditorTree
					.getSelectionPaths()[0].getLastPathComponent())
					.getUserObject();
		}
		// Only Idea and Thingy objects are activated; any other user object leaves the active item
		// unchanged.
		if (obj != null && (obj instanceof Idea || obj instanceof Thingy)) {
			patternViewPanel.getModel().setActivePageItem((PageItem) obj);
		}

		patternViewPanel.render();
	}

	/**
	 * Zooms the table top and rulers, re-renders the active book and scrolls
	 * to the new center.
	 */
	private void processLayoutZoom() {
		// Remember the factor before the surface is rezoomed; convertPoint and getViewCenterPoint
		// divide by it to map old coordinates onto the new scale.
		prevLayoutZoomFactor = (float) tableTopSurface.getZoomFactor();
		// The selection is saved before zooming and restored after re-rendering, so this pair must
		// bracket the render steps.
		selectionInfo.save();

		zoomTableTop();
		processRulerZoom();
		if (editor.getActiveBook() != null) {
			Booklet content = editor.getActiveBook().getContent();
			BookletState contentState = editor.getBookState().getContentState();
			editor.getRenderer().render(content, contentState, tableTopSurface);
		}

		selectionInfo.restore();
		// Scrolling comes last so that it uses the resized and re-rendered surface.
		scrollToCenter();
	}

	private void scrollToCenter() {
		Point newCenter = getViewCenterPoint();
		TableTopCenterCommand.execute(editor, newCenter);
	}

	private void processRulerZoom() {
		horRuler.execute(getZoomEvent().getZoomOption());
		verRuler.execute(getZoomEvent().getZoomOption());
	}

	/**
	 * @param rect
	 * @return the center of the rectangle, rounded to whole units
	 */
	public static Point getCenter(Rectangle rect) {
		int oldCenterX = (int) Math.round(rect.getCenterX());
		int oldCenterY = (int) Math.round(rect.getCenterY());
		return new Point(oldCenterX, oldCenterY);
	}

	/**
	 * Sets the zoom factor in the tableTopSurface
	 */
	private void zoomTableTop() {
		// The old center is taken from the visible rectangle before the zoom factor changes,
		// because resize alters the visible area.
		oldCenter = getCenter(tableTopSurface.getVisibleRect());
		tableTopSurface.motifDirty();
		tableTopSurface.setZoomFactor(getZoomEvent().getZoomOption()
				.getFactor());
		tableTopSurface.resize();
		editor.getRenderer().renderTableTop(tableTopSurface);
	}

	/**
	 * Returns the logical point which will be the center of the visible view
	 * after the zoom.
	 * 
	 * @return
	 */
	public Point getViewCenterPoint() {
		Point newCenter;
		// Priority order: an explicit center from execute, then a centered option, then the
		// selection center, then the old view center.
		if (centerPoint != null) {
			newCenter = centerPoint;
		} else if (getZoomEvent().getZoomOption().isCentered()) {
			newCenter = tableTopSurface.getCenterPoint();
		} else if (selectionInfo != null
				&& selectionInfo.getCenterPoint() != null) {
			newCenter = selectionInfo.getCenterPoint();
			float zoom = (float) tableTopSurface.getZoomFactor();
			// Rescales a center from the previous factor to the current one, e.g. x=400 at 0.5
			// becomes 400 / 0.5 * 1.5 = 1200 at 1.5.
			newCenter.x = Math.round(newCenter.x / prevLayoutZoomFactor * zoom);
			newCenter.y = Math.round(newCenter.y / prevLayoutZoomFactor * zoom);
		} else {
			newCenter = convertPoint(oldCenter);
		}
		return newCenter;
	}

	/**
	 * @param oldPoint
	 * @return the point scaled from the previous to the new zoom factor
	 */
	private Point convertPoint(Point oldPoint) {
		float zoomFactor = (float) getZoomEvent().getZoomOption().getFactor();
		float scaleFactor = zoomFactor / prevLayoutZoomFactor;
		// For example, a point at 300 moving from 1.0 to 2.0 becomes 600.
		int newCenterX = Math.round(oldPoint.x * scaleFactor);
		int newCenterY = Math.round(oldPoint.y * scaleFactor);
		return new Point(newCenterX, newCenterY);
	}

}
