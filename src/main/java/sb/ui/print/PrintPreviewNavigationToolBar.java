/*
 * Builds the fixed, non-floating toolbar for the print preview. In order it holds first and
 * previous buttons, a page-number field, next and last buttons, a zoom combo, Print and Close. The
 * zoom combo lists fixed percentages from 250% down to 25%, followed by the book label entry. The
 * toolbar only creates and lays out its controls; PrintPreviewDialog gets them through the getters
 * and attaches all behaviour.
 */
package sb.ui.print;

import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import sb.biz.Permissions;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

/**
 * ToolBar for navigation and zoom
 */
public class PrintPreviewNavigationToolBar extends JToolBar {

	/** Book */
	private JLabel bookLabel = WidgetManager.getTextLabel("rdb.PrintDlg.Book");

	/** Zoom strings */
	private String[] strZoom = new String[] { "250%", "200%", "150%", "125%", "100%", "75%", "50%", "25%", bookLabel.getText() };

	/** Zoom combo box */
	private JComboBox cbxZoom = new JComboBox(strZoom);

	/** First page button */
	private JButton firstButton = WidgetManager.getToolbarButton("tbr.btn.previousFirst");

	/** Previous page button */
	private JButton previousButton = WidgetManager.getToolbarButton("tbr.btn.previous");

	/** Next page button */
	private JButton nextButton = WidgetManager.getToolbarButton("tbr.btn.next");

	/** Last page button */
	private JButton lastButton = WidgetManager.getToolbarButton("tbr.btn.nextLast");

	/** Close button */
	private JButton closeButton = WidgetManager.getTextButton("btn.Default.Close");

	/** Print button */
	private JButton printButton = WidgetManager.getTextButton("btn.PrintDlg.PrintButton");

	/** Page number */
	private JTextField pageNumber;

	/**
	 * Held only for the dialog, which sets it after construction; the toolbar itself never reads
	 * it.
	 */
	protected PreviewThumbnails previewThumbnails;

	public PrintPreviewNavigationToolBar() {
		// Created in the constructor, not at declaration, so its default preferred height can be
		// measured below.
		pageNumber = WidgetManager.getTextField("");
		WidgetManager.localize(this);
		setFloatable(false);
		SDialog.alignSizes(new JComponent[] { printButton, closeButton });
		add(this.firstButton, null);
		add(this.previousButton, null);
		Dimension pref = pageNumber.getPreferredSize();
		// The page field keeps its natural height but is fixed at 120 pixels wide, with equal
		// preferred, minimum and maximum sizes so the toolbar cannot stretch or shrink it. The
		// zoom combo reuses the same size.
		Dimension d = new Dimension(120, pref.height);
		pageNumber.setPreferredSize(d);
		pageNumber.setMinimumSize(d);
		pageNumber.setMaximumSize(d);

		add(pageNumber, null);
		add(this.nextButton, null);
		add(this.lastButton, null);

		this.addSeparator();
		cbxZoom.setPreferredSize(d);
		cbxZoom.setMinimumSize(d);
		cbxZoom.setMaximumSize(d);
		add(cbxZoom, null);
		// Without print permission the Print button is hidden but still added, so the getters and
		// listeners keep working.
		if(!Permissions.isPrintAllowed()) printButton.setVisible(false);
		add(printButton, null);
		this.addSeparator();
		add(this.closeButton, null);
		// Rollover makes the toolbar buttons show their border only while under the mouse.
		this.setRollover(true);
	}

	/**
	 * @return button*/
	public JButton getFirstButton() {
		return firstButton;
	}

	/**
	 * @return button*/
	public JButton getPreviousButton() {
		return previousButton;
	}

	/**
	 * @return button*/
	public JButton getCloseButton() {
		return closeButton;
	}

	/**
	 * @return button*/
	public JButton getNextButton() {
		return nextButton;
	}

	/**
	 * @return button*/
	public JButton getLastButton() {
		return lastButton;
	}

	/**
	 * @return pageNumber*/
	public JTextField getPageNumberTextFiled() {
		return pageNumber;
	}

	/**@return cbxZoom*/
	public JComboBox getCbxZoom() {
		return cbxZoom;
	}

	/**@return printButton*/
	public JButton getPrintButton() {
		return printButton;
	}

	/**
	 * @return previewThumbnails
	 */
	public PreviewThumbnails getPreviewThumbnails(){
		return previewThumbnails;
	}

	/**
	 * @param previewThumbnails previewThumbnails to set
	 */
	public void setPreviewThumbnails(PreviewThumbnails previewThumbnails){
		this.previewThumbnails = previewThumbnails;
	}

}
