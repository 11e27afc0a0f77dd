/*
 * Turns mouse input on a page surface and its page item components into selection changes, rubber
 * band move or resize operations, drag-and-drop exports and context popups. mousePressed retargets
 * the event to the item component under the mouse, asks the border manager for the control point,
 * updates the selection and sets the rubber band mode. mouseDragged then either hands the drag to
 * the component's transfer handler or redraws the rubber band. mouseReleased finishes the rubber
 * band and settles selection changes held back until then. pressedPoint, relativePoint, dragging
 * and initiallySelected carry state from press to drag to release, so those calls must come in
 * that order. Subclasses decide editability and may restrict dragging.
 */
package sb.ui.surface;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.MouseInputAdapter;

import org.apache.log4j.Logger;

import sb.biz.DrmManager;
import sb.datatransfer.SurfaceTransferHandler;
import sb.editor.comp.GroupBox;
import sb.editor.comp.IdeaComponent;
import sb.editor.comp.ImageBox;
import sb.editor.comp.LineGraphicsBox;
import sb.editor.comp.MultimediaComponentBox;
import sb.editor.comp.PageItemComponent;
import sb.editor.comp.SurfaceComponent;
import sb.editor.comp.TextboxPane;
import sb.model.GroupThingy;
import sb.model.ImageThingy;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.ui.editor.EditorSurface;
import sb.ui.editor.PopupManager;
import sb.ui.textbox.Textbox;
import sb.ui.textbox.TextboxEditorPane;
import sb.util.Platform;
import sb.util.SBDocument;

public abstract class InteractionListener extends MouseInputAdapter
{
	protected final PopupManager popupManager;
	protected final SwingSurface surface;
	/**
	 * Set by mouseDragged when the drag stays in rubber band handling and cleared at the end of
	 * mouseReleased; handleMouseReleasedSelections reads it to tell a click from a drag.
	 */
	protected boolean dragging;
	/**
	 * Press offset from calculateRelativePoint, handed to a SurfaceTransferHandler when a drag
	 * export starts.
	 */
	protected Point relativePoint;
	/**
	 * Surface coordinates of the last left press; drag code looks up the owning item here rather
	 * than at the current pointer, so a drag keeps its item after the pointer leaves it.
	 */
	protected Point pressedPoint = new Point();
	/**
	 * Whether the pressed component was selected before the press changed the selection; a toggle
	 * release deselects the item only in that case, so a toggle press that just selected it is not
	 * undone.
	 */
	private boolean initiallySelected;
	/**
	 * While true, a plain release on a move point keeps the other selections instead of narrowing
	 * to the released item.
	 */
	protected boolean studyLinkPointPressed;
	/**
	 * Holds the press point in the pressed component's own coordinates and is cleared on release.
	 */
	protected Point lastDragPoint;

	protected InteractionListener(SwingSurface surface, PopupManager popupManager)
	{
		this.surface = surface;
		this.popupManager = popupManager;
	}

	public void mousePressed(MouseEvent event)
	{
		lastDragPoint = new Point(event.getPoint());
		Logger.getLogger("surface.click").debug(getClass() + ".mousePressed" + event.getPoint());
		// The border manager works in surface coordinates, so hit tests use this converted point.
		Point surfacePoint = SwingUtilities.convertPoint(event.getComponent(), event.getPoint(), surface);
		surface.setPastePoint(surfacePoint);
		SwingSurface.setFocusObject(surface);
		// Later tests use the retargeted event, whose component and point belong to the page item
		// component under the mouse.
		MouseEvent targetEvent = resourceGroupAndTextEditorEvents(event);
		// Control point convention: -1 means no handle, 0 the move area and values above 0 a
		// resize handle; these map to rubber band modes further down.
		int controlPoint = -1;
		Component comp = targetEvent.getComponent();
		PageItem pi = null;

		if (comp instanceof PageItemComponent)
		{
			pi = surface.getBorderManager().getPointOwner(surfacePoint);
			if (pi != null)
			{
				JComponent pic = (JComponent) surface.getPageItemComponent(pi);
				controlPoint = surface.getBorderManager().getControlPoint(pi, surfacePoint);
				// A press on a textbox inside a group ignores the group's handle, so the press
				// stays with the textbox member.
				if (pic instanceof GroupBox && comp instanceof Textbox)
				{
					controlPoint = -1;
				}
				if (pic != null && controlPoint >= 0)
				{
					// Pressing a resize handle from inside another textbox's editor pane gives
					// that textbox focus before the press moves to the owner's component.
					if (controlPoint > 0
						&& event.getSource() instanceof JEditorPane
						&& comp instanceof Textbox
						&& !comp.equals(pic))
					{
						comp.requestFocus();
					}
					comp = pic;
				}
			}
			PageItemComponent pic = (PageItemComponent) comp;
			// Recorded before any selection change so the release can tell whether this press
			// selected the item.
			initiallySelected = pic.isSelected();
			// A toggle press keeps selections from another page; a plain press clears them when
			// the item is on a different page.
			if (!isToggleEvent(event))
			{
				deselectIfNewSurface(pic);
			}
			// When no resize handle was hit, the selection is updated first and the control point
			// is found again from the retargeted point; idea components are always treated as
			// moved, never resized.
			if (controlPoint <= 0)
			{
				handleComponentSelection(targetEvent);
				pi = pic.getPageItem();
				Point p = new Point(targetEvent.getPoint());
				p = SwingUtilities.convertPoint(comp, p, surface);
				controlPoint = surface.getBorderManager().getControlPoint(pi, p);
				if (comp instanceof IdeaComponent)
				{
					controlPoint = 0;
				}
			}
			// If DrmManager rejects the current selections, -1 disables both move and resize.
			if (pi != null && !DrmManager.isEditable(surface.getSelectionModel().getSelections()))
			{
				controlPoint = -1;
			}
			// Stored on the surface, where startDrag and the drag cursor read it back.
			surface.setControlPoint(controlPoint);
		}
		else if (comp instanceof TextboxEditorPane)
		{
			// A press inside a textbox editor pane always starts in move mode, and unlike the
			// branch above it clears other-page selections even for toggle presses.
			PageItemComponent pic = ((TextboxPane) comp).getTextbox();
			initiallySelected = pic.isSelected();
			deselectIfNewSurface(pic);
			handleComponentSelection(targetEvent);
			pi = pic.getPageItem();
			controlPoint = 0;
		}
		else if (comp instanceof Surface)
		{
			pi = surface.getBorderManager().getPointOwner(event.getPoint());
			if (pi == null)
			{
				// A press on empty surface clears the selection and repaints either the
				// full-screen window or the editor, whichever is showing.
				if (surface.getSelectionModel().getSelections().size() > 0)
				{
					surface.getSelectionModel().deselectAll();
					if (surface instanceof EditorSurface)
					{
						Editor editor = ((EditorSurface) surface).getEditor();
						if (editor.isFullScreen())
						{
							editor.getFullScreenWindow().repaint();
						}
						else
						{
							editor.repaint();
						}
					}
				}
			}
			else
			{
				controlPoint = surface.getBorderManager().getControlPoint(pi, event.getPoint());
				handleComponentSelection(targetEvent);
			}
		}

		// Mode 2 resizes and mode 1 moves; both start from the selections as they stand after the
		// changes above, and -1 leaves the rubber band alone.
		if (pi != null && surface.isInteractionEnabled())
		{
			// detect whether resizing (2) or moving (1)
			if (controlPoint > 0)
			{
				surface.getRubberBandManager().init(surface.getSelectionModel().getSelections());
				surface.getRubberBandManager().setMode(2);
			}
			else if (controlPoint == 0)
			{
				surface.getRubberBandManager().init(surface.getSelectionModel().getSelections());
				surface.getRubberBandManager().setMode(1);
			}
		}

		// Popups are checked on both press and release because platforms differ in which event
		// reports the popup trigger.
		if (targetEvent.isPopupTrigger())
		{
			Component c = targetEvent.getComponent();
			if (pi != null)
			{
				// The popup is shown on the item's component, not on a child that received the
				// event.
				c = (Component) surface.getPageItemComponent(pi);
			}
			processPopup(c, targetEvent.getPoint());
		}
		else if (SwingUtilities.isLeftMouseButton(targetEvent))
		{
			mouseLeftPressed(targetEvent);
		}
	}


	public void mouseReleased(MouseEvent event)
	{
		lastDragPoint = null;
		Logger.getLogger("surface.click").debug("InteractionListener.mouseReleased " + surface);
		MouseEvent targetEvent = resourceGroupAndTextEditorEvents(event);
		// The rubber band is finished before the selection changes, using mouseOnMovePoint as set
		// during the drag.
		int mp = surface.getRubberBandManager().getMarginControlPoint();
		surface.getRubberBandManager().finish(surface.mouseOnMovePoint, surface.isUndoable(), mp);
		surface.mouseReleased(targetEvent);
		if (targetEvent.isPopupTrigger())
		{
			processPopup(getPageItemUnderMouseComponent(targetEvent), targetEvent.getPoint());
		}
		else if (SwingUtilities.isLeftMouseButton(targetEvent))
		{
			handleMouseReleasedSelections(targetEvent);
		}
		// Cleared only after handleMouseReleasedSelections, which needs the drag state.
		dragging = false;
	}
	public void mouseClicked(MouseEvent event)
	{
		Logger.getLogger("surface.click").debug("InteractionListener.mouseClicked: " + event.getPoint());
		MouseEvent targetEvent = resourceGroupAndTextEditorEvents(event);
		Component comp = getPageItemUnderMouseComponent(targetEvent);
		if (comp instanceof TableTopSurface)
		{
			((TableTopSurface) comp).mouseClicked(targetEvent.getPoint());
		}
		// Right-button clicks that are not popup triggers still reach handlePlainClick, which
		// keeps them from componentClicked.
		if (!targetEvent.isPopupTrigger())
		{
			handlePlainClick(targetEvent);
		}
	}

	/**
	 * Narrowing a multi-selection waits until release so a press on one selected item can still
	 * drag them all. Example: three items selected, a plain press and release on one without
	 * dragging leaves only that one selected.
	 */
	private void handleMouseReleasedSelections(MouseEvent event)
	{
		Component comp = getPageItemUnderMouseComponent(event);
		if (comp instanceof PageItemComponent)
		{
			PageItemComponent pic = (PageItemComponent) comp;
			// handle multiple selection on mouse up if no drag
			if (!dragging && pic.isMovePoint(event.getPoint()))
			{
				if (isToggleEvent(event))
				{
					if (initiallySelected)
					{
						surface.getSelectionModel().deselect(pic.getPageItem());
					}
				}
				else if (!studyLinkPointPressed)
				{    // other selections are kept when a study link point was pressed
					surface.getSelectionModel().deselectAllExcluding(pic.getPageItem(), surface.getPage());
				}
			}
		}
	}

	public void mouseMoved(MouseEvent event)
	{
		surface.mouseMove(event);
	}

	/**
	 * Seeds the rubber band origin with the press point; startDrag later finds the dragged item at
	 * that origin.
	 */
	protected void mouseLeftPressed(MouseEvent event)
	{
		if (surface != null)
		{
			surface.mouseMove(event);
		}
		// get the point of where clicked last on the canvas
		Point surfacePoint = SwingUtilities.convertPoint(event.getComponent(), event.getPoint(), surface);
		relativePoint = calculateRelativePoint(event);
		pressedPoint = new Point(surfacePoint);
		if (surface != null)
		{
			surface.getRubberBandManager().setOriginalPoint(surfacePoint);
			surface.mouseLeftPressed(event, surfacePoint);
		}
	}

	protected static boolean isSelected(PageItemComponent pic, Point point)
	{
		return isSelected(pic, point, null);
	}

	/**
	 * For a textbox, a point inside the text pane counts as selected only in edit state, and a
	 * point outside it only when not editing; with more than one selection the plain selected
	 * state wins so the whole group drags. Example: a selected textbox in edit state, pressed on
	 * its border, gives false.
	 */
	protected static boolean isSelected(PageItemComponent pic, Point point, List<PageItem> selections)
	{
		if (pic instanceof Textbox)
		{
			Textbox textbox = (Textbox) pic;
			if (isTextPanePoint(textbox, point))
			{
				if (selections != null && selections.size() > 1)
				{
					// if multiple selections return selected so whole thing will be dragged
					return pic.isSelected();
				}
				return pic.isSelected() && textbox.isEditState();
			}
			return pic.isSelected() && !textbox.isEditState();
		}
		return pic.isSelected();
	}

	/**
	 * The target is the component under the mouse, overridden by a PageItemComponent source (its
	 * point converted to the parent's coordinates for the border lookup) or by a TextboxPane's
	 * textbox.
	 */
	protected void handleComponentSelection(MouseEvent event)
	{
		PageItemComponent pic = null;
		if (getPageItemUnderMouseComponent(event) instanceof PageItemComponent)
		{
			pic = (PageItemComponent) getPageItemUnderMouseComponent(event);
		}
		Point p = new Point(event.getPoint());
		if (event.getSource() instanceof PageItemComponent)
		{
			pic = (PageItemComponent) event.getSource();
			p = SwingUtilities.convertPoint((Component) pic, p, ((Component) pic).getParent());
		}
		else if (event.getSource() instanceof TextboxPane)
		{
			pic = ((TextboxPane) event.getSource()).getTextbox();
		}
		SelectionModel selectionModel = surface.getSelectionModel();
		if (pic != null)
		{
			int cp = surface.getBorderManager().getControlPoint(pic.getPageItem(), p);
			if (pic instanceof Textbox)
			{
				Textbox tb = (Textbox) pic;
				// A press on the one selected textbox leaves the selection as it is; on the move
				// area from outside the editor pane, focus moves to the parent so the text pane
				// stops holding it.
				if (selectionModel.size() == 1 && isSelected(pic, event.getPoint()))
				{
					if (tb.getTextPane().hasFocus()
						&& cp == 0
						&& !(event.getSource() instanceof JEditorPane))
					{
						((Component) pic).getParent().requestFocus();
					}
					return;
				}
				// Selecting a textbox by its move area from an empty selection also takes focus
				// away from the textbox.
				if (cp == 0 && selectionModel.size() == 0)
				{
					((Component) pic).getParent().requestFocus();
				}
			}
			// An item already selected changes state only on a toggle press over its move area or
			// a left press on a line box; an unselected item always goes through
			// handleSelectionState.
			if (isSelected(pic, event.getPoint(), selectionModel.getSelections()))
			{
				if (cp == 0 && isToggleEvent(event))
				{
					handleSelectionState(pic, event);
				}
				else if (cp == 0 && pic instanceof LineGraphicsBox && SwingUtilities.isLeftMouseButton(event))
				{
					// clear out selections when clicking on OR moving an editable line component
					handleSelectionState(pic, event);
				}
			}
			else
			{
				handleSelectionState(pic, event);
			}
		}
	}

	/**
	 * Decides whether to toggle, add or replace the selection for one item, and whether it opens
	 * in text edit state.
	 */
	protected void handleSelectionState(PageItemComponent ic, MouseEvent me)
	{
		SelectionModel selectionModel = surface.getSelectionModel();
		// if this is a textthingy then edit it...
		boolean editState = ic instanceof Textbox
			&& isTextPanePoint((PageItemComponent) getPageItemUnderMouseComponent(me), me.getPoint());
		// if this is a pi we can edit/select...	
		boolean needSelect = true;
		PageItem pageItem = ic.getPageItem();
		if (pageItem.getBook() != null)
		{
			// Items in a book that DrmManager reports as not editable are never selected here,
			// though they can still be deselected.
			needSelect = DrmManager.isEditable(pageItem.getBook());
		}
		// a line box is only selected when the point is on its line; otherwise it is deselected
		if (ic instanceof LineGraphicsBox)
		{
			LineGraphicsBox line = (LineGraphicsBox) ic;
			if (!line.isOnLine(me.getPoint()))
			{
				if (line.isSelected())
				{
					selectionModel.deselect(line.getPageItem());
				}
				needSelect = false;
			}
		}

		// Toggle presses on a repeating thingy can select it in edit state; other items simply
		// flip their selection.
		if (isToggleEvent(me))
		{
			// if this is a repeating thingy then allow editing and selecting simultaneously
			boolean repeated = pageItem instanceof Thingy && ((Thingy) pageItem).isRepeating();
			if (repeated)
			{
				if (isSelected(ic, me.getPoint(), selectionModel.getSelections()))
				{
					selectionModel.toggleSelect(pageItem, surface.getPage());
				}
				else if (needSelect)
				{
					selectionModel.select(pageItem, surface.getPage(), editState);
				}
			}
			else
			{
				selectionModel.toggleSelect(pageItem, surface.getPage());
			}
		}
		else
		{
			// Events stay disabled while the other items are cleared and this one is selected, and
			// are turned back on after both steps.
			selectionModel.setDisableEvents(true);
			selectionModel.deselectAllExcluding(pageItem, surface.getPage());
			if (!surface.isInteractionEnabled())
			{
				// When the surface disallows interaction the item is selected without edit state.
				editState = false;
			}
			if (needSelect)
			{
				selectionModel.select(pageItem, surface.getPage(), editState);
			}
			selectionModel.setDisableEvents(false);
		}
	}

	/**
	 * The point must be in the textbox's own coordinates; the lower edges are exclusive and the
	 * upper ones inclusive, so with width 100 the x value 0 fails and 100 passes.
	 */
	protected static boolean isTextPanePoint(SurfaceComponent comp, Point point)
	{
		return comp instanceof Textbox
			&& comp.getWidth() >= point.x
			&& comp.getHeight() >= point.y
			&& point.x > 0
			&& point.y > 0;
	}

	/**
	 * Retargets the event: into a Textbox member of a group box when one lies at the point, to the
	 * Textbox behind a TextboxPane, or to any other page item component under the mouse; otherwise
	 * the event is returned as is.
	 */
	protected MouseEvent resourceGroupAndTextEditorEvents(MouseEvent event)
	{
		Component underMouseComponent = getPageItemUnderMouseComponent(event);
		if (underMouseComponent instanceof GroupBox)
		{
			Component member = event.getComponent().getComponentAt(event.getPoint());
			if (member instanceof Textbox)
			{
				return SwingUtilities.convertMouseEvent(event.getComponent(), event, member);
			}
		}
		else if (underMouseComponent instanceof TextboxPane)
		{
			Textbox textbox = ((TextboxPane) underMouseComponent).getTextbox();
			return SwingUtilities.convertMouseEvent(event.getComponent(), event, textbox);
		}
		else if (underMouseComponent instanceof PageItemComponent)
		{
			return SwingUtilities.convertMouseEvent(event.getComponent(), event, underMouseComponent);
		}
		return event;
	}

	private static boolean maintainCenter(InputEvent event)
	{
		return event.isControlDown();
	}

	/**
	 * Images follow their own preserve-aspect flag whatever the modifiers, idea and multimedia
	 * components never keep aspect, and other components keep it while Shift is down; on an editor
	 * surface the item is looked up at the press point.
	 */
	private boolean maintainAspect(MouseEvent event)
	{
		Component comp = getPageItemUnderMouseComponent(event);
		boolean maintainAspect = false;
		if (comp instanceof ImageBox)
		{
			ImageThingy th = ((ImageBox) comp).getImageThingy();
			maintainAspect = th.isPreserveAspectRatio();
		}
		else if (comp instanceof IdeaComponent
			|| comp instanceof MultimediaComponentBox)
		{
			// do nothing
		}
		else if (comp instanceof EditorSurface)
		{
			PageItem pi = surface.getBorderManager().getPointOwner(pressedPoint);
			if (pi instanceof ImageThingy)
			{
				maintainAspect = ((ImageThingy) pi).isPreserveAspectRatio();
			}
			else if (event.isShiftDown())
			{
				maintainAspect = true;
			}
		}
		else if (event.isShiftDown())
		{
			maintainAspect = true;
		}
		return maintainAspect;
	}

	public void mouseDragged(MouseEvent event)
	{
		// do not drag for other mouse button e.g. middle and right
		if (!SwingUtilities.isLeftMouseButton(event))
		{
			return;
		}
		Logger.getLogger("surface.drag").debug(getClass() + "mouseDragged");
		// in move mode (1) the drag is handed to the transfer handler
		if (isComponentDraggable(event)
			&& surface.getRubberBandManager().getMode() == 1)
		{
			startDrag(event);
			return;
		}

		dragging = true;
		// With nothing selected the drag is only passed on as a mouse move.
		if (surface.getSelectionModel().size() == 0)
		{
			surface.mouseMove(event);
		}
		else
		{
			PageItem compPi = surface.getBorderManager().getPointOwner(pressedPoint);
			Component comp = (Component) surface.getPageItemComponent(compPi);
			// Dragging stops when the pressed item has no page item component or DrmManager
			// rejects it.
			if (!(comp instanceof PageItemComponent)
				|| !DrmManager.isEditable(((PageItemComponent) comp).getPageItem()))
			{
				dragging = false;
				return;
			}
			Point surfacePoint = SwingUtilities.convertPoint(event.getComponent(), event.getPoint(), surface);
			if (event.getComponent() == surface)
			{
				surfacePoint = event.getPoint();
			}
			boolean maintainCenter = maintainCenter(event);
			boolean maintainAspect = maintainAspect(event);
			// Ctrl keeps the center fixed and the aspect rule comes from maintainAspect; both are
			// folded into one rubber band operation.
			int operation = RubberBandManager.getOperation(maintainAspect, maintainCenter);
			if (comp instanceof LineGraphicsBox
				&& maintainAspect)
			{
				surface.getRubberBandManager().redraw(surfacePoint, 4);
			}

			surface.getRubberBandManager().redraw(surfacePoint, operation);
			SurfaceCursor.setDragCursor(surface.getControlPoint(), comp, surface);
			// mouseOnMovePoint is raised when the pressed item has any control point (0 or above);
			// it is not lowered here and goes to finish on release.
			if (comp instanceof Surface)
			{
				if (comp instanceof SwingSurface)
				{
					SwingSurface surf = (SwingSurface) comp;
					PageItem pi = surf.getBorderManager().getPointOwner(event.getPoint());
					if (pi != null)
					{
						int cp = surf.getBorderManager().getControlPoint(pi, event.getPoint());
						if (cp >= 0)
						{
							surface.mouseOnMovePoint = true;
						}
					}
				}
			}
			else if (comp instanceof PageItemComponent)
			{
				PageItem pi = ((PageItemComponent) comp).getPageItem();
				if (pi != null)
				{
					int cp = surface.getBorderManager().getControlPoint(pi, pressedPoint);
					if (comp instanceof IdeaComponent)
					{
						cp = 0;
					}
					if (cp >= 0)
					{
						surface.mouseOnMovePoint = true;
					}
				}
			}
			else
			{
				surface.mouseOnMovePoint = true;
			}
		}
	}

	protected void handlePlainClick(MouseEvent event)
	{
		Logger.getLogger("surface").debug("ENTER: InteractionListener.processLeftMouseClick");
		boolean cntrl = event.isControlDown();
		boolean shift = event.isShiftDown();
		Component component = getPageItemUnderMouseComponent(event);
		if (component instanceof PageItemComponent)
		{
			PageItemComponent pic = (PageItemComponent) component;
			// Shift or Ctrl clicks skip plain single-click handling, such as textbox linking.
			if (!shift && !cntrl)
			{
				handlePlainSingleClick(pic);
			}
			// Group boxes pass the click on to their members instead of reporting it to the
			// surface.
			if (component instanceof GroupBox)
			{
				((GroupBox) component).redirectMouseClicked(event);
			}
			else
			{
				if (!SwingUtilities.isRightMouseButton(event))
				{
					surface.componentClicked(pic, cntrl, shift, event.getPoint());
				}
			}
		}
	}

	protected void deselectIfNewSurface(PageItemComponent component)
	{
		// clear existing thingy selection when selecting different object
		SelectionModel selectionModel = surface.getSelectionModel();
		if (selectionModel != null && component != null)
		{
			// Selections belong to one page, so picking an item on another page clears them.
			if (!component.getSurface().getPage().equals(selectionModel.getPage()))
			{
				selectionModel.deselectAll();
			}
		}
	}

	protected static void handlePlainSingleClick(PageItemComponent component)
	{
		if (component instanceof Textbox)
		{
			Textbox tb = ((Textbox) component);
			// While Textbox.linkFlag is set, a plain click links the clicked textbox with the one
			// from Textbox.getTemptextbox().
			if (Textbox.linkFlag)
			{
				tb.link(Textbox.getTemptextbox());
			}
		}
	}

	private static Component getComponentAt(Component c, Point surfacePoint)
	{
		return SwingUtilities.getDeepestComponentAt(c, surfacePoint.x, surfacePoint.y);
	}

	protected void processPopup(Component component, Point point)
	{
		// Three popup targets: the surface itself, an overlay glass panel (resolved to the surface
		// beneath the point, with the point converted into it) or an item component.
		if (component instanceof Surface)
		{
			setPastePoint(component, point);
			noSelectionsPopup((Surface) component, point);
		}
		else if (component instanceof OverlayPanel.GlassPanel)
		{
			OverlayPanel.GlassPanel glass = (OverlayPanel.GlassPanel) component;
			Surface pressedSurface = SwingSurface.getSurfaceForComponent(getComponentAt(glass.getContainer(), point));
			Point p = new Point(point);
			p = SwingUtilities.convertPoint(glass.getContainer(), p, (Component) pressedSurface);
			noSelectionsPopup(pressedSurface, p);
		}
		else
		{
			PageItemComponent pic = null;
			if (component instanceof PageItemComponent)
			{
				pic = (PageItemComponent) component;
			}
			else if (component instanceof TextboxEditorPane)
			{
				pic = ((TextboxPane) component).getTextbox();
			}
			if (pic != null && pic.getSurface() != null)
			{
				// The paste point sits 10 pixels right of and below the click, so a click at (100,
				// 50) pastes at (110, 60).
				pic.getSurface().setPastePoint(new Point(point.x + 10, point.y + 10));
			}
			JPopupMenu popup = getComponentPopup(pic, point);
			if (popup != null)
			{
				popup.show(component, point.x, point.y);
			}
		}
	}

	protected JPopupMenu getComponentPopup(PageItemComponent pic, Point point)
	{
		// The popup depends on the selection count: none gives the page popup, one gives an item
		// or text popup, and more gives a popup for all selected thingies.
		int size = surface.getSelectionModel().size();
		if (size > 0)
		{
			if (size == 1)
			{
				return getSingleSelectionPopup(pic, point);
			}
			Collection<Thingy> pageItems = surface.getSelectionModel().getThingies();
			return popupManager.getMultipleSelectionsPopup(pageItems);
		}
		return popupManager.getPagePopup(pic.getPageItem().getBook());
	}

	protected JPopupMenu getSingleSelectionPopup(PageItemComponent pic, Point point)
	{
		// Only a textbox can pass isTextPanePoint, so the cast holds.
		if (isTextPanePoint(pic, point))
		{
			return getTextPanePopup((Textbox) pic);
		}
		else
		{
			return getPageItemComponentPopup(pic.getPageItem());
		}
	}

	protected JPopupMenu getTextPanePopup(Textbox textbox)
	{
		boolean wl = false;
		boolean kw = false;
		boolean pn = false;
		String selectedText = textbox.getSelectedText();
		// The flags are checked only for a non-blank selection in a textbox that has a book;
		// otherwise all three stay false. A weblink or keyword flag needs both the book to
		// recognize the text and the selection start to lie inside such an element; page numbering
		// looks at the caret.
		if (selectedText != null && selectedText.trim().length() > 0)
		{
			Selnovik selnovik = textbox.getTextThingy().getBook();
			if (selnovik != null)
			{
				SBDocument doc = textbox.getDocument();
				wl = selnovik.isWeblink(selectedText)
					&& doc.isInsideWeblink(textbox.getSelectionStart());
				kw = selnovik.isKeyword(selectedText)
					&& doc.isInsideKeyword(textbox.getSelectionStart());
				pn = doc.getPageNumberingElement(textbox.getCaretPosition()) != null;
			}
		}
		return getTextPanePopup(textbox, wl, kw, pn);
	}

	protected JPopupMenu getTextPanePopup(Textbox textbox, boolean wl, boolean kw, boolean pn)
	{
		boolean editable = isEditable(textbox.getPageItem());
		// Without selected text the plain text popup is used and the three flags are ignored.
		if (textbox.getSelectedText() == null)
		{
			return popupManager.getTextPopup(textbox.getTextThingy(), editable, false);
		}
		return popupManager.getHilightedTextPopup(textbox.getTextThingy(), wl, kw, pn, editable, false);
	}

	/**
	 * Lets each subclass decide whether popups offer editing actions for an item.
	 */
	protected abstract boolean isEditable(PageItem pageItem);
	
	protected JPopupMenu getPageItemComponentPopup(PageItem pageItem)
	{
		// Editing actions need both an interactive surface and the subclass's approval.
		boolean editable = surface.isInteractionEnabled() && isEditable(pageItem);
		return popupManager.getPopup(pageItem, editable, false);
	}

	protected void noSelectionsPopup(Surface surface, Point point)
	{
		JPopupMenu popup = popupManager.getPagePopup(surface.getPage().getBook());
		if (popup != null)
		{
			popup.show((Component) surface, point.x, point.y);
		}
	}

	private static void setPastePoint(Component component, Point point)
	{
		if (component instanceof Surface)
		{
			((Surface) component).setPastePoint(new Point(point));
		}
		else if (component instanceof SurfaceComponent)
		{
			((SurfaceComponent) component).getSurface().setPastePoint(new Point(point));
		}
	}

	protected void startDrag(InputEvent event)
	{
		Logger.getLogger("surface.drag").debug(getClass() + ".startDrag");
		// Ctrl turns the drag into a copy; otherwise the items move.
		int action = event.isControlDown() ? TransferHandler.COPY : TransferHandler.MOVE;
		surface.getRubberBandManager().clearShapes();
		JComponent comp = (JComponent) event.getSource();

		// The component to export is the one owning the rubber band origin set at press time,
		// falling back to the event source.
		PageItem pi = surface.getBorderManager().getPointOwner(surface.getRubberBandManager().getOriginalPoint());
		if (pi != null)
		{
			comp = (JComponent) surface.getPageItemComponent(pi);
		}
		if (comp == null)
		{
			return;
		}
		// With no control point stored at press time, text items and groups pressed through a text
		// pane are not exported.
		if (surface.getControlPoint() == -1 && (pi instanceof TextThingy || (pi instanceof GroupThingy && event.getComponent() instanceof TextboxPane)))
		{
			return;
		}
		TransferHandler handler = comp.getTransferHandler();
		if (handler != null)
		{
			if (handler instanceof SurfaceTransferHandler)
			{
				SurfaceTransferHandler surfaceTransferHandler = (SurfaceTransferHandler) handler;
				// The handler receives the press offset so it knows where the pointer sat inside
				// the dragged items.
				surfaceTransferHandler.setRelativePoint(relativePoint);
			}
			handler.exportAsDrag(comp, event, action);
		}
	}

	/**
	 * Hook that lets subclasses stop move-mode drags from being exported.
	 */
	protected boolean isComponentDraggable(MouseEvent e)
	{
		return true;
	}

	/**
	 * With several selections the offset is measured from the top-left of the union of their
	 * bounds. Example: union x 20, component x 50, event x 5 gives x 35. The result is null when
	 * the event source is none of the selected components, and the event point when no selected
	 * item has a component.
	 */
	protected Point calculateRelativePoint(MouseEvent me)
	{
		Point result = null;
		SelectionModel selectionModel = surface.getSelectionModel();
		if (selectionModel.size() > 1)
		{
			Rectangle bounds = null;
			List<PageItem> selection = selectionModel.getSelections();
			for (int i = 0; i < selection.size(); i++)
			{
				PageItem pageItem = selection.get(i);
				Component component = (Component) surface.getPageItemComponent(pageItem);
				if (component != null)
				{
					if (bounds == null)
					{
						bounds = new Rectangle(component.getBounds());
					}
					else
					{
						bounds.add(component.getBounds());
					}
				}
			}
			if (bounds != null)
			{
				for (int i = 0; i < selection.size(); i++)
				{
					PageItem pageItem = selection.get(i);
					PageItemComponent component = surface.getPageItemComponent(pageItem);
					if (component == me.getSource())
					{
						int x = Math.abs(bounds.x - component.getX()) + me.getPoint().x;
						int y = Math.abs(bounds.y - component.getY()) + me.getPoint().y;
						result = new Point(x, y);
						return result;
					}
				}
				return result;
			}
			result = me.getPoint();
		}
		else
		{
			result = me.getPoint();
		}
		return result;
	}

	public Component getPageItemUnderMouseComponent(MouseEvent e)
	{
		return getPageItemUnderMouseComponent(e, surface);
	}

	/**
	 * For a PageItemComponent source, a textbox belonging to the group at the point wins, then the
	 * owner's component when the point is on one of its control points, else the event component.
	 * A TextboxPane source is returned itself; any other source yields the owner's component or
	 * the event component.
	 */
	public static Component getPageItemUnderMouseComponent(MouseEvent e, SwingSurface surface)
	{
		Component comp = e.getComponent();
		Point point = SwingUtilities.convertPoint(comp, e.getPoint(), surface);
		if (e.getSource() instanceof PageItemComponent)
		{
			PageItem pi = surface.getBorderManager().getPointOwner(point);
			if (pi != null)
			{
				JComponent pic = (JComponent) surface.getPageItemComponent(pi);
				if (pi instanceof GroupThingy && comp instanceof Textbox)
				{
					TextThingy tbThingy = ((Textbox) comp).getTextThingy();
					for (TextThingy th : ((GroupThingy) pi).getAllTextThingies())
					{
						if (th.equals(tbThingy))
						{
							return comp;
						}
					}
				}
				int controlPoint = surface.getBorderManager().getControlPoint(pi, point);
				if (pic != null && controlPoint >= 0)
				{
					comp = pic;
				}
			}
			return comp;
		}
		else if (e.getSource() instanceof TextboxPane)
		{
			return (Component) e.getSource();
		}
		else
		{
			PageItem pi = surface.getBorderManager().getPointOwner(point);
			if (pi != null && surface.getPageItemComponent(pi) != null)
			{
				return (Component) surface.getPageItemComponent(pi);
			}
			if (e.getSource() instanceof TextboxPane)
			{
				return (Component) e.getSource();
			}
			return e.getComponent();
		}
	}

	public Point getRelativePoint()
	{
		return relativePoint;
	}

	public boolean isDragging()
	{
		return dragging;
	}

	protected static boolean isToggleEvent(MouseEvent event)
	{
		// On release inside a textbox with selected text, modifiers apply to the text, so this is
		// not a toggle.
		if(event.getComponent() instanceof Textbox && event.getID()==MouseEvent.MOUSE_RELEASED){
			Textbox textBox=(Textbox)event.getComponent();
			// if there's selected text in a textbox the shortcut should only apply to the textbox
			if((textBox.getSelectedText()!=null) && (textBox.getSelectedText().length()>0)){
				return false;
			}
		}
		// Shift always toggles; the other modifier is Meta on Mac, where a popup trigger does not
		// count, and Ctrl elsewhere.
		return(event.isShiftDown()|| (Platform.isMac()?(event.isMetaDown()&&!event.isPopupTrigger()):event.isControlDown()));
	}
}
