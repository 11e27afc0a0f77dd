/*
 * Loads an image file in the background and hands the bytes to a follow-up processing task. doTask
 * either decodes the file with JAI and re-encodes it as PNG into os, or reads the raw file into a
 * byte array the caller supplied. finished then runs finishTask on the event dispatch thread,
 * which enforces the size limits, names the item and refreshes the outline view. It then starts
 * the inner ProcessImageAndRepaintTask. setArgs must fill the shared fields before the task runs,
 * and the inner task clears them with reset only after its own work ends.
 */
package sb.ui;

import java.awt.Component;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.media.jai.JAI;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sb.editor.comp.ImageBox;
import sb.editor.comp.PageItemComponent;
import sb.model.ImageThingy;
import sb.model.MimeType;
import sb.model.Page;
import sb.task.AbstractTask;
import sb.ui.editor.Editor;
import sb.ui.editor.outline.OutlineEditorTree;
import sb.ui.editor.outline.OutlineEditorTreeModel;
import sb.util.ImageUtils;
import sb.util.Platform;
import sb.util.ProgressIndicator;
import sb.util.bundle.LocaleBundle;

public class ReadImageTask extends AbstractTask {

// ------------------------------ FIELDS ------------------------------

	public static final int MAX_IMAGE_SIZE = (1024 * 1024 * 1); //1MB
	/**
	 * finishTask checks both limits. Content longer than 1,048,576 bytes, or an
	 * ImageUtils.getImageSize result above 33,554,432, brings up the oversize dialog.
	 */
	public static final int MAX_IMAGE_RENDERED_SIZE = (1024 * 1024 * 32); //32MB

	public static final String OPERATION_FILELOAD = "fileload";

	private final Editor editor;
	private final ProcessImageAndRepaintTask processImageAndRepaintTask;
	/**
	 * Receives the PNG encoding when no byteArray was supplied, and getByteArray returns its
	 * contents in that case.
	 */
	protected final ByteArrayOutputStream os = new ByteArrayOutputStream();

	protected String filePath;
	/**
	 * When non-null, doTask fills this array from the file instead of decoding the image, so its
	 * length caps how many bytes are read.
	 */
	protected byte[] byteArray; // TODO test this with really big images!
	private Point2D.Float pagePoint;
	private ImageThingy imageThingy;
	private boolean undoable;

// --------------------------- CONSTRUCTORS ---------------------------

	public ReadImageTask(Editor editor) {
		// The task's own indicator is indeterminate with no button. The processing task gets a
		// second indicator of its own.
		super(LocaleBundle.loadText("sb.ui.ReadImageTask.Title"),
		      new ProgressIndicator(editor));

		indicator.setButtonVisible(false);
		this.editor = editor;

		ProgressIndicator piNew = new ProgressIndicator(editor);
		processImageAndRepaintTask = new ProcessImageAndRepaintTask(piNew, editor);
		indicator.setText(LocaleBundle.loadText("sb.ui.ReadImageTask.Message"));
		indicator.setIndeterminate(true);
	}

// -------------------------- OTHER METHODS --------------------------

	void setArgs(String filePath, byte[] byteArray, Point2D.Float pagePoint,
	             ImageThingy imageThingy, boolean undoable) {
		// Must be called before the task runs. The values stay until the inner task's finished
		// step calls reset.
		this.pagePoint = pagePoint;
		this.imageThingy = imageThingy;
		this.undoable = undoable;
		this.filePath = filePath;
		this.byteArray = byteArray;
	}

    @Override
	protected Object doTask() {
		// Any Throwable from either branch, including runtime errors from JAI, leads to the
		// invalid-image dialog instead of propagating.
		try {
			//if byteArray is specified (not null), read the data directly
			if (byteArray == null) {
				//load the file data ourselves, and convert it to bytes AWT code can use:
				final BufferedImage bi = JAI.create(OPERATION_FILELOAD, filePath).getAsBufferedImage();
				// In this branch only the PNG bytes are kept. The file's own bytes are not stored.
				ImageIO.write(bi, MimeType.PNG.getPrimaryExtension(), os);
			} else {
				FileInputStream inputStream = new FileInputStream(filePath);
				try {
					inputStream.read(byteArray);
				} finally {
					try {
						inputStream.close();
					} catch (IOException e) {
						Logger.getLogger(ReadImageTask.class).debug("", e);
					}
				}
			}
		} catch (Throwable ex /*JAI can throw runtime exceptions*/) {
			//oops, the image file is corrupted or not an image?
			displayInvalidImageError();
		}
		indicator.hide();
		return null;
	}

	/**
	 * Returns the chosen index: 0 opens the image editor, 1 places the picture and 2 cancels.
	 * finishTask compares these with YES_OPTION, NO_OPTION and CANCEL_OPTION (0, 1 and 2), and
	 * closing the dialog gives CLOSED_OPTION (-1).
	 */
	public static int displayOverSizeError(Component owner) {
		final String msg = LocaleBundle.loadText("image.FileSize.Limit");
		final String title = LocaleBundle.loadText("title.FileTooLarge");
		final String[] options = new String[3];

		options[0] = LocaleBundle.loadText("sb.ui.ImageFileChooser.label.OpenImageEditor");
		options[1] = LocaleBundle.loadText("sb.ui.ImageFileChooser.label.PlacePicture");
		options[2] = LocaleBundle.loadText("btn.Default.Cancel");

		return JOptionPane.showOptionDialog(owner, msg, title, JOptionPane.DEFAULT_OPTION,
		                                    JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
	}

	private void displayInvalidImageError() {
		indicator.hide();
		final String msg = LocaleBundle.loadText("sb.ui.ImageFileChooser.AddImageError.message");
		final String title = LocaleBundle.loadText("sb.ui.ImageFileChooser.AddImageError.title");
		// The dialog is owned by the full-screen window when that mode is active, otherwise by the
		// editor frame.
		final JFrame owner = editor.isFullScreen() ? editor.getFullScreenWindow() : editor;
		JOptionPane.showMessageDialog(owner, msg, title, JOptionPane.WARNING_MESSAGE);
	}

	public byte[] getByteArray() {
		return byteArray == null ? os.toByteArray() : byteArray;
	}

    @Override
    protected void finished() {
		// finishTask shows dialogs and updates Swing components, so it is deferred to the event
		// dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
				finishTask();
			}
		});
	}

    protected void finishTask() {
		final int imgRenderedSize = ImageUtils.getImageSize(new File(filePath));

		byte[] content = getByteArray();

		// Each pass asks the user what to do. If the image editor is chosen, only a modal result
		// of 2 replaces content and leaves the loop; any other result asks again. Placing the
		// picture keeps the oversize bytes, cancel abandons the load, and closing the dialog asks
		// again. The rendered size always comes from the original file, so it is not recomputed
		// after editing.
		while (content.length > MAX_IMAGE_SIZE || imgRenderedSize > MAX_IMAGE_RENDERED_SIZE) {

			int res = displayOverSizeError(editor.isFullScreen() ? editor.getFullScreenWindow() : editor);

			if (res == JOptionPane.YES_OPTION) {
				//user wants to open the image in the image editor:
				final JFrame owner = editor.isFullScreen() ? editor.getFullScreenWindow() : editor;
				ImageEditor imageEditor = ImageEditor.show(owner, content);
				if (imageEditor.getModalResult() != 2) {
					continue;
				}
				content = imageEditor.getSource();
			}
			else if (res != JOptionPane.NO_OPTION) {
				if (res == JOptionPane.CANCEL_OPTION) {
					return;
				}
				continue;
			}

			break;
		}

		//just a failsafe: don't let the user lose their image by accidentally pressing the wrong button...
		if (content.length == 0) {
			return;
		}

		// The processing task receives the previous name, so it has to be read before setImageName
		// overwrites it.
		String oldName = imageThingy.getName();
		setImageName();

		//if the booklet is shown in the outline view, refresh that model:
		Page page = editor.getPagesHandler().getPageFor(imageThingy);
		OutlineEditorTreeModel outlineView = editor.getViewManager().getOutlineView(page.getBooklet());
		if (outlineView != null) {
			OutlineEditorTree tree = editor.getEditorTabPane().getOutlineEditorTree(page.getBooklet().isBook());
			outlineView.refresh(imageThingy, tree);
			tree.select(imageThingy);
		}

		// On Mac in full-screen mode, the item's component gets focus in a later event-thread
		// pass, but only if it is already rendered.
		if (editor.isFullScreen() && Platform.isMac()) {
			SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
					PageItemComponent comp = editor.getSurfaceManager().getRenderedComponent(imageThingy);
					if (comp != null) {
						((Component)comp).requestFocus();
					}
                }
            });
		}

		// Processing continues in the inner task, whose finished step repaints and then clears
		// these arguments.
		processImageAndRepaintTask.setImageArgs(imageThingy, pagePoint, content, oldName, undoable);
		processImageAndRepaintTask.start();
	}

	/**
	 * Marks the item's component dirty and re-sets its bounds to their current values. It then
	 * repaints the surface and the editor, and does nothing when the item has no rendered
	 * component.
	 */
	private void doRepaint() {
		ImageBox ib = (ImageBox) editor.getSurfaceManager().getRenderedComponent(imageThingy);

		if (ib != null) {
			ib.dirty();
			ib.setBounds(ib.getX(), ib.getY(), ib.getWidth(), ib.getHeight());
			((Component)ib.getSurface()).repaint();

			editor.repaint();
		}
	}

	/**
	 * Names of 100 characters or more are cut to the first 100, so a 120-character file name keeps
	 * characters 0 to 99.
	 */
	protected void setImageName() {
		//remove any path from the file name
		String fileName = extractFileName(filePath);
		//make sure the name isn't too long:
		imageThingy.setName(fileName.length() < 100 ? fileName : fileName.substring(0, 100));
	}

	/**
	 * Turns backslashes into slashes and, if the path has a directory part,
	 * returns the part after it without its extension.
	 */
	public static String extractFileName(String filePath) {
		//Windows paths use backslashes:
		filePath = filePath.replaceAll("\\\\", "/");

		// Example: C:\pics\cat.jpg becomes C:/pics/cat.jpg, with the last slash at 7 and the dot
		// at 11, which gives cat.
		int slashIndex = filePath.lastIndexOf((int) '/');
		if (slashIndex > -1) {
			int dotIndex = filePath.lastIndexOf((int) '.');
			// A dot before the last slash belongs to a directory, as in a.b/file, so the whole
			// last part is kept.
			if (dotIndex > -1 && slashIndex < dotIndex) {
				filePath = filePath.substring(slashIndex + 1, dotIndex);
			}
			else {
				filePath = filePath.substring(slashIndex + 1);
			}
		}

		// Without any slash the input comes back unchanged, extension included, so cat.jpg stays
		// cat.jpg.
		return filePath;
	}

	/**
	 * Called on the event thread after the inner task has processed the image, so the next setArgs
	 * starts from empty arguments.
	 */
	private void reset() {
		filePath = null;
		byteArray = null;
		pagePoint = null;
		imageThingy = null;
		undoable = false;
	}

// -------------------------- INNER CLASSES --------------------------

	private class ProcessImageAndRepaintTask extends ProcessImageTask {

// --------------------------- CONSTRUCTORS ---------------------------

		ProcessImageAndRepaintTask(ProgressIndicator indicator, Editor editor) {
			super(indicator, editor);
			indicator.setButtonVisible(false);
		}

// -------------------------- OTHER METHODS --------------------------

        @Override
		public void finished() {
			// super.finished runs first, then the view update and reset are queued on the event
			// thread. The layout view repaints the item, while any other view refreshes the
			// pattern view model.
			super.finished();

			SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
					//do this on the EDT!
					if (ReadImageTask.this.editor.isLayoutView()) {
						ReadImageTask.this.doRepaint();
					}
					else {
						//update the pattern view if we add/edit images there.
						ReadImageTask.this.editor.getPatternViewPanel().getModel().fireModelChanged();
					}

					ReadImageTask.this.reset();
				}
			});
		}
	}
}
