/*
 * Provides a dialog that edits an image held as a byte array: it scales, crops, rotates and fades
 * the image, re-encodes every result as PNG and keeps a short undo/redo history of encoded
 * versions. setSource resets the original bytes and the history. setImageSource decodes bytes into
 * the displayed icon, the viewer and the width, height and percent spinners, whose limits are the
 * current size. Apply and OK run an ApplyChangesTask that calls apply() on the event thread; apply
 * reads the spinners or the viewer's crop rectangle, passes the decoded image through generate and
 * pushes the result into the history. The spinners keep each other in proportion through the
 * userAction flag, and the static percent and leaveTransparent fields feed the shared alpha
 * filter.
 */
package sb.ui;

import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageEncoder;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import sb.model.MimeType;
import sb.task.AbstractTask;
import sb.util.FloatDimension;
import sb.util.ImageInfo;
import sb.util.ImageUtils;
import sb.util.Platform;
import sb.util.ProgressIndicator;
import sb.util.bundle.LocaleBundle;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

/**
 * Holds the edited bytes in imageSource and the loaded bytes in originalImageSource, and shows the
 * icon decoded from them. Callers read the outcome through getSource and the dialog's modalResult
 * once show returns.
 */
public class ImageEditor extends SDialog {

	/**
	 * Selects stretching the whole image into the target size in generate.
	 */
	public static final int ACTION_TYPE_SCALE = 0;

	/**
	 * Selects copying the region whose top-left corner is (x, y), without scaling.
	 */
	public static final int ACTION_TYPE_CUT = 1;

	/**
	 * Alpha strength that the shared filter reads while it runs; makeColorTransparent(Image, int,
	 * boolean) sets it before each use. A value listed in getAlphaFilter's switch gets its own
	 * mask, and any other value uses the default mask.
	 */
	public static int percent;

	/**
	 * When true, pixels whose alpha is already 0 pass through the filter unchanged instead of
	 * being made opaque and then faded.
	 */
	public static boolean leaveTransparent;

	/**
	 * A single filter instance serves every call, so its output depends on the static percent and
	 * leaveTransparent values in force when the pixels are produced.
	 */
	protected static final ImageFilter filter =
		new RGBImageFilter() {
			// Forces the pixel opaque, then ANDs it with the mask, which replaces the alpha and
			// keeps the colour bits. With percent 50 and leaveTransparent false, 0x00123456
			// becomes 0xFF123456 and then 0x80123456.
			public final int filterRGB(int x, int y, int rgb) {
				if ((rgb & 0xFF000000) == 0 && leaveTransparent)
					return rgb;
				else
					return (rgb | 0xFF000000) & getAlphaFilter();
			}

			// Maps percent to a mask whose top byte is the new alpha and whose lower 24 bits are
			// all ones. Higher percents give lower alpha, from 0xFF at 0 down to 0x00 at 100. The
			// transparency spinner offers only 0 to 90 in steps of 10; a value such as 25 falls
			// through to the default 0x70FFFFFF.
			private int getAlphaFilter() {
				int filter;
				switch (percent) {
					case 0 :
						filter = 0xFFFFFFFF;
						break;
					case 10 :
						filter = 0xE6FFFFFF;
						break;
					case 20 :
						filter = 0xCDFFFFFF;
						break;
					case 30 :
						filter = 0xB4FFFFFF;
						break;
					case 40 :
						filter = 0x9BFFFFFF;
						break;
					case 50 :
						filter = 0x80FFFFFF;
						break;
					case 60 :
						filter = 0x64FFFFFF;
						break;
					case 70 :
						filter = 0x4BFFFFFF;
						break;
					case 80 :
						filter = 0x32FFFFFF;
						break;
					case 85 :
						filter = 0x26FFFFFF;
						break;
					case 90 :
						filter = 0x19FFFFFF;
						break;
					case 100 :
						filter = 0x00FFFFFF;
						break;
					default :
						filter = 0x70FFFFFF;
				}
				return filter;
			}
		};

	/**
	 * Progress display handed to each ApplyChangesTask; the task's constructor switches it to
	 * indeterminate mode and sets the apply message.
	 */
	private ProgressIndicator indicator = new ProgressIndicator(this);

	/**
	 * Icon currently shown. Its size bounds the spinners and is the base for the proportional
	 * width, height and percent calculations.
	 */
	protected ImageIcon image;

	/**
	 * Encoded bytes of the current edit. After an apply or a rotation this holds the PNG output of
	 * generate.
	 */
	protected byte[] imageSource;

	/**
	 * Bytes given to setSource. restore returns to them, and apply does nothing while they are
	 * null.
	 */
	protected byte[] originalImageSource;

	/**
	 * Built here with a null icon so that setSource can call setImageView during construction;
	 * init later replaces it with a viewer for the loaded image.
	 */
	protected ImageViewer viewer = new ImageViewer(image);

	protected JSpinner widthSpinner = new JSpinner();

	protected JSpinner heightSpinner = new JSpinner();

	protected JSpinner percentSpinner = new JSpinner();

	protected JLabel currentSizeLabel = new JLabel("");

	/**
	 * Range 0 to 100, starting at 75; its value is passed to generate.
	 */
	protected JSlider qualitySlider = new JSlider(0, 100, 75);

	protected JCheckBox chbAspectRatio = WidgetManager.getCheckBox("sb.ui.ImageEditor.chb.AspectRatio");

	/**
	 * Width divided by height of the current image, for example 400/200 = 2.0. The width and
	 * height listeners use it to derive the other side.
	 */
	protected double aspectRatio = 1;

	protected JMenuBar mbar = new JMenuBar();

	protected JMenu fileMenu = WidgetManager.getMenu("sb.ui.ImageEditor.mnu.File");

	protected JMenuItem openFile = WidgetManager.getMenuItem("sb.ui.ImageEditor.mit.Open");

	protected JButton undoButton = WidgetManager.getTextButton("sb.ui.ImageEditor.btn.Undo");

	protected JButton redoButton = WidgetManager.getTextButton("sb.ui.ImageEditor.btn.Redo");

	protected JButton restoreButton = WidgetManager.getTextButton("sb.ui.ImageEditor.btn.RestoreOriginal");

	protected JButton clearButton = WidgetManager.getTextButton("sb.ui.ImageEditor.btn.ClearHistory");

	protected JButton rotateLeftButton = WidgetManager.getButton("transform-rotate");

	protected JButton rotateRightButton = WidgetManager.getButton("transform-rotate reverse");

	protected JToggleButton cropButton = WidgetManager.getToggleButton("sb.ui.ImageEditor.btn.CropButton");

	/**
	 * Encoded versions of the image, oldest first, capped at six entries by addToHistory;
	 * historyPointer is the index of the version on screen.
	 */
	protected List<byte[]> history = new ArrayList<byte[]>();

	/**
	 * Holds -1 only until setSource runs in the constructor, which sets it to 0.
	 */
	protected int historyPointer = -1;

	/**
	 * Cleared while a listener or the crop code sets spinner values, so that the other spinners'
	 * listeners ignore these programmatic changes instead of recomputing and feeding back.
	 */
	protected boolean userAction = true;

	protected JLabel widthLabel = WidgetManager.getTextLabel("sb.ui.ImageEditor.lbl.Width");

	protected JLabel heightLabel = WidgetManager.getTextLabel("sb.ui.ImageEditor.lbl.Height");

	protected JLabel percentageLabel = WidgetManager.getTextLabel("sb.ui.ImageEditor.lbl.Percent");

	protected JCheckBox cbxTransparency = WidgetManager.getCheckBox("sb.ui.ImageEditor.cbxTransparency");

	/**
	 * Fade amount from 0 to 90 in steps of 10. Only values above 0 change the image, and only
	 * while cbxTransparency is ticked.
	 */
	protected JSpinner spnrTransparency = new JSpinner(new SpinnerNumberModel(0, 0, 90, 10));

	/**
	 * Probed with the source bytes in setSource; createQualityPanel reads its format.
	 */
	protected ImageInfo ii = new ImageInfo();

	/**
	 * Opens with no image: setSource(null) leaves the viewer empty until a file is opened from the
	 * menu.
	 */
	public ImageEditor(Frame owner) {
		this(owner, null);
	}

	/**
	 * ImageEditor constructor.
	 */
	public ImageEditor(Frame owner, byte[] imgSource) {
		// The title key and false are passed to SDialog; show() later calls setModal(true).
		super(owner, "sb.ui.ImageEditor.Title", false);
		// setSource must run before init, so that the viewer init creates is built from the
		// decoded image.
		this.setSource(imgSource);

		init();
	}

	/**
	 * Replaces both the original and the current image and resets the history to a single entry,
	 * which disables undo and redo. With null, the history holds one null entry and the previous
	 * display stays, because setImageSource returns early.
	 */
	public void setSource(byte[] imgSource) {
		this.originalImageSource = imgSource;
		if (imgSource != null) {
			// ImageInfo reads from a fresh stream over the bytes; check() runs the probe whose
			// format createQualityPanel consults.
			this.ii.setInput(new ByteArrayInputStream(imgSource));
			this.ii.check();
		}

		this.history = new ArrayList<byte[]>();
		this.history.add(imgSource);
		this.historyPointer = 0;
		this.undoButton.setEnabled(false);
		this.redoButton.setEnabled(false);

		setImageSource(imgSource);
	}

	/**
	 * Returns the modified image's width
	 */
	public int getImageWidth() {
		return image.getIconWidth();
	}

	/**
	 * Returns the modified image's height
	 */
	public int getImageHeight() {
		return image.getIconHeight();
	}

	/**
	 * Returns the modified image's source
	 */
	public byte[] getSource() {
		return imageSource;
	}

	/**
	 * Returns the source image's source
	 */
	public byte[] getOriginalSource() {
		return originalImageSource;
	}

	/**
	 * Decodes the bytes, shows them and rebuilds the spinner models, so each maximum is the
	 * current size and percent restarts at 100; the spinners can therefore only shrink the image.
	 * A null argument clears imageSource but leaves the icon, viewer and spinners as they were.
	 */
	protected void setImageSource(byte[] imgSource) {
		this.imageSource = imgSource;

		if (imgSource == null) {
			return;
		}

		this.image = new ImageIcon(ImageUtils.load(this.imageSource));
		// The label shows the encoded byte count, not the pixel count.
		setSizeText(this.imageSource.length);
		this.viewer.setImageView(this.image);
		this.widthSpinner.setModel(new SpinnerNumberModel(this.image.getIconWidth(), 1, this.image.getIconWidth(), 1));
		this.heightSpinner.setModel(new SpinnerNumberModel(this.image.getIconHeight(), 1, this.image.getIconHeight(), 1));
		this.percentSpinner.setModel(new SpinnerNumberModel(100, 1, 100, 1));

		// The ratio is computed as a double, so a 3x2 image gives 1.5 rather than the integer 1.
		this.aspectRatio = this.image.getIconWidth();
		this.aspectRatio /= this.image.getIconHeight();
	}

	/**
	 * Initialize User Interface
	 */
	protected void init() {
		// Builds the layout after setSource, so this.image already holds the decoded icon; the
		// listeners are attached once, here.
		JPanel pnlControls = createControlsPanel();
		JPanel pnlButtons = createButtonsPanel();

		/*
		 * initialize 'image viewer' Panel
		 */
		this.viewer = new ImageViewer(this.image);

		this.mbar.add(this.fileMenu);
		this.fileMenu.add(this.openFile);

		initListeners();

		// Transparency starts off, so apply and the rotations leave alpha untouched until the box
		// is ticked.
		this.cbxTransparency.setSelected(false);
		this.spnrTransparency.setEnabled(false);

		/*
		 * initialize 'image size' label
		 */

		this.currentSizeLabel.setFont(this.currentSizeLabel.getFont().deriveFont(Font.BOLD, 12f));
		this.currentSizeLabel.setBorder(new TitledBorder(""));

		JPanel pnlImageContainer = new JPanel(new BorderLayout());
		pnlImageContainer.add(this.currentSizeLabel, BorderLayout.NORTH);
		pnlImageContainer.add(new JScrollPane(this.viewer), BorderLayout.CENTER);

		JSplitPane pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, pnlControls, pnlImageContainer);
		pane.setDividerSize(UIManager.getInt("SplitPane.dividerSize"));

		JComponent contentPane = (JComponent) getContentPane();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.add(pane);
		contentPane.add(pnlButtons, BorderLayout.SOUTH);

		setHotKeys(this.widthLabel, "sb.ui.ImageEditor.lbl.Width", this.widthSpinner);
		setHotKeys(this.heightLabel, "sb.ui.ImageEditor.lbl.Height", this.heightSpinner);
		setHotKeys(this.percentageLabel, "sb.ui.ImageEditor.lbl.Percent", this.percentSpinner);
	}

	/**
	 * Stacks the control groups in one GridBag column. Undo, redo and restore start disabled
	 * because a fresh history has nothing to step through.
	 */
	protected JPanel createControlsPanel() {
		JPanel pnlDimensions = createDimensionPanel();
		JPanel cropPanel = createCropPanel();
		createQualityPanel();
		JPanel colorDepthPanel = createColorDepthPanel();
		this.undoButton.setEnabled(false);
		this.redoButton.setEnabled(false);
		this.restoreButton.setEnabled(false);
		Container pnlRotate = new JPanel(new FlowLayout(FlowLayout.CENTER));
		pnlRotate.add(this.rotateLeftButton);
		pnlRotate.add(this.rotateRightButton);
		this.rotateLeftButton.setToolTipText(LocaleBundle.getText("sb.ui.ImageEditor.btnRotateCounterClockwiseTooltip"));
		this.rotateRightButton.setToolTipText(LocaleBundle.getText("sb.ui.ImageEditor.btnRotateClockwiseTooltip"));

		Container pnlTransp = new JPanel(new FlowLayout(FlowLayout.CENTER));
		pnlTransp.add(this.cbxTransparency);
		pnlTransp.add(this.spnrTransparency);

		Container pnlUndo = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		pnlUndo.add(this.redoButton);
		pnlUndo.add(this.undoButton);
		pnlUndo.add(this.restoreButton);

		JPanel pnlControls = new JPanel(new GridBagLayout());

		pnlControls.add(pnlDimensions, new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		pnlControls.add(cropPanel, new GridBagConstraints(0, 1, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0,
				0, 0, 0), 0, 0));
		pnlControls.add(colorDepthPanel, new GridBagConstraints(0, 4, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		pnlControls.add(pnlRotate, new GridBagConstraints(0, 5, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
				0, 0, 0), 0, 0));
		pnlControls.add(pnlTransp, new GridBagConstraints(0, 6, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0,
				0, 0, 0), 0, 0));
		// Filler with vertical weight 1 takes the spare height and pushes the undo row to the
		// bottom.
		pnlControls.add(Box.createHorizontalBox(), new GridBagConstraints(0, 7, 2, 1, 1, 1, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		pnlControls.add(pnlUndo, new GridBagConstraints(0, 8, 2, 1, 1, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(5, 3,
				0, 3), 50, 0));

		return pnlControls;
	}

	protected void initListeners() {
		this.cbxTransparency.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Ticking the box resets the amount to 0, so a fade happens only after the user
				// raises the spinner.
				ImageEditor.this.spnrTransparency.setEnabled(ImageEditor.this.cbxTransparency.isSelected());
				if (ImageEditor.this.cbxTransparency.isSelected())
					ImageEditor.this.spnrTransparency.setValue(0);
			}
		});
		this.chbAspectRatio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The percent spinner is usable only while proportions are locked, because its
				// listener acts only then.
				ImageEditor.this.percentSpinner.setEnabled(ImageEditor.this.chbAspectRatio.isSelected());
			}
		});
		this.openFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openFile();
			}
		});

		this.widthSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Example: for a 400x200 image (ratio 2.0) set to width 300, the percentage is
				// 300*100/400 = 75 and the height is round(300/2.0) = 150. The percentage uses
				// integer division, so it rounds down.
				if (ImageEditor.this.userAction && ImageEditor.this.chbAspectRatio.isSelected()) {
					int newWidth = ((Number) ImageEditor.this.widthSpinner.getValue()).intValue();
					int originalWidth = ImageEditor.this.image.getIconWidth();
					int percentage = newWidth * 100 / originalWidth;
					int newHeight = Math.round(newWidth / (float) ImageEditor.this.aspectRatio);
					// The flag is cleared before the other spinners are set so that their
					// listeners skip this change; without it, the height listener would recompute
					// the width and loop.
					ImageEditor.this.userAction = false;
					ImageEditor.this.heightSpinner.setValue(newHeight);
					ImageEditor.this.percentSpinner.setValue(percentage);
					ImageEditor.this.userAction = true;
				}
			}
		});

		this.heightSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (ImageEditor.this.userAction && ImageEditor.this.chbAspectRatio.isSelected()) {
					int newHeight = ((Number) ImageEditor.this.heightSpinner.getValue()).intValue();
					// Example: on 400x200, height 50 gives width round(50*2.0) = 100 and
					// percentage 100*100/400 = 25.
					int newWidth = Math.round(newHeight * (float) ImageEditor.this.aspectRatio);
					int originalWidth = ImageEditor.this.image.getIconWidth();
					int percentage = newWidth * 100 / originalWidth;
					ImageEditor.this.userAction = false;
					ImageEditor.this.widthSpinner.setValue(newWidth);
					ImageEditor.this.percentSpinner.setValue(percentage);
					ImageEditor.this.userAction = true;
				}
			}
		});

		this.percentSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (ImageEditor.this.userAction && ImageEditor.this.chbAspectRatio.isSelected()) {
					int percentage = ((Number) ImageEditor.this.percentSpinner.getValue()).intValue();
					// Example: 50 percent of 400x200 gives 200x100. Both sides use integer
					// division, so 33 percent gives 132x66.
					int newWidth = ImageEditor.this.image.getIconWidth() * percentage / 100;
					int newHeight = ImageEditor.this.image.getIconHeight() * percentage / 100;
					ImageEditor.this.userAction = false;
					ImageEditor.this.widthSpinner.setValue(newWidth);
					ImageEditor.this.heightSpinner.setValue(newHeight);
					ImageEditor.this.userAction = true;
				}
			}
		});

		this.undoButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				undo();
			}
		});

		this.restoreButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				restore();
			}
		});

		this.redoButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				redo();
			}
		});

		this.clearButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Keeps only the image now on screen as the single history entry, which drops the
				// undo and redo steps without changing the picture.
				ImageEditor.this.history = new ArrayList<byte[]>();
				ImageEditor.this.history.add(getSource());
				ImageEditor.this.historyPointer = 0;
				ImageEditor.this.undoButton.setEnabled(false);
				ImageEditor.this.redoButton.setEnabled(false);
			}
		});

		this.rotateLeftButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				rotateLeft();
			}
		});

		this.rotateRightButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				rotateRight();
			}
		});
	}

	/**
	 * Inserts a comma every three digits, counting from the right. 1234567 has length 7, so commas
	 * go in at index 4 and then at index 1, giving 1,234,567. Values of three digits or fewer get
	 * none.
	 */
	protected void setSizeText(int size) {
		StringBuffer sb = new StringBuffer(Integer.toString(size));
		int len = sb.length();
		for (int i = len - 3; i > 0; i = i - 3) {
			sb.insert(i, ',');
		}

		this.currentSizeLabel.setText(LocaleBundle.loadText("sb.ui.ImageEditor.lbl.Size") + ' ' + sb + ' '
				+ LocaleBundle.loadText("sb.ui.ImageEditor.lbl.Size2"));
	}

	/**
	 * Creates and returns UI elements for the ok, cancel and apply buttons
	 */
	protected JPanel createButtonsPanel() {
		JPanel buttonsPanel = new JPanel(new GridBagLayout());
		final JButton btnOk = WidgetManager.getTextButton("btn.Default.Ok");
		final JButton btnCancel = WidgetManager.getTextButton("sb.ui.ImageEditor.btn.Cancel");

		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// 2 marks a cancelled dialog. ApplyChangesTask sets the same value when the user
				// declines a large image, and sets 0 when it closes after OK.
				ImageEditor.this.modalResult = 2;
				dispose();
			}
		});
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// OK passes true so that the task's finished step may close the dialog; Apply
				// passes false and leaves the dialog open.
				applyChanges(true);
			}
		});
		JButton btnApply = WidgetManager.getTextButton("sb.ui.ImageEditor.btn.Apply");
		btnApply.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applyChanges(false);
			}
		});

		buttonsPanel.add(Box.createHorizontalBox(), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		buttonsPanel.add(btnApply, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5,
				5, 0, 5), 0, 0));
		// On Mac the order is Apply, Cancel, OK; elsewhere it is Apply, OK, Cancel.
		if (Platform.isMac()) {
			buttonsPanel.add(btnCancel, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL, new Insets(
					5, 5, 5, 5), 0, 0));
			buttonsPanel.add(btnOk, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5,
					5, 0, 5), 0, 0));
		} else {
			buttonsPanel.add(btnOk, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.SOUTHWEST,
					GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
			buttonsPanel.add(btnCancel, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL,
					new Insets(5, 5, 0, 5), 0, 0));
		}
		alignSizes(new JComponent[] {btnOk, btnCancel, btnApply});
		// Enter triggers Apply, which edits the image without closing the dialog.
		getRootPane().setDefaultButton(btnApply);
		return buttonsPanel;
	}

	/**
	 * Appends a version and points at it. At six entries the oldest is dropped first, so the list
	 * stays at six or fewer. Entries that undo stepped past are not removed; the new entry goes
	 * after them. Redo is disabled because the pointer is now at the end.
	 */
	protected void addToHistory(byte[] source) {
		if (this.history.size() >= 6) {
			this.history.remove(0);
		}
		this.history.add(source);
		this.historyPointer = this.history.size() - 1;
		this.undoButton.setEnabled(true);
		this.redoButton.setEnabled(false);
		this.restoreButton.setEnabled(true);
	}

	/**
	 * Steps back one version and shows it, and does nothing at index 0. Example: with three
	 * entries and the pointer at 2, undo shows entry 1 and keeps undo enabled; a second undo shows
	 * entry 0 and disables undo.
	 */
	protected void undo() {
		if (this.historyPointer <= 0) {
			return;
		}
		this.historyPointer--;
		byte[] source = this.history.get(this.historyPointer);
		setImageSource(source);

		if (this.historyPointer <= 0) {
			this.undoButton.setEnabled(false);
		}
		this.redoButton.setEnabled(true);
	}

	/**
	 * The history is first reset to the current image, and then setSource resets it again to the
	 * original bytes. Afterwards the only entry is the original, so undo cannot return to the
	 * edit.
	 */
	protected void restore() {
		this.history = new ArrayList<byte[]>();
		this.history.add(getSource());
		this.historyPointer = 0;
		this.undoButton.setEnabled(false);
		this.redoButton.setEnabled(false);
		setSource(this.originalImageSource);
	}

	/**
	 * Mirror of undo: moves forward while a later entry exists, and disables redo on reaching the
	 * last entry.
	 */
	protected void redo() {
		if (this.historyPointer >= this.history.size() - 1) {
			return;
		}

		this.historyPointer++;
		byte[] source = this.history.get(this.historyPointer);
		setImageSource(source);
		this.undoButton.setEnabled(true);
		if (this.historyPointer >= this.history.size() - 1) {
			this.redoButton.setEnabled(false);
		}
	}

	/**
	 * Runs the edit as a background task with the progress indicator; check says whether
	 * finished() may close the dialog.
	 */
	protected void applyChanges(boolean check) {
		new ApplyChangesTask(check, indicator).start();
	}

	/**
	 * Builds a new version from the current bytes. By default it scales to the spinner size; when
	 * the viewer holds a crop rectangle, the rectangle's position and size are used instead.
	 */
	protected void apply() {
		if (this.originalImageSource == null)
			return;

		int x = 0;
		int y = 0;
		int width = ((Number) this.widthSpinner.getValue()).intValue();
		int height = ((Number) this.heightSpinner.getValue()).intValue();

		// The rectangle comes from a crop drag. If the crop toggle was turned off after the drag,
		// the rectangle's width and height are still used, but as a scale target.
		if (this.viewer.getCropRect() != null) {
			x = this.viewer.getCropRect().x;
			y = this.viewer.getCropRect().y;
			width = this.viewer.getCropRect().width;
			height = this.viewer.getCropRect().height;
		}

		int action = ACTION_TYPE_SCALE;
		if (this.cropButton.isSelected()) {
			action = ACTION_TYPE_CUT;
		}

		// The flag is set only around this load and reset in finally, so a failing decode does not
		// leave it on for other callers.
		ImageUtils.ignoreInvalidImages = true;
		ImageIcon processed = null;
		try {
			processed = new ImageIcon(ImageUtils.load(this.imageSource));
		} finally {
			ImageUtils.ignoreInvalidImages = false;
		}
		// Fading is applied to the decoded image before scaling or cutting, with the spinner value
		// as the percent.
		int transparency = ((Number) this.spnrTransparency.getValue()).intValue();
		if (cbxTransparency.isSelected() && transparency > 0) {
			processed = new ImageIcon(makeColorTransparent(processed.getImage(), transparency));
		}
		byte[] newSource = generate(x, y, width, height, processed, action, this.qualitySlider.getValue());
		// On failure generate returns null, and the history, the display and the crop toggle stay
		// unchanged.
		if (newSource != null) {
			addToHistory(newSource);
			setImageSource(newSource);
			// Setting the new source has already cleared the crop rectangle in the viewer; the
			// toggle is released here as well.
			this.cropButton.setSelected(false);
		}
	}

	/**
	 * Loads one fixed path into the editor and shows it at 500x300 in the centre of the screen.
	 */
	public static void main(String args[]) throws IOException {
		File f = new File("C://lastPhoto.jpg");
		byte[] source = new byte[(int) f.length()];
		FileInputStream fis = new FileInputStream(f);
		fis.read(source);
		ImageEditor frame = new ImageEditor(null, source);

		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setSize(500, 300);
		frame.setLocationRelativeTo(null);
		frame.show();
	}

	/**
	 * Renders into a new ARGB buffer of exactly width by height and encodes it with the JAI codec,
	 * under the PNG extension from MimeType. Scale stretches the whole image into the buffer; cut
	 * draws it shifted by (-x, -y), so the region starting at (x, y) lands at the origin and the
	 * rest is clipped. Example: a cut at (50, 20) with size 100x80 keeps source pixels 50..149
	 * across and 20..99 down.
	 */
	public static byte[] generate(int x, int y, int width, int height, ImageIcon image, int action, int quality) {
		try {
			BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics g = bi.getGraphics();
			if (action == ACTION_TYPE_SCALE) {
				g.drawImage(image.getImage(), 0, 0, width, height, null);
			} else {
				g.drawImage(image.getImage(), -x, -y, null);
			}
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			ImageEncoder pe = ImageCodec.createImageEncoder(MimeType.PNG.getPrimaryExtension(), os, null);
			pe.encode(bi);

			return os.toByteArray();
		} catch (Exception ex) {
			Logger.getLogger(ImageEditor.class).debug("", ex);
			return null;
		} catch (OutOfMemoryError ex) {
			JOptionPane.showMessageDialog(null, LocaleBundle.getText("sb.ui.ImageEditor.OOMError"));
			return null;
		}
	}

	/**
	 * Fades every pixel, whatever its colour, by ANDing it with 0x22FFFFFF, so alpha becomes at
	 * most 0x22 and the colour bits stay the same. The pixels are computed when the toolkit image
	 * produced from the filtered source is drawn.
	 */
	public static Image makeColorTransparent(Image im, final Color color) {
		ImageFilter filter = new RGBImageFilter() {
			// the color we are looking for... Alpha bits are set to opaque
			private int markerRGB = color.getRGB() | 0xFF000000;

			public final int filterRGB(int x, int y, int rgb) {
				// Limit the alpha bits to 0x22 - nearly transparent
				return 0x22FFFFFF & rgb;
			}
		};

		ImageProducer ip = new FilteredImageSource(im.getSource(), filter);
		return Toolkit.getDefaultToolkit().createImage(ip);
	}

	protected JPanel createDimensionPanel() {
		// Proportions start locked, so the spinners move together from the first edit.
		this.chbAspectRatio.setSelected(true);
		JPanel pnlDimensions = new JPanel(new GridBagLayout());
		pnlDimensions.setBorder(new TitledBorder(LocaleBundle.loadText("sb.ui.ImageEditor.lbl.DimensionsTitle")));
		pnlDimensions.add(this.widthLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0,
				10, 5, 0), 0, 0));
		pnlDimensions.add(this.widthSpinner, new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 0), 100, 0));
		pnlDimensions.add(WidgetManager.getTextLabel("sb.ui.ImageEditor.lbl.Pixels"), new GridBagConstraints(3, 0, 1, 1, 0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));

		pnlDimensions.add(Box.createHorizontalBox(), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		pnlDimensions.add(this.heightLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(
				0, 10, 0, 0), 0, 0));
		pnlDimensions.add(this.heightSpinner, new GridBagConstraints(2, 1, 1, 1, 1, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 100, 0));

		pnlDimensions.add(WidgetManager.getTextLabel("sb.ui.ImageEditor.lbl.Pixels"), new GridBagConstraints(3, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

		pnlDimensions.add(Box.createHorizontalBox(), new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 0), 0, 0));
		pnlDimensions.add(this.chbAspectRatio, new GridBagConstraints(1, 2, 2, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(0, 6, 5, 0), 0, 0));

		pnlDimensions.add(this.percentageLabel, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 10, 5, 0), 0, 0));
		pnlDimensions.add(this.percentSpinner, new GridBagConstraints(2, 3, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 5, 0), 100, 0));
		pnlDimensions.add(WidgetManager.getTextLabel("sb.ui.ImageEditor.lbl.Percents"), new GridBagConstraints(3, 3, 1, 1, 0, 0,
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
		pnlDimensions.add(Box.createHorizontalBox(), new GridBagConstraints(0, 0, 4, 1, 1, 1, GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		return pnlDimensions;
	}

	protected JPanel createCropPanel() {
		JTextArea txtCropDescription = WidgetManager.getTextArea();
		txtCropDescription.setBackground(getBackground());
		txtCropDescription.setEditable(false);
		txtCropDescription.setWrapStyleWord(true);
		txtCropDescription.setLineWrap(true);
		txtCropDescription.setPreferredSize(new Dimension(150, 70));
		txtCropDescription.setText(LocaleBundle.loadText("sb.ui.ImageEditor.lbl.CropText"));

		JPanel pnlCrop = new JPanel(new GridBagLayout());
		pnlCrop.setBorder(new TitledBorder(LocaleBundle.loadText("sb.ui.ImageEditor.lbl.CropTitle")));
		pnlCrop.add(txtCropDescription, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		pnlCrop.add(this.cropButton, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 0), 0, 0));
		return pnlCrop;
	}

	protected JPanel createQualityPanel() {
		JPanel pnlQuality = new JPanel(new GridBagLayout());
		pnlQuality.setBorder(new TitledBorder(LocaleBundle.loadText("sb.ui.ImageEditor.lbl.JPEGQuality")));
		// The panel is visible only when ii reports format 0; the slider's value feeds generate.
		pnlQuality.setVisible(this.ii.getFormat() == 0);
		pnlQuality.add(this.qualitySlider, new GridBagConstraints(0, 0, 3, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
				new Insets(5, 3, 0, 3), 50, 0));

		pnlQuality.add(WidgetManager.getTextLabel("sb.ui.ImageEditor.lbl.LowQuality"), new GridBagConstraints(0, 1, 3, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 10), 0, 0));

		pnlQuality.add(Box.createHorizontalBox(), new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(5, 3, 0, 3), 0, 0));

		pnlQuality.add(WidgetManager.getTextLabel("sb.ui.ImageEditor.lbl.HighQuality"), new GridBagConstraints(2, 1, 1, 1, 0, 0,
				GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(5, 10, 0, 10), 0, 0));

		return pnlQuality;
	}

	protected JPanel createColorDepthPanel() {
		// Contributes an empty panel in row 4 of the controls.
		return new JPanel();
	}

	/**
	 * Draws the image turned a quarter counterclockwise into a square canvas whose side is the
	 * larger dimension, so either orientation fits. The translate and the rotate about (w, 0) map
	 * source (px, py) to (py, w - px): the top-right corner goes to (0, 0), and the result fills
	 * the top-left area, h wide and w tall. Example: 400x200 goes into a 400x400 canvas and
	 * occupies 200x400.
	 */
	protected void rotateLeft() {
		// redrawImage resets the wait cursor when it finishes.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		ImageIcon oldImage = this.image;

		int max = Math.max(oldImage.getIconHeight(), oldImage.getIconWidth());
		BufferedImage newImage = new BufferedImage(max, max, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = (Graphics2D) newImage.getGraphics();
		g2d.translate(-oldImage.getIconWidth(), 0);
		g2d.rotate(-Math.PI / 2.0, oldImage.getIconWidth(), 0);
		redrawImage(oldImage, newImage, g2d);
	}

	/**
	 * Quarter turn clockwise. The transform maps (px, py) to (h - py, px), so the bottom-left
	 * corner lands at (0, 0) and the content again fills the top-left area, h wide and w tall, of
	 * the square canvas.
	 */
	protected void rotateRight() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		ImageIcon old = this.image;

		int max = Math.max(old.getIconHeight(), old.getIconWidth());
		BufferedImage buff = new BufferedImage(max, max, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = (Graphics2D) buff.getGraphics();
		g2d.translate(0, -old.getIconHeight());
		g2d.rotate(Math.PI / 2.0, 0, old.getIconHeight());
		redrawImage(old, buff, g2d);
	}

	/**
	 * Finishes both rotations. It paints through the prepared transform, optionally fades the
	 * result, then cuts the top-left area of old height by old width to drop the unused part of
	 * the square. Width and height are passed swapped, matching the turned image. Each rotation
	 * with transparency on fades the image again.
	 */
	private void redrawImage(ImageIcon old, BufferedImage buff, Graphics g) {
		g.drawImage(old.getImage(), 0, 0, null);
		if (cbxTransparency.isSelected() && ((Number) this.spnrTransparency.getValue()).intValue() > 0) {
			image = new ImageIcon(makeColorTransparent(buff, ((Number) this.spnrTransparency.getValue()).intValue()));
		} else {
			image = new ImageIcon(buff);
		}

		byte[] newSource = generate(0, 0, old.getIconHeight(), old.getIconWidth(), this.image, ACTION_TYPE_CUT, this.qualitySlider.getValue());
		if (newSource != null) {
			addToHistory(newSource);
			setImageSource(newSource);
			this.widthSpinner.setModel(new SpinnerNumberModel(this.image.getIconWidth(), 1, this.image.getIconWidth(), 1));
			this.heightSpinner.setModel(new SpinnerNumberModel(this.image.getIconHeight(), 1, this.image.getIconHeight(), 1));
			this.percentSpinner.setModel(new SpinnerNumberModel(100, 1, 100, 1));

			this.aspectRatio = this.image.getIconWidth();
			this.aspectRatio /= this.image.getIconHeight();
		}
		// The cursor is restored whether or not encoding succeeded.
		setCursor(null);
	}

	/**
	 * Shows an icon at its natural size at the top-left and lets the user drag a dashed crop
	 * rectangle while the crop toggle is on; apply reads the finished rectangle through
	 * getCropRect.
	 */
	public class ImageViewer extends JPanel {
		private ImageIcon imageView;
		private Dimension prefSize;

		// drag support
		private Point startDragPoint;
		private Point endDragPoint;
		/**
		 * Latest drag position, set only while the crop toggle is selected. Null means no drag is
		 * in progress, which paintComponent and processDrop check.
		 */
		private Point currentDragPoint;
		/**
		 * Rectangle from the last completed drag, in image pixels because the image is drawn at
		 * (0, 0). It is cleared whenever a new image is shown.
		 */
		private Rectangle cropRect;

		/**
		 * Dashed line, 10 pixels on and 10 off, used for both the live and the finished rectangle.
		 */
		private final Stroke stroke =
			new BasicStroke(1f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1f, new float[] {10f, 10f}, 0f);

		public ImageViewer(ImageIcon image) {
			super(new BorderLayout());
			setImageView(image);
			init();

			addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					// The start point is recorded on every press, whether or not cropping is on;
					// only drags depend on the toggle.
					ImageViewer.this.startDragPoint = e.getPoint();
				}

				public void mouseReleased(MouseEvent e) {
					ImageViewer.this.endDragPoint = e.getPoint();
					// processDrop runs before currentDragPoint is cleared because it needs the
					// last drag position; clearing it afterwards makes paint show the stored
					// rectangle.
					processDrop();
					ImageViewer.this.currentDragPoint = null;
					repaint();
				}
			});

			addMouseMotionListener(new MouseMotionAdapter() {
				public void mouseDragged(MouseEvent e) {
					if (cropButton.isSelected()) {
						ImageViewer.this.currentDragPoint = e.getPoint();
						repaint();
					}
				}
			});
		}

		/**
		 * A new image discards any drag and crop selection, so a rectangle from the previous image
		 * is not applied to this one. The preferred size is then recalculated and the panel laid
		 * out again.
		 */
		public void setImageView(ImageIcon img) {
			this.imageView = img;
			this.startDragPoint = null;
			this.endDragPoint = null;
			this.cropRect = null;
			init();
			invalidate();
			validate();
			repaint();
		}

		protected void init() {
			// Without an icon, prefSize keeps its old value and getPreferredSize falls back to the
			// panel default.
			if (this.imageView != null) {
				this.prefSize = new Dimension(this.imageView.getIconWidth(), this.imageView.getIconHeight());
			}
		}

		public Dimension getPreferredSize() {
			if (this.imageView != null) { return this.prefSize; }
			return super.getPreferredSize();
		}

		/**
		 * Draws the image, then either the finished crop rectangle when no drag is active or the
		 * live rectangle from the start point to the current point. Each outline is drawn in black
		 * and then in white with the same dashed stroke, and the original stroke is put back
		 * afterwards.
		 */
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (this.imageView != null) {
				g.drawImage(this.imageView.getImage(), 0, 0, null);
			} else {
				g.setFont(new Font("SansSerif", Font.PLAIN, 20));
			}

			g.setColor(Color.black);
			if (this.startDragPoint == null || this.currentDragPoint == null) {
				if (this.cropRect != null) {
					Stroke oldStroke = ((Graphics2D) g).getStroke();
					((Graphics2D) g).setStroke(this.stroke);
					g.drawRect(this.cropRect.x, this.cropRect.y, this.cropRect.width, this.cropRect.height);
					g.setColor(Color.white);
					((Graphics2D) g).setStroke(this.stroke);
					g.drawRect(this.cropRect.x, this.cropRect.y, this.cropRect.width, this.cropRect.height);
					((Graphics2D) g).setStroke(oldStroke);
				}
				return;
			}

			// Normalises the two corners so that dragging up or left still gives a positive size:
			// from (120, 80) to (20, 30) gives x 20, y 30, w 100, h 50.
			int x = Math.min(this.startDragPoint.x, this.currentDragPoint.x);
			int y = Math.min(this.startDragPoint.y, this.currentDragPoint.y);
			int w = Math.abs(this.currentDragPoint.x - this.startDragPoint.x);
			int h = Math.abs(this.currentDragPoint.y - this.startDragPoint.y);

			Stroke oldStroke = ((Graphics2D) g).getStroke();
			((Graphics2D) g).setStroke(this.stroke);
			g.drawRect(x, y, w, h);
			g.setColor(Color.white);
			((Graphics2D) g).setStroke(this.stroke);
			g.drawRect(x, y, w, h);
			((Graphics2D) g).setStroke(oldStroke);
		}

		/**
		 * Turns the finished drag into cropRect and copies its size into the width and height
		 * spinners. A release without a crop drag leaves the previous rectangle in place.
		 */
		protected void processDrop() {
			if (this.currentDragPoint == null)
				return;

			int x = Math.min(this.startDragPoint.x, this.currentDragPoint.x);
			int y = Math.min(this.startDragPoint.y, this.currentDragPoint.y);
			int w = Math.abs(this.currentDragPoint.x - this.startDragPoint.x);
			int h = Math.abs(this.currentDragPoint.y - this.startDragPoint.y);
			// Clamps only when the top-left corner lies inside the image. On a 300x200 image, a
			// drag from (250, 150) to (350, 50) gives x 250, y 50, w 100, h 100, and w is cut to
			// 50. A rectangle starting outside the image is kept as drawn.
			if (x < this.imageView.getIconWidth() && y < this.imageView.getIconHeight()) {
				if (x + w > this.imageView.getIconWidth()) {
					w = this.imageView.getIconWidth() - x;
				}
				if (y + h > this.imageView.getIconHeight()) {
					h = this.imageView.getIconHeight() - y;
				}
			}

			this.cropRect = new Rectangle(x, y, w, h);
			// Unlocks proportions and fills the spinners with the crop size while userAction is
			// cleared, so the listeners do not rescale the other fields.
			ImageEditor.this.userAction = false;
			ImageEditor.this.chbAspectRatio.setSelected(false);
			ImageEditor.this.widthSpinner.setValue(w);
			ImageEditor.this.heightSpinner.setValue(h);

			ImageEditor.this.userAction = true;
		}

		public Rectangle getCropRect() {
			return this.cropRect;
		}

	}

	/**
	 * Wraps apply() as an AbstractTask with a progress indicator. When created for OK, it also
	 * decides afterwards whether to close the dialog.
	 */
	public class ApplyChangesTask extends AbstractTask {

		private final boolean check;

		public ApplyChangesTask(boolean check, ProgressIndicator indicator) {
			super(LocaleBundle.loadText("sb.ui.ImageEditor.ApplyChangesTask.Title"), indicator);
			this.check = check;

			// The indicator is put into indeterminate mode with the apply message as soon as the
			// task is built, before start is called.
			indicator.setIndeterminate(true);
			indicator.setText(LocaleBundle.loadText("sb.ui.ImageEditor.ApplyChangesTask.Message"));
		}

		/**
		 * The edit reads and changes the dialog's widgets, so it runs on the event thread while
		 * this task waits; a failure reaches exception() as before.
		 */
		protected Object doTask() throws Exception {
			// invokeAndWait blocks the task's thread until apply has returned on the event thread.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					ImageEditor.this.apply();
				}
			});

			return null;
		}

		/**
		 * Only the OK path continues. On the event thread it repaints the owner, then closes with
		 * result 0 if the bytes from getSource() are under 1024 * 1024 = 1,048,576. Otherwise it
		 * asks the user: on Cancel it closes with result 2, and on OK or a closed prompt it stays
		 * open.
		 */
		protected void finished() {
			if (!check)
				return;

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					getOwner().repaint();
					if (getSource().length < 1024 * 1024) {
						ImageEditor.this.modalResult = 0;
						dispose();
					} else {
						String message = LocaleBundle.loadText("sb.ui.ImageEditor.lbl.ImageTooBigMessage");
						if (JOptionPane.showConfirmDialog(ImageEditor.this, message, "", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.CANCEL_OPTION) {
							ImageEditor.this.modalResult = 2;
							dispose();
						}
					}
				}
			});
		}

	}

	/**
	 * Fades with the default setting, which makes already transparent pixels opaque before fading
	 * them.
	 */
	public static Image makeColorTransparent(Image im, int p) {
		return makeColorTransparent(im, p, false);
	}

	/**
	 * Stores the settings in the static fields that the shared filter reads, then wraps the image
	 * source in a filtered producer. The pixels are computed when the returned image is produced,
	 * using the static values in force at that time.
	 */
	public static Image makeColorTransparent(Image im, int p, boolean leaveTransparentValue) {
		percent = p;
		leaveTransparent = leaveTransparentValue;
		ImageProducer ip = new FilteredImageSource(im.getSource(), filter);
		return Toolkit.getDefaultToolkit().createImage(ip);
	}

	/**
	 * Loads a chosen file as the new original only if ImageUtils reports a positive width;
	 * otherwise nothing changes. Any exception while probing or reading shows an error message,
	 * and the stream is closed in finally.
	 */
	private void openFile() {
		JFileChooser fc = new JFileChooser();
		// Any result except Cancel, including an error result, goes on to read the selection; a
		// failure there lands in the catch block.
		if (fc.showOpenDialog(this) != JFileChooser.CANCEL_OPTION) {
			FileInputStream fis = null;
			try {// have to be an image;
				File file = fc.getSelectedFile();
				FloatDimension dimension = ImageUtils.getDimension(file);
				if (dimension.getWidth() > 0) {

					// The array is sized by the file length cast to int, and setSource then resets
					// the history to this file.
					byte[] source = new byte[(int) file.length()];
					fis = new FileInputStream(file);
					fis.read(source);
					this.setSource(source);
				}
			} catch (Exception ex) {
				Logger.getLogger(ImageEditor.this.getClass()).debug("", ex);
				JOptionPane.showMessageDialog(ImageEditor.this, "Incorrect file!");
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException ex) {
						Logger.getLogger(ImageEditor.this.getClass()).error("", ex);
					}
				}
			}

		}

	}

	/**
	 * Creates the editor, places it over the middle 80% of the usable screen area and shows it
	 * modally. setVisible blocks until the dialog is disposed, so the caller can read getSource
	 * and modalResult on return.
	 */
	public static ImageEditor show(JFrame owner, byte[] content) {
		ImageEditor imageEditor = new ImageEditor(owner, content);

		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Rectangle r = env.getMaximumWindowBounds();
		// Example: bounds of 1920x1040 at (0, 0) become 1536x832 at (192, 104), leaving a 10%
		// margin on each side.
		r.x += Math.round((r.width * 0.10f));
		r.y += Math.round((r.height * 0.10f));
		r.width = Math.round((r.width * 0.80f));
		r.height = Math.round((r.height * 0.80f));

		imageEditor.setBounds(r);
		imageEditor.setModal(true);
		imageEditor.setVisible(true);
		return imageEditor;
	}

}
