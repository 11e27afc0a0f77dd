/*
 * Puts image bytes into an image item on a page as a task with a progress indicator, sizing the
 * item from the picture. setImageArgs must be called before the task runs. doTask measures the
 * decoded picture and scales it to the item's current box, or keeps the picture's own size when
 * the box is at its minimum. It then shrinks the picture to stay on the page, places it at
 * pagePoint, stores the bytes, and records or patches undo history. finished clears object
 * properties on the event dispatch thread and then drops every argument, so each run needs a fresh
 * setImageArgs.
 */
package sb.ui;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import sb.biz.ObjectPropertyClearer;
import sb.model.ImageThingy;
import sb.model.Page;
import sb.task.AbstractTask;
import sb.ui.editor.Editor;
import sb.ui.undo.BookUndoManager;
import sb.ui.undo.edits.AddDeleteComponentEdit;
import sb.ui.undo.edits.FillMediaContentEdit;
import sb.util.ExceptionHandler;
import sb.util.FloatDimension;
import sb.util.ImageUtils;
import sb.util.ProgressIndicator;
import sb.util.bundle.LocaleBundle;

public class ProcessImageTask extends AbstractTask {
    private final Editor editor;
    /**
     * The raw encoded image; it is decoded only to measure it and is stored as-is on the item.
     */
    protected byte[] imageData;
    /**
     * Top-left position for the item on the page; page fitting measures overshoot from it.
     */
    protected Point2D.Float pagePoint;
    protected ImageThingy imageThingy;
    /**
     * Chooses between registering a new fill edit and repointing the last add/delete edit.
     */
    private boolean undoable;
    /**
     * The item's previous name, handed to the fill edit for undo.
     */
    private String oldName;

    public ProcessImageTask(ProgressIndicator indicator, Editor editor) {
	super(LocaleBundle.loadText("sb.ui.ProcessImageTask.Title"), indicator);
	this.editor = editor;
	// Indeterminate because the task reports no progress steps.
	indicator.setIndeterminate(true);
	indicator.setText(LocaleBundle.loadText("sb.ui.ProcessImageTask.Message"));
    }

    public void setImageArgs(ImageThingy imageThingy, Point2D.Float pagePoint, byte[] imageData, String oldName, boolean undoable) {
	this.imageThingy = imageThingy;
	this.imageData = imageData;
	this.oldName = oldName;
	this.pagePoint = pagePoint;
	this.undoable = undoable;
    }

    protected Object doTask() {
        try {
	    // Captured before any resizing so the undo edit can restore it.
	    FloatDimension oldSize = imageThingy.getSize();

	    // .. Compute new image size
	    BufferedImage bufImage = ImageUtils.load(imageData);
	    FloatDimension imageSize = ImageUtils.getDimension(bufImage);
	    // Only the size is needed, so the decoded pixel data is released straight away.
	    bufImage.flush();

	    // Order matters: expanding first makes the scale factor 1 for an undersized item, and
	    // fitting to the page comes after scaling and only ever shrinks.
	    expandThingyIfUndersize(imageSize);
	    scaleDimensionToThingy(imageSize);
	    fitDimensionToPage(imageSize);
	    setThingySize(imageSize);

	    // .. Change image data
	    String origHash = imageThingy.getThingyData().getCurrentHash();
	    imageThingy.setData(imageData);

	    // .. Create the undoable edit
	    BookUndoManager undoManager = editor.getEditorUndoManager().getActiveManager();
	    // With no active undo manager, no history is recorded at all.
	    if (undoManager != null) {
		if (undoable) {
		    registerUndoableEdit(origHash, oldSize, undoManager);
		} else {
		    updateUndoableEdit();
		}
	    }

	    editor.getSelectionProcessor().processSelectionChange();
        } catch (OutOfMemoryError ignored) {
            handleOOM();
        } catch (Throwable t) {
	    ExceptionHandler.handle(t);
        }
        return null;
    }

    private void handleOOM() {
        String title = LocaleBundle.getText(Editor.getEditorId());
        String message = LocaleBundle.getText("sb.ui.ProcessImageTask.Large_CMYK_OOM");
        // The warning is owned by the full-screen window in full-screen mode and by the editor
        // otherwise.
        JFrame owner = (editor.isFullScreen() ? editor.getFullScreenWindow() : editor);
        JOptionPane.showMessageDialog(owner, message, title, JOptionPane.WARNING_MESSAGE);
    }

    private void updateUndoableEdit() {
        BookUndoManager undoManager = editor.getEditorUndoManager().getActiveManager();
        // Runs only when the item belongs to a booklet and the undo list is not empty; the last
        // entry is cast to AddDeleteComponentEdit, so any other edit type there throws
        // ClassCastException.
        if (imageThingy.getBooklet() != null && undoManager.getUndoList().size() > 0) {
            AddDeleteComponentEdit componentEdit = (AddDeleteComponentEdit) (undoManager.getUndoList().lastElement());
            if (componentEdit.getPageItem().equals(imageThingy)) {
                // set referent to current pageItem
                componentEdit.setPageItem(imageThingy);
            }
        }
    }

    private void registerUndoableEdit(String origHash, FloatDimension oldSize, BookUndoManager undoManager) {
        FillMediaContentEdit edit = new FillMediaContentEdit(editor, imageThingy, origHash);
        edit.setOldName(oldName);
        edit.setNewName(imageThingy.getName());
        edit.setOldSize(oldSize);
        undoManager.addEdit(edit);
    }

    private void setThingySize(FloatDimension picSize) {
        // Position and size are applied together, after all scaling is done.
        imageThingy.setX(pagePoint.x);
        imageThingy.setY(pagePoint.y);
        imageThingy.setWidth(picSize.width);
        imageThingy.setHeight(picSize.height);
    }

    private void scaleDimensionToThingy(FloatDimension picSize) {
        float scale = getScaleFactor(picSize);
        picSize.width *= scale;
        picSize.height *= scale;
    }

    private void expandThingyIfUndersize(FloatDimension picSize) {
        if (imageThingy.getHeight() <= imageThingy.getMinHeight() ||
            imageThingy.getWidth() <= imageThingy.getMinWidth()) {
            imageThingy.setHeight(picSize.height);
            imageThingy.setWidth(picSize.width);
        }
    }

    /**
     * Scales by the item's smaller side. An item 200 x 100 with an 800 x 600 picture gives 100 /
     * 600, making the picture 133.3 x 100; an item 100 x 200 gives 100 / 800 = 0.125, making it
     * 100 x 75. A square item uses its width, and a negative result is made positive.
     */
    private float getScaleFactor(FloatDimension picSize) {
        float scale;
        float less = Math.min(imageThingy.getWidth(), imageThingy.getHeight());
        if (Float.compare(less, imageThingy.getWidth()) == 0) {
            scale = imageThingy.getWidth() / picSize.width;
        } else {
            scale = imageThingy.getHeight() / picSize.height;
        }
        if (scale < 0) {
            scale = -scale;
        }
        return scale;
    }


    protected void finished() {
        // clear properties and reset later on the event dispatch thread
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ObjectPropertyClearer.checkToClearProperties(editor, imageThingy, true);
                reset();
            }
        });
    }

    private void fitDimensionToPage(FloatDimension picSize) {
	// Entered only when the picture would pass the item's page width or height; the overshoot is
	// then measured against the Page's own size, and if neither side overshoots, nothing changes.
	if (pagePoint.x + picSize.width > imageThingy.getPageWidth() ||
	    pagePoint.y + picSize.height > imageThingy.getPageHeight()) {
	    Page page = imageThingy.getPage();

	    float xOver = (pagePoint.x + picSize.width) - page.getWidth();
	    float yOver = (pagePoint.y + picSize.height) - page.getHeight();
	    xOver = Math.max(0, xOver);
	    yOver = Math.max(0, yOver);
	    if (Float.compare(xOver, 0) == 0 && Float.compare(yOver, 0) == 0) {
		return;
	    }

	    // Example: a page 600 wide, x 400 and a 300 x 150 picture with no vertical overshoot give
	    // xOver 100 and xProp 1 - 100 / 300 = 0.667 with yProp 1, so the picture becomes 200 x 100
	    // and ends on the right edge. Overshoots are clamped at 0, so the proportions never exceed
	    // 1 and the picture is never enlarged.
	    float xProp = 1 - (xOver / picSize.width);
	    float yProp = 1 - (yOver / picSize.height);

	    float scale = Math.min(xProp, yProp);
	    picSize.width *= scale;
	    picSize.height *= scale;
	}
    }

    private void reset() {
	// Dropping the references lets the image bytes and the item be garbage-collected; undoable
	// goes back to false.
	imageData = null;
	oldName = null;
	pagePoint = null;
	imageThingy = null;
	undoable = false;
    }
}
