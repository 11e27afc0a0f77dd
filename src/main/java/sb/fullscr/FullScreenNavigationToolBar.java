/*
 * Extends the shared page navigation toolbar for the full-screen window, adding toggles for the
 * study guide, its double-sided layout, rulers and scroll bars, plus print and exit buttons. Each
 * control's listener forwards its state to the FullScreenNavigationToolBar's window object, fsw.
 * The superclass hooks are answered with the full-screen navigation actions, while the zoom
 * command and the page number listener are left null at construction. The window must later call
 * setZoomCommand and initPageNavigationListeners to supply them. Page count, double-sidedness and
 * the status bar all follow the window's current study-guide mode.
 */
package sb.fullscr;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import sb.model.Booklet;
import sb.model.Selnovik;
import sb.ui.action.DisplayBookPageNumbersListener;
import sb.ui.action.DisplaySGPageNumbersListener;
import sb.ui.editor.Editor;
import sb.ui.editor.toolbar.PageNavigationToolBar;
import sb.ui.editor.zoom.ZoomCommand;
import sb.ui.surface.TableTopSurface;
import sb.widget.WidgetManager;

/**
 * The full-screen window's toolbar: page navigation and zoom for the book or the study guide,
 * the switch between them, the study guide's double-sided layout, rulers, scroll bars, printing
 * and leaving full screen.
 */
public class FullScreenNavigationToolBar extends PageNavigationToolBar {

	protected final TableTopSurface tableTopSurface;
	/**
	 * Every button handler calls into this window, and it also supplies the current book and mode.
	 */
	protected final FullScreenWindow fsw;

	protected JToggleButton tbShowSG;
	protected JToggleButton tbDoubleSidedSG;
	protected JToggleButton tbShowRuler;
	protected JToggleButton tbShowScrollbars;
	protected JButton btnPrint;
	protected JButton btnExit;

	public FullScreenNavigationToolBar(Editor editor, TableTopSurface tableTopSurface, FullScreenWindow fsw) {
		super(editor);
		this.tableTopSurface = tableTopSurface;
		this.fsw = fsw;
		setName("FullScreeen");
		// The window stores its toolbar by the names of the controls.
		txtGoto.setName("fullscreen_goto");
		cbxZoom.setName("fullscreen_zoom");
		// The first-page button's size is reused so every added control matches the navigation
		// buttons' height.
		Dimension buttonSize = btnFirst.getPreferredSize();

		addNamedSeparator("fullscreen_sep1");
		tbShowSG = WidgetManager.getToggleButton("sb.fullscr.FullScreeenNavigationToolBar.lblShowSG");
		addSized(tbShowSG, buttonSize);
		tbDoubleSidedSG = WidgetManager.getToggleButton("sb.ui.editor.studyguide.SGPageNavigationToolBar.ToggleDoubleSide");
		addSized(tbDoubleSidedSG, buttonSize);
		tbDoubleSidedSG.setVisible(false);
		tbDoubleSidedSG.setEnabled(false);

		addNamedSeparator("fullscreen_sep2");
		tbShowRuler = WidgetManager.getToggleButton("sb.fullscr.FullScreeenNavigationToolBar.tbRuler");
		addSized(tbShowRuler, buttonSize);
		tbShowScrollbars = WidgetManager.getToggleButton("sb.fullscr.FullScreeenNavigationToolBar.tbScrollbars");
		addSized(tbShowScrollbars, buttonSize);

		addNamedSeparator("fullscreen_sep3");
		// Built from the print action, so the button follows that action's enabled state. It gets
		// the navigation button's full size, width included, unlike the controls added through
		// addSized.
		btnPrint = WidgetManager.getToolbarButton(editor.getActionManager().getPrintActiveBook());
		setCompSize(btnPrint, buttonSize);
		add(btnPrint);
		btnExit = WidgetManager.getTextButton("sb.fullscr.FullScreeenNavigationToolBar.btnExit");
		addSized(btnExit, buttonSize);

		tbShowSG.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The state after the click decides the direction: selected shows the study guide,
				// deselected returns to the book.
				if (tbShowSG.isSelected()) {
					FullScreenNavigationToolBar.this.fsw.switchToSG(true);
				} else {
					FullScreenNavigationToolBar.this.fsw.switchToBook(true);
				}
			}
		});
		tbDoubleSidedSG.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The layout is stored in the surface manager first, so that switchToSG(false)
				// rebuilds the view with the new setting.
				FullScreenNavigationToolBar.this.editor.getSurfaceManager().setSGDoubleSided(tbDoubleSidedSG.isSelected());
				FullScreenNavigationToolBar.this.fsw.switchToSG(false);
			}
		});
		tbShowRuler.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FullScreenNavigationToolBar.this.fsw.processRuler(tbShowRuler.isSelected());
			}
		});
		tbShowScrollbars.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FullScreenNavigationToolBar.this.fsw.changeScrollBarVisibility(tbShowScrollbars.isSelected());
			}
		});
		btnExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FullScreenNavigationToolBar.this.fsw.exitFullScreen();
			}
		});
	}

	private void addNamedSeparator(String name) {
		JToolBar.Separator separator = new JToolBar.Separator();
		separator.setName(name);
		add(separator);
	}

	/** Keeps the component's width at the height of the navigation buttons. */
	private void addSized(AbstractButton button, Dimension buttonSize) {
		// The preferred width is kept and only the height is replaced; for example, a preferred
		// size of 80 by 20 with 24-high buttons becomes 80 by 24.
		Dimension size = button.getPreferredSize();
		size.height = buttonSize.height;
		setCompSize(button, size);
		add(button);
	}

	/**
	 * Hooks the page number pop-ups to the goto field; the pop-ups belong to the full-screen
	 * window, so this runs once that window exists.
	 */
	public void initPageNavigationListeners() {
		// Both listeners are created once; each click is routed by the mode at that moment, so
		// switching between book and study guide needs no rewiring.
		final MouseListener bookNumbers = new DisplayBookPageNumbersListener(editor, true);
		final MouseListener sgNumbers = new DisplaySGPageNumbersListener(editor, true);
		txtGoto.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (fsw.isSGMode()) {
					sgNumbers.mouseClicked(e);
				} else {
					bookNumbers.mouseClicked(e);
				}
			}
		});
	}

	/**
	 * Shows the study guide's pages in pairs on the full-screen study guide table top.
	 */
	public void switchToDoubleSidedSG() {
		// The motif, booklet and size are set on the table top before it becomes the viewport
		// view. Zoom and page refresh then act on the new view, and the ruler and scroll-bar
		// toggles are reapplied to it.
		Selnovik book = fsw.getBook();
		TableTopSurface sgTableTop = editor.getSurfaceManager().getSgTableTopSurfaceFS();
		sgTableTop.reloadAndRepaintMotif(book.getMotifName());
		sgTableTop.setBooklet(book.getStudyGuide());
		Booklet content = book.getContent();
		// The same margin around the pages as the editor's double-sided study guide.
		sgTableTop.fitBookSize(content.getWidthInInches() + 0.5f, content.getHeightInInches() + 0.25f);
		fsw.getScroll().setViewportView(editor.getSurfaceManager().getSGTabletopOverlayPanelFS());
		fsw.getScroll().revalidate();
		fsw.getScroll().repaint();
		fsw.getZoomCommand().executeBookZoom();
		fsw.refreshPages();
		fsw.processRuler(tbShowRuler.isSelected());
		fsw.changeScrollBarVisibility(tbShowScrollbars.isSelected());
	}

	public void setZoomCommand(ZoomCommand zoomCommand) {
		// The combo box only gets its command here, after construction, because getZoomCommand
		// returned null.
		cbxZoom.setZoomCommand(zoomCommand);
	}

	public void setStudyguideEnabled(boolean enabled) {
		// Only enables or disables the toggle; its selected state is left as it is.
		tbShowSG.setEnabled(enabled);
	}

	public JToggleButton getSGButton() {
		return tbShowSG;
	}

	public JToggleButton getRulerButton() {
		return tbShowRuler;
	}

	public JToggleButton getScrollsButton() {
		return tbShowScrollbars;
	}

	public JButton getPrintButton() {
		return btnPrint;
	}

	@Override
	protected Action getFirstPageAction() {
		return editor.getActionManager().getFSFirst();
	}

	@Override
	protected Action getPrevPageAction() {
		return editor.getActionManager().getFSPrevious();
	}

	@Override
	protected Action getNextPageAction() {
		return editor.getActionManager().getFSNext();
	}

	@Override
	protected Action getLastPageAction() {
		return editor.getActionManager().getFSLast();
	}

	/**
	 * None yet while the window is being built; the window sets its command afterwards.
	 */
	@Override
	protected ZoomCommand getZoomCommand() {
		return null;
	}

	/**
	 * None while the window is being built; see initPageNavigationListeners.
	 */
	@Override
	protected MouseListener getPageNumberListener() {
		return null;
	}

	@Override
	protected int getPageCount() {
		Selnovik book = fsw.getBook();
		// With no book loaded, the navigation sees zero pages.
		if (book == null) {
			return 0;
		}
		// Counts the pages of whichever booklet is showing, so the same page index means different
		// pages in the two modes.
		return fsw.isSGMode() ? book.getStudyGuide().getPages().size() : book.getContent().getPages().size();
	}

	@Override
	public boolean isDoubleSided() {
		// The book is always treated as double-sided here; the study guide is double-sided only
		// when the surface manager says so.
		return !fsw.isSGMode() || editor.getSurfaceManager().isSGDoubleSided();
	}

	@Override
	protected void refreshStatusBar(int currentPageIndex) {
		// The mode is passed along so the status bar can tell which booklet the index refers to.
		editor.getStatusBar().setPages(currentPageIndex, fsw.isSGMode());
	}
}
