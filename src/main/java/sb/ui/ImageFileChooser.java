/*
 * Lets the user pick a JPEG, GIF, PNG, BMP or TIFF file with a preview, then starts a
 * ReadImageTask to load it into a given ImageThingy at a point. addImage drives the flow:
 * promptForImagePath shows the dialog, cancel shrinks an empty image to 1 by 1, and an existing
 * file is handed to the task.
 */
package sb.ui;

import java.awt.Frame;
import java.awt.geom.Point2D;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;

import sb.editor.comp.ImageBox;
import sb.model.ImageThingy;
import sb.model.MimeType;
import sb.ui.editor.Editor;
import sb.util.ImagePreview;
import sb.util.ImageUtils;
import sb.util.SBFileView;
import sb.util.bundle.LocaleBundle;

/**
 * 
 * File chooser, with preview, for images.
 * 
 */
public class ImageFileChooser extends MediaFileChooser {

	private static final String okText = LocaleBundle.loadText("btn.Default.Ok");
	private static final MimeType[] types = new MimeType[] { MimeType.JPEG, MimeType.GIF, MimeType.PNG, MimeType.BMP, MimeType.TIFF };

	public ImageFileChooser(Editor anEditor) {
		super(anEditor);
		setAccessory(new ImagePreview(this));
	}

	protected String getTitle() {
		return LocaleBundle.loadText("sb.ui.ImageFileChooser.title");
	}

	protected MimeType[] getMimeTypes() {
		return types;
	}

	protected ImageIcon getMediaIcon() {
		return LocaleBundle.loadImageIcon("image16");
	}

	private String promptForImagePath() {
		setDoubleBuffered(true);
		// The dialog is parented on the full-screen window when the editor is in that mode,
		// otherwise on the editor frame.
		Frame owner = editor.isFullScreen() ? editor.getFullScreenWindow() : editor;
		int returnVal = showDialog(owner, okText);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			return getSelectedFile().getAbsolutePath();
		} else {
			return null;
		}
	}


	public boolean addImage(Point2D.Float aPoint, ImageThingy anImage) {
		return addImage(aPoint, anImage, false);
	}

	/**
	 * Returns false for a null image or a cancel. Otherwise it returns true, even when the chosen
	 * path is not a regular file and no task is started.
	 */
	public boolean addImage(Point2D.Float aPoint, ImageThingy anImage, boolean undoable) {
		if (anImage == null) {
			return false;
		}
		
		// get path
		String pathFile = promptForImagePath();
		if (pathFile == null) {
			// The user canceled the file chooser
			if (anImage.isEmpty()) {
				// Adjust size of empty images. This is needed when a new empty image
				// is added to the doc and the user selects cancel in the file chooser
				anImage.setWidth(1);
				anImage.setHeight(1);
				anImage.clearCached();
				ImageBox imageBox = (ImageBox)editor.getSurfaceManager().getRenderedComponent(anImage);
				if (imageBox != null) {
					// Refresh empty image size
					imageBox.setSize(imageBox.getWidth(), imageBox.getHeight());
				}
			}
			return false;
		}

		// check existence of the file
		File checkFile = new File(pathFile);
		if (checkFile.isFile()) {

			byte[] content = new byte[(int)checkFile.length()];

			// check extension
			String ext = SBFileView.getExtension(checkFile);
			if (ext == null) {
				ext = "";
			}

			ReadImageTask readImageTask = new ReadImageTask(editor);
			// The extension, lowercased and empty when missing, decides the content: BMP and TIFF
			// get null, other types get an array sized to the file's length.
			if(MimeType.BMP.getExtensions().contains(ext.toLowerCase()) || MimeType.TIFF.getExtensions().contains(ext.toLowerCase())) {
				readImageTask.setArgs(pathFile, null, aPoint, anImage, undoable);
			}
			else {
				readImageTask.setArgs(pathFile, content, aPoint, anImage, undoable);
			}			
			readImageTask.start();
		}
		return true;
	}

	public static void main(String[] args) {

		File inFile = new File("c:/temp/my.jpg");

		System.out.println("size=" + ImageUtils.getImageSize(inFile));

	}
}
