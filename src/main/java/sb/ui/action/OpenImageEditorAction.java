/*
 * Lets the user edit the single selected image in a modal image editor and writes the result back
 * into the book model. actionPerformed reads the image bytes and opens the editor over the
 * full-screen window or the main frame. On OK it stores the new bytes, provided they are under 1
 * MiB. If the pixel size changed, it resizes the item and marks its rendered box, and for
 * repeating items the opposing page's box, as dirty. It then records an undo edit that holds the
 * original hash and size, and runs the property clearer.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import sb.biz.ObjectPropertyClearer;
import sb.editor.comp.ImageBox;
import sb.editor.comp.PageItemComponent;
import sb.model.ImageThingy;
import sb.model.Selnovik;
import sb.ui.ImageEditor;
import sb.ui.Ruler;
import sb.ui.editor.Editor;
import sb.ui.surface.BookletPageSurface;
import sb.ui.surface.Surface;
import sb.ui.surface.TableTopSurface;
import sb.ui.undo.BookUndoManager;
import sb.ui.undo.edits.FillMediaContentEdit;
import sb.util.FloatDimension;
import sb.util.bundle.LocaleBundle;

/**
 * Open image editor for editing current images.
 */
public class OpenImageEditorAction extends SBAction
{
    private final Editor editor;

    /**
     * Default constructor.
     *
     * @param editor Editor reference.
     */
    public OpenImageEditorAction(Editor editor)
    {
        this.editor = editor;
    }

    /**
     * Open image editor and set new image data to current ImageThingy object.
     *
     * @param e Event.
     */
    public void actionPerformed(ActionEvent e)
    {
        // Nothing happens unless exactly one item is selected and it is an ImageThingy; a
        // multi-selection or another item type is ignored.
        List selection = editor.getSelectionModel().getSelections();
        if (selection.size() == 1 && selection.get(0) instanceof ImageThingy)
        {
            ImageThingy thingy = (ImageThingy) selection.get(0);
            ImageBox ib = (ImageBox) editor.getSurfaceManager().getRenderedComponent(thingy);
            // The hash is taken before setData replaces the bytes, so the undo edit can refer to
            // the image as it was.
            String originalHash = thingy.getThingyData().getCurrentHash();
            byte[] imageSource = thingy.getData();
            // An item without image bytes has nothing to edit, so no editor is shown.
            if (imageSource == null)
            {
                return;
            }
            // Saved before any change so it can be compared with the new size and handed to the
            // undo edit.
            FloatDimension oldThingySize = thingy.getSize();
            // In full-screen mode the modal editor and the size warning are parented to the
            // full-screen window so they appear above it.
            JFrame owner = editor.isFullScreen() ? editor.getFullScreenWindow() : editor;
            ImageEditor imageEditor = ImageEditor.show(owner, imageSource);
            if (imageEditor.getModalResult() == JOptionPane.OK_OPTION)
            {
                // Results of 1024 * 1024 bytes or more are refused with a message and leave the
                // item untouched.
                if (imageEditor.getSource().length < 1024 * 1024)
                {
                    thingy.setData(imageEditor.getSource());
                    // The editor reports pixels, while item sizes are in inches, so both
                    // dimensions are converted before comparison.
                    float w = Ruler.pixelToInch(imageEditor.getImageWidth());
                    float h = Ruler.pixelToInch(imageEditor.getImageHeight());
                    // Set new image size if old and new sizes differ
                    if (Float.compare(oldThingySize.width, w) != 0 ||
                        Float.compare(oldThingySize.height, h) != 0)
                    {
                        Selnovik activeSelnovik = editor.getActiveBook();
                        if (activeSelnovik != null && thingy.getBooklet() != null)
                        {
                            // The new size is clamped to the item's previous box while the aspect
                            // ratio is kept. Example: an old box 2 by 1 at (0,0) and a new 4 by 4
                            // image give aspect 1. The width check sets w=2, h=2, then the height
                            // check sets h=1, w=1, so the item becomes 1 by 1.
                            float x = thingy.getX();
                            float y = thingy.getY();
                            float maxWidth = x + thingy.getWidth();
                            float maxHeight = y + thingy.getHeight();
                            float aspectRatio = w / h;
                            if ((x + w) >= maxWidth)
                            {
                                w = maxWidth - x;
                                h = w / aspectRatio;
                            }
                            if ((y + h) >= maxHeight)
                            {
                                h = maxHeight - y;
                                w = h * aspectRatio;
                            }
                        }
                        // Without an active book or booklet the converted size is applied
                        // unclamped.
                        thingy.setWidth(w);
                        thingy.setHeight(h);
                        if (ib != null)
                        {
                            ib.dirty();
                            ib.setSize(ib.getWidth(), ib.getHeight());
                            // A repeating item is also drawn on the opposing surface of a booklet
                            // page, so that box is marked dirty too.
                            if (thingy.isRepeating())
                            {
                                Surface surface = ib.getSurface();
                                if (surface != null && surface instanceof BookletPageSurface)
                                {
                                    BookletPageSurface pageSurface = (BookletPageSurface) surface;
                                    TableTopSurface tableTopSurface = pageSurface.getTableTopSurface();
                                    Surface opposition = tableTopSurface.getOpposingSurface(pageSurface);
                                    if (opposition != null)
                                    {
                                        PageItemComponent c = opposition.getPageItemComponent(thingy);
                                        if (c instanceof ImageBox)
                                        {
                                            ImageBox oppositeBox = (ImageBox) c;
                                            oppositeBox.dirty();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The undo edit is added whenever the data is replaced, even when the size
                    // stayed the same, but only if an active undo manager exists and the item
                    // belongs to a booklet.
                    BookUndoManager activeManager = editor.getEditorUndoManager().getActiveManager();
                    if (activeManager != null && thingy.getBooklet() != null)
                    {
                        FillMediaContentEdit edit = new FillMediaContentEdit(editor, thingy, originalHash);
                        edit.setOldSize(oldThingySize);
                        activeManager.addEdit(edit);
                    }
                    ObjectPropertyClearer.checkToClearProperties(editor, thingy, true);
                }
                else
                {
                    JOptionPane.showMessageDialog(owner, LocaleBundle.loadText("sb.ui.ImageEditor.lbl.BigImageMessage"));
                }
            }
        }
    }

    /**
     * Warning: this method returns action key (not iconKey) for looking appropriate text in locale resources!
     *
     * @return Locale key of the action name
     */
    public String getActionKey()
    {
        return "mnu.Editor.Tools.ImageEditor";
    }
}
