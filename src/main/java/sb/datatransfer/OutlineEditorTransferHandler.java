package sb.datatransfer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.imageio.IIOException;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import org.apache.log4j.Logger;

import sb.biz.DrmManager;
import sb.biz.Permissions;
import sb.biz.UserManager;
import sb.biz.media.JmfPlayer;
import sb.datatransfer.event.ChangeTransferEvent;
import sb.datatransfer.event.UpdateTransferEvent;
import sb.datatransfer.transferable.MultiTransferable;
import sb.editor.comp.AbstractPageItemComponent;
import sb.editor.comp.CompFactory;
import sb.editor.comp.IdeaComponent;
import sb.editor.comp.ImageBox;
import sb.editor.comp.PageItemComponent;
import sb.editor.comp.SurfaceComponent;
import sb.model.Booklet;
import sb.model.BookletType;
import sb.model.Idea;
import sb.model.ImageThingy;
import sb.model.Layout;
import sb.model.MediaThingy;
import sb.model.MimeType;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.PageType;
import sb.model.Selnovik;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.ui.ReadImageTask;
import sb.ui.Ruler;
import sb.ui.editor.Editor;
import sb.ui.editor.outline.OutlineEditorTree;
import sb.ui.surface.DefaultLinkManager;
import sb.ui.surface.Surface;
import sb.ui.surface.SwingSurface;
import sb.ui.surface.TableTopSurface;
import sb.ui.text.view.Chain;
import sb.ui.text.view.LinkedBlockView;
import sb.ui.textbox.Textbox;
import sb.ui.undo.BookUndoManager;
import sb.ui.undo.EditorUndoManager;
import sb.ui.undo.edits.AddDeleteComponentEdit;
import sb.ui.undo.edits.AddDeleteIdeaEdit;
import sb.ui.undo.edits.DnDComponentEdit;
import sb.ui.undo.edits.layout.LayoutComponentEdit;
import sb.util.ExceptionHandler;
import sb.util.FloatDimension;
import sb.util.FontConverter;
import sb.util.HashCache;
import sb.util.HtmlEditorPane;
import sb.util.IdGen;
import sb.util.ImageUtils;
import sb.util.Platform;
import sb.util.SBEditorKit;
import sb.util.SBFileView;
import sb.util.bundle.LocaleBundle;

/**
 * Handler of translations between Outline Editor and System clipboard
 */
public class OutlineEditorTransferHandler extends SBTransferHandler {
    // vertical and horizontal shift (20 pixels, in inches) for drawing tiles of selected objects
    protected static final float tileInc = (float) Ruler.pixelToInch(20);
    protected Page startPage;

    private Comparator<TreePath> comparator = new NodesComparator();
    protected Object draggedButSkiped;

    /**
     * Creates instance of <code>OutlineEditorTransferHandler</code> for current editor
     */
    public OutlineEditorTransferHandler(Editor editor) {
        super(editor);
    }

    /**
     * Starts dragging, taking the selection of nodes into consideration
     *
     * @param comp   the component holding the data to be transfered
     * @param action either <code>TransferHandler.COPY</code> or <code>TransferHandler.MOVE</code>
     */
    public void exportAsDrag(JComponent comp, InputEvent e, int action) {
        if (!(e instanceof MouseEvent)) {
            return;
        }
        if (editor.isPatternView() || !Permissions.isBookEditingAllowed() || isBookRestricted()) {
            return;
        }
        JTree tree = (JTree) comp;
        DefaultMutableTreeNode node = getNodeUnderMouse(tree, ((MouseEvent) e).getPoint());
        if (!SwingUtilities.isLeftMouseButton((MouseEvent) e) || (node == null) || (node.getUserObject() == null)) {
            return;
        }
        TreePath[] selection = tree.getSelectionPaths();
        if (selection != null) {
            Arrays.sort(selection, comparator);
        }
        Component interactive = getComponent(selection); // null - for JLabels
        startPage = getStartPage(selection);
        if ((interactive == null) || isRestricted(selection)) {
            return;
        }
        Surface draggedSurface = ((SurfaceComponent) interactive).getSurface();
        SurfaceTransferHandler transferHandler = editor.getTransferManager().getSurfaceTransferHandler();
        transferHandler.setDraggedSurface(draggedSurface);
        transferHandler.setDragComponent(interactive);
        transferHandler.setRelativePoint(null);
        super.exportAsDrag(comp, e, action);
    }

    /**
     * Creates an object which represents target data to be transferred.
     *
     * @param c the component holding the data to be transfered
     * @return the representation of component's transfer data
     */
    public Transferable createTransferable(JComponent c) {
        Transferable t = null;
        JTree tree = (JTree) c;
        if (tree.getSelectionCount() == 1) {
            DefaultMutableTreeNode node = getNodeUnderMouse(tree, null /* takes selected path */);
            if (node != null) {
                Object currData = node.getUserObject();
                PageItemComponent component = editor.getSurfaceManager().getRenderedComponent((PageItem) currData);
                t = MultiTransferable.getTransferableForPageItem(editor.getActiveBook(), (PageItem) currData, component);
            }
        } else if (tree.getSelectionCount() > 1) {
            List<PageItem> currDataList = getSelectedValues(tree);
            if (currDataList.size() > 0) {
                t = new MultiTransferable(editor.getActiveBook(), currDataList, editor.getSurfaceManager());
            }
        }
        return t;
    }

    /**
     * Indicates whether a component will accept an import of the given
     * set of data flavors.
     *
     * @param transferFlavors the array of data flavors available on drag
     * @return <code>true</code> if the component will accept the data,
     * <code>false</code> otherwise
     */
    public boolean canImport(JComponent target, DataFlavor[] transferFlavors) {
        if (super.canImport(target, transferFlavors) && target.isEnabled()) {
            if (editor.isPatternView() || !Permissions.isBookEditingAllowed() || isBookRestricted()) {
                return false;
            }
            boolean importable = false; // by default transfers are disabled
            for (DataFlavor transferFlavor : transferFlavors) {
                if (transferFlavor.equals(SBDataFlavor.pageItemFlavor) ||
                        transferFlavor.equals(SBDataFlavor.pageItemsFlavor) ||
                        transferFlavor.equals(SBDataFlavor.objectTypeFlavor) ||
                        transferFlavor.equals(SBDataFlavor.textItemsFlavor) ||
                        transferFlavor.equals(SBDataFlavor.rtfFlavor) ||
                        transferFlavor.equals(DataFlavor.stringFlavor)) {
                    importable = true;
                    Component comp = editor.getTransferManager().getSurfaceTransferHandler().getDragComponent();
                    if (comp != null) {
                        if (comp instanceof AbstractPageItemComponent) {
                            PageItem content = ((PageItemComponent) comp).getPageItem();
                            if (content instanceof Thingy) {
                                importable = !content.isRestricted(UserManager.getActiveUser());
                            }
                            OutlineEditorTree editorTree = getTreeForTraget(target);
                            if (!Util.checkStudyLink(content, editorTree, getDragAction())) {
                                importable = false;
                            }
                        } else if (comp instanceof JComponent) {
                            if (comp instanceof JLabel) {
                                importable = false;
                            } else {
                                TransferType type = (TransferType) ((JComponent) comp).getClientProperty("ObjectType");
                                if (type != null && type.equals(TransferType.PAGE)) {
                                    importable = false;
                                }
                            }
                        }
                    }
                }
            }
            return importable;
        }
        return false;
    }

    protected static OutlineEditorTree getTreeForTraget(JComponent target) {
        if (target instanceof OutlineEditorTree) {
            return (OutlineEditorTree) target;
        }
        if (target instanceof JSplitPane) {
            JSplitPane pane = (JSplitPane) target;
            if (pane.getLeftComponent() != null && pane.getLeftComponent().hasFocus()) {
                return (OutlineEditorTree) pane.getLeftComponent();
            }
            if (pane.getRightComponent() != null && pane.getRightComponent().hasFocus()) {
                return (OutlineEditorTree) pane.getLeftComponent();
            }
        }
        return null;
    }

    /**
     * Imports a group of items from Outline Editor into another ListModel
     *
     * @param target component to drop data
     * @param t      the data to be transfered
     * @return <code>true</code> if the data was inserted into the component, <code>false</code> otherwise
     */
    public boolean importData(JComponent target, Transferable t) {
        try {
            // check valid configuration and data transfer
            if (editor.isPatternView() || !super.importData(target, t)) {
                return false;
            }
            Selnovik selnovik = editor.getActiveBook();
            if ((selnovik != null) && (!DrmManager.isEditable(selnovik))) {
                throw new CancelDnDOperation("Can't import data into published book");
            }

            fireTransferEvent(new ChangeTransferEvent(this,
                    ChangeTransferEvent.EventType.DROP_STARTED,
                    getDragAction()));
            DefaultMutableTreeNode dropNode = handleDropLocation(selnovik, (JTree) target);
            if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                importFiles(dropNode, t);
            } else if (t.isDataFlavorSupported(DataFlavor.stringFlavor) ||
                    t.isDataFlavorSupported(SBDataFlavor.rtfFlavor) ||
                    t.isDataFlavorSupported(SBDataFlavor.objectTypeFlavor)) {
                if (Util.isFilesInContent(t)) {
                    importFiles(dropNode, t);
                } else {
                    importString(dropNode, t);
                }
            } else if (t.isDataFlavorSupported(DataFlavor.imageFlavor) ||
                    t.isDataFlavorSupported(SBDataFlavor.ximageFlavor)) {
                importImage(dropNode, t);
            } else if (t.isDataFlavorSupported(SBDataFlavor.pageItemsFlavor)) {
                importMultipleObjects(dropNode, t);
            } else {
                importSingleObject(dropNode, t);
            }
            return true;
        } catch (CancelDnDOperation e) {
            Logger.getLogger(OutlineEditorTransferHandler.class).info(e.getMessage());
        } catch (UnsupportedFlavorException e) {
            // do nothing when importing object with flavor which isn't recognized
        } catch (WrongIdeaPlacement e) {
            JOptionPane.showMessageDialog(target, LocaleBundle.loadText("sb.ui.WrongIdeaPlacement"));
        }catch (IllegalArgumentException e){
            JOptionPane.showMessageDialog(target,
                    LocaleBundle.loadText("sb.ui.WrongIdeaPosition") + e.getMessage());
        }catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        return false;
    }

    /**
     * Invoked after data has been exported using <code>createTransferable</code>. There is possibility
     * to delete source objects.
     *
     * @param source the component to be the source for import
     * @param data   the represantation of transfered data
     * @param action either <code>TransferHandler.COPY</code> or <code>TransferHandler.MOVE</code>
     */
    protected void exportDone(JComponent source, Transferable data, int action) {
        if ((data == null) || (action == TransferHandler.NONE)) {
            return;
        }
        Collection<UndoableEdit> deeds = new ArrayList<UndoableEdit>(0);
        if (action == TransferHandler.MOVE) {
            try {
                if (data.isDataFlavorSupported(SBDataFlavor.pageItemFlavor) ||
                        data.isDataFlavorSupported(SBDataFlavor.pageItemsFlavor)) {
                    for (PageItem pageItem : Util.getPageItems(data)) {
                        if (pageItem.equals(draggedButSkiped)) {
                            continue;
                        }
                        deeds.add(deleteObject(pageItem));
                    }
                }
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
        }
        // Only drag and drop specific edits should be added in this compound edit.
        // All drag and drop specific edits are cached in the active undo manager.
        deeds.addAll(editor.getEditorUndoManager().getActiveManager().getCache());

        SurfaceTransferHandler systemTransferHandler = editor.getTransferManager().getSurfaceTransferHandler();

        if (!deeds.isEmpty()) {
            CompoundEdit dndEdit = new DnDComponentEdit(action);
            for (UndoableEdit edit : deeds) {
                dndEdit.addEdit(edit);
            }
            dndEdit.end();
            editor.getEditorUndoManager().getActiveManager().addEdit(dndEdit);
            // Clear all cached edits and prepare for new ones
            editor.getEditorUndoManager().getActiveManager().clearCache();
            if (systemTransferHandler.getDragComponent() == null &&
                    systemTransferHandler.getDraggedSurface() == null &&
                    systemTransferHandler.getDragPoint() == null) {
                fireTransferEvent(new UpdateTransferEvent(this, action));
            } else {
                fireTransferEvent(new UpdateTransferEvent(this, action));
            }
        }
        resetHandler();
        systemTransferHandler.resetHandler();
    }

    protected void importMultipleObjects(DefaultMutableTreeNode dropNode, Transferable t) throws UnsupportedFlavorException, IOException {
        if (dropNode == null) {
            SurfaceTransferHandler surfaceHandler = editor.getTransferManager().getSurfaceTransferHandler();
            Surface surface = editor.getPasteHandler().getPasteSurface();
            surfaceHandler.pageArea = surface.getActualArea();
            surfaceHandler.importMultipleObjects(t, surface, new Point());
            return;
        }

        DefaultMutableTreeNode node = dropNode;

        List<PageItem> pageItems = Util.getPageItems(t);
        // reorder items, put ideas first
        Util.reorderPageItems(pageItems);

        boolean diffPages = Util.isFromDifferentPages(editor.getPagesHandler(), pageItems);
        Object value = node.getUserObject();

        if (pageItems.remove(value)) {
            draggedButSkiped = value;
        } else {
            draggedButSkiped = null;
        }
        editor.getTransferManager().getSurfaceTransferHandler().setDraggedButSkiped(draggedButSkiped);

        // if Idea dropped
        if (value instanceof Idea) {
            Idea idea = (Idea) value;
            List<Thingy> ideaObjects = idea.getBooklet().getThingiesUnderIdea(idea);
            if (ideaObjects.size() > 0) {
                value = ideaObjects.get(ideaObjects.size() - 1);
                node = editor.getViewManager().getOutlineView(idea.getBooklet()).findNodeForObject(value);
            }
        }

        Page dropPage = getPageFor(editor.getActiveBook(), node);

        if (diffPages) {
            Point2D.Float tilePoint = new Point2D.Float();
            float tileX = 0, tileY = 0;
            for (int i = pageItems.size() - 1; i >= 0; i--) {
                PageItem pageItem = pageItems.get(i);

                if (pageItem instanceof Thingy) {
                    Thingy originalThingy = (Thingy) pageItem;
                    Thingy thingy = (Thingy) Util.createClone(originalThingy, getDragAction(), dropPage);

                    tilePoint.setLocation(tileX, tileY);
                    Page dragPage = editor.getPagesHandler().getPageFor(pageItem);
                    boolean keepRepeating = needKeepRepeating(originalThingy, dragPage, dropPage);

                    if (keepRepeating) {
                        Util.handleRepeatingObject(dropPage, originalThingy, thingy);
                    }

                    if (originalThingy instanceof TextThingy) {
                        boolean breakLinks = needBreakLinks((TextThingy) originalThingy, node);
                        handleLinkedObject((TextThingy) originalThingy, (TextThingy) thingy, breakLinks);
                    }
                    addThingyTile(node, thingy, tilePoint);
                    if (originalThingy.isRepeating() && (!thingy.isRepeating() || keepRepeating)) {
                        handleRepeatingEdit(dragPage, originalThingy, thingy, null);
                    }
                } else if (pageItem instanceof Idea) {
                    try {
                        addIdea(value, (Idea) Util.createClone((Idea) pageItem, getDragAction(), dropPage));
                    } catch (WrongIdeaPlacement e) {
                        Logger.getLogger(getClass()).info(e.toString());
                    }
                }
                tileX += tileInc;
                tileY += tileInc;
            }
        } else {
            List<PageItem> cloned = new ArrayList<PageItem>(pageItems.size());
            for (PageItem pageItem : pageItems) {
                cloned.add(Util.createClone(pageItem, getDragAction(), dropPage));
            }

            // get drop point
            Point2D.Float dropPoint = getDropPointOnSurface(node, cloned);

            for (int i = 0; i < cloned.size(); i++) {
                PageItem pageItem = cloned.get(i);
                if (pageItem instanceof Thingy) {
                    Thingy currThingy = (Thingy) pageItem;
                    Thingy originalThingy = (Thingy) pageItems.get(i);
                    if (originalThingy instanceof TextThingy) {
                        boolean breakLinks = needBreakLinks((TextThingy) originalThingy, node);
                        handleLinkedObject((TextThingy) originalThingy, (TextThingy) currThingy, breakLinks);
                    }

                    Page dragPage = editor.getPagesHandler().getPageFor(originalThingy);
                    boolean keepRepeating = needKeepRepeating(originalThingy, dragPage, dropPage);

                    if (keepRepeating) {
                        Util.handleRepeatingObject(dropPage, originalThingy, currThingy);
                    }

                    addMultiThingy(node, currThingy, dropPoint);
                    if (originalThingy.isRepeating() && (!currThingy.isRepeating() || keepRepeating)) {
                        handleRepeatingEdit(dragPage, originalThingy, currThingy, null);
                    }
                } else if (pageItem instanceof Idea) {
                    addMultiIdea(value, dropPoint, (Idea) pageItem);
                }
            }
        }
    }

    protected void importSingleObject(DefaultMutableTreeNode dropNode, Transferable t) throws UnsupportedFlavorException, IOException {
        PageItem pageItem = null;
        // check if PageItem flavor is supported
        if (t.isDataFlavorSupported(SBDataFlavor.pageItemFlavor)) {
            pageItem = (PageItem) t.getTransferData(SBDataFlavor.pageItemFlavor);
        }
        if (pageItem != null) {
            if (dropNode.getUserObject().equals(pageItem)) {
                throw new CancelDnDOperation("Target is a source");
            }
            Page dropPage = getPageFor(editor.getActiveBook(), dropNode);
            if (pageItem instanceof Idea) {
                addIdea(dropNode.getUserObject(), (Idea) Util.createClone((Idea) pageItem, getDragAction(), dropPage));
            } else {
                Thingy originalThingy = (Thingy) pageItem;
                Thingy currThingy = (Thingy) Util.createClone(originalThingy, getDragAction(), dropPage);

                if (originalThingy instanceof TextThingy) {
                    boolean breakLinks = needBreakLinks((TextThingy) originalThingy, dropNode);
                    handleLinkedObject((TextThingy) originalThingy, (TextThingy) currThingy, breakLinks);
                }

                Page dragPage = editor.getPagesHandler().getPageFor(pageItem);
                boolean keepRepeating = needKeepRepeating(originalThingy, dragPage, dropPage);

                if (keepRepeating) {
                    Util.handleRepeatingObject(dropPage, originalThingy, currThingy);
                }

                addThingy(dropNode, originalThingy, currThingy);
                if (originalThingy.isRepeating() && (!currThingy.isRepeating() || keepRepeating)) {
                    handleRepeatingEdit(dragPage, originalThingy, currThingy, null);
                }
            }
        }
    }

    protected void importString(DefaultMutableTreeNode dropNode, Transferable t) throws UnsupportedFlavorException, IOException {
        Surface surface = editor.getTransferManager().getSurfaceTransferHandler().getDropedSurface();

        Point2D.Float inchesPoint = getDropPointOnSurface(dropNode, new ArrayList<PageItem>(0));

        Page page;
        if (surface == null) { // dropped on cover or on book icon
            page = getPageFor(editor.getActiveBook(), dropNode);
            surface = editor.getSurfaceManager().getSurfaceForPage(page);
        } else {
            page = surface.getPage();
        }

        if (Float.compare(inchesPoint.x, Float.NEGATIVE_INFINITY) == 0) {
            inchesPoint.x = (float) Util.getMarginFor(page);
        }
        if (Float.compare(inchesPoint.y, Float.NEGATIVE_INFINITY) == 0) {
            inchesPoint.y = Util.getMarginFor(page, false);
        }
        Point p = Ruler.inchToPixel(inchesPoint, 1);

        editor.getTransferManager().getSurfaceTransferHandler().importString(t, surface, page, p);
    }

    protected void importFiles(DefaultMutableTreeNode dropNode, Transferable t) throws IOException, UnsupportedFlavorException, BadLocationException {
        List<File> files = Util.convertToFiles(t);
        for (File path : files) {
            Thingy thingy = null;
            FloatDimension size = null;
            if (Util.isSupportedTextFile(path)) {
                thingy = new TextThingy(IdGen.thingy());
                thingy.setName(ReadImageTask.extractFileName(path.getAbsolutePath()));
                String content = new String(getDataFromFile(path));
                String ext = SBFileView.getExtension(path);
                if (ext.equals(MimeType.RTF.getPrimaryExtension())) {
                    content = Util.convertRTFToSBML(new StringReader(content));
                } else {
                    content = convertPlainTextToSBML(content);
                }
                size = getTextBounds(content);
                ((TextThingy) thingy).setData(content);
                // check if file is in AUDIO or VIDEO format
            } else if (MimeType.OGG.isTypeOf(path)) {
                String message = LocaleBundle.getText("sb.datatransfer.SurfaceTransferHandler.AudioOrVideo");
                Object[] options = {
                        LocaleBundle.getText("lbl.InteractiveCompName.Audio"),
                        LocaleBundle.getText("lbl.InteractiveCompName.Video"),
                        LocaleBundle.getText("btn.Default.Cancel")
                };
                int audio = JOptionPane.showOptionDialog(editor,
                        message,
                        editor.getTitle(),
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null, options, options[0]);
                if (audio == 0) {
                    thingy = createMediaFromFile(path, true);
                } else if (audio == 1) {
                    thingy = createMediaFromFile(path, false);
                } else if (audio == 2) {
                    return;
                }
            } else if (MimeType.isSupportedVideo(path)) {
                if (!JmfPlayer.isValidFile(path, false)) {
                    String message = editor.getVideoFileChooser().getInvalidFileMsg();
                    String title = editor.getVideoFileChooser().getInvalidFileTitle();
                    JOptionPane.showMessageDialog(editor, message, title,
                            JOptionPane.WARNING_MESSAGE);
                } else {
                    thingy = createMediaFromFile(path, false);
                }
            } else if (MimeType.isSupportedAudio(path)) {
                if (!JmfPlayer.isValidFile(path, true)) {
                    String message = editor.getAudioFileChooser().getInvalidFileMsg();
                    String title = editor.getAudioFileChooser().getInvalidFileTitle();
                    JOptionPane.showMessageDialog(editor, message, title,
                            JOptionPane.WARNING_MESSAGE);
                } else {
                    thingy = createMediaFromFile(path, true);
                }

                // suppose that it's an Image
            } else if (Util.isSupportedImageFile(path)) {
                thingy = new ImageThingy(IdGen.thingy());
                thingy.setName(ReadImageTask.extractFileName(path.getAbsolutePath()));
                try {
                    BufferedImage image = ImageUtils.load(path);
                    thingy.setData(ImageBox.imageToBytes(image));
                    size = new FloatDimension();
                    size.width = (float) Ruler.pixelToInch(image.getWidth());
                    size.height = (float) Ruler.pixelToInch(image.getHeight());
                } catch (IIOException e) {
                    Logger.getLogger(getClass()).debug("", e);
                } catch (IOException e) {
                    Logger.getLogger(getClass()).error("", e);
                }
            } else {
                String message = LocaleBundle.loadText("action.PasteAction.WrongFormat");                               //NON-NLS
                String title = LocaleBundle.loadText("action.PasteAction.Error");
                JOptionPane.showMessageDialog(editor, message, title, JOptionPane.ERROR_MESSAGE);
            }

            if (thingy != null) {
                if (size == null) {
                    thingy.setWidth((float) Ruler.pixelToInch(96));
                    thingy.setHeight((float) Ruler.pixelToInch(96));
                } else {
                    thingy.setWidth(size.width);
                    thingy.setHeight(size.height);
                }
                thingy.setOwner(UserManager.getActiveUser());
                thingy.copySecurityProperties(editor.getActiveBook());
                addThingy(dropNode, null, thingy);
            }
        }
        fireTransferEvent(new UpdateTransferEvent(this, TransferHandler.COPY));
    }

    protected void importImage(DefaultMutableTreeNode dropNode, Transferable t) {
        Thingy imageThingy = new ImageThingy(IdGen.thingy());
        imageThingy.setName(LocaleBundle.loadText("lbl.InteractiveCompName.ImageBox"));
        imageThingy.setData(ImageBox.imageToBytes(Util.getImageFromTransferable(editor, t)));
        addThingy(dropNode, null, imageThingy);
    }

    protected void addIdea(Object anchor, Idea idea) {
        // anchor may be a page item or an icon
        Page page = null;
        float y = 0;
        if (anchor instanceof JLabel) {
            throw new WrongIdeaPlacement("Idea can't be added to cover");
        }
        if (anchor instanceof Thingy) {
            PageItem thingy = (PageItem) anchor;
            page = thingy.getPage();
            y = thingy.getY() + thingy.getHeight() + (float) Ruler.pixelToInch(5);
        } else if (anchor instanceof Idea) {
            PageItem currIdea = (PageItem) anchor;
            y = currIdea.getY() + (float) Ruler.pixelToInch(IdeaComponent.IDEA_HEIGHT + 5);
            y = Math.max(0, y);
            page = currIdea.getPage();
        }

        y = checkPosition(y, page);
        idea.setY(y);
        if (page != null) {
            if (page.getPageType().equals(PageType.CONTENT_PAGE)) {
                page.addIdea(idea);
                UndoableEdit edit = new AddDeleteIdeaEdit(editor, idea, 1);
                List<UndoableEdit> unlinkEdits = DefaultLinkManager.checkLinksBreakage(editor, idea);
                BookUndoManager manager = editor.getEditorUndoManager().getActiveManager();
                if (manager != null) {
                    if (unlinkEdits.isEmpty()) {
                        manager.addCached(edit);
                    } else {
                        for (UndoableEdit unlinkEdit : unlinkEdits) {
                            manager.addCached(unlinkEdit);
                        }
                        manager.addCached(edit);
                    }
                }
                fireTransferEvent(new ChangeTransferEvent(this, ChangeTransferEvent.EventType.OBJECT_ADDED, idea));
            } else {
                throw new WrongIdeaPlacement("Idea can't be added to cover");
            }
        } else {
            throw new CancelDnDOperation("Problems during inserting Idea to content page");
        }
    }

    protected void addThingy(DefaultMutableTreeNode dropNode, Thingy originalThingy, Thingy thingy) {
        Selnovik selnovik = editor.getActiveBook();
        Surface draggedSurface = editor.getTransferManager().getSurfaceTransferHandler().getDraggedSurface();
        boolean draggedFromTableTop = draggedSurface instanceof TableTopSurface;
        if (draggedFromTableTop) {
            thingy.setY((float) selnovik.getContent().getTopMargin());
        }
        Object anchor = dropNode.getUserObject();
        if (selnovik != null) {
            Rectangle2D.Float bookArea = editor.getActiveBook().getActualArea();
            if (anchor instanceof Idea) {
                PageItem idea = (PageItem) anchor;
                float y;
                try {
                    DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) dropNode.getLastChild();

                    Object lastObject = childNode.getUserObject();
                    if (lastObject.equals(originalThingy)) {
                        lastObject = ((DefaultMutableTreeNode) dropNode.getChildAt(dropNode.getChildCount() - 2)).getUserObject();
                    }
                    PageItem contentObject = (PageItem) lastObject;
                    y = contentObject.getY() + contentObject.getHeight();
                } catch (NoSuchElementException e) {
                    y = idea.getY() + (float) Ruler.pixelToInch(IdeaComponent.IDEA_HEIGHT);
                } catch (IndexOutOfBoundsException e) {
                    y = idea.getY() + (float) Ruler.pixelToInch(IdeaComponent.IDEA_HEIGHT);
                }

                y = Math.min(bookArea.height - thingy.getHeight(), y + (float) Ruler.pixelToInch(5));
                y = Math.max(0, y + (float) Ruler.pixelToInch(5));
                thingy.setY(y);

                if (draggedFromTableTop) {
                    thingy.setX(Util.getMarginFor(idea.getPage()));
                }
                thingy.setThingyRepeatPattern(null);
                idea.getPage().addThingy(thingy);
            } else if (anchor instanceof JLabel) { // dropped on book icon with unknown page
                Page page = getPageFor(selnovik, dropNode);

                // hack for setting current margins when table-top object dropped on a page icon
                if (draggedFromTableTop) {
                    thingy.setX(Util.getMarginFor(page));
                }
                thingy.setThingyRepeatPattern(null);
                page.addThingy(thingy);
            } else { // if Thingy dropped
                PageItem contentObject = (PageItem) anchor;
                Page currPage = contentObject.getPage();
                if (draggedFromTableTop) {
                    thingy.setX(Util.getMarginFor(currPage));
                }
                thingy.setThingyRepeatPattern(null);
                currPage.addThingy(thingy);
                float y = contentObject.getY() + contentObject.getHeight() + (float) Ruler.pixelToInch(5);
                thingy.setY(Math.min(bookArea.height - thingy.getHeight(), y));
            }

            BookUndoManager activeManager = editor.getEditorUndoManager().getActiveManager();

            if ((originalThingy != null) && originalThingy.isRepeating() && !thingy.isRepeating()) {
                LayoutComponentEdit layoutEdit = new LayoutComponentEdit(editor, originalThingy, thingy);
                layoutEdit.setOldPattern(originalThingy.getThingyRepeatPattern());
                layoutEdit.setPage(draggedSurface.getPage());
                layoutEdit.setDndContext(true);
                if (activeManager != null) {
                    activeManager.addCached(layoutEdit);
                }
            }
            UndoableEdit edit = new AddDeleteComponentEdit(editor, thingy, 1);
            ((AddDeleteComponentEdit) edit).setRefreshTextItems(checkForTextItems(thingy, null).size() > 0);
            if (activeManager != null) {
                activeManager.addCached(edit);
            }
            fireTransferEvent(new ChangeTransferEvent(this, ChangeTransferEvent.EventType.OBJECT_ADDED, thingy));
        }
    }

    protected void addMultiIdea(Object anchor, Point2D.Float p, Idea idea) {
        // anchor may be a page item or an icon
        Page page = null;
        if (anchor instanceof JLabel) {
            throw new WrongIdeaPlacement("Idea can't be added to cover");
        }

        if (anchor instanceof PageItem) {
            page = editor.getPagesHandler().getPageFor((PageItem) anchor);
        }
        if (page == null) {
            throw new CancelDnDOperation("Problems during inserting Idea to content page");
        }

        if (page.getPageType().equals(PageType.CONTENT_PAGE)) {
            // calculate new position for the idea
            idea.setY(idea.getY() + p.y);
            page.addIdea(idea);
            UndoableEdit edit = new AddDeleteIdeaEdit(editor, idea, 1);
            CompoundEdit unlinkEdit = null;
            if (anchor instanceof TextThingy) {
                unlinkEdit = Chain.unlinkTextbox(editor, (TextThingy) anchor);
            }
            EditorUndoManager editorUndoManager = editor.getEditorUndoManager();
            if (editorUndoManager.getActiveManager() != null) {
                if (unlinkEdit == null) {
                    editorUndoManager.getActiveManager().addCached(edit);
                } else {
                    unlinkEdit.addEdit(edit);
                    unlinkEdit.end();
                    editorUndoManager.getActiveManager().addCached(unlinkEdit);
                }
            }
            fireTransferEvent(new ChangeTransferEvent(this, ChangeTransferEvent.EventType.OBJECT_ADDED, idea));
        } else {
            throw new WrongIdeaPlacement("Idea can't be added to cover");
        }
    }

    protected void addMultiThingy(DefaultMutableTreeNode dropNode, Thingy thingy, Point2D.Float p) {
        Selnovik selnovik = editor.getActiveBook();
        Object anchor = dropNode.getUserObject();
        if (selnovik != null) {
            Rectangle2D.Float bookArea = selnovik.getActualArea();
            if (anchor instanceof Idea) {
                PageItem idea = (PageItem) anchor;
                Page dropPage = idea.getPage();
                float y = Math.min(bookArea.height - thingy.getHeight(), p.y);
                y = Math.max(0, y);
                y = checkPosition(y, dropPage);
                thingy.setY(y + thingy.getY());
                if (p.x > Float.NEGATIVE_INFINITY) {
                    thingy.setX(p.x + thingy.getX());
                }
                thingy.setThingyRepeatPattern(null);
                dropPage.addThingy(thingy);
            } else if (anchor instanceof JLabel) { // dropped on book icon with unknown page
                Page dropPage = getPageFor(selnovik, dropNode);
                if (p.x > Float.NEGATIVE_INFINITY) {
                    thingy.setX(p.x + thingy.getX());
                }
                if (p.y > Float.NEGATIVE_INFINITY) {
                    p.y = checkPosition(p.y, dropPage);
                    thingy.setY(p.y + thingy.getY());
                }
                thingy.setThingyRepeatPattern(null);
                dropPage.addThingy(thingy);
            } else { // if Thingy dropped
                PageItem contentObject = (PageItem) anchor;
                Page dropPage = contentObject.getPage();
                if (p.x > Float.NEGATIVE_INFINITY) {
                    thingy.setX(p.x + thingy.getX());
                }
                float y = Math.min(bookArea.height - thingy.getHeight(), p.y);
                y = (float) Math.max(0, y);
                y = checkPosition(y, dropPage);
                thingy.setY(y + thingy.getY());
                thingy.setThingyRepeatPattern(null);
                dropPage.addThingy(thingy);
            }
            UndoableEdit edit = new AddDeleteComponentEdit(editor, thingy, 1);
            BookUndoManager activeManager = editor.getEditorUndoManager().getActiveManager();
            if (activeManager != null) {
                activeManager.addCached(edit);
            }
            fireTransferEvent(new ChangeTransferEvent(this, ChangeTransferEvent.EventType.OBJECT_ADDED, thingy));
        }
    }

    /**
     * Adds the thingy to the page and places it relative to the anchor of the dropNode, shifted by the tile point.
     *
     * @param dropNode  the anchor node in Outline Editor
     * @param thingy    the Thingy to be added
     * @param tilePoint the shift of the tile
     */
    protected void addThingyTile(DefaultMutableTreeNode dropNode, Thingy thingy, Point2D.Float tilePoint) {
        Object anchor = dropNode.getUserObject();
        Selnovik selnovik = editor.getActiveBook();
        if (selnovik != null) {
            Rectangle2D.Float bookArea = selnovik.getActualArea();
            if (anchor instanceof Idea) {
                PageItem idea = (PageItem) anchor;
                float y = idea.getY() + (float) Ruler.pixelToInch(IdeaComponent.IDEA_HEIGHT) + tilePoint.y;
                y = Math.min(bookArea.height - thingy.getHeight(), y + (float) Ruler.pixelToInch(5));
                y = Math.max(0, y);
                y = checkPosition(y, idea.getPage());
                float x = tilePoint.x;
                thingy.setY(y);
                thingy.setX(x);
                thingy.setThingyRepeatPattern(null);
                idea.getPage().addThingy(thingy);
            } else if (anchor instanceof JLabel) { // dropped on book icon with unknown page
                Page dropPage = getPageFor(selnovik, dropNode);

                float x = Math.min(bookArea.width - thingy.getWidth(), tilePoint.x);
                x = Math.max(Util.getMarginFor(dropPage), x);
                thingy.setX(x);

                float y = tilePoint.y;
                y = Math.min(bookArea.height - thingy.getHeight(), y);
                y = Math.max(Util.getMarginFor(dropPage, false), y);
                thingy.setY(y);
                thingy.setThingyRepeatPattern(null);
                dropPage.addThingy(thingy);
            } else { // if Thingy dropped
                Thingy contentObject = (Thingy) anchor;
                if (contentObject.isRepeating() && editor.isActive()) {
                    contentObject.stopRepeating();
                }
                Page dropPage = contentObject.getPage();
                dropPage.addThingy(thingy);

                float x = Math.min(bookArea.width - thingy.getWidth(), tilePoint.x);
                x = Math.max(Util.getMarginFor(dropPage), x);
                thingy.setX(x);

                float y = contentObject.getY() + contentObject.getHeight() + tilePoint.y;
                y = Math.min(bookArea.height - thingy.getHeight(), y);
                y = Math.max(Util.getMarginFor(dropPage), y);
                thingy.setY(y);
            }

            UndoableEdit edit = new AddDeleteComponentEdit(editor, thingy, 1);
            ((AddDeleteComponentEdit) edit).setRefreshTextItems(checkForTextItems(thingy, null).size() > 0);
            if (editor.getEditorUndoManager().getActiveManager() != null) {
                editor.getEditorUndoManager().getActiveManager().addCached(edit);
            }
            fireTransferEvent(new ChangeTransferEvent(this, ChangeTransferEvent.EventType.OBJECT_ADDED, thingy));
        }
    }

    protected void addPage(Object currData) {
        if (currData instanceof PageItem) {
            editor.getPagesHandler().insert(((PageItem) currData).getPage(), true);
        }
    }

    protected static DefaultMutableTreeNode getNodeUnderMouse(JTree tree, Point p) {
        TreePath path = p == null ? tree.getSelectionPath() : tree.getClosestPathForLocation(p.x, p.y);
        DefaultMutableTreeNode currNode = null;
        if (path != null) {
            currNode = (DefaultMutableTreeNode) path.getLastPathComponent();
        }
        return currNode;
    }

    protected static List<PageItem> getSelectedValues(JTree tree) {
        List<PageItem> objects = new ArrayList<PageItem>(0);
        TreePath[] pathes = tree.getSelectionPaths();
        for (TreePath path : pathes) {
            DefaultMutableTreeNode currNode = (DefaultMutableTreeNode) path.getLastPathComponent();
            if (currNode.getUserObject() instanceof PageItem) {
                objects.add((PageItem) currNode.getUserObject());
            }
        }
        return objects;
    }

    /**
     * Finds the node under the drop point in Outline Editor and remembers the surface of its page as drop surface
     */
    protected DefaultMutableTreeNode handleDropLocation(Selnovik book, JTree target) {
        DefaultMutableTreeNode node = getNodeUnderMouse(target, getDropPoint());

        if (node == null) {
            throw new CancelDnDOperation("No selected node in Outline Editor");
        }
        Surface surface = null;
        Object value = node.getUserObject();
        if (value instanceof PageItem) {
            PageItem pageItem = (PageItem) value;
            SurfaceComponent comp = editor.getSurfaceManager().getRenderedComponent(pageItem);
            if (comp == null) {
                editor.getPagesHandler().turn(pageItem);
                comp = editor.getSurfaceManager().getRenderedComponent(pageItem);
            }
            if (comp != null) {
                surface = comp.getSurface();
            }
        } else if (value instanceof JLabel) {
            Page page = getPageFor(book, node);
            editor.getPagesHandler().turn(page);
            surface = editor.getSurfaceManager().getSurfaceForPage(page);
        }
        editor.getTransferManager().getSurfaceTransferHandler().setDropedSurface(surface);
        return node;
    }

    /**
     * Calculates the drop point coordinates (in inches) on the surface
     */
    protected Point2D.Float getDropPointOnSurface(DefaultMutableTreeNode dropNode, List<PageItem> pageItems) {
        Selnovik selnovik = editor.getActiveBook();
        Object anchor = dropNode.getUserObject();
        Surface droppedSurface = editor.getTransferManager().getSurfaceTransferHandler().getDropedSurface();

        boolean shiftX = Util.isFromTableTop(pageItems);
        // Point object for storing inches
        Point2D.Float result = new Point2D.Float(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
        if (selnovik != null) {
            Page page;
            if (droppedSurface == null) {
                if (anchor instanceof PageItem) {
                    page = ((PageItem) anchor).getPage();
                } else {
                    page = getPageFor(selnovik, dropNode);
                }
            } else {
                page = droppedSurface.getPage();
            }

            Rectangle2D.Float selectionRect = Util.getSelectionRect(selnovik, page, pageItems);

            // idea is anchor
            if (anchor instanceof Idea) {
                calcPosRelativeSelection(pageItems, selectionRect, shiftX);
                Idea idea = (Idea) anchor;
                List<Thingy> ideaObjects = selnovik.getContent().getThingiesUnderIdea(idea);
                try {
                    Object lastObject = ideaObjects.get(ideaObjects.size() - 1);
                    if (lastObject instanceof Thingy) {
                        PageItem contentObject = (PageItem) lastObject;
                        result.y = contentObject.getY() + contentObject.getHeight();
                    }
                } catch (IndexOutOfBoundsException e) {
                    result.y = idea.getY() + (float) Ruler.pixelToInch(IdeaComponent.IDEA_HEIGHT);
                }
                result.y = checkPageBounds(result.y, selectionRect.height);
                if (shiftX) {
                    result.x = (float) Util.getMarginFor(page);
                }
            } else if (anchor instanceof JLabel) {// dropped to cover
                if (shiftX) {
                    calcPosRelativeSelection(pageItems, selectionRect, shiftX);
                    Page pageForNode = getPageFor(selnovik, dropNode);
                    if (pageForNode != null) {
                        result.x = (float) Util.getMarginFor(pageForNode);
                        result.y = Util.getMarginFor(pageForNode, false);
                    }
                }
            } else { // object is anchor
                if (shiftX) {
                    result.x = (float) Util.getMarginFor(page);
                }
                calcPosRelativeSelection(pageItems, selectionRect, shiftX);
                PageItem contentObject = (PageItem) anchor;
                result.y = contentObject.getY() + contentObject.getHeight() + (float) Ruler.pixelToInch(5);
                result.y = checkPageBounds(result.y, selectionRect.height);
            }
        }
        return result;
    }

    protected static float checkPosition(float y, Page page) {
        List<PageItem> items = new ArrayList<PageItem>(page.getThingies());
        items.addAll(page.getIdeas());
        for (Iterator<PageItem> iterator = items.iterator(); iterator.hasNext();) {
            PageItem currItem = iterator.next();
            if (Float.compare(currItem.getY(), y) == 0) {
                y += tileInc;
                iterator = items.iterator();
            }
        }
        return y;
    }

    protected static void calcPosRelativeSelection(Iterable<PageItem> pageItems, Rectangle2D.Float selectionRect, boolean shiftX) {
        for (PageItem currObject : pageItems) {
            if (currObject instanceof Thingy) {
                if (shiftX) {
                    currObject.setX(currObject.getX() - selectionRect.x);
                }
                currObject.setY(currObject.getY() - selectionRect.y);
            } else {
                currObject.setY(currObject.getY() - selectionRect.y);
            }
        }
    }

    protected PageType getPageTypeFor(DefaultMutableTreeNode currNode) {
        if (currNode.getUserObject() instanceof PageItem) {
            PageItem pageItem = (PageItem) currNode.getUserObject();
            Page page = editor.getPagesHandler().getPageFor(pageItem);
            return page.getPageType();
        } else {
            boolean inBook = isInBook(currNode);
            PageType type = PageType.CONTENT_PAGE;
            MutableTreeNode prevNode = currNode.getPreviousSibling();
            if (prevNode == null) {
                type = (inBook && !editor.isEntireCover()) ? PageType.INSIDE_FRONT_COVER : PageType.FRONT_COVER;
            } else {
                MutableTreeNode nextNode = currNode.getNextSibling();
                if (nextNode == null) {
                    type = (inBook && !editor.isEntireCover()) ? PageType.INSIDE_BACK_COVER : PageType.BACK_COVER;
                }
            }
            return type;
        }
    }

    public Page getPageFor(Selnovik selnovik, DefaultMutableTreeNode node) {
        if (node.getUserObject() instanceof PageItem) {
            PageItem pageItem = (PageItem) node.getUserObject();
            return editor.getPagesHandler().getPageFor(pageItem);
        } else {
            PageType pageType = getPageTypeFor(node);
            Booklet booklet = isInBook(node) ? selnovik.getContent() : selnovik.getStudyGuide();
            return (Page) booklet.getPagesByType(pageType).get(0);
        }
    }

    protected UndoableEdit deleteObject(PageItem pageItem) {
        UndoableEdit deleteEdit = null;
        if (pageItem != null) {
            fireTransferEvent(new ChangeTransferEvent(this, ChangeTransferEvent.EventType.OBJECT_DELETED, pageItem));

            Component comp = null;
            if (pageItem instanceof Idea) {
                Idea idea = (Idea) pageItem;
                deleteEdit = new AddDeleteIdeaEdit(editor, idea, 0);
                idea.getPage().removeIdea(idea);
            } else {
                Thingy thingy = (Thingy) pageItem;
                comp = (Component) editor.getSurfaceManager().getRenderedComponent(thingy);
                if (thingy.isRepeating()) {
                    thingy.stopRepeating();
                }
                deleteEdit = new AddDeleteComponentEdit(editor, thingy, 0);
                if (thingy.getPage() != null) {
                    thingy.getPage().removeThingy(thingy);
                }
            }
            if (comp != null) {
                SwingSurface surface = (SwingSurface) ((SurfaceComponent) comp).getSurface();
                if (surface != null) {
                    surface.remove(comp);
                    surface.repaint();
                }
            }
            if (editor.getTransferManager().getSurfaceTransferHandler().getDropedSurface() instanceof TableTopSurface) {
                editor.getStudyLinkManager().breakLink(pageItem);
            }
        }
        return deleteEdit;
    }

    protected float checkPageBounds(float newY, float newHeight) {
        float y = newY;
        Rectangle2D.Float actualArea = editor.getActiveBook().getActualArea();
        if ((y + newHeight) > actualArea.height) {
            String message = LocaleBundle.loadText("msg.SurfaceTransferHandler.OutOfBounds");
            String title = LocaleBundle.loadText("title.SurfaceTransferHandler.OutOfBounds");
            if (JOptionPane.showConfirmDialog(editor,
                    message, title,
                    JOptionPane.YES_NO_OPTION) == 1) {
                throw new CancelDnDOperation("Bounds of dropped objects are outside the book page");
            }
            y = actualArea.height - newHeight;
        }
        return y;
    }

    protected boolean needBreakLinks(TextThingy originalContent, DefaultMutableTreeNode dropNode) {
        if (!originalContent.isLinked()) {
            return false;
        }
        boolean breakLink = false;
        if (originalContent.getBooklet() != null) {
            Idea parentIdea = originalContent.getBooklet().getParentIdea(originalContent);
            Object dropData = dropNode.getUserObject();
            if (dropData instanceof JLabel) {
                breakLink = true;
            } else if (dropData instanceof Idea) {
                breakLink = (parentIdea == null || !parentIdea.equals(dropData));
            } else {
                DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) dropNode.getParent();

                if (parentIdea == null) {
                    Page dragPage = originalContent.getPage();
                    Page dropPage = getPageFor(originalContent.getBook(), dropNode);
                    breakLink = (parentNode.getUserObject() instanceof Idea) || !TextThingy.isPageCompatible(dropPage, dragPage);
                } else {
                    breakLink = !(parentIdea.equals(parentNode.getUserObject()));
                }
            }
        }
        return breakLink;
    }

    protected FloatDimension getTextBounds(String content) {
        // create invisible ediror
        JEditorPane sizeCalculator = new HtmlEditorPane();
        EditorKit kit = sizeCalculator.getEditorKit();
        Document doc = sizeCalculator.getDocument();
        try {
            kit.read(new StringReader(content), doc, 0);
            LinkedBlockView bv = (LinkedBlockView) sizeCalculator.getUI().getRootView(sizeCalculator).getView(0);
            bv.doLayout();
            Dimension dim = sizeCalculator.getPreferredSize();

            // add epsilon for precision loose.
            float dpiRatio = FontConverter.DPI / 72f;

            dim.width = Math.round(Math.min(dim.width * dpiRatio + 6f, 100000f));
            dim.height = Math.round(Math.min(dim.height * dpiRatio, 100000f));

            Layout layout = editor.getActiveBook().getBookMetadata().getLayout();
            float defWidth = (float) (layout.getWidth() - layout.getDefaultLeftMargin() - layout.getDefaultRightMargin());
            float defHeigth = (float) (layout.getHeight() - layout.getDefaultBottomMargin() - layout.getDefaultTopMargin());

            FloatDimension size = new FloatDimension();
            size.width = (float) Ruler.pixelToInch(dim.width);
            if (size.width > defWidth) {
                size.width = defWidth;
                sizeCalculator.setSize(Math.round(Ruler.inchToPixel(defWidth) * (1f / dpiRatio)), Integer.MAX_VALUE);
                bv.doLayout();
                dim = sizeCalculator.getPreferredSize();
                size.height = (float) Ruler.pixelToInch(Math.round(dim.height * dpiRatio));
                if (size.height > defHeigth) {
                    size.height = defHeigth;
                }
            } else {
                size.height = (float) Ruler.pixelToInch(dim.height);
            }
            return size;
        } catch (IOException e) {
            Logger.getLogger(OutlineEditorTransferHandler.class).debug("", e);
        } catch (BadLocationException e) {
            Logger.getLogger(OutlineEditorTransferHandler.class).debug("", e);
        }
        return null;
    }

    protected boolean isInBook(DefaultMutableTreeNode node) {
        Object userData = node.getUserObject();
        if (userData instanceof PageItem) {
            Page page = editor.getPagesHandler().getPageFor((PageItem) userData);
            return page.getBooklet().isBook();
        } else {
            TreeNode root = node.getRoot();
            JComponent target = (JComponent) ((DefaultMutableTreeNode) root).getUserObject();
            Object type = target.getClientProperty("BookletType");
            return type.equals(BookletType.BOOK);
        }
    }

    protected static Page getStartPage(TreePath[] selection) {
        Page page = null;
        if ((selection != null) && (selection.length > 0)) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) selection[0].getLastPathComponent();
            Object currData = node.getUserObject();
            if (currData instanceof Idea) {
                PageItem idea = (PageItem) currData;
                page = idea.getPage();
            } else if (currData instanceof Thingy) {
                Thingy thingy = (Thingy) currData;
                // in Outline View we get page from PageItem for normal items
                page = thingy.isRepeating() ? thingy.getPageSafe() : thingy.getPage();
            } else if (currData instanceof JLabel) {
                System.out.println("currData = " + currData);
            }
        }
        return page;
    }

    protected static boolean isRestricted(TreePath[] selection) {
        boolean restricted = false;
        if ((selection != null) && (selection.length > 0)) {
            for (TreePath treePath : selection) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) treePath.getLastPathComponent();
                Object currData = node.getUserObject();
                if (currData instanceof Thingy) {
                    Thingy thingy = (Thingy) currData;
                    restricted = !DrmManager.isEditable(thingy) || (thingy.getGroupThingy() != null);
                    if (restricted) {
                        break;
                    }
                } else if (currData instanceof JLabel) {
                    restricted = true;
                    break;
                }
            }
        }
        return restricted;
    }

    protected Component getComponent(TreePath[] selection) {
        Component comp = null;
        if ((selection != null) && (selection.length > 0)) {
            Object currData = null;
            for (TreePath treePath : selection) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) treePath.getLastPathComponent();
                currData = node.getUserObject();
                if (currData instanceof PageItem) {
                    comp = (Component) editor.getSurfaceManager().getRenderedComponent((PageItem) currData);
                } else {
                    if (!(currData instanceof JLabel)) {
                        comp = (Component) currData;
                    }
                }
                if (comp != null) {
                    break;
                }
            }
            // special case for Idea
            if ((comp == null) && (currData instanceof PageItem)) {
                comp = (Component) CompFactory.getComponentByPageItem((PageItem) currData);
            }
        }
        return comp;
    }

    protected static Thingy createMediaFromFile(File path, boolean audio) {
        MimeType mimeType = MimeType.get(SBFileView.getExtension(path));
        Thingy thingy = new MediaThingy(IdGen.thingy(), audio ? 1 : 2);
        ((MediaThingy) thingy).setMimeType(mimeType);
        thingy.setName(ReadImageTask.extractFileName(path.getAbsolutePath()));
        thingy.setData(getDataFromFile(path));
        return thingy;
    }

    protected static byte[] getDataFromFile(File file) {
        byte[] bytes = null;
        InputStream stream = null;
        try {
            stream = new FileInputStream(file);
            bytes = HashCache.streamToBytes(stream);
        } catch (FileNotFoundException e) {
            Logger.getLogger(OutlineEditorTransferHandler.class).debug("", e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Logger.getLogger(OutlineEditorTransferHandler.class).debug("", e);
                }
            }
        }
        return bytes;
    }

    protected boolean needKeepRepeating(Thingy thingy, Page dragPage, Page dropPage) {
        boolean result = false;

        if ((dragPage != null) && (dropPage != null) && thingy.isRepeating()) {
            result = Platform.isMac() && (getDragAction() == TransferHandler.MOVE)
                    && dragPage.equals(dropPage);
        }

        return result;
    }

    protected static String convertPlainTextToSBML(String data) throws IOException {
        String content = "<document><p><t>_</t></p></document>";
        try {
            EditorKit kit = new SBEditorKit();
            Document doc = kit.createDefaultDocument();

            doc.insertString(0, data, Textbox.defaultFontAttrs);

            StringWriter writer = new StringWriter();
            kit.write(writer, doc, 0, doc.getLength());
            content = writer.getBuffer().toString();
        }
        catch (BadLocationException e) {
            Logger.getLogger(OutlineEditorTransferHandler.class).info("Unable to import plaint text", e);
        }
        return content;
    }

    private static class NodesComparator implements Comparator<TreePath>, Serializable {
        public int compare(TreePath o1, TreePath o2) {
            DefaultMutableTreeNode node1 = (DefaultMutableTreeNode) o1.getLastPathComponent();
            DefaultMutableTreeNode node2 = (DefaultMutableTreeNode) o2.getLastPathComponent();

            int flag1;
            if (node1.getUserObject() instanceof Thingy) {
                flag1 = 2;
            } else if (node1.getUserObject() instanceof Idea) {
                flag1 = 1;
            } else {
                flag1 = 0;
            }

            int flag2;
            if (node2.getUserObject() instanceof Thingy) {
                flag2 = 2;
            } else if (node2.getUserObject() instanceof Idea) {
                flag2 = 1;
            } else {
                flag2 = 0;
            }
            if (flag1 > flag2) return 1;
            if (flag1 < flag2) return -1;

            return 0;
        }
    }
}
