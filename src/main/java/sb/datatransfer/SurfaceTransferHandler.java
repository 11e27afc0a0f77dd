/*
 * Runs Swing drag and drop and paste for the editor's page surfaces: dragging page items off a
 * surface, dropping them, and dropping outside data such as text, files and images. exportAsDrag
 * starts a drag, putting a hidden fake group box in place of a selection of several thingies.
 * canImport screens the offered flavors against the target surface. importData sends the drop to
 * an image, file, string, multi-item or single-item import by flavor. exportDone then deletes the
 * originals after a MOVE and wraps the cached undo edits into one drag-and-drop edit. The fields
 * hold one drag's state: importData must set dropedSurface and pageArea before any import runs,
 * and exportDone reads both surfaces afterwards.
 */
package sb.datatransfer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.TransferHandler;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import org.apache.log4j.Logger;

import sb.biz.Permissions;
import sb.biz.UserManager;
import sb.biz.media.JmfPlayer;
import sb.dao.DaoException;
import sb.dao.DaoManager;
import sb.datatransfer.event.ChangeTransferEvent;
import sb.datatransfer.event.UpdateTransferEvent;
import sb.datatransfer.transferable.MultiTransferable;
import sb.editor.comp.AbstractPageItemComponent;
import sb.editor.comp.CompFactory;
import sb.editor.comp.IdeaComponent;
import sb.editor.comp.ImageBox;
import sb.editor.comp.MultimediaComponentBox;
import sb.editor.comp.PageItemComponent;
import sb.editor.comp.SurfaceComponent;
import sb.model.Booklet;
import sb.model.FakeGroupThingy;
import sb.model.GroupThingy;
import sb.model.Idea;
import sb.model.MimeType;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.PageType;
import sb.model.TextItem;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.ui.Ruler;
import sb.ui.editor.BookletState;
import sb.ui.editor.Editor;
import sb.ui.surface.BookletPageSurface;
import sb.ui.surface.DefaultLinkManager;
import sb.ui.surface.Surface;
import sb.ui.surface.SwingSurface;
import sb.ui.surface.TableTopSurface;
import sb.ui.surface.action.AddGraphicsCommand;
import sb.ui.surface.action.AddImageCommand;
import sb.ui.surface.action.AddMediaCommand;
import sb.ui.surface.action.AddTextCommand;
import sb.ui.textbox.Textbox;
import sb.ui.undo.BookUndoManager;
import sb.ui.undo.edits.AddDeleteComponentEdit;
import sb.ui.undo.edits.AddDeleteIdeaEdit;
import sb.ui.undo.edits.DnDComponentEdit;
import sb.ui.undo.edits.group.GroupEdit;
import sb.util.Command;
import sb.util.ExceptionHandler;
import sb.util.FloatDimension;
import sb.util.Platform;
import sb.util.bundle.LocaleBundle;

/**
 * Transfer handler for the Surface component
 *
 * @see Surface
 *
 */
public class SurfaceTransferHandler extends SBTransferHandler {

    /**
     * Surface where the current drag began; exportAsDrag sets it, and exportDone, handleFakeGroup,
     * needKeepRepeating and the repeating-edit lookups read it. resetHandler in this class does
     * not clear it.
     */
    protected Surface draggedSurface;
    /**
     * Surface that took the last drop; importData sets it. deleteObject checks it to break study
     * links when items land on a table top, and resetHandler clears it.
     */
    protected Surface dropedSurface;
    /**
     * Bounding box of the dropped items in page units. The insert methods rebuild it on each drop;
     * checkPageBounds takes its size and addThingy/addIdea take its top-left corner as the origin
     * for each item's offset.
     */
    private Rectangle2D selectedArea;

    /**
     * Diagonal step between items tiled from different pages: 20 pixels converted to page units,
     * added to both x and y for each further item.
     */
    protected final static float tileInc = Ruler.pixelToInch(20);

    //TableTop page
    protected Rectangle2D.Float tableTopArea = new Rectangle2D.Float(0, 0, Float.MAX_VALUE, Float.MAX_VALUE);
    //actual page area
    protected Rectangle2D.Float pageArea;
    
    /**
     * Grab offset inside the dragged item, in pixels. importData subtracts it from the drop point,
     * so the item's corner lands where it was grabbed relative to the pointer. importData sets it
     * back to null only on paths that end without returning true.
     */
    protected Point relativePoint;
    
    /**
     * Transferred item that exportDone must leave in place on a MOVE; resetHandler clears it.
     */
    protected Object draggedButSkiped;
    
    
    public SurfaceTransferHandler(Editor editor) {
        super(editor);
    }

    public void setSelectedArea(Rectangle2D selectedArea) {
        this.selectedArea = selectedArea;
    }

    public Rectangle2D getSelectedArea() {
        return selectedArea;
    }

    public Surface getDraggedSurface() {
        return draggedSurface;
    }

    public void setDraggedSurface(Surface draggedSurface) {
        this.draggedSurface = draggedSurface;
    }

    public Surface getDropedSurface() {
        return dropedSurface;
    }

    public void setDropedSurface(Surface dropedSurface) {
        this.dropedSurface = dropedSurface;
    }

    public Point getRelativePoint() {
        return relativePoint;
    }

    public void setRelativePoint(Point relativePoint) {
        this.relativePoint = relativePoint;
    }

    public Object getDraggedButSkiped() {
        return draggedButSkiped;
    }

    /**
     * Marks one transferred item that the MOVE clean-up in exportDone will skip.
     */
    public void setDraggedButSkiped(Object draggedButSkiped) {
        this.draggedButSkiped = draggedButSkiped;
    }

    /**
     * Initiate the certain component as drag
     *
     * @param comp - the component to drag
     * @param e - MouseEvent that triggered this action
     * @param action - drag action (copy, move or link)
     */
    @Override
    public void exportAsDrag(JComponent comp, InputEvent e, int action) {
        // No drag starts while book editing is globally off, or from a restricted surface; the
        // method just returns and nothing is exported.
        if (!Permissions.isBookEditingAllowed()) {
            return;
        }
        // Only mouse-triggered drags from a SurfaceComponent are handled; any other event or
        // component type is silently ignored.
        if (e instanceof MouseEvent) {
            if (comp instanceof SurfaceComponent) {

                Surface dragSurface = ((SurfaceComponent) comp).getSurface();

                if (dragSurface.isRestricted()) {
                    return;
                }

                // Pending text changes are accepted before the drag surface is recorded and the
                // transferable is built, so the drag works on the accepted text state.
                editor.getTextEditsManager().acceptChanges();

                setDraggedSurface(dragSurface);
                // With several thingies selected this returns a hidden fake group box rather than
                // comp, so the rest of the method may act on a different component than the one
                // clicked.
                JComponent dragged = handleDragged(dragSurface, comp);
                //Mac OS drag offset work around
                if (Platform.isMac()) {
                    // Moves the event point into the dragged component's frame. A Textbox shifts
                    // by its own location; otherwise by the offset between the dragged and clicked
                    // components. Example: dragged at (100,50) and comp at (40,20) gives x=60,
                    // y=30, so the point moves by (-60,-30). For a single selection both are the
                    // same component and the shift is zero.
                    Point p1 = dragged.getLocation();
                    if (comp instanceof Textbox) {
                        ((MouseEvent) e).translatePoint(-p1.x, -p1.y);
                    } else {
                        Point p2 = comp.getLocation();
                        int x = p1.x - p2.x;
                        int y = p1.y - p2.y;
                        ((MouseEvent) e).translatePoint(-x, -y);
                    }
                }
                //end of work around
                if (dragged instanceof Textbox) {
                    // A textbox with selected text, or whose text pane has focus, starts no drag,
                    // so the mouse drag stays with the text pane. draggedSurface has already been
                    // set at this point.
                    Textbox textbox = (Textbox) dragged;
                    if (textbox.getSelectedText() != null) {
                        return;
                    } else if (textbox.getTextPane().hasFocus()) {
                        return;
                    }
                }
                // The rubber band is reset once the drag is handed to Swing, so the selection
                // rectangle does not linger while the items move.
                super.exportAsDrag(dragged, e, action);
                dragSurface.getRubberBandManager().reset();
            }
        }
    }

    /**
     * Checks whatever the incoming stream supported
     *
     * @param target - target component
     * @param transferFlavors - acceptable <code>DataFlavors</code>
     * @return true - if the stream is supported
     */
    @Override
    public boolean canImport(JComponent target, DataFlavor[] transferFlavors) {
        // Pattern view refuses every drop, before any flavor is looked at.
        if (editor.isPatternView()) {
            return false;
        }
        if (!super.canImport(target, transferFlavors)) {
            return false;
        }
        // Target must be a Surface or a SurfaceComponent, as getSurfaceForTarget requires.
        Surface surface = getSurfaceForTarget(target);
        if (surface.isRestricted()) {
            return false;
        }
        // Starts false, so a flavor list with no recognised flavor is refused. An image or
        // file-list flavor accepts at once. Any failed item check returns false at once. Otherwise
        // the result is that of the last recognised flavor checked. Example: [stringFlavor,
        // imageFlavor] passes the string check and is then accepted by the image branch.
        boolean importable = false;
        if (!(((Component) surface).isEnabled()))
            return false;
        for (DataFlavor transferFlavor : transferFlavors) {
            if (transferFlavor.equals(SBDataFlavor.pageItemFlavor)) {
                importable = checkSingleObject(getDragComponent(), surface);
                if (!importable) {
                    return false;
                }
            } else if (transferFlavor.equals(SBDataFlavor.pageItemsFlavor)) {
                // Sorts, in place, the list that getSelections returns. The check below stops at
                // the first rejected item, so the order only decides which item is tested first.
                List<PageItem> selection = editor.getSelectionModel().getSelections();
                Collections.sort(selection, Util.draggedItemsSorter);
                importable = checkMultipleObjects(selection, surface);
                if (!importable) {
                    return false;
                }
            } else if (transferFlavor.equals(SBDataFlavor.objectTypeFlavor)
                    || transferFlavor.equals(SBDataFlavor.rtfFlavor)
                    || transferFlavor.equals(DataFlavor.stringFlavor)) {
                importable = checkSingleObject(getDragComponent(), surface);
                if (!importable) {
                    return false;
                }
            } else if (transferFlavor.equals(DataFlavor.imageFlavor)) {
                return true;
            } else if (transferFlavor.equals(DataFlavor.javaFileListFlavor)) {
                return true;
            }
        }
        return importable;
    }

    /**
     * Checks every item against the surface and stops at the first rejection. An empty selection
     * yields true. Items that are not ideas go through checkSingleValueObject; ideas go through
     * the page-type test and then checkSingleValueObject.
     */
    protected static boolean checkMultipleObjects(Iterable<PageItem> selection, Surface surface) {
        boolean importable = true;
        for (PageItem pageItem : selection) {
            if (pageItem instanceof Idea) {
                if (surface instanceof TableTopSurface) {
                    Page page = surface.getPage();
                    if (page != null && !page.getPageType().equals(PageType.CONTENT_PAGE)) {
                        importable = false;
                        break;
                    }
                    importable = checkSingleValueObject(pageItem, surface);
                    if (!importable) {
                        break;
                    }
                } else {
                    importable = false;
                    break;
                }
            } else {
                importable = checkSingleValueObject(pageItem, surface);
                if (!importable) {
                    break;
                }
            }
        }
        return importable;
    }

    /**
     * A null item, or one that is neither Thingy nor Idea, is accepted. Thingies go through
     * checkThingy, and ideas are refused only on a table-top surface.
     */
    protected static boolean checkSingleValueObject(PageItem pageItem, Surface surface) {
        boolean importable = true;
        if (pageItem != null) {
            if (pageItem instanceof Thingy) {
                importable = checkThingy(pageItem, surface, importable);
            } else if (pageItem instanceof Idea) {
                importable = !(surface instanceof TableTopSurface);
            }
        }
        return importable;
    }

    /**
     * A thingy restricted for the active user is refused. A linked thingy is refused only on a
     * table top. Otherwise the incoming importable value is returned unchanged.
     */
    private static boolean checkThingy(PageItem pageItem, Surface surface, boolean importable) {
        Thingy co = (Thingy) pageItem;
        if (co.isRestricted(UserManager.getActiveUser())) {
            importable = false;
        } else {
            if (Util.isObjectLinked(co)) {
                importable = !(surface instanceof TableTopSurface);
            }
        }
        return importable;
    }

    /**
     * Tests the component being dragged: a null component is accepted. Page item components follow
     * the thingy and idea rules. Ideas need a non-table-top surface with a content page; a surface
     * without a page refuses them. The study-link check can then veto either kind for the current
     * drag action.
     */
    protected boolean checkSingleObject(Component comp, Surface surface) {
        boolean importable = true;
        if (comp != null) {
            if (comp instanceof AbstractPageItemComponent) {
                PageItemComponent interactive = (PageItemComponent) comp;
                PageItem pageItem = interactive.getPageItem();
                if (pageItem instanceof Thingy) {
                    importable = checkThingy(pageItem, surface, importable);
                } else if (pageItem instanceof Idea) {
                    Page page = surface.getPage();
                    if (page != null) {
                        PageType pageType = page.getPageType();
                        importable = !(surface instanceof TableTopSurface) && pageType.equals(PageType.CONTENT_PAGE);
                    } else {
                        importable = false;
                    }
                }
                if (!Util.checkStudyLink(pageItem, surface, getDragAction())) {
                    importable = false;
                }
            } else if (comp instanceof JComponent) {
                TransferType type = (TransferType) ((JComponent) comp).getClientProperty("ObjectType");
                if (surface instanceof TableTopSurface && (type == null || type.equals(TransferType.IDEA) || type.equals(TransferType.PAGE))) {
                    importable = false;
                }
            }
        }
        return importable;
    }

    /**
     * Creates a {@link Transferable} for the given <code>comp</code>
     *
     * @param c the <code>JComponent</code> whose data to preserve
     * @return the <code>Transferable</code> to use as the data's holder or null in case of null source
     */
    @Override
    protected Transferable createTransferable(JComponent c) {
        // With more than one item selected, the whole selection is exported whatever c is.
        // Otherwise only a page item component yields a transferable. Any other component gets
        // null, and Swing then exports nothing.
        Transferable t = null;
        if (editor.getSelectionModel().size() > 1) {
            t = new MultiTransferable(editor.getActiveBook(), editor.getSelectionModel().getSelections(), editor.getSurfaceManager());
        } else if (c instanceof AbstractPageItemComponent) {
            PageItemComponent component = (PageItemComponent) c;
            PageItem tempCo = component.getPageItem();
            t = MultiTransferable.getTransferableForPageItem(editor.getActiveBook(), tempCo, component);
        }
        return t;
    }

    /**
     * This method is called if transfered stream is supported by {@link SurfaceTransferHandler#canImport} method.
     * (See {@link TransferHandler#importData} for more details )
     *
     * @param target target component
     * @param t incoming data
     * @return true - if import completed successfully otherwise false
     */
    @Override
    public boolean importData(JComponent target, Transferable t) {

        // Resolved before the try block so the finally clause can repaint the surface on every
        // path, including the early return for pattern view.
        Surface surface = getSurfaceForTarget(target);

        try {
            if (editor.isPatternView()) {
                return false;
            }
            if (!super.importData(target, t)) {
                return false;
            }
            if (surface.isRestricted()) {
                // Thrown to the CancelDnDOperation handler below, which only logs at debug level,
                // so the drop ends with false and no dialog.
                throw new CancelDnDOperation("Can't import data into restricted book");
            }

            fireTransferEvent(new ChangeTransferEvent(this, ChangeTransferEvent.EventType.DROP_STARTED, getDragAction()));
            // Grab-offset correction. Example: a drop at (200,150) pixels with relativePoint
            // (30,10) becomes (170,140), the spot for the item's top-left corner. Skipped when
            // either point is null.
            Point dropPoint = getDropPoint();
            //shift the drop point by the grab offset
            if (dropPoint != null && relativePoint != null) {
                dropPoint.translate(-relativePoint.x, -relativePoint.y);
            }
            setDropedSurface(surface);
            // pageArea must be set before any import runs: checkPageBounds, addThingy and addIdea
            // all read it for bounds and clamping.
            pageArea = surface.getActualArea();
            // Flavors are tried in a fixed order: image flavors, then file or URI lists, then text
            // and object-type flavors, then the page-item list, then a single page item. A
            // transferable offering both text and page items therefore goes down the text path.
            // Only the two page-item branches return their own result; the rest return true unless
            // they throw.
            if (!t.isDataFlavorSupported(DataFlavor.imageFlavor) && !t.isDataFlavorSupported(SBDataFlavor.ximageFlavor)) {
                if (!t.isDataFlavorSupported(DataFlavor.javaFileListFlavor) && !t.isDataFlavorSupported(SBDataFlavor.uriListFlavor)) {
                    if (t.isDataFlavorSupported(DataFlavor.stringFlavor) || t.isDataFlavorSupported(SBDataFlavor.rtfFlavor) || t.isDataFlavorSupported(SBDataFlavor.objectTypeFlavor)) {
                        //is it a real external text file?
                        if (Util.isFilesInContent(t)) {
                            importFiles(t, surface, dropPoint);
                        } else {
                            importString(t, surface, dropPoint);
                        }
                    } else if (t.isDataFlavorSupported(SBDataFlavor.pageItemsFlavor)) {
                        return importMultipleObjects(t, surface, dropPoint);
                    } else {
                        return importSingleObject(t, surface, dropPoint);
                    }
                } else {
                    importFiles(t, surface, dropPoint);
                }
            } else {
                importImage(t, surface, dropPoint);
            }
            return true;

        } catch (CancelDnDOperation e) {
            // A drop that did not start on a surface has no dragged surface and no rubber band to
            // reset.
            if (getDraggedSurface() != null) getDraggedSurface().getRubberBandManager().reset();
            Logger.getLogger(SurfaceTransferHandler.class).debug(e.getMessage());
        } catch (UnsupportedFlavorException e) {
        } catch (WrongIdeaPlacement e) {
            if (getDraggedSurface() != null) getDraggedSurface().getRubberBandManager().reset();
            Logger.getLogger(SurfaceTransferHandler.class).debug(e.getMessage());
            // Raised by addIdea when an idea targets a non-content page; the user sees a localised
            // message and the drop returns false.
            JOptionPane.showMessageDialog(target, LocaleBundle.loadText("sb.ui.WrongIdeaPlacement"));
        } catch (IllegalArgumentException e) {
            if (getDraggedSurface() != null) getDraggedSurface().getRubberBandManager().reset();
            Logger.getLogger(SurfaceTransferHandler.class).debug(e.getMessage());
            // The exception message is appended to the localised position warning shown to the
            // user.
            JOptionPane.showMessageDialog(target, LocaleBundle.loadText("sb.ui.WrongIdeaPosition") + e.getMessage());
        } catch (Exception e) {
            // Any other failure, including the RuntimeException from saveTableTop, is passed to
            // the shared ExceptionHandler, and the drop returns false.
            ExceptionHandler.handle(e);
        } finally {
            ((Component) surface).repaint();
        }
        // Reached only when the import did not return true; the grab offset is cleared so it
        // cannot shift the next drop.
        relativePoint = null;
        return false;
    }

    /**
     * Invoked after data has been exported. This method should remove the data
     * that was transferred if the action was <code>MOVE</code>.
     * 
     * @param source The component that was the source of the data
     * @param data The data that was transferred or possibly null
     *             if the action is <code>NONE</code>
     * @param action The actual action that was performed
     */
    @Override
    protected void exportDone(JComponent source, Transferable data, int action) {
        // Fake group boxes from handleDragged are removed from both surfaces first, on every
        // outcome, including a cancelled drag.
        handleFakeGroup();
        // A drag with no data or no action only repaints the rulers; the handler is not reset on
        // this path.
        if ((data != null) && (action != TransferHandler.NONE)) {

            // Collects the deletion edits from a MOVE; the cached add edits are appended after
            // them further down.
            Collection<UndoableEdit> deeds = new ArrayList<UndoableEdit>(0);
            Surface startSurface = getDraggedSurface();
            Surface endSurface = getDropedSurface();

            BookUndoManager activeManager = editor.getEditorUndoManager().getActiveManager();
            // Evaluates as (source is a restricted Surface) or (start surface restricted). In that
            // case nothing is deleted, and clearing the cache throws away the add edits cached
            // during the drop. Listeners still get the update event.
            if (source instanceof Surface && ((Surface) source).isRestricted() || startSurface.isRestricted()) {
                fireTransferEvent(new UpdateTransferEvent(this, action));
                resetHandler();
                if (activeManager != null) {
                    activeManager.clearCache();
                }
                return;
            }
            try {
                // After a MOVE the originals are deleted, each from the surface of its own page,
                // so a selection spread over several pages is cleaned from each one. The item in
                // draggedButSkiped is left alone. So are ideas dropped on a table top, which
                // canImport refuses and which therefore stay where they were.
                if (action == TransferHandler.MOVE) {
                    if (data.isDataFlavorSupported(SBDataFlavor.pageItemsFlavor) || data.isDataFlavorSupported(SBDataFlavor.pageItemFlavor)) {
                        for (PageItem pageItem : Util.getPageItems(data)) {
                            if (!pageItem.equals(draggedButSkiped) && !(pageItem instanceof Idea && endSurface instanceof TableTopSurface)) {
                                Page page = editor.getPagesHandler().getPageFor(pageItem);
                                Surface surface = editor.getSurfaceManager().getSurfaceForPage(page);
                                UndoableEdit currEdit = deleteObject(surface, pageItem);
                                if (currEdit != null) {
                                    deeds.add(currEdit);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }

            // When either surface is undoable, the delete edits and the add edits cached by
            // addThingy/addIdea go into one DnDComponentEdit, deletions first. So one undo step
            // reverses the whole drag. No edit is registered when nothing was collected, and the
            // cache is cleared either way.
            if (activeManager != null) {
                if ((endSurface != null && endSurface.isUndoable())
                        || (startSurface != null && startSurface.isUndoable())) {
                    deeds.addAll(activeManager.getCache());
                    CompoundEdit dndEdit = new DnDComponentEdit(action);
                    if (!deeds.isEmpty()) {
                        for (UndoableEdit edit : deeds) {
                            if (edit != null) {
                                dndEdit.addEdit(edit);
                            }
                        }
                        dndEdit.end();
                        activeManager.addEdit(dndEdit);
                    }
                }
                activeManager.clearCache();
            }

            fireTransferEvent(new UpdateTransferEvent(this, action));
            resetHandler();

        } else {
            editor.getSelectionProcessor().repaintRulers();
        }
    }

    /**
     * The drop several objects which were dragged from the surface onto the certain place
     *
     * @param t - a container of dragged objects
     * @param surface - target surface
     * @param dropPoint - the drop point on the surface
     * @throws java.io.IOException
     * @throws java.awt.datatransfer.UnsupportedFlavorException
     */
    protected boolean importMultipleObjects(Transferable t, Surface surface, Point dropPoint) throws IOException, UnsupportedFlavorException {
        // Always returns true; failures surface as exceptions to importData. selectedArea is
        // cleared so the insert methods rebuild the bounding box from scratch for this drop.
        List<PageItem> pageItems = Util.getPageItems(t);
        Util.reorderPageItems(pageItems);
        setSelectedArea(null);
        //Dropped point
        Point2D dropPointZoomed = calculateDropPoint(surface, dropPoint);

        // Items from one page keep their layout relative to each other; items from several pages
        // are tiled diagonally from the drop point.
        if (Util.isFromDifferentPages(editor.getPagesHandler(), pageItems)) {
            insertFromDiffPages(surface, pageItems, dropPointZoomed);
        } else {
            insertFromSamePage(surface, pageItems, dropPointZoomed);
        }

        return true;
    }

    /**
     * The first pass builds the selection's bounding box. Thingies use their own rectangles. Ideas
     * add a one-unit-wide strip at x=1, as tall as an idea. Example: thingies at (1,1,2,1) and
     * (4,3,1,1) give a box from (1,1) to (5,4), width 4 and height 3.
     */
    private void insertFromSamePage(Surface surface, Iterable<PageItem> pageItems, Point2D dropPointZoomed) {
        //same page - keep an original relative position
        for (PageItem pageItem : pageItems) {
            if (pageItem instanceof Thingy) {
                if (getSelectedArea() == null) {
                    setSelectedArea(new Rectangle2D.Float(pageItem.getX(), pageItem.getY(), pageItem.getWidth(), pageItem.getHeight()));
                } else {
                    getSelectedArea().add(new Rectangle2D.Float(pageItem.getX(), pageItem.getY(), pageItem.getWidth(), pageItem.getHeight()));
                }
            } else {
                if (getSelectedArea() == null) {
                    setSelectedArea(new Rectangle2D.Float(1, pageItem.getY(), 1, Ruler.pixelToInch(IdeaComponent.IDEA_HEIGHT)));
                } else {
                    getSelectedArea().add(new Rectangle2D.Float(1, pageItem.getY(), 1, Ruler.pixelToInch(IdeaComponent.IDEA_HEIGHT)));
                }
            }
        }
        //If the sum of all selected components' areas bigger then page area
        checkPageBounds(dropPointZoomed);

        // Each thingy is cloned for the drag action onto the target page and placed at the drop
        // point plus its distance from the box corner. Example: box x=1, item x=4, drop x=2 gives
        // 2+3=5. Ideas are placed the same way, using y only.
        for (PageItem pageItem : pageItems) {
            if (pageItem instanceof Thingy) {
                Thingy originalThingy = (Thingy) pageItem;
                Thingy thingy = Util.createClone(originalThingy, getDragAction(), surface.getPage());

                List<TextItem> deletedTextItems = checkForTextItems(thingy, surface);

                boolean keepRepeating = needKeepRepeating(originalThingy);
                if (keepRepeating) {
                    Util.handleRepeatingObject(surface.getPage(), originalThingy, thingy);
                }

                insertThingy(surface, dropPointZoomed, originalThingy, thingy, deletedTextItems, keepRepeating);

            } else {
                Idea idea = Util.createClone((Idea) pageItem, getDragAction(), surface.getPage());
                addIdea(surface.getPage(), idea, (float) dropPointZoomed.getY(), false);
            }
        }
    }

    /**
     * Link handling uses the original's links and the drop point before the clone is added. The
     * source page for a repeating edit comes from draggedSurface, or from the pages handler when
     * the drag did not start on a surface. That edit runs when the clone lost its repetition or
     * keeps it.
     */
    private void insertThingy(Surface surface, Point2D dropPointZoomed, Thingy originalThingy, Thingy thingy, List<TextItem> deletedTextItems, boolean keepRepeating) {
        if (originalThingy instanceof TextThingy) {
            boolean breakLinks = needBreakLinks((TextThingy) originalThingy, surface, dropPointZoomed);
            handleLinkedObject((TextThingy) originalThingy, (TextThingy) thingy, breakLinks);
        }
        addThingy(surface.getPage(), thingy, dropPointZoomed, deletedTextItems.size() > 0, keepRepeating);

        if (originalThingy.isRepeating() && (!thingy.isRepeating() || keepRepeating)) {
            Page page = draggedSurface == null ? editor.getPagesHandler().getPageFor(originalThingy) : draggedSurface.getPage();
            handleRepeatingEdit(page, originalThingy, thingy, deletedTextItems);
        }
    }

    /**
     * The first pass sizes the tiled layout: item k (counting from 0) is given a rectangle at drop
     * point plus k·tileInc on both axes. Their union then goes to checkPageBounds.
     */
    private void insertFromDiffPages(Surface surface, List<PageItem> pageItems, Point2D dropPointZoomed) {
        //Different pages - tile
        float tileX = (float) dropPointZoomed.getX();
        float tileY = (float) dropPointZoomed.getY();
        for (PageItem pageItem : pageItems) {
            if (pageItem instanceof Thingy) {
                if (getSelectedArea() == null) {
                    setSelectedArea(new Rectangle2D.Float(tileX, tileY, (pageItem).getWidth(), pageItem.getHeight()));
                } else {
                    getSelectedArea().add(new Rectangle2D.Float(tileX, tileY, pageItem.getWidth(), pageItem.getHeight()));
                }
            } else {
                if (getSelectedArea() == null) {
                    setSelectedArea(new Rectangle2D.Float(tileX, tileY, 1, Ruler.pixelToInch(IdeaComponent.IDEA_HEIGHT)));
                } else {
                    getSelectedArea().add(new Rectangle2D.Float(tileX, tileY, 1, Ruler.pixelToInch(IdeaComponent.IDEA_HEIGHT)));
                }
            }
            tileX += tileInc;
            tileY += tileInc;
        }
        //If the sum of all selected components' areas bigger then page area
        checkPageBounds(dropPointZoomed);

        //For the orig. pages - keep an original relative position
        tileX = 0;
        tileY = 0;
        Point2D tileDropPoint = new Point2D.Float();

        //for z-order sorting
        for (int i = pageItems.size() - 1; i >= 0; i--) {
            PageItem pageItem = pageItems.get(i);

            if (pageItem instanceof Thingy) {
                Thingy originalThingy = (Thingy) pageItem;
                Thingy thingy = Util.createClone(originalThingy, getDragAction(), surface.getPage());
                thingy.setZ(i);

                tileDropPoint.setLocation(tileX, tileY);

                List<TextItem> deletedTextItems = checkForTextItems(thingy, surface);

                boolean keepRepeating = needKeepRepeating(originalThingy);
                if (keepRepeating) {
                    Util.handleRepeatingObject(surface.getPage(), originalThingy, thingy);
                }

                if (originalThingy instanceof TextThingy) {
                    // Links are judged against the untiled drop point, not the item's tiled
                    // position.
                    boolean breakLinks = needBreakLinks((TextThingy) originalThingy, surface, dropPointZoomed);
                    handleLinkedObject((TextThingy) originalThingy, (TextThingy) thingy, breakLinks);
                }
                addThingyTile(surface.getPage(), thingy, dropPointZoomed, tileDropPoint, deletedTextItems.size() > 0, keepRepeating);

                if (originalThingy.isRepeating() && (!thingy.isRepeating() || keepRepeating)) {
                    Page page = draggedSurface == null ? editor.getPagesHandler().getPageFor(originalThingy) : draggedSurface.getPage();
                    handleRepeatingEdit(page, originalThingy, thingy, deletedTextItems);
                }
            } else if (pageItem instanceof Idea) {
                Idea idea = Util.createClone((Idea) pageItem, getDragAction(), surface.getPage());
                // tile=true makes addIdea use this y as given, with no bounding-box offset.
                addIdea(surface.getPage(), idea, (float) dropPointZoomed.getY() + tileY, true);
            }
            tileX += tileInc;
            tileY += tileInc;
        }
    }

    /**
     * The drop the certain object which was dragged from the surface onto the certain place
     *
     * @param t - a dragged object
     * @param surface - target surface
     * @param mDropPoint - the drop point on the surface
     * @return true - if the operation complete successfully
     * @throws java.io.IOException
     * @throws java.awt.datatransfer.UnsupportedFlavorException
     */
    protected boolean importSingleObject(Transferable t, Surface surface, Point mDropPoint) throws IOException, UnsupportedFlavorException {
        // Only the single-page-item flavor is read. Other transferables reach no branch and still
        // return true with nothing added.
        PageItem pageItem = null;
        if (t.isDataFlavorSupported(SBDataFlavor.pageItemFlavor)) {
            pageItem = (PageItem) t.getTransferData(SBDataFlavor.pageItemFlavor);
        }

        if (pageItem != null) {

            Point2D dropPointZoomed = calculateDropPoint(surface, mDropPoint);

            if (pageItem instanceof Thingy) {
                Thingy originalThingy = (Thingy) pageItem;
                Thingy thingy = Util.createClone(originalThingy, getDragAction(), surface.getPage());

                boolean keepRepeating = needKeepRepeating(originalThingy);
                if (keepRepeating) {
                    Util.handleRepeatingObject(surface.getPage(), originalThingy, thingy);
                }

                // The box is the clone's own rectangle, so the offset addThingy computes is zero
                // and the thingy's top-left lands exactly on the drop point. Its size still drives
                // the bounds prompt.
                setSelectedArea(new Rectangle2D.Float(thingy.getX(), thingy.getY(), thingy.getWidth(), thingy.getHeight()));
                //If the sum of all selected components' areas bigger then page area
                checkPageBounds(dropPointZoomed);

                List<TextItem> deletedTextItems = checkForTextItems(thingy, surface);
                insertThingy(surface, dropPointZoomed, originalThingy, thingy, deletedTextItems, keepRepeating);

            } else if (pageItem instanceof Idea) {

                Idea idea = Util.createClone((Idea) pageItem, getDragAction(), surface.getPage());
                // The box corner takes the idea's own y, so addIdea adds no offset and the idea
                // lands at the drop y.
                setSelectedArea(new Rectangle2D.Float(0, idea.getY(), 0, 0));
                addIdea(surface.getPage(), idea, (float) dropPointZoomed.getY(), false);
            }
        }
        return true;
    }

    /**
     * The drop string (plain text) which was dragged from the surface onto the certain place
     *
     * @param t - a dragged object
     * @param surface - target surface
     * @param mDropPoint - the drop point on the surface
     * @throws java.io.IOException
     * @throws java.awt.datatransfer.UnsupportedFlavorException
     */
    protected void importString(Transferable t, Surface surface, Point2D mDropPoint) throws IOException, UnsupportedFlavorException {
        // Passing null as the page makes the overload use the surface's page.
        importString(t, surface, null, mDropPoint);
    }

    /**
     * The drop string which was dragged from the surface onto the certain place
     *
     * @param t - a dragged object
     * @param surface - target surface
     * @param page - target page of book
     * @param mDropPoint - the drop point on the surface
     * @throws java.io.IOException
     * @throws java.awt.datatransfer.UnsupportedFlavorException
     */
    protected void importString(Transferable t, Surface surface, Page page, Point2D mDropPoint) throws IOException, UnsupportedFlavorException {
        // Works on a copy of the drop point, so the caller's point is never changed. Any explicit
        // page wins over the surface's page.
        TransferType objectType = null;
        Page targetPage = page;
        Point point = (Point) mDropPoint.clone();

        if (targetPage == null && surface != null) {
            targetPage = surface.getPage();
        }

        AbstractPageItemComponent interactive = null;
        // A TransferType from the object-type flavor is checked before the text flavors, so
        // toolbar drags create their component type rather than a text box.
        if (t.isDataFlavorSupported(SBDataFlavor.objectTypeFlavor)) {
            objectType = (TransferType) t.getTransferData(SBDataFlavor.objectTypeFlavor);

            switch (objectType) {

                case TEXT:
                    interactive = insertTextBox(surface, targetPage, point);
                    break;

                case PICTURE:
                    interactive = insertImageBox(surface, targetPage, point);
                    break;

                case AUDIO:
                case VIDEO:
                    interactive = insertMedia(surface, targetPage, point, objectType.equals(TransferType.AUDIO));
                    break;

                // Inserting a page creates no page item component, so no OBJECT_ADDED event or
                // toolbar reset follows.
                case PAGE:
                    editor.getPagesHandler().insert(surface, true);
                    interactive = null;
                    break;

                case IDEA:
                    // The ideas handler creates the idea; its component is then fetched from the
                    // handler.
                    editor.getIdeasHandler().add(surface, targetPage, point);
                    interactive = editor.getIdeasHandler().getIdeaComponent();
                    break;

                case LINE:
                case OVAL:
                case RECT:
                    interactive = insertGraphics(surface, targetPage, point, objectType);
                    break;        

                default:
                    break;
            }
        } else if (t.isDataFlavorSupported(DataFlavor.stringFlavor)
                || t.isDataFlavorSupported(SBDataFlavor.rtfFlavor)
                || t.isDataFlavorSupported(SBDataFlavor.sbmlFlavor)) {
            // Returns null when the flavors cannot be read; no component follows.
            interactive = createTextBox(surface, targetPage, point, t);
        }

        if (interactive != null) {
            // All but image boxes get their page item resized to the component's default size;
            // image boxes keep the size set when their image was loaded.
            if (!(interactive instanceof ImageBox)) {
                FloatDimension defaultSize = interactive.getDefaultSize();
                interactive.getPageItem().setWidth(defaultSize.width);
                interactive.getPageItem().setHeight(defaultSize.height);
                interactive.setBounds(interactive.getX(), interactive.getY(), interactive.getWidth(), interactive.getHeight());
            }
            fireTransferEvent(new ChangeTransferEvent(this, ChangeTransferEvent.EventType.OBJECT_ADDED, interactive.getPageItem()));
            editor.getThingyToolBar().reset();
            editor.getDrawingToolBar().reset();
        }

        // With no drag component, dragged surface or drag point, there is no drag, as with a
        // paste. The update event that exportDone sends after a drag is then fired here with a
        // copy action.
        if (getDragComponent() == null && getDraggedSurface() == null && getDragPoint() == null) {
            fireTransferEvent(new UpdateTransferEvent(this, DnDConstants.ACTION_COPY));
        }
    }

    /**
     * The drop list of files which were dragged from the surface onto the certain place
     *
     * @param t - a dragged object
     * @param surface - target surface
     * @param mDropPoint - the drop point on the surface
     * @throws java.io.IOException
     * @throws java.awt.datatransfer.UnsupportedFlavorException
     */
    protected void importFiles(Transferable t,
            Surface surface, Point mDropPoint) throws IOException, UnsupportedFlavorException {
        // Handles each file in list order. Components other than text boxes start at p, which
        // moves by (10,10) after each one created. Example: three images dropped at (100,100) land
        // at (100,100), (110,110) and (120,120). Text boxes always use the unshifted drop point.
        List<File> files = Util.convertToFiles(t);
        List<File> sefFiles = new ArrayList<File>();
        Point p = (Point) mDropPoint.clone();
        for (File path : files) {
            AbstractPageItemComponent comp = null;
            // The order of checks matters: supported text files first, then OGG, whose
            // audio-or-video question comes before the generic video and audio checks, then SEF,
            // video, audio and images.
            if (Util.isSupportedTextFile(path)) {
                comp = editor.getComponentsFactory().createTextBox(path, surface, mDropPoint, false);
                if (comp != null && ((Textbox) comp).hasTextItems()) {
                    fireTransferEvent(new ChangeTransferEvent(this, ChangeTransferEvent.EventType.TEXTITEMS_CHANGED, comp.getPageItem()));
                }
            } else if (MimeType.OGG.isTypeOf(path)) {
                String message = LocaleBundle.getText("sb.datatransfer.SurfaceTransferHandler.AudioOrVideo");
                Object[] options = {
                    LocaleBundle.getText("lbl.InteractiveCompName.Audio"), // 0
                    LocaleBundle.getText("lbl.InteractiveCompName.Video"), // 1
                    LocaleBundle.getText("btn.Default.Cancel") // 2
                };
                // Index 0 makes an audio box and 1 a video box. 2 (Cancel) returns at once,
                // skipping the remaining files, the SEF import and the update event. Closing the
                // dialog returns -1, which creates nothing, and the loop moves on to the next
                // file.
                int audio = JOptionPane.showOptionDialog(editor, message, editor.getTitle(),
                        JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE,
                        null, options, options[0]);
                if (audio == 0) {
                    comp = editor.getComponentsFactory().createAudioBox(path, surface, p);
                } else if (audio == 1) {
                    comp = editor.getComponentsFactory().createVideoBox(path, surface, p);
                } else if (audio == 2) {
                    return;
                }

            } else if (MimeType.SEF.isTypeOf(path)) {
                // SEF files are collected and then imported together by one SefImportTask after
                // the loop.
                sefFiles.add(path);
            } else if (MimeType.isSupportedVideo(path)) {
                // A video file that fails JmfPlayer validation gets a warning dialog; the loop
                // then moves on to the next file.
                if (JmfPlayer.isValidFile(path, false)) {
                    comp = editor.getComponentsFactory().createVideoBox(path, surface, p);
                } else {
                    String message = editor.getVideoFileChooser().getInvalidFileMsg();
                    String title = editor.getVideoFileChooser().getInvalidFileTitle();
                    JOptionPane.showMessageDialog(editor, message,
                            title, JOptionPane.WARNING_MESSAGE);
                }
            } else if (MimeType.isSupportedAudio(path)) {
                if (JmfPlayer.isValidFile(path, true)) {
                    comp = editor.getComponentsFactory().createAudioBox(path, surface, p);
                } else {
                    String message = editor.getAudioFileChooser().getInvalidFileMsg();
                    String title = editor.getAudioFileChooser().getInvalidFileTitle();
                    JOptionPane.showMessageDialog(editor, message,
                            title, JOptionPane.WARNING_MESSAGE);
                }
            } else if (Util.isSupportedImageFile(path)) {
                comp = editor.getComponentsFactory().createImageBox(path, surface, p);
            } else {
                // Each unsupported file shows its own error dialog; the remaining files are still
                // processed.
                String message = LocaleBundle.loadText("action.PasteAction.WrongFormat");
                String title = LocaleBundle.loadText("action.PasteAction.Error");
                JOptionPane.showMessageDialog(editor, message, title, JOptionPane.ERROR_MESSAGE);
            }
            if (comp != null) {
                PageItem pageItem = comp.getPageItem();
                // An item whose booklet is null sits on a table-top page, which is persisted at
                // once through saveTableTop.
                if (pageItem.getBooklet() == null) {
                    Page page = editor.getPagesHandler().getPageFor(pageItem);
                    saveTableTop(page, pageItem);
                }
                p.translate(10, 10);
                fireTransferEvent(new ChangeTransferEvent(this, ChangeTransferEvent.EventType.OBJECT_ADDED, comp.getPageItem()));
            }
        }
        if (sefFiles.size() > 0) {
            new SefImportTask(editor, sefFiles).start();
        }

        fireTransferEvent(new UpdateTransferEvent(this, DnDConstants.ACTION_COPY));
    }

    /**
     * The drop image which was dragged from the surface onto the certain place
     *
     * @param t - a dragged object
     * @param surface - target surface
     * @param point - the drop point on the surface
     * @throws java.io.IOException
     */
    protected void importImage(Transferable t, Surface surface, Point2D point) throws IOException {
        // The image box is created at the raw drop point, not the zoom-corrected one, and the
        // returned component is not used.
        BufferedImage image = Util.getImageFromTransferable(editor, t);

        editor.getComponentsFactory().createImageBox(image, surface, point);
    }

    /**
     * The adding thingy to the page (first reserving the page area and then add it)
     *
     * @param page - target page
     * @param thingy - thingy to add
     * @param p - drop point
     * @param refreshTextItems - reset text items on redo
     */
    protected void addThingy(Page page, Thingy thingy, Point2D p, boolean refreshTextItems, boolean keepRepeating) {
        // Places the thingy at the drop point plus its distance from the selection box's top-left
        // corner. selectedArea must be set beforehand. For items inside the box the absolute value
        // equals the plain difference.
        double x = p.getX() + Math.abs(getSelectedArea().getX() - thingy.getX());
        double y = p.getY() + Math.abs(getSelectedArea().getY() - thingy.getY());
        addThingy(page, thingy, refreshTextItems, keepRepeating, x, y);
    }

    /**
     * Tiled placement: drop point plus the item's tile offset, with no reference to selectedArea.
     */
    protected void addThingyTile(Page page, Thingy co, Point2D p, Point2D tp, boolean refreshTextItems, boolean keepRepeating) {
        double x = p.getX() + tp.getX();
        double y = p.getY() + tp.getY();
        addThingy(page, co, refreshTextItems, keepRepeating, x, y);
    }

    /**
     * Checks for bounds and adds the thingy.
     *
     * @param page
     * @param thingy
     * @param refreshTextItems
     * @param keepRepeating
     * @param x
     * @param y
     */
    protected void addThingy(Page page, Thingy thingy, boolean refreshTextItems, boolean keepRepeating, double x, double y) {
        // Clamps the position so the thingy fits inside pageArea. min comes before max, so an item
        // wider than the page ends up at 0. Example: page width 8.5, item width 2, x=7.8 gives
        // 6.5.
        x = Math.min(x, (pageArea.width - thingy.getWidth()));
        x = Math.max(0, x);
        y = Math.min(y, (pageArea.height - thingy.getHeight()));
        y = Math.max(0, y);

        thingy.setX((float) x);
        thingy.setY((float) y);

        // Without a page only the coordinates change. A thingy kept repeating is not added to the
        // page again and keeps its repeat pattern.
        if (page != null) {
            if (!keepRepeating) {
                thingy.setThingyRepeatPattern(null);
                page.addThingy(thingy);
            }
            // A page without a booklet is a table-top page and is persisted immediately with the
            // new thingy.
            if (page.getBooklet() == null) {
                saveTableTop(page, thingy);
            }

            // The add edit is only cached in the active undo manager. exportDone later combines it
            // with the deletions into one undo step. With no active manager the add is not
            // undoable.
            AddDeleteComponentEdit edit = new AddDeleteComponentEdit(editor, thingy, 1);
            edit.setRefreshTextItems(refreshTextItems);
            
            if (edit.getPage() == null) {
                edit.setPage(page);
            }
            if (editor.getEditorUndoManager().getActiveManager() != null) {
                editor.getEditorUndoManager().getActiveManager().addCached(edit);
            }
            fireTransferEvent(new ChangeTransferEvent(this, ChangeTransferEvent.EventType.OBJECT_ADDED, thingy));
        }
    }

    /**
     * The adding idea to the page (first reserving the page area and then add it)
     *
     * @param page - target page
     * @param idea - idea to add
     * @param y - drop y coordinate
     */
    protected void addIdea(Page page, Idea idea, float y, boolean tile) {
        // Ideas are placed only on pages that belong to a booklet; other pages, or a null page,
        // are skipped silently.
        if (page != null && page.getBooklet() != null) {
            // Untiled ideas keep their vertical distance from the selection box's top. The result
            // is clamped only from above, so the idea's full height stays within the page.
            // Example: page height 11 with idea height h caps y at 11 − h.
            float ideaY = tile ? y : y + Math.abs((float) getSelectedArea().getY() - idea.getY());
            ideaY = Math.min(ideaY, pageArea.height - Ruler.pixelToInch(IdeaComponent.IDEA_HEIGHT));
            idea.setY(ideaY);
            //Idea can be added onto content pages only
            if (page.getPageType().equals(PageType.CONTENT_PAGE)) {
                page.addIdea(idea);

                UndoableEdit edit = new AddDeleteIdeaEdit(editor, idea, 1);
                // Link-breakage edits are cached before the idea's add edit, so they sit earlier
                // in the combined drag-and-drop edit.
                List<UndoableEdit> unlinkEdits = DefaultLinkManager.checkLinksBreakage(editor, idea);

                BookUndoManager undoManager = editor.getEditorUndoManager().getActiveManager();
                for (UndoableEdit unlinkEdit : unlinkEdits) {
                    undoManager.addCached(unlinkEdit);
                }
                undoManager.addCached(edit);
                fireTransferEvent(new ChangeTransferEvent(this, ChangeTransferEvent.EventType.OBJECT_ADDED, idea));
            } else {
                // Caught in importData, which shows the localised wrong-placement message and
                // returns false.
                throw new WrongIdeaPlacement("Idea can't be dropped onto cover");
            }
        }
    }

    /**
     * Delete the certain page item from the page
     *
     * @param surface - source surface
     * @param pageItem - page item to delete
     * @return - the undoable edit object
     */
    protected UndoableEdit deleteObject(Surface surface, PageItem pageItem) {
        // Returns null for a null item. Otherwise the delete edit is built before anything is
        // removed, and OBJECT_DELETED is fired first, so listeners see the item while it is still
        // present.
        UndoableEdit deleteEdit = null;
        if (pageItem != null) {
            fireTransferEvent(new ChangeTransferEvent(this, ChangeTransferEvent.EventType.OBJECT_DELETED, pageItem));

            if (pageItem instanceof Idea) {

                deleteEdit = new AddDeleteIdeaEdit(editor, (Idea) pageItem, 0);

            } else {

                deleteEdit = new AddDeleteComponentEdit(editor, pageItem, 0);
                if (((AddDeleteComponentEdit) deleteEdit).getPage() == null) {
                    ((AddDeleteComponentEdit) deleteEdit).setPage(surface.getPage());
                }
            }

            boolean repetitionRemoved = false;
            if (pageItem instanceof Idea) {

                // Ideas are removed from their own page, not from the page of the given surface.
                pageItem.getPage().removeIdea((Idea) pageItem);

            } else {
                Thingy thingy = (Thingy) pageItem;
                // A repeating thingy stops repeating instead of being removed;
                // handleDeleteRepetition then cleans up the facing page.
                if (thingy.isRepeating()) {
                    repetitionRemoved = true;
                    thingy.stopRepeating();
                } else {
                    Page page = thingy.getPage();
                    if (page != null) {
                        page.removeThingy(thingy);
                        // A table-top page is persisted again without the removed thingy; the null
                        // item makes saveTableTop save only the page.
                        if (page.getBooklet() == null) {
                            saveTableTop(page, null);
                        }
                    }
                }
            }
            PageItemComponent comp = editor.getSurfaceManager().getRenderedComponent(pageItem);
            if (comp != null) {
                surface.removePageItemComponent(comp);
                ((Component) surface).repaint();
            }
            if (repetitionRemoved) {
                handleDeleteRepetition(surface, pageItem);
            }

            // Items dropped on a table top lose their study link once the original is deleted.
            if (getDropedSurface() instanceof TableTopSurface) {
                editor.getStudyLinkManager().breakLink(pageItem);
            }
        }
        return deleteEdit;
    }

    /**
     * Saves the item (when given) and then the page in one transaction. A DaoException rolls back
     * and is rethrown unchecked, so callers inside importData end up in its generic exception
     * handler.
     */
    protected static void saveTableTop(Page page, PageItem pageItem) {
        try {
            DaoManager.startTransaction();
            if (pageItem != null) {
                DaoManager.getPageItemDao().makePersistent(pageItem);
            }
            DaoManager.getPageDao().makePersistent(page);
            DaoManager.commitTransaction();
        } catch (DaoException e) {
            DaoManager.rollbackTransaction();
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs only on booklet page surfaces for book pages, or when study-guide pages are
     * double-sided. A null item re-renders the whole booklet on the table top, with the content or
     * study-guide state chosen by booklet type. An item only has its component removed from the
     * opposing surface.
     */
    protected void handleDeleteRepetition(Surface surface, PageItem pageItem) {
        if (surface instanceof BookletPageSurface) {
            if (surface.getPage().isBookPage() || editor.getSurfaceManager().isSGDoubleSided()) {
                TableTopSurface tableTop = ((BookletPageSurface) surface).getTableTopSurface();
                if (pageItem == null) {
                    Booklet booklet = surface.getPage().getBooklet();
                    BookletState state = booklet.isBook() ? editor.getContentState() : editor.getStudyGuideState();
                    editor.getRenderer().render(booklet, state, tableTop);
                } else {
                    SwingSurface oppisite = tableTop.getOpposingSurface((BookletPageSurface) surface);
                    PageItemComponent component = oppisite.getPageItemComponent(pageItem);
                    if (component != null) {
                        oppisite.removePageItemComponent(component);
                        oppisite.repaint();
                    }
                }
            }

        }
    }

    /**
     * If the sum of all selected components' areas bigger then page area
     */
    protected void checkPageBounds(Point2D mDropPoint) {
        //Why Mac always adds these offsets?
        if (!Platform.isMac()) {
            // Places a box the size of the selection at the drop point and asks the user when it
            // does not fit inside pageArea. Example: page 8.5 wide, drop x=7, selection width 2
            // reaches 9 and prompts. Answering No cancels the drop. Yes or closing the dialog
            // continues, and addThingy then clamps each item.
            Rectangle2D currArea = new Rectangle2D.Double(mDropPoint.getX(), mDropPoint.getY(),
                    getSelectedArea().getWidth(), getSelectedArea().getHeight());
            if (!pageArea.contains(currArea)) {
                String message = LocaleBundle.loadText("msg.SurfaceTransferHandler.OutOfBounds");
                String title = LocaleBundle.loadText("title.SurfaceTransferHandler.OutOfBounds");
                if (JOptionPane.showConfirmDialog(editor,
                        message,
                        title,
                        JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                    
                    throw new CancelDnDOperation("Bounds of dropped objects " + currArea + " are outside the book page " + pageArea);
                }
            }

        }
    }

    /**
     * Calculates dropPoint corrected according to zoom and rounded.
     * @return the drop point in inches
     */
    public static Point2D calculateDropPoint(Surface surface, Point _dropPoint) {
        // Removes zoom, rounds to a whole pixel, then converts to page units. Example: x=300 at
        // zoom 1.5 gives 200 pixels before conversion.
        double currZoom = surface.getZoomFactor();
        float x = Ruler.pixelToInch(Math.round((float) _dropPoint.x / (float) currZoom));
        float y = Ruler.pixelToInch(Math.round((float) _dropPoint.y / (float) currZoom));
        return new Point2D.Float(x, y);
    }

    /**
     * Method adds textbox to surface.
     *
     * @param dropSurface - target surface
     * @param page - target page
     * @param mDropPoint - drop point
     * @param t - transferred text content
     * @return created <code>Textbox</code>
     */
    protected Textbox createTextBox(Surface dropSurface, Page page, Point mDropPoint, Transferable t) {
        // Flavor priority is SBML, then RTF, then plain string. SBML text is created non-undoable
        // and, when text items are also offered and the page has a book, brings them into that
        // book first. With no surface, undoable starts true. Read failures are logged at debug
        // level and give null.
        String content = "";
        try {
            boolean undoable = dropSurface == null || dropSurface.isUndoable();
            boolean updateTextItems = false;

            if (t.isDataFlavorSupported(SBDataFlavor.sbmlFlavor)) {
                content = (String) t.getTransferData(SBDataFlavor.sbmlFlavor);
                undoable = false;
                if (t.isDataFlavorSupported(SBDataFlavor.textItemsFlavor) && page.getBook() != null) {
                    updateTextItems = true;
                    Collection<TextItem> textItems = Util.getTextItemsFromTransferable(t);
                    page.getBook().addTextItems(textItems);
                }
            } else if (t.isDataFlavorSupported(SBDataFlavor.rtfFlavor)) {
                content = Util.getSBMLForRTFContent(editor, t);
            } else if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                content = (String) t.getTransferData(DataFlavor.stringFlavor);
            }
            return editor.getComponentsFactory().createTextBox(content, dropSurface, page, mDropPoint,
                    updateTextItems, undoable);
        } catch (UnsupportedFlavorException e) {
            Logger.getRootLogger().debug("Unable to create compinent for " + content + " type", e);
        } catch (IOException e) {
            Logger.getRootLogger().debug("Unable to create compinent for " + content + " type", e);
        }
        return null;
    }

    protected AbstractPageItemComponent insertGraphics(Surface surface, Page page, Point point, TransferType type) {
        AbstractPageItemComponent interactive;
        int graphType;
        // LINE, OVAL and every other type map to the command codes 7, 9 and 8 in that order; RECT
        // falls into the default.
        switch(type) {
            case LINE:
                graphType = 7;
                break;
            case OVAL:
                graphType = 9;
                break;
            default:
                graphType = 8;
        }
        Command addRectCommand;
        // With a surface the command places the shape on that surface; without one the page-based
        // constructor is used, and the page must then be given.
        if (surface != null) {
            addRectCommand = new AddGraphicsCommand(editor, surface, point, graphType);
        } else {
            addRectCommand = new AddGraphicsCommand(editor, surface, page, point, graphType);
        }
        interactive = (AbstractPageItemComponent) addRectCommand.execute();
        if (interactive != null) {
            interactive.setPosition(point.x, point.y);
        }
        return interactive;
    }

    protected AbstractPageItemComponent insertMedia(Surface surface, Page page, Point point, boolean audio) {
        AbstractPageItemComponent interactive;
        Command videoBoxAction;
        // Code 1 asks the command for audio and 2 for video; the surface-less form targets the
        // given page.
        if (surface == null) {
            videoBoxAction = new AddMediaCommand(editor, surface, page, point,
                    audio ? 1 : 2);
        } else {
            videoBoxAction = new AddMediaCommand(editor, surface, point,
                    audio ? 1 : 2);
        }
        interactive = (AbstractPageItemComponent) videoBoxAction.execute();
        if (interactive != null) {
            // The new box is set to 50×50 pixels at the point. The media is then attached through
            // the video file chooser for both audio and video, under a wait cursor when a surface
            // is present.
            interactive.setSize(50, 50);
            interactive.setPosition(point.x, point.y);
            if (surface == null) {
                editor.getVideoFileChooser().addMedia(((MultimediaComponentBox) interactive).getMediaThingy(), false);
            } else {
                Cursor cur = surface.getCursor();
                surface.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                editor.getVideoFileChooser().addMedia(((MultimediaComponentBox) interactive).getMediaThingy(), false);
                surface.setCursor(cur);
            }

        }
        return interactive;
    }

    protected AbstractPageItemComponent insertImageBox(Surface surface, Page page, Point point) {
        AbstractPageItemComponent interactive;
        Command imageBoxAction;
        if (surface == null) {
            imageBoxAction = new AddImageCommand(editor, surface, page, point);
        } else {
            imageBoxAction = new AddImageCommand(editor, surface, point);
        }
        interactive = (AbstractPageItemComponent) imageBoxAction.execute();
        if (interactive != null) {
            if (surface == null) {
                // The image is attached through the image file chooser at (0,0); with a surface
                // the wait cursor is shown during the call and the previous cursor is restored
                // afterwards.
                editor.getImageFileChooser().addImage(new Point2D.Float(0, 0), ((ImageBox) interactive).getImageThingy());
            } else {
                Cursor cur = surface.getCursor();
                surface.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                editor.getImageFileChooser().addImage(new Point2D.Float(0, 0), ((ImageBox) interactive).getImageThingy());
                surface.setCursor(cur);
            }
        }
        return interactive;
    }

    protected AbstractPageItemComponent insertTextBox(Surface surface, Page page, Point point) {
        AbstractPageItemComponent interactive;
        Command textBoxAction;
        if (surface == null) {
            textBoxAction = new AddTextCommand(editor, surface, page, point);
        } else {
            textBoxAction = new AddTextCommand(editor, surface, point);
        }
        interactive = (AbstractPageItemComponent) textBoxAction.execute();
        if (interactive != null) {
            // The 112-pixel default side is scaled by the surface zoom; without a surface zoom is
            // 1. Example: zoom 1.5 gives 168×168.
            float zoom = surface == null ? 1 : (float) surface.getZoomFactor();
            interactive.setSize(
                    Math.round(112.0F * zoom),
                    Math.round(112.0F * zoom));
            interactive.setPosition(point.x, point.y);
        }
        return interactive;
    }

    /**
     * Checks whatever the dragged object is linked to another one and they
     * should be unlinked in case of new position
     *
     * @param originalContent
     * @param surface
     * @param _dropPoint
     * @return - true if the dragged object should be unlinked to another one
     */
    protected static boolean needBreakLinks(TextThingy originalContent, Surface surface, Point2D _dropPoint) {
        // Unlinked thingies, thingies without a booklet, and surfaces without a page never break
        // links. A table top always breaks them, and so does a page incompatible with the
        // original's page.
        if (!originalContent.isLinked()) {
            return false;
        }

        boolean breakLink = false;

        if (originalContent.getBooklet() != null) {
            Idea parentIdea = originalContent.getBooklet().getParentIdea(originalContent);
            Idea nextIdea = originalContent.getBooklet().getNextIdea(parentIdea);
            Page dropPage = surface.getPage();

            if (dropPage != null) {
                if (surface instanceof TableTopSurface) {
                    breakLink = true;
                } else if (!TextThingy.isPageCompatible(originalContent.getPage(), dropPage)) {
                    breakLink = true;
                } else if (parentIdea != null && dropPage.getPageNumber() < parentIdea.getPage().getPageNumber()) {
                    breakLink = true;
                } else if (nextIdea != null && dropPage.getPageNumber() > nextIdea.getPage().getPageNumber()) {
                    breakLink = true;
                } else if ((parentIdea != null) && (dropPage.getPageNumber() == parentIdea.getPage().getPageNumber())) {
                    breakLink = _dropPoint.getY() < parentIdea.getY();
                }

                // Checked even when the parent test passed: on the next idea's page, a drop below
                // it breaks the link. Example: next idea on page 5 at y=4, drop y=4.5.
                if (!breakLink && (nextIdea != null) && (dropPage.getPageNumber() == nextIdea.getPage().getPageNumber())) {
                    breakLink = _dropPoint.getY() > nextIdea.getY();
                }

            }
        }
        return breakLink;
    }

    /**
     * target must be a Surface or a SurfaceComponent; any other type throws ClassCastException.
     */
    protected static Surface getSurfaceForTarget(JComponent target) {
        return target instanceof Surface ? (Surface) target
                : ((SurfaceComponent) target).getSurface();
    }

    @Override
    public void resetHandler() {
        // Clears this class's per-drop state after the base reset. draggedSurface is left to the
        // base class and the next exportAsDrag.
        super.resetHandler();
        draggedButSkiped = null;
        dropedSurface = null;
    }

    protected JComponent handleDragged(Surface dragSurface, JComponent comp) {
        List model = editor.getSelectionModel().getThingies();
        final JComponent dragged;
        // A selection of several thingies is dragged as a fake group box. The box is added to the
        // surface but kept invisible, and handleFakeGroup removes it when the drag ends.
        if (model.size() > 1) {
            dragged = CompFactory.createFakeGroupBox(GroupEdit.createFakeGroup(editor.getSelectionModel()), dragSurface);
            ((Container) dragSurface).add(dragged);
            dragged.setVisible(false);
        } else {
            dragged = comp;
        }
        return dragged;
    }

    protected void handleFakeGroup() {
        Surface startSurface = getDraggedSurface();
        //remove all fake groups from the dragged surface
        if (startSurface != null) {
            // getComponents returns an array copy, so components can be removed while looping. The
            // start and drop surfaces are scanned separately, and one surface used as both is
            // scanned twice.
            Container container = (Container) startSurface;
            Component[] components = container.getComponents();
            for (Component component : components) {
                if (component instanceof PageItemComponent) {
                    PageItem item = ((PageItemComponent) component).getPageItem();
                    if (item instanceof FakeGroupThingy) {
                        unlinkComponent(container, (GroupThingy) item, component);
                    }
                }
            }
        }
        //remove all fake groups from the droped surface
        Surface endSurface = getDropedSurface();
        if (endSurface != null) {
            Container container = (Container) endSurface;
            Component[] components = container.getComponents();
            for (Component component : components) {
                if (component instanceof PageItemComponent) {
                    PageItem item = ((PageItemComponent) component).getPageItem();
                    if (item instanceof FakeGroupThingy) {
                        unlinkComponent(container, (GroupThingy) item, component);
                    }
                }
            }
        }
    }

    /**
     * Clears study links on both sides for every member of the fake group, then removes the
     * group's component from the container.
     */
    private static void unlinkComponent(Container container, GroupThingy group, Component component) {
        for (Thingy thingy : group.getGroupMembers()) {
            if (thingy.getStudyLink() != null) {
                thingy.getStudyLink().setStudyLink(null);
                thingy.setStudyLink(null);
            }
        }
        container.remove(component);
    }

    /**
     * True only for a repeating thingy that is being moved (MOVE) within one surface, with both
     * surfaces known. A copy, or a move to another surface, gives a new non-repeating object.
     */
    protected boolean needKeepRepeating(Thingy thingy) {
        if ((getDraggedSurface() != null) && (getDropedSurface() != null) && thingy.isRepeating()) {
            return ((getDragAction() == TransferHandler.MOVE)
                    && getDraggedSurface().equals(getDropedSurface()));
        }
        return false;
    }
}
