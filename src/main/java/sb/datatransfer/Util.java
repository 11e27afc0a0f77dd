/*
 * Static helpers for the editor's drag-and-drop and clipboard transfers. They pull images, file
 * lists, RTF text converted to the editor's XML markup, text items and page items out of a
 * Transferable. During a drag they choose the drop cursor and draw the ruler shadow, and before a
 * drop they check restricted textboxes and study links. They also clone, reorder and bound the
 * dragged page items. The drop cursors are loaded once when the class loads, and reorderPageItems
 * sorts with the shared draggedItemsSorter.
 */
package sb.datatransfer;

import com.sun.media.jai.codec.ImageCodec;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

import sb.biz.BizException;
import sb.biz.PagesHandler;
import sb.biz.UserManager;
import sb.dialog.EducatingDialog;
import sb.editor.comp.GroupBox;
import sb.editor.comp.IdeaComponent;
import sb.editor.comp.PageItemComponent;
import sb.editor.comp.TextboxPane;
import sb.editor.comp.ThingyComponent;
import sb.kit.XMLStyledEditorKit;
import sb.model.BookletType;
import sb.model.FakeGroupThingy;
import sb.model.GroupThingy;
import sb.model.Idea;
import sb.model.ImageThingy;
import sb.model.Keyword;
import sb.model.MediaThingy;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.PageType;
import sb.model.Selnovik;
import sb.model.SelnovikUser;
import sb.model.TextItem;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.model.ThingyRepeatPattern;
import sb.model.Weblink;
import sb.ui.Ruler;
import sb.ui.UIException;
import sb.ui.editor.Editor;
import sb.ui.editor.outline.OutlineEditorTree;
import sb.ui.editor.outline.OutlineEditorTreeModel;
import sb.ui.surface.BookletPageSurface;
import sb.ui.surface.StudyGuideSurface;
import sb.ui.surface.Surface;
import sb.ui.surface.SurfaceCursor;
import sb.ui.text.rtf.RTFEditorKit;
import sb.ui.textbox.Textbox;
import sb.ui.textbox.TextboxEditorPane;
import sb.util.FloatDimension;
import sb.util.SBDocument;
import sb.util.SBFileView;
import sb.util.bundle.LocaleBundle;

/**
 * Holds only static members, so nothing here depends on an instance; the cursor fields are filled
 * by the static block when the class loads.
 */
public class Util {

    /**
     * Object's property name, used to identify transferring component and
     * execute needed operations
     */
    public static final String OBJECTTYPE_PROPERTY = "ObjectType";
    public static final int DND_TYPE_TEXT = 0;          //--- 000000 (0)
    public static final int DND_TYPE_PICTURE = 7;       //--- 000111 (7)
    public static final int DND_TYPE_AUDIO = 17;        //--- 010001 (17)
    public static final int DND_TYPE_VIDEO = 25;        //--- 011001 (25)
    public static final int DND_TYPE_IDEA = 33;         //--- 100001 (33)
    public static final int DND_TYPE_PAGE = 40;         //--- 101000 (40)
    public static final int DND_TYPE_LINE = 47;         //--- 101111 (47)
    public static final int DND_TYPE_OVAL = 54;         //--- 110110 (54)
    public static final int DND_TYPE_RECT = 61;         //--- 111101 (61)
    /**
     * Shared comparator used by reorderPageItems; Collections.sort is stable, so items of equal
     * rank keep their relative order.
     */
    protected static final Comparator<PageItem> draggedItemsSorter = new DraggedItemsSorter();
    /**
     * These stay null if the static block's lookup throws, because the exception is only logged;
     * getCursorFor then returns null for a plain copy, link or move unless the component kind
     * overrides it.
     */
    public static Cursor moveCursor;
    public static Cursor copyCursor;
    public static Cursor linkCursor;
    /**
     * isFilesInContent treats a first string line starting with this prefix as a file reference.
     */
    public static final String PROTOCOL_FILE = "file:";
    /**
     * Passed to StringTokenizer as a delimiter set, so '\r' and '\n' each split on their own and
     * empty lines never become tokens; "a\r\n\r\nb" yields just "a" and "b".
     */
    public static final String LINE_SEPARATOR = "\r\n";
    /**
     * isSupportedTextFile tests the lower-cased extension with String.contains against this whole
     * string, not word by word.
     */
    public static final String supportedTypes = "txt java bat log properties xml mf sql rtf";


    static {
        // Loads the named drop cursors from the platform's custom cursor set; a failure is logged
        // and leaves the fields as they were.
        try {
            moveCursor = Cursor.getSystemCustomCursor("MoveDrop.32x32");
            copyCursor = Cursor.getSystemCustomCursor("CopyDrop.32x32");
            linkCursor = Cursor.getSystemCustomCursor("LinkDrop.32x32");
        } catch (AWTException e) {
            Logger.getLogger(SBTransferHandler.class).error("", e);
        }
    }

    /**
     * Picks the ruler pair for the drag target, places a shadow of the dragged object on it and
     * then repaints all four rulers. The study-guide pair (or the full-screen pair) is used when
     * the surface is a study guide or a booklet page flagged as a study-guide page. Otherwise the
     * main pair (or the full-screen pair) is used. Outside full screen, the shadow on the pair not
     * in use is cleared, so only one pair shows a shadow.
     */
    static void processRuler(Editor editor, Surface surface, Component dragComponent, Point location, Point relPoint) {
        Rectangle rectangle = null;
        Ruler horRuler;
        Ruler verRuler;
        Page sPage = null;
        // Only a booklet page surface supplies a page here; other surfaces decide by their type
        // alone.
        if (surface instanceof BookletPageSurface) {
            sPage = surface.getPage();
        }
        if (surface instanceof StudyGuideSurface || (sPage != null && sPage.isStudyGuidePage())) {
            if (editor.isFullScreen()) {
                horRuler = editor.getFullScreenWindow().getHorizontalRuler();
                verRuler = editor.getFullScreenWindow().getVerticalRuler();
            } else {
                horRuler = editor.getStudyGuidePanel().getHorizontalRuler();
                verRuler = editor.getStudyGuidePanel().getVerticalRuler();
            }
            // Clears the main rulers so a shadow left from dragging over the booklet page
            // disappears once the drag moves onto the study guide.
            editor.getHorizontalRuler().setShadow(null);
            editor.getVerticalRuler().setShadow(null);
        } else {
            if (editor.isFullScreen()) {
                horRuler = editor.getFullScreenWindow().getHorizontalRuler();
                verRuler = editor.getFullScreenWindow().getVerticalRuler();
            } else {
                horRuler = editor.getHorizontalRuler();
                verRuler = editor.getVerticalRuler();
                editor.getStudyGuidePanel().getHorizontalRuler().setShadow(null);
                editor.getStudyGuidePanel().getVerticalRuler().setShadow(null);
            }
        }
        // A toolbar toggle button drags a new object with no size yet, so its shadow is a fixed
        // 96-pixel square scaled by zoom; at zoom 1.5 it is 144 by 144 at the drag location.
        if (dragComponent instanceof JToggleButton) {
            float zoom = (float) surface.getZoomFactor();
            rectangle = new Rectangle(location.x, location.y, Math.round(96f * zoom), Math.round(96f * zoom));
        } else if (dragComponent instanceof TextboxEditorPane) {
            horRuler.calculateRulerPoint((Component) surface, location);
            verRuler.calculateRulerPoint((Component) surface, location);
        } else if (dragComponent instanceof PageItemComponent) {
            PageItem pageItem = ((PageItemComponent) dragComponent).getPageItem();
            // The copy of the drop point goes through the selection processor's translate for this
            // surface and is then shifted back by relPoint. With relPoint (20, 10) it moves 20
            // left and 10 up, so the shadow starts at the dragged component's corner rather than
            // at the cursor.
            Point p = new Point(location);
            editor.getSelectionProcessor().translate(p, surface);
            p.translate(-relPoint.x, -relPoint.y);
            // The size comes from the item's model width and height converted by the surface;
            // ideas use their component's current pixel size instead.
            Dimension surfaceDimension = surface.getSurfaceDimension(new FloatDimension(pageItem.getWidth(), pageItem.getHeight()));
            if (dragComponent instanceof IdeaComponent) {
                IdeaComponent ic = (IdeaComponent) dragComponent;
                surfaceDimension.height = ic.getHeight();
                surfaceDimension.width = ic.getWidth();
            }
            rectangle = new Rectangle(p, surfaceDimension);
            // The ruler markers follow the raw cursor location, not the shifted corner used for
            // the shadow.
            horRuler.calculateRulerPoint((Component) surface, location);
            verRuler.calculateRulerPoint((Component) surface, location);
        }
        if (rectangle != null) {
            horRuler.setShadow(rectangle);
            verRuler.setShadow(rectangle);
        }
        // All four rulers are repainted whichever pair changed, so the shadows cleared above are
        // also redrawn.
        editor.getStudyGuidePanel().getHorizontalRuler().repaint();
        editor.getStudyGuidePanel().getVerticalRuler().repaint();
        editor.getHorizontalRuler().repaint();
        editor.getVerticalRuler().repaint();
    }

    /**
     * Horizontal margin of the page, the form getSelectionRect uses to place ideas.
     */
    static float getMarginFor(Page page) {
        return getMarginFor(page, true);
    }

    /**
     * Odd page numbers take the inside margin and even ones the outside margin, e.g. page 3 gives
     * inside and page 4 gives outside; with horizontal false the top margin is returned for both.
     */
    static float getMarginFor(Page page, boolean horizontal) {
        Selnovik selnovik = page.getBook();
        float margin;
        if ((page.getPageNumber() % 2) == 1) {
            margin = horizontal ?
                    selnovik.getContent().getInsideMargin() : selnovik.getContent().getTopMargin();
        } else {
            margin = horizontal ?
                    selnovik.getContent().getOutsideMargin() : selnovik.getContent().getTopMargin();
        }
        return margin;
    }

    /**
     * Gives the copied thingy its own repeat pattern, copying start, end and type from the
     * original's pattern, and registers it with the target page's booklet. The original must carry
     * a repeat pattern, since its getter is dereferenced directly.
     */
    static void handleRepeatingObject(Page page, Thingy originalThingy, Thingy thingy) {
        ThingyRepeatPattern pattern = new ThingyRepeatPattern(thingy);
        pattern.setRepeatEnd(originalThingy.getThingyRepeatPattern().getRepeatEnd());
        pattern.setRepeatStart(originalThingy.getThingyRepeatPattern().getRepeatStart());
        pattern.setRepeatType(originalThingy.getThingyRepeatPattern().getRepeatType());
        thingy.setThingyRepeatPattern(pattern);
        page.getBooklet().addRepeatPattern(pattern);
    }

    /**
     * Moves linked text thingies to the end in chain order, then sorts ideas before thingies
     *
     * @param pageItems
     */
    static void reorderPageItems(List<PageItem> pageItems) {
        // The caller's list is changed in place, so it must allow remove and addAll.
        Collection<PageItem> reordered = new ArrayList<PageItem>(pageItems.size());
        // A set of chain tops, so a chain is walked once even when several of its members are
        // dragged; the set's iteration order is not fixed, so separate chains may end up in any
        // order relative to each other.
        Collection<TextThingy> chains = new HashSet<TextThingy>();
        for (PageItem pageItem : pageItems) {
            if (pageItem instanceof TextThingy) {
                TextThingy thingy = (TextThingy) pageItem;
                chains.add(thingy.getChainTop());
            }
        }
        // Walks each chain from its top via getLinkChild, moving each member that was in the list
        // into reordered in chain order; members not being dragged are passed over. A top with no
        // link child never enters the loop and keeps its place.
        for (TextThingy chain : chains) {
            TextThingy parent = chain;
            TextThingy child = parent.getLinkChild();
            while (child != null) {
                if (pageItems.remove(parent)) {
                    reordered.add(parent);
                }
                if (pageItems.remove(child)) {
                    reordered.add(child);
                }
                parent = child;
                child = parent.getLinkChild();
            }
        }
        pageItems.addAll(reordered);
        Collections.sort(pageItems, draggedItemsSorter);
    }

    /**
     * Warns the user and aborts the drag with CancelDnDOperation when no image flavor is offered.
     * A BufferedImage is returned as it is; any other Image is copied onto a new ARGB image of the
     * same size.
     */
    public static BufferedImage getImageFromTransferable(
            Component parent,
            Transferable t) {
        if (!t.isDataFlavorSupported(DataFlavor.imageFlavor)) {
            String message = LocaleBundle.getText("sb.ui.ImageFileChooser.AddImageError.message");
            String title = LocaleBundle.getText("msg.Title");
            JOptionPane.showMessageDialog(parent, message, title, JOptionPane.WARNING_MESSAGE);
            throw new CancelDnDOperation(message);
        }
        final Image image = (Image) getDataFromTransferable(
                t, DataFlavor.imageFlavor);
        if (image instanceof BufferedImage) {
            return (BufferedImage) image;
        } else {
            // Draw image on new white background
            final int width = image.getWidth(null);
            final int height = image.getHeight(null);
            BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            // The white fill comes first, so transparent parts of the source come out white in the
            // copy.
            Graphics graphics = bufferedImage.getGraphics();
            graphics.setColor(Color.white);
            graphics.fillRect(0, 0, width, height);
            graphics.drawImage(image, 0, 0, null);
            graphics.dispose();
            return bufferedImage;
        }
    }

    /**
     * @param t
     * @return content for specified data flavor
     */
    static Object getDataFromTransferable(Transferable t, DataFlavor dataFlavor) {
        try {
            return t.getTransferData(dataFlavor);
        } catch (UnsupportedFlavorException e) {
            throw new UIException(e);
        } catch (IOException e) {
            throw new UIException(e);
        }
    }

    /**
     * Returns null when the transferable has no RTF flavor, and also when reading or conversion
     * fails; those failures are logged at debug level. Otherwise the RTF text is converted to the
     * editor's XML markup, and an educating dialog about RTF pasting is queued. The parent must be
     * a Frame, because the queued task casts it.
     */
    public static String getSBMLForRTFContent(final Component parent, Transferable t) {
        String retVal;
        try {
            if (!t.isDataFlavorSupported(SBDataFlavor.rtfFlavor)) {
                return null;
            }
            // invokeLater runs the dialog after the current event completes, so the conversion
            // below is not held up; it is queued before conversion and appears even if conversion
            // then fails.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    String message = LocaleBundle.getText("sb.datatransfer.RTFContentWarning");
                    EducatingDialog.showMessage((Frame) parent, Editor.getEditorId(), message, null, SelnovikUser.Education.RTF_PASTE, false);
                }
            });
            retVal = convertRTFToSBML(SBDataFlavor.rtfFlavor.getReaderForText(t));
        } catch (UnsupportedFlavorException e) {
            Logger.getLogger(SBTransferHandler.class).debug("Can't get rtf content", e);
            retVal = null;
        } catch (IOException e) {
            Logger.getLogger(SBTransferHandler.class).debug("Can't get rtf content", e);
            retVal = null;
        } catch (BadLocationException e) {
            Logger.getLogger(SBTransferHandler.class).debug("Can't get rtf content", e);
            retVal = null;
        }
        return retVal;
    }

    /**
     * Only a textbox pane can be a restricted target. It is restricted when its text thingy is
     * restricted for the active user, or when the document refuses a text item insert at the
     * caret.
     */
    static boolean isTargetRestricted(Component component) {
        if (component instanceof TextboxPane) {
            Textbox textbox = ((TextboxPane) component).getTextbox();
            boolean textItemInsert = !textbox.getDocument().checkTextItemForInsert(textbox.getCaretPosition());
            return textbox.getTextThingy().isRestricted(UserManager.getActiveUser()) || textItemInsert;
        } else {
            return false;
        }
    }

    /**
     * Items without a study link may always be dropped on the outline tree. The tree's model must
     * be an OutlineEditorTreeModel, and a linked item is refused outright when the tree's booklet
     * belongs to a different selnovik.
     */
    static boolean checkStudyLink(PageItem pageItem, JTree tree, int dropAction) {
        if (pageItem.getStudyLink() != null) {
            Selnovik sourceBook = pageItem.getBooklet().getSelnoVik();
            Selnovik targetBook = ((OutlineEditorTreeModel) tree.getModel()).getBooklet().getSelnoVik();
            if (!sourceBook.equals(targetBook)) return false;
            BookletType sourceType = pageItem.getBooklet().getType();
            BookletType targetType = ((OutlineEditorTreeModel) tree.getModel()).getBooklet().getType();
            // Across booklet types within one selnovik only a copy keeps a study link; a move is
            // allowed only between booklets of the same type.
            return sourceType.equals(targetType) || dropAction == DnDConstants.ACTION_COPY;
        }
        return true;
    }

    /**
     * Checks a drop onto a surface. A null item is allowed. A FakeGroupThingy is judged by its
     * members and fails on the first member that is refused; its own study link is not consulted.
     */
    static boolean checkStudyLink(PageItem pageItem, Surface surface, int dropAction) {
        if (pageItem != null) {
            if (pageItem instanceof FakeGroupThingy) {
                for (Thingy thingy : ((GroupThingy) pageItem).getGroupMembers()) {
                    boolean linkAllowed = checkStudyLink(thingy, surface, dropAction);
                    if (!linkAllowed) return false;
                }
            } else if (pageItem.getStudyLink() != null) {
                Selnovik sourceBook = pageItem.getBooklet().getSelnoVik();
                // When the surface's page has no booklet, both target values become null; the
                // selnovik test is then skipped and the type test passes, so the drop is allowed.
                Selnovik targetBook = surface.getPage().getBooklet() == null ? null : surface.getPage().getBooklet().getSelnoVik();
                if (targetBook != null && !sourceBook.equals(targetBook)) return false;
                BookletType sourceType = pageItem.getBooklet().getType();
                BookletType targetType = surface.getPage().getBooklet() == null ? null : surface.getPage().getBooklet().getType();
                return dropAction == DnDConstants.ACTION_COPY || targetType == null || sourceType.equals(targetType);
            }
        }
        return true;
    }

    /**
     * @param t
     * @return true if at least one of the transferable objects is a file or a pathname
     */
    public static boolean isFilesInContent(Transferable t) {
        if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            try {
                String content = (String) t.getTransferData(DataFlavor.stringFlavor);
                StringTokenizer tokenizer = new StringTokenizer(content, LINE_SEPARATOR, false);
                if (tokenizer.hasMoreTokens()) {
                    content = tokenizer.nextToken();
                    if (content.startsWith(PROTOCOL_FILE)) {
                        return true;
                    }
                    //a plain path to an existing file also counts
                    if (content.contains(File.separator) && (new File(content)).exists()) {
                        return true;
                    }
                }
            } catch (Exception e) {
                Logger.getLogger(SBTransferHandler.class).error("", e);
            }
        }
        // A file list or URI list flavor makes the answer true even when the string check found
        // nothing.
        return t.isDataFlavorSupported(DataFlavor.javaFileListFlavor) ||
                t.isDataFlavorSupported(SBDataFlavor.uriListFlavor);
    }

    /**
     * Convert clipboard content to list of file objects
     *
     * @param t Transferable to get file list from
     * @return list of files
     * @throws IOException
     * @throws UnsupportedFlavorException
     */
    public static List<File> convertToFiles(Transferable t) throws IOException, UnsupportedFlavorException {
        List<File> files;
        if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            files = new LinkedList<File>();
            try {
                // This is the list object the transferable hands back, replacing the empty list
                // made just above.
                files = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
            } catch (UnsupportedFlavorException e) {
                Logger.getLogger(Util.class).error("", e);
            } catch (IOException e) {
                Logger.getLogger(Util.class).error("", e);
            }
        } else {
            files = new LinkedList<File>();
            if (t.isDataFlavorSupported(SBDataFlavor.uriListFlavor)) {
                String value = (String) t.getTransferData(SBDataFlavor.uriListFlavor);
                StringTokenizer tokenizer = new StringTokenizer(value, LINE_SEPARATOR, false);
                while (tokenizer.hasMoreTokens()) {
                    String uri = tokenizer.nextToken();
                    //skip comment lines
                    if (uri.startsWith("#")) continue;
                    try {
                        Logger.getLogger(SBTransferHandler.class).debug(uri);
                        // new File(URI) throws IllegalArgumentException for URIs it cannot map to
                        // a file, such as an http address; such lines are logged and skipped.
                        files.add(new File(new URI(uri)));
                    } catch (IllegalArgumentException e) {
                        Logger.getLogger(SBTransferHandler.class).debug("", e);
                    } catch (URISyntaxException e) {
                        Logger.getLogger(SBTransferHandler.class).debug("", e);
                    }
                }
            } else {
                // Each remaining line becomes a File with no existence check. If the string flavor
                // is missing too, the UnsupportedFlavorException reaches the caller.
                String value = (String) t.getTransferData(DataFlavor.stringFlavor);
                StringTokenizer tokenizer = new StringTokenizer(value, LINE_SEPARATOR, false);
                while (tokenizer.hasMoreTokens()) {
                    String path = tokenizer.nextToken();
                    files.add(new File(path));
                }
            }
        }
        return files;
    }

    /**
     * Drops from textItems each keyword whose text is a weblink in the selnovik and each weblink
     * whose text is a keyword, removing through the iterator. When the component is a Textbox,
     * matching marked text in its document is unmarked as well. A null collection is ignored.
     */
    public static void filterTextItems(Selnovik selnovik, PageItemComponent component, Collection<TextItem> textItems) {
        if (textItems != null) {
            final Iterator<TextItem> iterator = textItems.iterator();
            while (iterator.hasNext()) {
                TextItem textItem = iterator.next();
                boolean needRemove = false;
                if (textItem instanceof Keyword) {
                    if (selnovik.isWeblink(textItem.getText())) {
                        needRemove = true;
                    }
                } else if (textItem instanceof Weblink) {
                    if (selnovik.isKeyword(textItem.getText())) {
                        needRemove = true;
                    }
                }
                if (needRemove) {
                    if (component != null && component instanceof Textbox) {
                        Textbox textBox = (Textbox) component;
                        SBDocument doc = (SBDocument) textBox.getTextPane().getDocument();
                        // Scans the whole document and unmarks every text item element whose text
                        // equals the removed item's text exactly, so repeated occurrences are all
                        // handled.
                        java.util.List<Element> elements = doc.getTextItemsInSelection(0, doc.getLength());
                        for (Element elem : elements) {
                            int start = elem.getStartOffset();
                            int end = elem.getEndOffset();
                            String text = doc.sbGetText(start, end - start);
                            if (text.equals(textItem.getText())) {
                                SBDocument.removeTextItems(doc, start, end, start);
                            }
                        }
                    }
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Returns null when the transferable is null, lacks the text items flavor or cannot be read,
     * so callers must accept null.
     */
    public static Collection<TextItem> getTextItemsFromTransferable(Transferable t) {
        Collection<TextItem> textItems = null;
        if (t != null && t.isDataFlavorSupported(SBDataFlavor.textItemsFlavor)) {
            try {
                textItems = (Collection<TextItem>) t.getTransferData(SBDataFlavor.textItemsFlavor);
            } catch (UnsupportedFlavorException e) {
                Logger.getLogger(SBTransferHandler.class).debug("", e);
            } catch (IOException e) {
                Logger.getLogger(SBTransferHandler.class).debug("", e);
            }
        }
        return textItems;
    }

    /**
     * Starts from the cursor for the DnD operation, using copy for anything unknown, and then
     * replaces it with an insert cursor based on what is dragged. Components of other kinds keep
     * the operation cursor, and so does a toggle button with no ObjectType property or with a
     * TransferType that has no case.
     */
    static Cursor getCursorFor(JComponent c, int operation) {
        Cursor cursor;
        switch (operation) {
            case DnDConstants.ACTION_COPY:
                cursor = copyCursor;
                break;
            case DnDConstants.ACTION_LINK:
                cursor = linkCursor;
                break;
            case DnDConstants.ACTION_MOVE:
                cursor = moveCursor;
                break;
            default:
                cursor = copyCursor;
        }
        if (c instanceof PageItemComponent) {
            if (c instanceof IdeaComponent) {
                cursor = SurfaceCursor.INSERT_IDEA_CURSOR;
            } else if (c instanceof ThingyComponent) {
                Thingy thingy = ((ThingyComponent) c).getThingy();
                if (thingy instanceof TextThingy) {
                    cursor = SurfaceCursor.INSERT_TEXTBOX_CURSOR;
                } else if (thingy instanceof ImageThingy) {
                    cursor = SurfaceCursor.INSERT_IMAGE_CURSOR;
                } else if (thingy instanceof MediaThingy) {
                    MediaThingy mediaThingy = (MediaThingy) thingy;
                    if (mediaThingy.isAudio()) {
                        cursor = SurfaceCursor.INSERT_AUDIO_CURSOR;
                    } else {
                        cursor = SurfaceCursor.INSERT_VIDEO_CURSOR;
                    }
                }
            }
        } else if (c instanceof TextboxEditorPane) {
            cursor = SurfaceCursor.INSERT_TEXTBOX_CURSOR;
        } else if (c instanceof JToggleButton) {
            TransferType type = (TransferType) c.getClientProperty(OBJECTTYPE_PROPERTY);
            if (type != null) {
                switch (type) {
                    case TEXT:
                        cursor = SurfaceCursor.INSERT_TEXTBOX_CURSOR;
                        break;
                    case PICTURE:
                        cursor = SurfaceCursor.INSERT_IMAGE_CURSOR;
                        break;
                    case AUDIO:
                        cursor = SurfaceCursor.INSERT_AUDIO_CURSOR;
                        break;
                    case VIDEO:
                        cursor = SurfaceCursor.INSERT_VIDEO_CURSOR;
                        break;
                    case IDEA:
                        cursor = SurfaceCursor.INSERT_IDEA_CURSOR;
                        break;
                    case PAGE:
                        cursor = SurfaceCursor.INSERT_PAGE_CURSOR;
                        break;
                }
            }

        } else if (c instanceof OutlineEditorTree) {
            // In the outline tree the dragged node is the row closest to the drag point recorded
            // by the tree's transfer handler, which must be an SBTransferHandler.
            SBTransferHandler th = (SBTransferHandler) c.getTransferHandler();
            Point p = th.getDragPoint();
            TreePath path = ((JTree) c).getClosestPathForLocation(p.x, p.y);

            DefaultMutableTreeNode currNode = (DefaultMutableTreeNode) path.getLastPathComponent();
            Object currData = currNode.getUserObject();

            if (currData instanceof Idea) {
                cursor = SurfaceCursor.INSERT_IDEA_CURSOR;
            } else if (currData instanceof TextThingy) {
                cursor = SurfaceCursor.INSERT_TEXTBOX_CURSOR;
            } else if (currData instanceof ImageThingy) {
                cursor = SurfaceCursor.INSERT_IMAGE_CURSOR;
            } else if (currData instanceof MediaThingy) {
                MediaThingy mediaThingy = (MediaThingy) currData;
                if (mediaThingy.isAudio()) {
                    cursor = SurfaceCursor.INSERT_AUDIO_CURSOR;
                } else {
                    cursor = SurfaceCursor.INSERT_VIDEO_CURSOR;
                }
            }
        }
        return cursor;
    }

    //***********************************************************
    //          utility methods
    //***********************************************************
    public static String convertRTFToSBML(Reader reader) throws IOException, BadLocationException {
        Document doc = new SBDocument();
        EditorKit kit = new RTFEditorKit();
        kit.read(reader, doc, 0);
        kit = new XMLStyledEditorKit();
        StringWriter out = new StringWriter();
        kit.write(out, doc, 0, doc.getLength());
        return out.getBuffer().toString();
    }

    /**
     * Create a new clone of a specified object
     *
     * @param original original page item
     * @param action   DnD operation
     */
    static <T extends PageItem> T createClone(T original, int action, Page targetPage) {
        PageItem clone;
        if (original instanceof Idea) {
            clone = ((Idea) original).getClone();
        } else {
            clone = ((Thingy) original).getClone();
            if (original.getBook() == null || original.getBook().findPrimeCode(clone)) {
                clone.setPrimePageItemCode(clone.getPageItemCode());
            }
        }
        if (action == DnDConstants.ACTION_MOVE &&
                targetPage != null && targetPage.getBooklet() != null && original.getBooklet() != null) {
            if (targetPage.getBooklet().getType().equals(original.getBooklet().getType())) {
                clone.setStudyLink(original.getStudyLink());
            }
        }
        return (T) clone;
    }

    /**
     * @param handler   Page handler
     * @param pageItems Collection of page items
     * @return True if a specified collection of page items selected from different pages
     */
    static boolean isFromDifferentPages(PagesHandler handler, List<PageItem> pageItems) {
        boolean result = false;
        PageType prevType = null;
        int prevPage = 0;
        for (int i = 0; i < pageItems.size(); i++) {
            PageItem pageItem = pageItems.get(i);
            Page page = handler.getPageFor(pageItem);
            int currPage = page == null ? 0 : page.getPageNumber();
            PageType pageType = page == null ? null : page.getPageType();
            if (i > 0) {
                // Page types are compared by reference, not with equals.
                if ((prevType != pageType) || (currPage != prevPage)) {
                    result = true;
                    break;
                }
            }
            prevPage = currPage;
            prevType = pageType;
        }
        return result;
    }

    /**
     * True only for a text thingy that reports itself linked.
     */
    static boolean isObjectLinked(Thingy thingy) {
        return thingy instanceof TextThingy && ((TextThingy) thingy).isLinked();
    }

    /**
     * Flattens a collection of transferables into page items, ignoring elements that are not
     * Transferable. An exception stops the loop but keeps the items already gathered.
     */
    public static List<PageItem> getPageItems(Iterable contents) {
        List<PageItem> pastePageItems = new ArrayList<PageItem>();
        try {
            for (Object obj : contents) {
                if (obj instanceof Transferable) {
                    pastePageItems.addAll(getPageItems((Transferable) obj));
                }
            }
        } catch (Exception e) {
            Logger.getLogger(SBTransferHandler.class).debug("Unable to get content from transferable", e);
        }
        return pastePageItems;
    }

    /**
     * A single item flavor is used before the list flavor. A list goes back through the Iterable
     * overload, so its elements must themselves be transferables. Errors are logged and give
     * whatever was collected, possibly an empty list.
     */
    static List<PageItem> getPageItems(Transferable transferable) {
        List<PageItem> pageItems = new ArrayList<PageItem>();
        try {
            if (transferable.isDataFlavorSupported(SBDataFlavor.pageItemFlavor)) {
                PageItem pageItem = (PageItem) transferable.getTransferData(SBDataFlavor.pageItemFlavor);
                if (pageItem != null) {
                    pageItems.add(pageItem);
                }
            } else if (transferable.isDataFlavorSupported(SBDataFlavor.pageItemsFlavor)) {
                Iterable items = (Iterable) transferable.getTransferData(SBDataFlavor.pageItemsFlavor);
                pageItems.addAll(getPageItems(items));
            }
        } catch (Exception e) {
            Logger.getLogger(SBTransferHandler.class).error("", e);
        }
        return pageItems;
    }

    /**
     * Returns the union of the items' bounds, or an empty rectangle at the origin when nothing is
     * counted. Thingies use their own x, y, width and height. Ideas are counted only when a
     * selnovik is given, as bands starting at the page margin.
     */
    public static Rectangle2D.Float getSelectionRect(Selnovik selnovik, Page droppedPage, Iterable<PageItem> pageItems) {
        Rectangle2D.Float rect = null;
        //enclose all thingies, and ideas when a book is given
        float ideaWidth = 1;
        // Idea height is the idea component's pixel height converted to inches.
        float ideaHeight = Ruler.pixelToInch(IdeaComponent.IDEA_HEIGHT);
        // With a layout width of 8.5 and outside and inside margins of 1 and 1.25, every idea band
        // is 6.25 wide.
        if (selnovik != null) ideaWidth = (float) selnovik.getBookMetadata().getLayout().getWidth() -
                selnovik.getContent().getOutsideMargin() - selnovik.getContent().getInsideMargin();
        for (PageItem pageItem : pageItems) {
            if (pageItem instanceof Thingy) {
                if (rect == null) {
                    rect = new Rectangle2D.Float(pageItem.getX(), pageItem.getY(), pageItem.getWidth(), pageItem.getHeight());
                } else {
                    rect.add(new Rectangle2D.Float(pageItem.getX(), pageItem.getY(), pageItem.getWidth(), pageItem.getHeight()));
                }
            } else {
                if (selnovik != null) {
                    // With no drop page given, the first idea's own page is used, and that page is
                    // kept for all later ideas.
                    if (droppedPage == null) droppedPage = pageItem.getPage();
                    float ideaX = getMarginFor(droppedPage);
                    if (rect == null) {
                        rect = new Rectangle2D.Float(ideaX, pageItem.getY(), ideaWidth, ideaHeight);
                    } else {
                        rect.add(new Rectangle2D.Float(ideaX, pageItem.getY(), ideaWidth, ideaHeight));
                    }
                }
            }
        }
        if (rect == null) rect = new Rectangle2D.Float();
        return rect;
    }

    /**
     * @param path
     * @return true if and only if the name should be the name of an image file
     */
    public static boolean isSupportedImageFile(File path) {
        try {
            String ext = SBFileView.getExtension(path);
            //1. iterate recognized file extensions
            String[] formats = ImageIO.getReaderFormatNames();
            for (String format : formats) {
                if (format.equalsIgnoreCase(ext)) return true;
            }
            //2. iterate encoded file extensions
            Enumeration<ImageCodec> codecs = ImageCodec.getCodecs();
            while (codecs.hasMoreElements()) {
                ImageCodec codec = codecs.nextElement();
                if (codec.getFormatName().equalsIgnoreCase(ext)) return true;
            }
        } catch (Exception e) {/*unable to check it*/ }
        return false;
    }

    /**
     * @param path
     * @return true if and only if the name should be the name of a text file
     */
    public static boolean isSupportedTextFile(File path) {
        try {
            if (!path.isFile()) {
                return false;
            }
            String name = path.getName();
            String ext = name.substring(name.lastIndexOf('.') + 1, name.length());
            return supportedTypes.contains(ext.toLowerCase());
        } catch (Exception e) {
            Logger.getLogger(SBTransferHandler.class).debug("", e);
            return false;
        }
    }

    /**
     * Unmarks keywords and weblinks in every text thingy of the group. No book is passed, so the
     * removed items are not collected. The component found for each member must be a Textbox.
     */
    public static void deleteTextItemsMarkup(GroupBox groupBox) throws BizException {
        final GroupThingy groupThingy = groupBox.getGroupThingy();
        final Collection<TextThingy> textThingies = groupThingy.getAllTextThingies();
        for (TextThingy thingy : textThingies) {
            Textbox textbox = (Textbox) groupBox.getComponentByMember(thingy);
            deleteTextItemsMarkup(textbox, null);
        }
    }

    /**
     * Finds all elements carrying keyword or weblink attributes, reads each item's text from its
     * bounds and unmarks it at that offset. When a book is given, the matching Keyword or Weblink
     * is collected for the caller. The text is saved to the thingy once at the end if any tag was
     * found. BadLocationException is rethrown as BizException.
     */
    public static List<TextItem> deleteTextItemsMarkup(Textbox textbox, Selnovik book) throws BizException {
        List<TextItem> textItems = new ArrayList<TextItem>();
        boolean changed = false;
        try {
            SBDocument doc = (SBDocument) textbox.getTextPane().getDocument();
            List<Element> tags = doc.getElementsWithAttr("sbkw");
            tags.addAll(doc.getElementsWithAttr("sbwl"));
            for (Element tag : tags) {
                changed = true;
                int[] bounds = doc.getTextItemBounds(tag.getStartOffset());
                // An element whose bounds are negative is skipped, but it still counts as a change
                // for the save below.
                if (bounds[0] > -1 && bounds[1] > -1) {
                    int offset = bounds[0];
                    int length = bounds[1] - bounds[0];
                    String value = doc.getText(offset, length);
                    if (book != null) {
                        if (tag.getAttributes().isDefined("sbkw")) {
                            textItems.add(book.getKeywordByText(value));
                        } else if (tag.getAttributes().isDefined("sbwl")) {
                            textItems.add(book.getWeblinkByText(value));
                        }
                    }
                    textbox.unmarkTextItem(value, offset);
                }
            }
        } catch (BadLocationException e) {
            throw new BizException(e);
        }
        if (changed) textbox.saveTextToThingy();
        return textItems;
    }

    /**
     * True as soon as one item has a page but no book, which is how items from the table top are
     * told apart here.
     */
    protected static boolean isFromTableTop(Iterable<PageItem> pageItems) {
        for (PageItem pageItem : pageItems) {
            if (pageItem.getPage() != null && pageItem.getBook() == null) {
                return true;
            }
        }
        return false;
    }


    /**
     * Ranks ideas 1 and thingies 2, while any other item stays at 0. The ranks are compared in
     * ascending order, so other items sort first, then ideas, then thingies.
     */
    static class DraggedItemsSorter implements Comparator<PageItem>, Serializable {
        public int compare(PageItem o1, PageItem o2) {
            int index1 = 0;
            int index2 = 0;
            if (o1 instanceof Idea) {
                index1 = 1;
            } else if (o1 instanceof Thingy) {
                index1 = 2;
            }
            if (o2 instanceof Idea) {
                index2 = 1;
            } else if (o2 instanceof Thingy) {
                index2 = 2;
            }
            if (index1 > index2) return 1;
            if (index1 < index2) return -1;
            return 0;
        }
    }

}
