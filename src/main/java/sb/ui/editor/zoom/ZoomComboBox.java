package sb.ui.editor.zoom;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import sb.ui.DropDownWidthController;
import sb.ui.editor.Editor;
import sb.util.bundle.LocaleBundle;

/**
 * This control allows the selection of zoom options, both those provided by
 * default, and user denominated zoom options.
 */
public class ZoomComboBox extends JComboBox implements ActionListener,
		ZoomCommand.ZoomListener {

	private static final int CONTROL_WIDTH = 80;

	private static final int DROPDOWN_WIDTH = 160;

	// fields
	private ZoomCommand zoomCommand;

	// external workers
	private final Editor editor;

	private boolean isUserCall = true;

	/**
	 * Constructor takes the editor and the zoom command the combo box acts
	 * through.
	 * 
	 * @param editor
	 *            Editor context
	 * @param zoomCommand
	 *            command which performs the zoom
	 */
	public ZoomComboBox(Editor editor, ZoomCommand zoomCommand) {
		addItem(ZoomOption.PCT_25);
		addItem(ZoomOption.PCT_50);
		addItem(ZoomOption.PCT_75);
		addItem(ZoomOption.PCT_100);
		addItem(ZoomOption.PCT_125);
		addItem(ZoomOption.PCT_150);
		addItem(ZoomOption.PCT_200);
		addItem(ZoomOption.PCT_250);
		// The book option is added last, so the selectIndex(getItemCount() - 1) call in init
		// starts on it when it is present.
		if (zoomCommand != null && zoomCommand.getBookZoomOption() != null) {
			addItem(zoomCommand.getBookZoomOption());
		}
		this.editor = editor;
		this.zoomCommand = zoomCommand;
		init();
		setVisible(true);

		// lets the dropdown be wider than the control
		addPopupMenuListener(new DropDownWidthController(DROPDOWN_WIDTH,
				CONTROL_WIDTH));
		setRenderer(new ZoomOptionRenderer());

	}

	KeyAdapter escapeListener = new KeyAdapter() {
		@Override
		public void keyTyped(KeyEvent e) {
			// The escape key returns focus to the table top surface instead of leaving it in the
			// combo's text editor.
			if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {
				editor.getSurfaceManager().getBookTableTopSurface()
						.requestFocus();
			}
		}
	};

	private void init() {
		if (zoomCommand != null) {
			zoomCommand.addListener(this);
		}
		setSelectedIndex(getItemCount() - 1);
		Dimension size = getPreferredSize();
		setPreferredSize(new Dimension(CONTROL_WIDTH, size.height));
		setEditable(true);
		setFocusable(true);
		setEnabled(true);
		addActionListener(this);

		getEditor().getEditorComponent().addKeyListener(escapeListener);

		setToolTipText(LocaleBundle.loadText("tooltip.Zoom"));
	}

	public void zoomPerformed(ZoomEvent e) {
		ZoomOption curZoom = getZoomOptionFromSelection();
		ZoomOption newZoom = e.getZoomOption();
		// The text is replaced only when the percentage differs or the current entry is custom or
		// unparsable, so a matching selection is left unchanged.
		if (curZoom == null || curZoom.isCustom()
				|| curZoom.getPct() != newZoom.getPct()) {
			// The action listener is detached while the selection is set, so the programmatic
			// change does not start another zoom.
			removeActionListener(this);
			setSelectedItem(newZoom.getTextWhenChosen());
			addActionListener(this);
		}
	}

	public int getCurrentZoomPercentage() {
		Object sel = getSelectedItem();
		if (sel instanceof ZoomOption) {
			return ((ZoomOption) sel).getPct();
		} else {
			// Typed text may still be a String here; it is parsed and clamped to 25..250, and text
			// that is not a number throws NumberFormatException.
			return ZoomOption.parseZoomString((String) sel);
		}

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (isUserCall) {
			ZoomOption zoomOption = getZoomOptionFromSelection();
			if (zoomOption == null) {
				return;
			}
			doZoom(zoomOption);
		}
	}

	/**
	 * @return
	 */
	public ZoomOption getZoomOptionFromSelection() {
		Object sel = getSelectedItem(); // usually a ZoomOption object but may
		// also be a String
		return getZoomOption(sel);
	}

	/**
	 * @param sel
	 * @return
	 */
	public static ZoomOption getZoomOption(Object sel) {
		if (sel instanceof ZoomOption) {
			return (ZoomOption) sel;
		} else {
			// must be a typed zoom factor; parse
			String text = (String) sel;
			try {
				return new ZoomOption(ZoomOption.parseZoomString(text));
			} catch (NumberFormatException ne) {
				// Unparsable text gives null, and callers treat that as "do nothing".
				return null; // EARLY RETURN: do nothing
			}
		}
	}

	/**
	 * Sets the command which is the workhorse of zoom activity
	 * 
	 * @param zc
	 */
	public void setZoomCommand(ZoomCommand zc) {
		if (zoomCommand != null) {
			zoomCommand.removeListener(this);
		}
		zoomCommand = zc;
		if (zoomCommand != null) {
			zoomCommand.addListener(this);
		}
	}

	/**
	 * Returns the command which is the workhorse of zoom activity
	 * 
	 * @return
	 */
	public ZoomCommand getZoomCommand() {
		return zoomCommand;
	}

	/**
	 * Executes the zoom
	 * 
	 */
	public void doZoom(final ZoomOption zoomOption) {
		// The zoom is deferred to a later pass of the event queue so that the combo's own event
		// handling finishes first.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				zoomCommand.execute(zoomOption);
			}
		});

	}

	public boolean isUserCall() {
		return isUserCall;
	}

	public void setUserCall(boolean userCall) {
		this.isUserCall = userCall;
	}

	/**
	 * Renderer responsible for drawing content in dropdown of zoomcombo.
	 */
	private static class ZoomOptionRenderer extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected,
					cellHasFocus);
			// Every list entry must be a ZoomOption; a String value would cause a
			// ClassCastException here.
			setText(((ZoomOption) value).getOptionText());
			return this;
		}
	}

}
