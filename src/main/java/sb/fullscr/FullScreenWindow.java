/*
 * Runs the undecorated full-screen view of the editor, which shows either a book's tabletop or its
 * study guide, in single-sided or double-sided form. The editor calls fullScreen to take over the
 * screen, and setBook to load a book. setBook restores that book's last view through switchToSG or
 * switchToBook, and both of those re-render through refreshPages. Per-book view state (zoom,
 * rulers, scrollbars, which view was shown) is kept in stateDatas, and the zoom command is rebuilt
 * lazily by getZoomCommand to match the current view. exitFullScreen saves the toolbar layout and
 * the current zoom, re-renders the editor's own surfaces and hands control back to the editor
 * window.
 */
package sb.fullscr;

import ijg.awt.DockableLayout;
import ijg.swing.ContainerConfigurator;
import ijg.swing.floatingtoolbar.config.ToolbarConfigurator;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sb.biz.DrmManager;
import sb.model.Level;
import sb.model.Page;
import sb.model.PageType;
import sb.model.Selnovik;
import sb.ui.Ruler;
import sb.ui.editor.BookletState;
import sb.ui.editor.Editor;
import sb.ui.editor.EditorSurface;
import sb.ui.editor.options.CustomizeStore;
import sb.ui.editor.studyguide.SGPageNavigationToolBar;
import sb.ui.editor.studyguide.StudyGuidePanel;
import sb.ui.editor.zoom.FullScreenSGZoomCommand;
import sb.ui.editor.zoom.FullScreenTableTopZoomCommand;
import sb.ui.editor.zoom.TableTopZoomCommand;
import sb.ui.editor.zoom.ZoomComboBox;
import sb.ui.editor.zoom.ZoomCommand;
import sb.ui.editor.zoom.ZoomOption;
import sb.ui.surface.InsertMouseHandler;
import sb.ui.surface.StudyGuideSurface;
import sb.ui.surface.Surface;
import sb.ui.surface.TableTopSurface;
import sb.ui.textbox.Textbox;
import sb.util.Platform;
import sb.util.bundle.LocaleBundle;

/**
 * Full screen view frame.
 * This frame is undecorated and fills the default screen, minus its insets.
 */
public class FullScreenWindow extends JFrame {

	/** Graphics device of the current screen */
    public static GraphicsDevice screenDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();

	/** The editor frame. */
	protected Editor editor;
	
	/** The full screen selnovik. */
	protected Selnovik selnovik;
	
	/** The books table top surface. */
	protected TableTopSurface tableTopSurface;
	
	/** The study guide table top surface. */
	protected TableTopSurface sgTableTopSurface;
	
	/** The study guide surface. */
	protected StudyGuideSurface sgSurface;
	
	/** The study guide panel. */
	protected StudyGuidePanel studyGuidePanel;
	
	/** The toolbar. */
	protected FullScreenNavigationToolBar toolbar;
	
	/** The scroll pane that holds the tabletop surfaces. */
	protected JScrollPane scroll;

	/** The vertical ruler. */
	protected Ruler vRuler;
	
	/** The horizontal ruler. */
	protected Ruler hRuler;
	
	/** The configurator. */
	protected ContainerConfigurator configurator;
	
	/**
	 * Cached zoom command for the current view. switchToSG and switchToBook set it to null so
	 * getZoomCommand builds one for the new view. The wheel handlers read this field directly, so
	 * they use whatever getZoomCommand last stored.
	 */
	private ZoomCommand zoomCommand;
	
	/**
	 * View state per book, created by setBook and read by the switch, ruler and mode methods.
	 * setBook(null) stores an entry under the null key, so those methods also work with no book
	 * loaded. No entries are removed, so each book's state lasts across repeated entries into full
	 * screen.
	 */
	protected Map<Selnovik, FSViewStateData> stateDatas = new HashMap<Selnovik, FSViewStateData>();

	/**
	 * Instantiates a new full screen window.
	 *
	 * @param editor the editor
	 */
	public FullScreenWindow(Editor editor) {
		// Starts with no book loaded; the toolbar's navigation and zoom controls stay disabled
		// until setBook is called.
		this(editor, null);
	}
	
	/**
	 * Instantiates a new full screen window.
	 *
	 * @param editor the editor
	 * @param selnovik the selnovik
	 */
	public FullScreenWindow(Editor editor, Selnovik selnovik) {
		ImageIcon icon;

        // On Mac a separate icon resource is used; if the bundle returns no icon, the frame keeps
        // its default icon.
        if (Platform.isMac()) {
            icon = LocaleBundle.loadImageIcon("frm.Selnovik.Icon.mac");
        } else {
            icon = LocaleBundle.loadImageIcon("frm.Selnovik.Icon");
        }

        if (icon != null) {
            setIconImage(icon.getImage());
        }
		
		this.editor = editor;
		// Swing only accepts setUndecorated before the frame becomes displayable, so this has to
		// happen in the constructor, before the frame is first shown.
		setUndecorated(true);
		//Surface
		tableTopSurface = editor.getSurfaceManager().getBookTableTopSurfaceFS();
		// Lets clicks on the tabletop's west and east motifs turn pages; see FSMouseAdapter.
		tableTopSurface.addMouseListener(new FSMouseAdapter());
		tableTopSurface.setSize(tableTopSurface.getPreferredSize());
		//scroll
		scroll = new JScrollPane(editor.getSurfaceManager().getTabletopOverlayPanelFS());
		// Scrollbars start hidden and wheel scrolling is turned off, so the wheel zooms the book
		// through scrollBook instead of scrolling it. changeScrollBarVisibility shows the bars
		// later if the per-book state asks for them.
		scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setWheelScrollingEnabled(false);
		scroll.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				scrollBook(e);
			}
		});
		
		sgSurface = editor.getSurfaceManager().getStudyGuideSurfaceFS();
		sgTableTopSurface = editor.getSurfaceManager().getSgTableTopSurfaceFS();
		studyGuidePanel = new StudyGuidePanel(editor, editor.getSurfaceManager().getSgOverlayPanelFS());
		// The study guide panel's own navigation toolbar is hidden; the full-screen toolbar drives
		// page navigation instead. Its scroll pane also has wheel scrolling turned off, with the
		// wheel routed to scrollSG.
		studyGuidePanel.getNavigationToolBar().setVisible(false);
		studyGuidePanel.getStudyguideScrollPane().setWheelScrollingEnabled(false);
		studyGuidePanel.getStudyguideScrollPane().addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				scrollSG(e);
			}
		});
		
		//rulers
		vRuler = new Ruler(true, false);
		hRuler = new Ruler(false, false);
		// The shared rulers get a fixed length of 13000 pixels, with a 22-pixel thickness.
		// processRuler installs them as headers of the main scroll pane when rulers are on, except
		// in single-sided study guide mode.
		hRuler.setPreferredWidth(13000);
		hRuler.setSize(13000, 22);
		vRuler.setPreferredHeight(13000);
		vRuler.setSize(22, 13000);
		
		toolbar = new FullScreenNavigationToolBar(editor, tableTopSurface, this);
		
		// The toolbar is docked with a DockableLayout that allows drag and drop. Its position is
		// saved and restored by the configurator under the name "SelnovikFullscreen".
		DockableLayout layout = new DockableLayout();
		layout.setEnableDragNDrop(true);
		getContentPane().setLayout(layout);
		getContentPane().add(scroll, "Center");
		getContentPane().add(toolbar, CustomizeStore.FULLSCREEN_TOOLBAR);
		
		configurator = new ToolbarConfigurator(this, "SelnovikFullscreen");
		
		if (selnovik != null) {
			setBook(selnovik);
		}
		toolbar.getZoomCombo().setEnabled(selnovik != null);
		
		initKeyStrokes();
	}
	
	/**
	 * Wheel zoom for the book tabletop, or for the double-sided study guide tabletop. Wheel up
	 * (negative rotation) adds 10% and wheel down subtracts 10%, clamped to the range 25 to 250.
	 * Zoom is anchored at the mouse position: for example, going from 100 to 110 gives diff =
	 * 100/110 ≈ 0.909, and InsertMouseHandler.calculateNewCenter moves the visible-rect center
	 * toward the mouse point by that ratio before the zoom runs.
	 */
	protected void scrollBook(MouseWheelEvent e) {
		int pct = zoomCommand.getPct();
		if (e.getWheelRotation() < 0) {
			pct += 10;
			if (pct > 250)
				pct = 250;
		} else {
			pct -= 10;
			if (pct < 25)
				pct = 25;
		}
		int curPct = zoomCommand.getPct();
		int newPct= pct;
		float diff = (float) curPct / (float) newPct;
		Point mp = new Point(e.getPoint());
		// The mouse point is converted through screen coordinates into the coordinates of the
		// tabletop actually shown, because the wheel event comes from the scroll pane, not from
		// the surface.
		SwingUtilities.convertPointToScreen(mp, e.getComponent());
		
		Point center;
		if (editor.getSurfaceManager().isSGDoubleSided()) {
			SwingUtilities.convertPointFromScreen(mp, editor.getSurfaceManager().getSgTableTopSurfaceFS());
			center = TableTopZoomCommand.getCenter(editor.getSurfaceManager().getSgTableTopSurfaceFS().getVisibleRect());
		} else {
			SwingUtilities.convertPointFromScreen(mp, editor.getSurfaceManager().getBookTableTopSurfaceFS());
			center = TableTopZoomCommand.getCenter(editor.getSurfaceManager().getBookTableTopSurfaceFS().getVisibleRect());
		}
		InsertMouseHandler.calculateNewCenter(diff, center, mp);
		zoomCommand.execute(new ZoomOption(newPct), center);
	}
	
	/**
	 * Wheel zoom for the single-sided study guide, using the same 10% steps and 25–250 clamp as
	 * scrollBook. No center is computed, so the zoom command chooses its own anchor.
	 */
	protected void scrollSG(MouseWheelEvent e) {
		int pct = zoomCommand.getPct();
		if (e.getWheelRotation() < 0) {
			pct += 10;
			if (pct > 250)
				pct = 250;
		} else {
			pct -= 10;
			if (pct < 25)
				pct = 25;
		}
		zoomCommand.execute(pct);
	}
	
	/**
	 * Gets the toolbar.
	 *
	 * @return the toolbar
	 */
	public FullScreenNavigationToolBar getToolbar() {
		return this.toolbar;
	}
	
	/**
	 * Every binding goes into both the ancestor-of-focused-component map and the in-focused-window
	 * map, so the keys work whether focus is inside the content pane or anywhere else in this
	 * frame. Escape and F11 both leave full screen. VK_ADD and VK_SUBTRACT are the numeric keypad
	 * plus and minus keys.
	 */
	protected void initKeyStrokes() {
		InputMap focusedInputMap = ((JComponent) getContentPane()).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		InputMap windowInputMap = ((JComponent) getContentPane()).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = ((JComponent) getContentPane()).getActionMap();
		KeyStroke ks;
		
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		focusedInputMap.put(ks, "ExitFullScreen");
		windowInputMap.put(ks, "ExitFullScreen");
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0);
		focusedInputMap.put(ks, "ExitFullScreen");
		windowInputMap.put(ks, "ExitFullScreen");
		actionMap.put("ExitFullScreen", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				exitFullScreen();
			}
		});
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0);
		focusedInputMap.put(ks, "ZoomIn");
		windowInputMap.put(ks, "ZoomIn");
		actionMap.put("ZoomIn", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				zoomIn();
			}
		});
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0);
		focusedInputMap.put(ks, "ZoomOut");
		windowInputMap.put(ks, "ZoomOut");
		actionMap.put("ZoomOut", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				zoomOut();
			}
		});
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0);
		focusedInputMap.put(ks, "FirstPage");
		windowInputMap.put(ks, "FirstPage");
		actionMap.put("FirstPage", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Home and End are ignored when no book is active. Page Up and Page Down call the
				// editor's actions without that check.
				if (editor.getActiveBook() != null)
					editor.getActionManager().getFSFirst().actionPerformed(null);
			}
		});
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0);
		focusedInputMap.put(ks, "PrevPage");
		windowInputMap.put(ks, "PrevPage");
		actionMap.put("PrevPage", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				editor.getActionManager().getFSPrevious().actionPerformed(null);
			}
		});
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0);
		focusedInputMap.put(ks, "NextPage");
		windowInputMap.put(ks, "NextPage");
		actionMap.put("NextPage", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				editor.getActionManager().getFSNext().actionPerformed(null);
			}
		});
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_END, 0);
		focusedInputMap.put(ks, "LastPage");
		windowInputMap.put(ks, "LastPage");
		actionMap.put("LastPage", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (editor.getActiveBook() != null)
					editor.getActionManager().getFSLast().actionPerformed(null);
			}
		});
		
		
		//print
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_P, Platform.isMac() ? InputEvent.META_MASK : InputEvent.CTRL_MASK);
		focusedInputMap.put(ks, "Print");
		windowInputMap.put(ks, "Print");
		actionMap.put("Print", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (editor.getActiveBook() != null)
					editor.getActionManager().getPrintActiveBook().actionPerformed(null);
			}
		});
		//save
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_S, Platform.isMac() ? InputEvent.META_MASK : InputEvent.CTRL_MASK);
		focusedInputMap.put(ks, "Save");
		windowInputMap.put(ks, "Save");
		actionMap.put("Save", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if (editor.getActiveBook() != null)
					editor.getActionManager().getSaveBook().actionPerformed(null);
			}
		});
		//open
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_O, Platform.isMac() ? InputEvent.META_MASK : InputEvent.CTRL_MASK);
		focusedInputMap.put(ks, "Open");
		windowInputMap.put(ks, "Open");
		actionMap.put("Open", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Open and New leave full screen first, so the editor window is visible again
				// before the editor's own action runs.
				exitFullScreen();
				editor.getActionManager().getOpenLibraryBrowser().actionPerformed(null);
			}
		});
		//close book
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_W, Platform.isMac() ? InputEvent.META_MASK : InputEvent.CTRL_MASK);
		focusedInputMap.put(ks, "CloseBook");
		windowInputMap.put(ks, "CloseBook");
		actionMap.put("CloseBook", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Close also leaves full screen first, but only when a book is open; with no book
				// the key does nothing.
				if (editor.getActiveBook() != null) {
					exitFullScreen();
					editor.getActionManager().getCloseBook().actionPerformed(null);
				}
			}
		});
		//new
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_N, Platform.isMac() ? InputEvent.META_MASK : InputEvent.CTRL_MASK);
		focusedInputMap.put(ks, "NewBook");
		windowInputMap.put(ks, "NewBook");
		actionMap.put("NewBook", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				exitFullScreen();
				editor.getActionManager().getNewBook().actionPerformed(null);
			}
		});
		//undo
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_Z, Platform.isMac() ? InputEvent.META_MASK : InputEvent.CTRL_MASK);
		focusedInputMap.put(ks, "Undo");
		windowInputMap.put(ks, "Undo");
		// Undo through Replace reuse the editor's shared action objects, so their enabled state
		// and behavior match the editor menus.
		actionMap.put("Undo", editor.getActionManager().getUndo());
		//redo
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_Y, Platform.isMac() ? InputEvent.META_MASK : InputEvent.CTRL_MASK);
		focusedInputMap.put(ks, "Redo");
		windowInputMap.put(ks, "Redo");
		actionMap.put("Redo", editor.getActionManager().getRedo());
		//cut
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_X, Platform.isMac() ? InputEvent.META_MASK : InputEvent.CTRL_MASK);
		focusedInputMap.put(ks, "Cut");
		windowInputMap.put(ks, "Cut");
		actionMap.put("Cut", editor.getActionManager().getCut());
		//copy
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_C, Platform.isMac() ? InputEvent.META_MASK : InputEvent.CTRL_MASK);
		focusedInputMap.put(ks, "Copy");
		windowInputMap.put(ks, "Copy");
		actionMap.put("Copy", editor.getActionManager().getCopy());
		//paste
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_V, Platform.isMac() ? InputEvent.META_MASK : InputEvent.CTRL_MASK);
		focusedInputMap.put(ks, "Paste");
		windowInputMap.put(ks, "Paste");
		// Shift+Insert is a second binding for the same Paste action.
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.SHIFT_MASK);
		focusedInputMap.put(ks, "Paste");
		windowInputMap.put(ks, "Paste");
		actionMap.put("Paste", editor.getActionManager().getPaste());
		//select all
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_A, Platform.isMac() ? InputEvent.META_MASK : InputEvent.CTRL_MASK);
		focusedInputMap.put(ks, "SelectAll");
		windowInputMap.put(ks, "SelectAll");
		actionMap.put("SelectAll", editor.getActionManager().getSelectAllAction());
		//find
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_F, Platform.isMac() ? InputEvent.META_MASK : InputEvent.CTRL_MASK);
		focusedInputMap.put(ks, "Find");
		windowInputMap.put(ks, "Find");
		actionMap.put("Find", editor.getActionManager().getFind());
		//replace
		ks = KeyStroke.getKeyStroke(KeyEvent.VK_H, Platform.isMac() ? InputEvent.META_MASK : InputEvent.CTRL_MASK);
		focusedInputMap.put(ks, "Replace");
		windowInputMap.put(ks, "Replace");
		actionMap.put("Replace", editor.getActionManager().getReplace());
	}
	
	/**
	 * Exit to main editor view.
	 * Store the current state of the full screen mode per book.
	 *
	 */
	public void exitFullScreen() {
		// Pending text edits are accepted before the view is torn down, so they are kept in the
		// model. The toolbar layout is then read back from the container and stored for the next
		// time full screen is entered.
		editor.getTextEditsManager().acceptChanges();
		configurator.buildConfigFromContainer();
		configurator.store();
		if (editor.getStudyGuideState() != null) {
			// The editor's study guide surface is moved to the page that was active in full
			// screen, so the editor resumes where the user left off.
			editor.getStudyGuidePanel().getStudyGuideSurface().setPage(editor.getStudyGuideState().getActivePage());
		}
		updateEditorPages();
		
		// Keeps the zoom for the view being left, so the next setBook on the same book restores
		// it; this must run before selnovik is cleared below, and state exists because setBook
		// always creates it.
		if (selnovik != null) {
			FSViewStateData state = stateDatas.get(selnovik);
			if (isSGMode()) {
				state.sgZoom = toolbar.getZoomCombo().getZoomOptionFromSelection();
			} else {
				state.tableZoom = toolbar.getZoomCombo().getZoomOptionFromSelection();
			}
		}
		// selnovik is cleared only after the zoom has been saved; from here on isSGMode returns
		// false.
		selnovik = null;
		setVisible(false);
		editor.setVisible(true);
		editor.toFront();
		// Focus goes back to the editor's non-full-screen book tabletop. If a temporary textbox
		// exists, the active tool is reset.
		editor.getSurfaceManager().getBookTableTopSurface().requestFocusInWindow();
		if (Textbox.getTemptextbox() != null) {
			editor.setActiveTool(null);
		}
	}
	
	/**
	 * Start full screen mode.
	 * The dialog layout depends on the current screen size.
	 */
	public void fullScreen() {
		editor.getTextEditsManager().acceptChanges();
		// Nothing happens if no default screen device was found when the class loaded.
		if (screenDevice != null) {
			// The stored toolbar layout is applied first, and then the preferences node with the
			// configurator's name is removed. exitFullScreen writes it again through
			// configurator.store. A failure to remove it is only logged at info level.
			configurator.configure();
			Preferences preferences = Preferences.userRoot().node("SelnovikFullscreen");
			try {
				preferences.removeNode();
			} catch (BackingStoreException bse) {
				Logger.getLogger(getClass()).info("", bse);
			}
			// The study guide toggle is cleared here. setBook then sets it from the book's saved
			// state.
			toolbar.getSGButton().setSelected(false);
		    // Margins and boundaries visibility are copied from the editor's menu check boxes onto
		    // every full-screen surface: the tabletop, its west and east pages, and the study
		    // guide surface.
		    boolean showMargins = editor.getEditorMenuBar().getMarginsMenuItem().isSelected();
		    boolean showBoundaries = editor.getEditorMenuBar().getBoundariesViewMenuItem().isSelected();
		    
			tableTopSurface.clear();
			tableTopSurface.setShowBoundaries(showBoundaries);
			tableTopSurface.setMarginsVisible(showMargins);
			
			sgSurface.setShowBoundaries(showBoundaries);
			sgSurface.setMarginsVisible(showMargins);
			
			tableTopSurface.getWestBookPageSurface().setShowBoundaries(showBoundaries);
			tableTopSurface.getEastBookPageSurface().setShowBoundaries(showBoundaries);
			tableTopSurface.getWestBookPageSurface().setMarginsVisible(showMargins);
			tableTopSurface.getEastBookPageSurface().setMarginsVisible(showMargins);

			// Deferred to the event dispatch queue, so the editor is hidden and the frame is sized
			// and shown after the current event finishes. Bounds are the display mode size minus
			// the screen insets. For example, a 1920×1080 mode with a 40-pixel bottom inset gives
			// x=0, y=0, width 1920, height 1040.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					editor.setVisible(false);
					DisplayMode dm = screenDevice.getDisplayMode();
					Rectangle bounds = new Rectangle(0, 0, dm.getWidth(), dm.getHeight());
					Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(screenDevice.getDefaultConfiguration());
					bounds.x = insets.left;
					bounds.y = insets.top;
					bounds.height = bounds.height - insets.bottom - insets.top;
					bounds.width = bounds.width - insets.left - insets.right;
					setBounds(bounds);
					setVisible(true);
					toFront();
					tableTopSurface.repaint();
					tableTopSurface.invalidate();
					tableTopSurface.requestFocus();
					if (Textbox.getTemptextbox() != null) {
						editor.setActiveTool(null);
					}
				}
			});
		}
	}

	/**
	 * Sets the active book.
	 *
	 * @param b the new book
	 */
	public void setBook(Selnovik b) {
		// b may be null. In that case every navigation control is disabled, rulers are switched
		// off and the book view with no content is shown.
		selnovik = b;
		toolbar.getZoomCombo().setEnabled(selnovik != null);
		FSViewStateData state = null;
		// A state entry is created the first time a book, or null, is seen. Later calls reuse it,
		// which is how the last view, zoom, rulers and scrollbars come back for the same book.
		state = stateDatas.get(b);
		if (state == null) {
			state = new FSViewStateData();
			stateDatas.put(b, state);
		}
		toolbar.getFirstButton().setEnabled(b != null);
		toolbar.getLastButton().setEnabled(b != null);
		toolbar.getNextButton().setEnabled(b != null);
		toolbar.getPreviousButton().setEnabled(b != null);
		toolbar.getGotoField().setEnabled(b != null);
		toolbar.setStudyguideEnabled(b != null && b.getStudyGuide() != null);
		// Printing needs both an open book and DRM permission for BOOK_PRINT; the short-circuit
		// keeps selnovik.getBookMetadata from being called on null.
		toolbar.getPrintButton().setEnabled(b != null && DrmManager.bookDrmAllows(selnovik.getBookMetadata(), Level.BOOK_PRINT));
		
		// The toggle buttons are set from the saved state before switching views. The switch
		// methods then read tbShowScrollbars back into the state.
		toolbar.getSGButton().setSelected(state.studyGuide);
		toolbar.getRulerButton().setSelected(state.ruler);
		toolbar.getScrollsButton().setSelected(state.scrolls);
		
		if (selnovik == null) {
			toolbar.getRulerButton().setSelected(false);
			toolbar.getRulerButton().setEnabled(false);
			processRuler(false);
		} else {
			tableTopSurface.reloadMotif(selnovik.getMotifName());
			toolbar.getRulerButton().setEnabled(true);
		}
		//switch to the last view for this book
		if (isSGMode()) {
			switchToSG(false);
		} else {
			switchToBook(false);
		}
	}

	/**
	 * Render the current active pages.
	 */
	public void refreshPages() {
		// Three cases follow. With no book, the empty tabletop is shown. In study guide mode, a
		// single page or a page pair is shown. Otherwise, the book's content spread is shown. Each
		// case also picks the paste target surface and updates the toolbar's page field and
		// buttons.
		if (selnovik == null) {
			scroll.setViewportView(editor.getSurfaceManager().getTabletopOverlayPanelFS());
			scroll.invalidate();
			scroll.validate();
			scroll.repaint();
			editor.getRenderer().renderTableTop(tableTopSurface);
			editor.getPasteHandler().setPasteSurface(tableTopSurface);
			tableTopSurface.setBooklet(null);
			tableTopSurface.setDecoration(false);
		} else if (isSGMode()) {
			Page activePage = editor.getActiveSgPage();
			BookletState state = editor.getStudyGuideState(selnovik);
			int index = state.getActivePageIndex();
			// In double-sided mode an even active index is moved down by one, so the pair starts
			// on the odd index. For example, index 4 becomes 3, and 3 is stored as the west page
			// index. Odd indexes are left as they are.
			if (editor.getSurfaceManager().isSGDoubleSided() && index % 2 == 0) {
				index--;
				state.setWestPageIndex(index);
			}
			getToolbar().refreshGotoField(index);
			getToolbar().setButtonStatus(index);
			if (editor.getSurfaceManager().isSGDoubleSided()) {
				editor.getRenderer().renderPagePair(selnovik.getStudyGuide(), state, index, sgTableTopSurface);
				// The paste target is the west page if it holds a page, otherwise the east page,
				// otherwise null.
				Surface pastSurface = null;
				if (sgTableTopSurface.getWestBookPageSurface().getPage() != null) {
					pastSurface = sgTableTopSurface.getWestBookPageSurface();
				} else if (sgTableTopSurface.getEastBookPageSurface().getPage() != null) {
					pastSurface = sgTableTopSurface.getEastBookPageSurface();
				}
				editor.getPasteHandler().setPasteSurface(pastSurface);
			} else {
				editor.getRenderer().renderPage(activePage, sgSurface);
				editor.getPasteHandler().setPasteSurface(sgSurface);
			}
			toolbar.refreshGotoField(index);
			toolbar.setButtonStatus(index);
			// On the study guide's front cover, First and Previous are disabled. On its back
			// cover, Next and Last are disabled. These settings override whatever setButtonStatus
			// set.
			toolbar.getFirstButton().setEnabled(! activePage.getPageType().equals(PageType.FRONT_COVER));
			toolbar.getPreviousButton().setEnabled(! activePage.getPageType().equals(PageType.FRONT_COVER));
			toolbar.getLastButton().setEnabled(! activePage.getPageType().equals(PageType.BACK_COVER));
			toolbar.getNextButton().setEnabled(! activePage.getPageType().equals(PageType.BACK_COVER));
			studyGuidePanel.refreshSpiral();
		} else {
			BookletState state = editor.getContentState(selnovik);
			editor.getRenderer().render(selnovik.getContent(), state, tableTopSurface);
			Surface pastSurface = null;
			if (tableTopSurface.getWestBookPageSurface().getPage() != null) {
				pastSurface = tableTopSurface.getWestBookPageSurface();
			} else if (tableTopSurface.getEastBookPageSurface().getPage() != null) {
				pastSurface = tableTopSurface.getEastBookPageSurface();
			}
			editor.getPasteHandler().setPasteSurface(pastSurface);
			toolbar.refreshGotoField(state.getWestPageIndex());
			toolbar.setButtonStatus(state.getWestPageIndex());
			// Outside entire-cover mode, First and Previous need a west page and Next and Last
			// need an east page. In entire-cover mode, the result of setButtonStatus is kept.
			if (!editor.isEntireCover() || isSGMode()) {
				toolbar.getFirstButton().setEnabled(state.getWestPage() != null);
				toolbar.getPreviousButton().setEnabled(state.getWestPage() != null);
				toolbar.getLastButton().setEnabled(state.getEastPage() != null);
				toolbar.getNextButton().setEnabled(state.getEastPage() != null);
			}
		}
	}

	/**
	 * Gets the book.
	 *
	 * @return Returns the book.
	 */
	public Selnovik getBook() {
		return selnovik;
	}

	/**
	 * Gets the tabletop parent scroll.
	 *
	 * @return Returns the tabletopScroll.
	 */
	public JScrollPane getScroll() {
		return scroll;
	}

	/**
	 * Gets the vertical ruler.
	 *
	 * @return the vertical ruler
	 */
	public Ruler getVerticalRuler() {
		// The single-sided study guide has its own rulers inside its panel. Every other view uses
		// the frame's shared rulers.
		if (isSGMode() && !editor.getSurfaceManager().isSGDoubleSided())
			return getStudyGuidePanel().getVerticalRuler();
		return vRuler;
	}

	/**
	 * Gets the horizontal ruler.
	 *
	 * @return the horizontal ruler
	 */
	public Ruler getHorizontalRuler() {
		if (isSGMode() && !editor.getSurfaceManager().isSGDoubleSided())
			return getStudyGuidePanel().getHorizontalRuler();
		return hRuler;
	}

	/**
	 * Show the study guide. The previous zoom, scrollbars and rulers are
	 * preserved.
	 * The current values of this items are stored in the state for the
	 * active book.
	 */
	public void switchToSG(boolean update) {
		// Returns early for a book without a study guide, leaving the current view and state
		// unchanged. selnovik must be non-null.
		if (selnovik.getStudyGuide() == null) {
			return;
		}
		// The cached command is dropped so getZoomCommand builds one for the study guide. Because
		// state.studyGuide is set to true before that call, isSGMode already reports study guide
		// mode when it runs.
		zoomCommand = null;
		toolbar.tbDoubleSidedSG.setSelected(editor.getSurfaceManager().isSGDoubleSided());
		toolbar.tbDoubleSidedSG.setEnabled(true);
		toolbar.tbDoubleSidedSG.setVisible(true);
		
		toolbar.tbShowSG.setText(LocaleBundle.getText("sb.fullscr.FullScreeenNavigationToolBar.lblShowBook"));
		
		FSViewStateData state = stateDatas.get(selnovik);
		state.studyGuide = true;
		// With update=true, the tabletop zoom now shown in the combo is saved before the view
		// changes, so switchToBook can restore it later.
		if (update)
			state.tableZoom = toolbar.getZoomCombo().getZoomOptionFromSelection();
		if (state.sgZoom == null) {
			// The first time a study guide is shown for a book, the last entry in the zoom combo
			// is used as its zoom.
			state.sgZoom = ZoomComboBox.getZoomOption(toolbar.getZoomCombo().getItemAt(toolbar.getZoomCombo().getItemCount() - 1));
		}
		state.scrolls = toolbar.tbShowScrollbars.isSelected();
		
		toolbar.tbDoubleSidedSG.setSelected(editor.getSurfaceManager().isSGDoubleSided());
		toolbar.setZoomCommand(getZoomCommand());
		
		// The double-sided layout is handed entirely to the toolbar. Only the single-sided case
		// swaps the viewport to the study guide panel and applies zoom, pages, rulers and
		// scrollbars here.
		if (editor.getSurfaceManager().isSGDoubleSided()) {
			toolbar.switchToDoubleSidedSG();
		} else {
			scroll.setViewportView(studyGuidePanel);
			scroll.invalidate();
			scroll.validate();
			scroll.repaint();
			getZoomCommand().execute(state.sgZoom);
			refreshPages();
			processRuler(state.ruler);
			changeScrollBarVisibility(state.scrolls);
		}
	}
	
	/**
	 * Show the books. The previous zoom, scrollbars and rulers are
	 * preserved.
	 * The current values of this items are stored in the state for the
	 * active book.
	 */
	public void switchToBook(boolean update) {
		// The double-sided toggle is hidden and disabled, because it applies only to the study
		// guide.
		zoomCommand = null;
		toolbar.tbDoubleSidedSG.setSelected(false);
		toolbar.tbDoubleSidedSG.setEnabled(false);
		toolbar.tbDoubleSidedSG.setVisible(false);
		toolbar.tbShowSG.setText(LocaleBundle.getText("sb.fullscr.FullScreeenNavigationToolBar.lblShowSG"));
		
		FSViewStateData state = stateDatas.get(selnovik);
		state.studyGuide = false;
		scroll.setViewportView(editor.getSurfaceManager().getTabletopOverlayPanelFS());
		scroll.invalidate();
		scroll.validate();
		scroll.repaint();
		// With update=true, the study guide zoom now shown in the combo is saved before the book
		// view replaces it.
		if (update)
			state.sgZoom = toolbar.getZoomCombo().getZoomOptionFromSelection();
		// The first time the book view is shown, the last entry in the zoom combo is used, cast
		// straight to ZoomOption.
		if (state.tableZoom == null)
			state.tableZoom = (ZoomOption) toolbar.getZoomCombo().getItemAt(toolbar.getZoomCombo().getItemCount() - 1);
		state.scrolls = toolbar.tbShowScrollbars.isSelected();
		toolbar.setZoomCommand(getZoomCommand());
		
		// With no book, the zoom is reset to 100% around the center of the editor's book tabletop
		// visible area. With a book, the saved option is selected in the zoom combo instead of
		// being executed directly here.
		if (selnovik == null) {
			getZoomCommand().execute(new ZoomOption(100), TableTopZoomCommand.getCenter(editor.getSurfaceManager().getBookTableTopSurface().getVisibleRect()));
		} else {
			toolbar.getZoomCombo().setSelectedItem(state.tableZoom);
		}
		refreshPages();
		processRuler(state.ruler);
		changeScrollBarVisibility(state.scrolls);
	}
	
	/**
	 * Checks if currently is SG mode.
	 *
	 * @return true, if in SG mode
	 */
	public boolean isSGMode() {
		// Returns false whenever no book is loaded, whatever the null-keyed state holds.
		return this.selnovik != null && stateDatas.get(selnovik).studyGuide;
	}
	
	/**
	 * Zoom in (10% increase).
	 */
	public void zoomIn() {
		// The current percentage is always read from the book tabletop's zoom factor, even in
		// study guide mode. For example, factor 1.0 gives 100, and zoomIn requests 110. A value
		// near the top, such as 245, is capped at 250.
		int oldZoom = Math.round(100.0f * (float) tableTopSurface.getZoomFactor());
		getZoomCommand().execute(Math.min(oldZoom + 10, 250));
	}

	/**
	 * Zoom out (10% decrease).
	 */
	public void zoomOut() {
		// For example, factor 0.3 gives 30, and 30 − 10 = 20 is raised to the floor of 25.
		int oldZoom = Math.round(100.0f * (float) tableTopSurface.getZoomFactor());
		getZoomCommand().execute(Math.max(oldZoom - 10, 25));
	}

    /**
     * Gets the books table top surface.
     *
     * @return the table top surface
     */
    public TableTopSurface getTableTopSurface() {
        return tableTopSurface;
    }
    
    /**
     * Gets the study guide panel.
     *
     * @return the study guide panel
     */
    public StudyGuidePanel getStudyGuidePanel() {
    	return studyGuidePanel;
    }
    
    /**
     * Brings the editor's own, non-full-screen surfaces up to date with edits made in full screen.
     * The book tabletop is always re-rendered. The book content and the study guide are rendered
     * only when a book is loaded.
     */
    protected void updateEditorPages() {
		TableTopSurface topSurface;
		// book surface
		topSurface = editor.getSurfaceManager().getBookTableTopSurface();
		editor.getRenderer().renderTableTop(topSurface);
		if (selnovik != null) {
			EditorSurface surface = editor.getSurfaceManager().getWestBookPageSurface();
			editor.getRenderer().render(selnovik.getContent(), editor.getContentState(), topSurface);

			//SG surface
			SGPageNavigationToolBar toolBar = ((SGPageNavigationToolBar) editor.getStudyGuidePanel().getNavigationToolBar());
			// if single/double sided mode changed ->
			if (toolBar.isDoubleSided() != editor.getSurfaceManager().isSGDoubleSided()) {
				toolBar.setDoubleSided(editor.getSurfaceManager().isSGDoubleSided());
			} else {
				if (editor.getSurfaceManager().isSGDoubleSided()) {
					topSurface = editor.getSurfaceManager().getSgTableTopSurface();
					Surface pasteSurface = topSurface.getWestBookPageSurface();
					
					BookletState bookletState = editor.getStudyGuideState(selnovik);
					editor.getRenderer().renderPagePair(selnovik.getStudyGuide(), bookletState, bookletState.getWestPageIndex(), topSurface);
					editor.getPasteHandler().setPasteSurface(pasteSurface);
				} else {
					surface = editor.getSurfaceManager().getStudyGuideSurface();
					editor.getRenderer().renderPage(surface.getPage(), surface);
					editor.getStudyGuidePanel().refreshSpiral();
				}
			}
		}
    }

    /**
     * Gets the parent scroll pane that holds the tabletop surface.
     *
     * @return the tabletop scroll pane
     */
    public JScrollPane getFSTableTopScroll() {
        return scroll;
    }

	/**
	 * The zoom command in relation to current view (SG/Book).
	 * @return the zoom command
	 */
	public ZoomCommand getZoomCommand() {
		// A cached command is reused only when it fits the current view. Double-sided study guide
		// mode needs a tabletop command bound to sgTableTopSurface. Single-sided study guide mode
		// needs a FullScreenSGZoomCommand. Book mode needs a command that is not an SG command.
		// Any other cached command is replaced.
		if (isSGMode()) {
			if (editor.getSurfaceManager().isSGDoubleSided()) {
				if (zoomCommand == null || zoomCommand instanceof FullScreenSGZoomCommand) {
					zoomCommand = new FullScreenTableTopZoomCommand(editor, sgTableTopSurface, this);
				} else if (((FullScreenTableTopZoomCommand) zoomCommand).getTableTopSurface() != sgTableTopSurface) {
					zoomCommand = new FullScreenTableTopZoomCommand(editor, sgTableTopSurface, this);
				}
			} else {
				if (zoomCommand == null || zoomCommand instanceof FullScreenTableTopZoomCommand) {
					zoomCommand = new FullScreenSGZoomCommand(editor, sgSurface, studyGuidePanel);
				}
			}
		} else {
			if (zoomCommand == null || zoomCommand instanceof FullScreenSGZoomCommand) {
				zoomCommand = new FullScreenTableTopZoomCommand(editor, tableTopSurface, this);
			}
		}
		return zoomCommand;
	}
	
	/**
	 * Show or hide the rulers.
	 * Internally set the current active book ruler state.
	 *
	 * @param show true to show
	 */
	protected void processRuler(boolean show) {
		// The choice is recorded in the current book's state first, so it is restored the next
		// time that book or view is shown.
		stateDatas.get(selnovik).ruler = show;
		// In single-sided study guide mode, the main scroll pane's headers are removed and the
		// study guide scroll pane's own ruler headers are shown or hidden instead.
		if (isSGMode() && !editor.getSurfaceManager().isSGDoubleSided()) {
			getScroll().setColumnHeaderView(null);
			getScroll().setRowHeaderView(null);
			StudyGuidePanel studyPane = getStudyGuidePanel();
			studyPane.getStudyguideScrollPane().getColumnHeader().setVisible(show);
			studyPane.getStudyguideScrollPane().getRowHeader().setVisible(show);
		} else if (show) {
			getScroll().setColumnHeaderView(getHorizontalRuler());
			getScroll().setRowHeaderView(getVerticalRuler());
		} else {
			getScroll().setColumnHeaderView(null);
			getScroll().setRowHeaderView(null);
		}
	}
	
	/**
	 * Adjust the scrollbar visibility when the scroll option changes.
	 *
	 * @param visible true for visible
	 */
	protected void changeScrollBarVisibility(boolean visible) {
		// Both scroll panes are reset to never show scrollbars, so at most the pane of the current
		// view ends up with them.
		getScroll().setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		getScroll().setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
		studyGuidePanel.getStudyguideScrollPane().setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		studyGuidePanel.getStudyguideScrollPane().setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
		// Bars, when wanted, are forced to always show on the study guide pane in single-sided
		// study guide mode, and on the main pane otherwise.
		if (visible) {
			if (isSGMode() && !editor.getSurfaceManager().isSGDoubleSided()) {
				studyGuidePanel.getStudyguideScrollPane().setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
				studyGuidePanel.getStudyguideScrollPane().setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
			} else {
				getScroll().setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
				getScroll().setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
			}
		}
	}
	
	/**
	 * Gets the editor.
	 *
	 * @return the editor
	 */
	public Editor getEditor() {
		return editor;
	}

	/**
	 * Mouse adapter overriden for the full screen mode.
	 */
	class FSMouseAdapter extends MouseAdapter {
		
		/* (non-Javadoc)
		 * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
		 */
		@Override
		public void mouseClicked(MouseEvent e) {
			Point p = e.getPoint();
			// The two hit tests are independent. If the motif bounds overlapped, one click would
			// press both buttons.
			if (tableTopSurface.getMotifEast().getBounds().contains(p)) {
				toolbar.getNextButton().doClick();
			}
			if (tableTopSurface.getMotifWest().getBounds().contains(p)) {
				toolbar.getPreviousButton().doClick();
			}
		}
	}
	
	/**
	 * Saved view settings for one book. The zooms stay null until the matching view is first
	 * shown, and the flags start as false: rulers off, scrollbars hidden, book view.
	 */
	private static class FSViewStateData {
		ZoomOption sgZoom;
		ZoomOption tableZoom;
		boolean ruler;
		boolean scrolls;
		boolean studyGuide;
	}

}
