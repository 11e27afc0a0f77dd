/*
 * Shows a modal print preview whose toolbar moves between pages and changes the zoom. A strip of
 * thumbnails on the left also moves between sheets. When the owning PrintDialog is not in preview
 * mode, that strip carries checkboxes for choosing which front and back sheets to print. Each page
 * change calls PrintSurface.printPreview and then setToolbarState, which records the page as
 * currentpage and enables or disables the navigation buttons. A zoom entry is either read as a
 * percentage or replaced by a fit-to-window scale, and center then sizes and places the surface
 * holder. Print copies the selection into the owning dialog and runs its print listener, while
 * Close clears that selection.
 */
package sb.ui.print;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import sb.model.Binding;
import sb.ui.editor.Editor;
import sb.util.bundle.LocaleBundle;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

/**
 * Dialog for Print Preview and page selection
 */
public class PrintPreviewDialog extends SDialog implements ActionListener {

	/** Book label */
	private JLabel bookLabel = WidgetManager.getTextLabel("rdb.PrintDlg.Book");

	/** Toolbar */
	private PrintPreviewNavigationToolBar toolbar = new PrintPreviewNavigationToolBar();

	/** Preview display panel */
	private JPanel previewPanel = WidgetManager.getPanel();

	/** Sheet panel */
	private JPanel previewsurfaceHolder = WidgetManager.getPanel();

	/** Preview surface */
	private PrintSurface previewSurface;

	/** Scroll pane for {@link #previewPanel} */
	protected JScrollPane scroll = WidgetManager.getScrollPane(previewPanel);

	/** Thumbnails for selecting/selector pages */
	protected PreviewThumbnails previewThumbnails;

	/** Visibility of selection check boxes */
	protected boolean isCheckBoxesVisible;

	/** Current page */
	private int currentpage;

	/**
	 * While false, the zoom combo listener ignores events, so the combo can be changed from code
	 * without running zoomAction twice.
	 */
	private boolean userAction = true;
	
	/**
	 * The owning print dialog: its duplex and binding settings decide two-sided thumbnails, and it
	 * receives the chosen sheets and runs the actual print.
	 */
	private PrintDialog dialog;

	/**
	 * @param p PrintSurface
	 * @param dlg dialog
	 */
	@SuppressWarnings("LeakingThisInConstructor")
	public PrintPreviewDialog(PrintSurface p, PrintDialog dlg) {
		super(dlg, Editor.getEditorId(), true);
		// Checkboxes appear only when the owner is not a plain preview, and in that case the close
		// button is relabelled Cancel.
		isCheckBoxesVisible = !dlg.isPreview;
		this.previewSurface = p;
		this.dialog = dlg;
		init();
		if(isCheckBoxesVisible)
			toolbar.getCloseButton().setText(LocaleBundle.loadText("btn.Default.Cancel"));
		// Lays out the window, already sized in init, before the first preview, so the scroll pane
		// has a real width and height for the fit-to-window zoom.
		this.validate();
		previewPage(currentpage);
		previewPage(currentpage);
		toolbar.setPreviewThumbnails(previewThumbnails);
	}

	public void selectAll(){
		previewThumbnails.selectFronts();
		previewThumbnails.selectBacks();
	}
	
	private void init() {
		previewPanel.setBackground(Color.gray);
		previewPanel.setLayout(null);
		previewsurfaceHolder.setLayout(new BorderLayout());
		previewsurfaceHolder.add(previewSurface);
		previewPanel.add(previewsurfaceHolder);

		int pn = previewSurface.getNumberOfPages();
		int rowCount = previewSurface.getPageRows();
		int colCount = previewSurface.getPageColumns();

		getContentPane().add(this.scroll, BorderLayout.CENTER);

		// Thumbnails show front and back pairs only when duplex is set (non-zero) and the binding
		// is saddle.
		boolean twoSided = (dialog.getDuplex() != 0) && (dialog.getBinding() == Binding.SADDLE);
		JPanel p = createToolBarPanel(pn, twoSided);
		getContentPane().add(p, BorderLayout.NORTH);

		previewThumbnails = new PreviewThumbnails(this, 0, pn, rowCount, colCount, true, twoSided, isCheckBoxesVisible);

		p = new JPanel(new BorderLayout());
		p.add(previewThumbnails);
		JLabel l = new JLabel();
		l.setPreferredSize(new Dimension(15, 1)); // for scroll bar

		p.add(l, BorderLayout.EAST);
		JScrollPane scroll = WidgetManager.getScrollPane(p);

		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		getContentPane().add(scroll, BorderLayout.WEST);

		// Close discards the dialog and sets both selections on the owner to null, so nothing
		// chosen here carries over.
		toolbar.getCloseButton().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				PrintPreviewDialog.this.dispose();
				dialog.setSelectedFronts(null);
				dialog.setSelectedBacks(null);
			}
		});

		toolbar.getFirstButton().addActionListener(this);
		toolbar.getPreviousButton().addActionListener(this);
		toolbar.getNextButton().addActionListener(this);
		toolbar.getLastButton().addActionListener(this);

		/* Zoom Actions */
		toolbar.getCbxZoom().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(!userAction) return;
				zoomAction();
			}
		});

		toolbar.getPageNumberTextFiled().addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {

			}

			@Override
			public void keyReleased(KeyEvent e) {

			}

			@Override
			public void keyTyped(KeyEvent e) {
				// Enter commits the typed page number, and losing focus commits it as well (see
				// the focus listener below).
				if(e.getKeyChar() == '\n') {
					processPageNumber();
				}

			}

		});

		toolbar.getPageNumberTextFiled().addFocusListener(new FocusAdapter() {

			@Override
			public void focusGained(FocusEvent e) {

			}

			@Override
			public void focusLost(FocusEvent e) {
				processPageNumber();

			}

		});

		/* Click in Print Button */
		toolbar.getPrintButton().addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// An empty selection is only possible in checkbox mode, so a plain preview always
				// prints.
				if(isSelectionEmpty()){
					JOptionPane.showMessageDialog(PrintPreviewDialog.this, LocaleBundle.getText("sb.ui.print.PrintDialog.PrintPreviewDialog.emptySelection"));
				}else{
					dialog.setSelectedFronts(getSelectedFronts());
					dialog.setSelectedBacks(getSelectedBacks());
					dialog.printListener.actionPerformed(e);
					
					// The preview closes only when the print listener reports state 0; any other
					// state leaves it open.
					if(dialog.printListener.getPrintState() == 0)
						PrintPreviewDialog.this.dispose();
				}
				


			}
		});

		/* Setting default values */
		previewSurface.setOpaque(true);
		previewSurface.setBackground(Color.white);
		previewsurfaceHolder.setOpaque(true);
		previewsurfaceHolder.setBackground(Color.white);

		// pack builds the layout first, and then the window is stretched to the largest usable
		// screen area, which excludes areas such as task bars.
		this.pack();

		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Rectangle bounds = env.getMaximumWindowBounds();
		this.setBounds(bounds);
	}

	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent ae) {
		// Each button is clamped to the range 0 to pages-1. For example, Next on the last of 5
		// pages (index 4) leaves the index at 4.
		if(ae.getSource() == toolbar.getFirstButton())
			this.currentpage = 0;

		if(ae.getSource() == toolbar.getPreviousButton()) {
			if(currentpage > 0)
				this.currentpage--;
		}

		if(ae.getSource() == toolbar.getNextButton()) {
			if(currentpage < previewSurface.getNumberOfPages() - 1)
				this.currentpage++;
		}

		if(ae.getSource() == toolbar.getLastButton())
			this.currentpage = previewSurface.getNumberOfPages() - 1;

		previewSurface.printPreview(currentpage);
		setToolbarState(currentpage);
		previewThumbnails.setCurrentSheetNumber(currentpage);
		
		// The scroll pane is laid out again because printPreview may change the surface's content
		// size.
		getScroll().invalidate();
		getScroll().validate();
		
		repaint();
	}

	private void previewPage(int pageindex) {
		previewThumbnails.setPrintSurface(previewSurface);
		previewThumbnails.setCurrentSheetNumber(pageindex);
		previewSurface.printPreview(pageindex);
		setToolbarState(pageindex);

		// Selects the last combo entry (the book label) with the listener muted; the zoom it
		// implies is applied below.
		userAction = false;
		toolbar.getCbxZoom().setSelectedIndex(toolbar.getCbxZoom().getModel().getSize() - 1); // 'Book'
		userAction = true;
		
		// zoomAction is queued on the event thread, so it runs after pending events, once the
		// scroll pane has been laid out at its final size.
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				zoomAction();				
			}
		});
				
	}

	/**
	 * @param zoom
	 */
	protected void changeZoom(double zoom) {
		// The new zoom is set on the surface first, so printPreview and center both use the scaled
		// page size.
		previewSurface.setZoom(zoom);
		previewSurface.printPreview(currentpage);
		setToolbarState(currentpage);
		center(zoom);
		
		getScroll().invalidate();
		getScroll().validate();
		
		// The final repaint is deferred so it runs after the layout changes above have been
		// processed.
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				repaint();				
			}
		});
	}

	/**
	 * @param pageIndex zero-based page index
	 */
	public void setToolbarState(int pageIndex) {
		// The field shows the page 1-based while currentpage stays 0-based. With 5 pages and index
		// 4, the text is "5" and Next and Last are disabled.
		toolbar.getPageNumberTextFiled().setText(Integer.toString(pageIndex + 1));
		currentpage = pageIndex;
		toolbar.getFirstButton().setEnabled(currentpage > 0);
		toolbar.getPreviousButton().setEnabled(currentpage > 0);
		toolbar.getLastButton().setEnabled(currentpage < previewSurface.getNumberOfPages() - 1);
		toolbar.getNextButton().setEnabled(currentpage < previewSurface.getNumberOfPages() - 1);
	}

	/**
	 * Keeps a 50-pixel margin and picks the smaller axis scale so the whole page fits. With a
	 * 850x650 viewport and a 600x800 page, scalex is 800/600=1.33 and scaley is 600/800=0.75, so
	 * the zoom is 0.75.
	 */
	private double calculateZoom() {
		float _width  = (scroll.getWidth() - 50);
		float _height = (scroll.getHeight() - 50);
		float pagewidth = (float) previewSurface.getPageWidth();
		float pageheight = (float) previewSurface.getPageHeight();
		float scalex = _width / pagewidth;
		float scaley = _height / pageheight;
		return Math.min(scalex, scaley);
	}

	private void center(double zoom) {
		double w = previewSurface.getPageWidth() * zoom;
		double h = previewSurface.getPageHeight() * zoom;

		// previewPanel has a null layout, so its preferred size (the scaled page plus 20) is what
		// the scroll pane uses to decide whether to scroll. This leaves a 10-pixel margin on each
		// side.
		previewPanel.setPreferredSize(new Dimension((int) w + 20, (int) h + 20));
		int x = 10;
		int y = 10;
		// An axis smaller than the viewport is centred. For example, a viewport width of 1000 and
		// a scaled width of 600 give x=200; otherwise the holder stays at 10.
		if(w < scroll.getWidth())
			x = (scroll.getWidth() - (int) (previewSurface.getPageWidth() * zoom)) / 2;
		if(h < scroll.getHeight())
			y = (scroll.getHeight() - (int) (previewSurface.getPageHeight() * zoom)) / 2;

		previewsurfaceHolder.setBounds(x, y, (int) w, (int) h);
		scroll.invalidate();
		scroll.validate();
		scroll.repaint();
	}
	
	/**
	 * Clamps the typed number to the range 1 to pages. With 5 pages, "9" becomes 5 and "0" becomes
	 * 1, and text that is not a number keeps the current page.
	 */
	protected void processPageNumber() {
		int pn;/* Page Number */
		/* Validating input */
		pn = currentpage + 1;
		try {
			pn = Integer.parseInt(toolbar.getPageNumberTextFiled().getText());
			if(pn <= 0)
				pn = 1;
			if(pn > previewSurface.getNumberOfPages())
				pn = previewSurface.getNumberOfPages();
		} catch(NumberFormatException ex) {/* keep the current page */
		}
		previewSurface.printPreview(pn - 1);
		setToolbarState(pn - 1);
		previewThumbnails.setCurrentSheetNumber(pn - 1);
		
		getScroll().invalidate();
		getScroll().validate();
		getScroll().repaint();
		repaint();
	}

	/**
	 * @return selected front flags
	 */
	public boolean[] getSelectedFronts(){
		// In checkbox mode the user's choice is returned. Otherwise an all-true array sized to the
		// thumbnail sheet count is built, so every sheet is printed.
		if(isCheckBoxesVisible) return previewThumbnails.getSelectedFronts();
		boolean[] res = new boolean[previewThumbnails.colSheetCount];
		for (int i = 0; i < res.length; i++) {
			res[i] = true;
		}
		return res;
	}

	/**
	 * @return selected back flags
	 */
	public boolean[] getSelectedBacks(){
		// Mirrors getSelectedFronts for the back sides: the checkbox choice if shown, otherwise
		// all sheets.
		if(isCheckBoxesVisible) return previewThumbnails.getSelectedBacks();
		boolean[] res = new boolean[previewThumbnails.colSheetCount];
		for (int i = 0; i < res.length; i++) {
			res[i] = true;
		}
		return res;
	}

	/**
	 * @return <code>true</code>, if no sheet is selected
	 */
	public boolean isSelectionEmpty() {
		// The selection counts as empty only if no front and no back flag is set; without
		// checkboxes it is never empty.
		if(isCheckBoxesVisible) {
			for(int i = 0; i < previewThumbnails.getSelectedFronts().length; i++)
				if(previewThumbnails.getSelectedFronts()[i]) return false;
			for(int i = 0; i < previewThumbnails.getSelectedBacks().length; i++)
				if(previewThumbnails.getSelectedBacks()[i]) return false;
			return true;
		}
		return false;
	}

	/**
	 * @return visibility of selection checkboxes
	 */
	public boolean isCheckBoxesVisible() {
		return isCheckBoxesVisible;
	}

	/**
	 * @param isCheckBoxesVisible
	 */
	public void setCheckBoxesVisible(boolean isCheckBoxesVisible) {
		this.isCheckBoxesVisible = isCheckBoxesVisible;
	}

	/**
	 * @param pn page count
	 * @param twoSided must make two-sided sheets
	 * @return Navigation tool bar panel.
	 */
	protected JPanel createToolBarPanel(int pn, boolean twoSided) {
		// The toolbar spans three grid columns and stretches horizontally across the top of the
		// dialog; pn and twoSided are not used here.
		JPanel p = new JPanel(new GridBagLayout());
		p.add(toolbar, new GridBagConstraints(0, 0, 3, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		return p;
	}

	private void zoomAction() {
		// Drops the last character of the entry, so "150%" gives "150" and a zoom of 1.5.
		String s = (String) toolbar.getCbxZoom().getSelectedItem();
		s = s.substring(0, s.length() - 1);
		if (s.equals(bookLabel.getText())) {
			previewSurface.printPreview(currentpage);
			setToolbarState(currentpage);
			previewThumbnails.setCurrentSheetNumber(currentpage);
			return;
		}
		double zoom;
		try {
			zoom = Double.parseDouble(s) / 100;
		} catch(Exception ex) {
			// An entry that does not parse as a number falls back to the fit-to-window scale from
			// calculateZoom.
			zoom = calculateZoom();
		}
		changeZoom(zoom);
	}
	
	/** @return the scroll */
	public JScrollPane getScroll() {
		return scroll;
	}
	
	/** @return the previewSurface */
	public PrintSurface getPreviewSurface() {
		return previewSurface;
	}
	
}
