/*
 * Base Swing editing surface that connects page rendering to the editor. It installs
 * editor-specific rubber-band, border and link managers, drag-and-drop handling and key bindings,
 * and routes mouse presses to link navigation, textbox scroll marks or plain surface presses.
 * DrmManager and Permissions decide what is editable, which surfaces are restricted, and whether
 * cursors change. handlePositionUI drives ruler and status bar updates. A surface built with a
 * null editor gets null popup and selection managers and no managers, transfer handling or key
 * bindings. Most other methods dereference the editor and expect it to be set.
 */
package sb.ui.editor;

import java.awt.Component;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sb.biz.DrmManager;
import sb.biz.Permissions;
import sb.datatransfer.BasicSBDropHandler;
import sb.datatransfer.SBTransferHandler;
import sb.editor.comp.AbstractPageItemComponent;
import sb.editor.comp.LineGraphicsBox;
import sb.editor.comp.PageItemComponent;
import sb.model.BookletType;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.ui.Ruler;
import sb.ui.action.ArrowKeyPressed;
import sb.ui.surface.DefaultLinkManager;
import sb.ui.surface.InteractionListener;
import sb.ui.surface.SurfaceCursor;
import sb.ui.surface.SurfaceLinkManager;
import sb.ui.surface.SurfaceManager;
import sb.ui.surface.SwingSurface;
import sb.ui.textbox.Textbox;
import sb.ui.textbox.TextboxEditorPane;

public abstract class EditorSurface extends SwingSurface {
	
	private boolean showBleed = false;
	private boolean showEntireCover = false;
	
	protected final Editor editor;
	private ArrowKeyPressed arrowKeyPressed;
	
	/**
	 * Backing field for the overridden link-manager accessors. The constructor sets it to a
	 * SurfaceLinkManager when an editor is present; otherwise it stays null.
	 */
	private DefaultLinkManager linkManager;
	
	protected EditorSurface(final Editor editor) {
		// The null-safe arguments let a surface be built without an editor, in which case the
		// super constructor receives null popup and selection managers.
		super(editor == null ? null : editor.getPopupManager(),
				editor == null ? null : editor.getSelectionModel());
		this.editor = editor;
		
		if (editor != null) {
			setRubberBandManager(new EditorRubberbandManager(editor, this));
			setBorderManager(new EditorBorderManager(this, editor));
			setLinkManager(new SurfaceLinkManager(editor, this));
			
			arrowKeyPressed = ArrowKeyPressed.getInstance(editor);
			// With drag-and-drop enabled, the surface uses the editor's surface transfer handler
			// and an SBDropTarget. Otherwise it installs a plain DropTarget that accepts only link
			// actions through a BasicSBDropHandler.
			if (editor.getTransferManager().isDnDEnabled()) {
				setTransferHandler(editor.getTransferManager().getSurfaceTransferHandler());
				setDropTarget(new SBTransferHandler.SBDropTarget(editor, this));
				
			} else {
				setTransferHandler(editor.getTransferManager().getSefTransferHandler());
				setDropTarget(new DropTarget(this, DnDConstants.ACTION_LINK, new BasicSBDropHandler(), true));
			}
			
			initKeyStrokes();
		}
	}
	
	@Override
	protected void surfaceLeftPressed(Component source, Point p) {
		super.surfaceLeftPressed(source, p);
		editor.setActiveTextbox(null);
		editor.getFindReplaceProcessor().setCurrContent(null);
	}
	
	@Override
	public void setPastePoint(Point p) {
		super.setPastePoint(p);
		editor.getPasteHandler().setPasteSurface(this);
	}
	
	@Override
	public int getMarginPoint(Point p) {
		if(editor.getEditorMenuBar().getBookMarginsMenuItem().isEnabled()) {
			return super.getMarginPoint(p);
		}
		else return -1;
	}
	
	protected void initKeyStrokes() {
		final InputMap focusedInputMap = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		final InputMap windowInputMap = getInputMap(WHEN_IN_FOCUSED_WINDOW);
		final ActionMap actionMap = getActionMap();
		
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0);
		focusedInputMap.put(ks, "MoveLeft");
		
		// Ctrl+Left shares the MoveLeft action name, and every arrow key is paired the same way,
		// so both variants run one handler.
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.CTRL_DOWN_MASK);
		focusedInputMap.put(ks, "MoveLeft");
		
		// Each arrow action resets the shared ArrowKeyPressed state, applies the key, records
		// undo, and only then lets the selection processor react to the moved items.
		actionMap.put("MoveLeft", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				arrowKeyPressed.resetState();
				arrowKeyPressed.processLeftKeyPress(e);
				arrowKeyPressed.handleUndo();
				editor.getSelectionProcessor().processSelectionChange();
			}
		});
		
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0);
		focusedInputMap.put(ks, "MoveRight");
		
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.CTRL_DOWN_MASK);
		focusedInputMap.put(ks, "MoveRight");
		
		actionMap.put("MoveRight", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				arrowKeyPressed.resetState();
				arrowKeyPressed.processRightKeyPress(e);
				arrowKeyPressed.handleUndo();
				editor.getSelectionProcessor().processSelectionChange();
			}
		});
		
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0);
		focusedInputMap.put(ks, "MoveUp");
		
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.CTRL_DOWN_MASK);
		focusedInputMap.put(ks, "MoveUp");
		
		actionMap.put("MoveUp", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				arrowKeyPressed.resetState();
				arrowKeyPressed.processUpKeyPress(e);
				arrowKeyPressed.handleUndo();
				editor.getSelectionProcessor().processSelectionChange();
			}
		});
		
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0);
		focusedInputMap.put(ks, "MoveDown");
		
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.CTRL_DOWN_MASK);
		focusedInputMap.put(ks, "MoveDown");
		
		actionMap.put("MoveDown", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				arrowKeyPressed.resetState();
				arrowKeyPressed.processDownKeyPress(e);
				arrowKeyPressed.handleUndo();
				editor.getSelectionProcessor().processSelectionChange();
			}
		});
		
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.CTRL_DOWN_MASK);
		focusedInputMap.put(ks, "center-justify");
		actionMap.put("center-justify", editor.getActionManager().getCenterAlign());
		
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_MASK);
		focusedInputMap.put(ks, "left-justify");
		actionMap.put("left-justify", editor.getActionManager().getLeftAlign());
		
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_MASK);
		focusedInputMap.put(ks, "right-justify");
		actionMap.put("right-justify", editor.getActionManager().getRightAlign());
		
		// Delete is registered in both the focused-ancestor and the focused-window maps, so it
		// reaches DeleteSelected even when focus is on another component in the same window.
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
		focusedInputMap.put(ks, "DeleteSelected");
		windowInputMap.put(ks, "DeleteSelected");
		if (editor != null) {
			actionMap.put("DeleteSelected", editor.getActionManager().getDeleteSelected());
		}
	}
	
	public SurfaceManager getSurfaceManager() {
		return editor.getSurfaceManager();
	}
	
	/**
	 * Full-screen mode updates only the full-screen window's two rulers. Otherwise it updates the
	 * editor's two rulers and the study guide panel's two rulers.
	 */
	public void updateRulers(Point eventPoint) {
		if (editor.isFullScreen()) {
			updateRuler(editor.getFullScreenWindow().getVerticalRuler(), eventPoint);
			updateRuler(editor.getFullScreenWindow().getHorizontalRuler(), eventPoint);
		} else {
			updateRuler(editor.getVerticalRuler(), eventPoint);
			updateRuler(editor.getHorizontalRuler(), eventPoint);
			updateRuler(editor.getStudyGuidePanel().getHorizontalRuler(), eventPoint);
			updateRuler(editor.getStudyGuidePanel().getVerticalRuler(), eventPoint);
		}
	}
	
	private static void updateRuler(Ruler ruler, Point eventPoint) {
		ruler.setEventPoint(eventPoint);
		ruler.repaint();
	}
	
	/**
	 * Rulers follow the event point only when a book is active and the relevant horizontal ruler
	 * is showing. They are also skipped when the source is a focused JEditorPane, for example
	 * while typing in a textbox. The status bar receives the press point and coordinates only when
	 * pressPoint is non-null.
	 */
	public void handlePositionUI(Component comp, Point eventPoint, Point pressPoint) {
		if (editor.getActiveBook() != null) {
			if (editor.isFullScreen() && editor.getFullScreenWindow().getHorizontalRuler().isShowing()) {
				if (!(comp instanceof JEditorPane) || !comp.hasFocus()) {
					updateRulers(eventPoint);
				}
			} else if (editor.getHorizontalRuler().isShowing()) {
				if (!(comp instanceof JEditorPane) || !comp.hasFocus()) {
					updateRulers(eventPoint);
				}
			}
		}
		
		if (pressPoint != null) {
			editor.getStatusBar().setPressedPoint(pressPoint);
			editor.getStatusBar().updateCoords(eventPoint, comp);
		}
	}
	
	@Override
	public DefaultLinkManager getLinkManager() {
		return linkManager;
	}
	
	@Override
	public void setLinkManager(final DefaultLinkManager linkManager) {
		this.linkManager = linkManager;
	}
	
	public Editor getEditor() {
		return editor;
	}
	
	public boolean isUndoable() {
		return true;
	}
	
	@Override
	public boolean isEditable(final PageItemComponent pic) {
		if (editor == null)
			return false;
		return Permissions.isBookEditingAllowed() && super.isEditable(pic);
	}
	
	@Override
	protected boolean isPageItemEditable(final PageItem pageItem) {
		return DrmManager.isEditable(pageItem);
	}
	
	/**
	 * True only when an editor exists and either the page's book is not editable under DRM or book
	 * editing is not permitted. A surface with no page passes a null book to the DRM check.
	 */
	public boolean isRestricted() {
		Selnovik selnovik = getPage() == null ? null : getPage().getBook();
		return editor != null && (!DrmManager.isEditable(selnovik) || !Permissions.isBookEditingAllowed());
	}
	
	public void processMargins(Point currentPoint, Point originalPoint, int marginControlPoint) {
	
	}
	
	@Override
	protected void mouseLeftPressed(final MouseEvent event, final Point p) {
		Logger.getLogger("surface").debug("ENTER: SwingSurface.mousePressed");
		
		final Component source = event.getComponent();
		if (source.equals(this)) {
			// A point owned by an item's border counts as a press on that item even though the
			// surface is the event source. Only when no owner is found, or no PageItemComponent
			// lies under the mouse, is it a plain surface press.
			PageItem pageItem = getBorderManager().getPointOwner(p);
			if (pageItem != null
					&& (InteractionListener.getPageItemUnderMouseComponent(event, this) instanceof PageItemComponent)) {
				PageItemComponent pic = (PageItemComponent) InteractionListener.getPageItemUnderMouseComponent(event, this);
				if (pic instanceof Textbox) {
					Textbox textBox = (Textbox) pic;
					int direction = textBox.checkMousePressForScrollMark(event.getPoint());
					if (getBorderManager().isPreLinkPoint(p, textBox.getTextThingy())) {
						editor.getPagesHandler().turn(textBox.getTextThingy().getLinkParent());
					} else if (getBorderManager().isNextLinkPoint(p, textBox.getTextThingy())) {
						editor.getPagesHandler().turn(textBox.getTextThingy().getLinkChild());
					} else if (getBorderManager().isStudyLinkPoint(p, textBox.getPageItem())) {
						navigateToStudyLink(pic);
					}
					
					// Only a positive direction scrolls. Zero or below leaves the textbox and the
					// timer untouched.
					if (direction > 0) {
						textBox.scrollForMousePress(direction);
						pressedTB = textBox;
						scrollTimer.start();
					}
				} else if (getBorderManager().isStudyLinkPoint(p, pageItem)) {
					navigateToStudyLink(pic);
				}
			} else {
				grabFocus();
				surfaceLeftPressed(source, p);
			}
		} else if (source instanceof Textbox) {
			Textbox textBox = (Textbox) source;
			int direction = textBox.checkMousePressForScrollMark(p);
			if (direction > 0) {
				textBox.scrollForMousePress(direction);
				// This branch also records pressedPoint from the raw event point.
				pressedPoint = event.getPoint();
				pressedTB = textBox;
				scrollTimer.start();
			}
			
			if (getBorderManager().isPreLinkPoint(p, textBox.getTextThingy())) {
				editor.getPagesHandler().turn(textBox.getTextThingy().getLinkParent());
			} else if (getBorderManager().isNextLinkPoint(p, textBox.getTextThingy())) {
				editor.getPagesHandler().turn(textBox.getTextThingy().getLinkChild());
			} else if (getBorderManager().isStudyLinkPoint(p, textBox.getPageItem())) {
				navigateToStudyLink(textBox);
			}
		} else if (source instanceof TextboxEditorPane) {
			surfaceLeftPressed(source, p);
		} else if (source instanceof PageItemComponent) {
			PageItemComponent pic = (PageItemComponent) source;
			if (getBorderManager().isStudyLinkPoint(p, pic.getPageItem())) {
				navigateToStudyLink(pic);
			}
			
			// For a line graphic, a press that misses the drawn line is handled like a press on
			// empty surface. A press on the line does nothing here.
			if (pic instanceof LineGraphicsBox) {
				if (!((LineGraphicsBox) pic).isOnLine(event.getPoint())) {
					grabFocus();
					surfaceLeftPressed(source, p);
				}
			}
		} else {
			grabFocus();
			surfaceLeftPressed(source, p);
		}
	}
	
	/**
	 * Does nothing when the item has no study link. Otherwise it turns to the linked item's page,
	 * then, on a later event-queue pass, selects the linked item and repaints the surfaces of both
	 * the target and the source item.
	 */
	protected void navigateToStudyLink(final PageItemComponent comp) {
		final PageItem pageItem = comp.getPageItem();
		final PageItem studyLink = pageItem.getStudyLink();
		
		if (studyLink != null) {
			// The page is looked up before turning, so the deferred selection call has it.
			final Page page = editor.getPagesHandler().getPageFor(studyLink);
			
			editor.getPagesHandler().turn(studyLink);
			
			// invokeLater runs this after events already queued, including any that the page turn
			// posted.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Selection events are disabled across the deselect and select and enabled
					// again afterwards.
					editor.getSelectionModel().setDisableEvents(true);
					editor.getSelectionModel().deselectAll();
					editor.getSelectionModel().select(studyLink, page, DrmManager.isEditable(studyLink));
					editor.getSelectionModel().setDisableEvents(false);
					
					AbstractPageItemComponent linkComp = (AbstractPageItemComponent) editor.getSurfaceManager()
							.getRenderedComponent(studyLink);
					if (linkComp != null) {
						((java.awt.Component) linkComp.getSurface()).repaint();
					}
					linkComp = (AbstractPageItemComponent) editor.getSurfaceManager().getRenderedComponent(pageItem);
					if (linkComp != null) {
						((java.awt.Component) linkComp.getSurface()).repaint();
					}
				}
			});
		}
	}
	
	@Override
	protected void mouseMovedSurface(final JComponent comp, final Point p) {
		super.mouseMovedSurface(comp, p);
		int mp = getMarginPoint(p);
		if (mp > 0 && !isRestricted()) {
			SurfaceCursor.setRectangleResizeCursors(mp, this);
		}
	}
	
	@Override
	protected void mouseMovedComponent(final JComponent comp, final Point point, final MouseEvent originalEvent) {
		if (isRestricted())
			return;
		comp.setCursor(null);
		if (editor.getStudyLinkManager().getLinkableItem() != null) {
			if (editor.getStudyLinkManager().isStudyLinkAllowed(comp)) {
				SurfaceCursor.setStudyLinkCursor(this);
			} else {
				SurfaceCursor.setInvalidCursor(this);
			}
		} else {
			super.mouseMovedComponent(comp, point, originalEvent);
		}
	}
	
	@Override
	public boolean toolPermitted() {
		if (editor.getStudyLinkManager().getLinkableItem() != null) {
			BookletType sourceType = editor.getStudyLinkManager().getLinkableItem().getBooklet().getType();
			Page targetPage = getPage();
			if (targetPage == null)
				return false;
			BookletType targetType = targetPage.getBooklet() == null ? null : targetPage.getBooklet().getType();
			
			return targetType != null && !sourceType.equals(targetType);
		} else {
			return super.toolPermitted();
		}
	}
	
	@Override
	protected boolean hasEditor() {
		return editor != null;
	}
	
	public boolean isShowBleed() {
		if (hasEditor() && editor.getActiveBook() != null) {
			editor.getActiveBook().getBookMetadata().getLayout().getType();
		}
		return showBleed;
	}
	
	public void setShowBleed(boolean showBleed) {
		this.showBleed = showBleed;
	}
	
	public boolean isShowEntireCover() {
		return showEntireCover;
	}
	
	public void setShowEntireCover(boolean showEntireCover) {
		this.showEntireCover = showEntireCover;
	}
}
