/*
 * Builds and runs the main editing window for books. The constructor creates every collaborator
 * (renderer, handlers, toolbars, surfaces, undo and selection support) and hands each one this
 * editor. The order matters: the tabletop scroll pane, study guide panel and navigation toolbar
 * must exist before createTableTopPanel uses them, and createTableTopPanel must run before init()
 * because it creates viewModeToolbar. Open books are kept in openBooks, keyed by book code, with
 * per-book view state in bookStateMap and the current book in activeSelnovik. loadBook registers a
 * book, openBook loads it and switches to it, and shutBook removes it from every structure.
 * currentView decides which surfaces saveText and rerenderSurfaces work on.
 */
package sb.ui.editor;

import ijg.awt.DockableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ComponentInputMap;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.plaf.basic.BasicScrollPaneUI;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

import sb.biz.DrmManager;
import sb.biz.FindReplaceProcessor;
import sb.biz.PagesHandler;
import sb.biz.Permissions;
import sb.biz.StudyLinkManager;
import sb.biz.UserManager;
import sb.biz.ViewManager;
import sb.biz.ZOrderHandler;
import sb.biz.font.FontListManager;
import sb.dao.DaoManager;
import sb.datatransfer.ComponentsDnDFactory;
import sb.datatransfer.DnDUpdateManager;
import sb.datatransfer.SBClipboard;
import sb.datatransfer.TransferManager;
import sb.dialog.LoadingDialog;
import sb.editor.comp.CompFactory;
import sb.editor.comp.GroupBox;
import sb.editor.comp.ImageBox;
import sb.editor.comp.ThingyComponent;
import sb.fullscr.FullScreenWindow;
import sb.model.BookFont;
import sb.model.Booklet;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.model.SelnovikUser;
import sb.model.TextThingy;
import sb.ui.AudioFileChooser;
import sb.ui.EditorStatusBar;
import sb.ui.ImageFileChooser;
import sb.ui.MacApplicationMenuBar;
import sb.ui.Ruler;
import sb.ui.TextItemWatchDog;
import sb.ui.VideoFileChooser;
import sb.ui.action.DeselectToolAction;
import sb.ui.action.EditorTabMenuItemsManager;
import sb.ui.action.ExitFromEditMenubarListener;
import sb.ui.action.IdeasHandler;
import sb.ui.action.TableTopCenterCommand;
import sb.ui.action.TextItemSizeUpdater;
import sb.ui.create.NewBookDialog2;
import sb.ui.cutpaste.CutCopyHandler;
import sb.ui.cutpaste.PasteHandler;
import sb.ui.editor.affiliate.AffiliateBanner;
import sb.ui.editor.options.CustomizeStore;
import sb.ui.editor.options.ToolbarCustomizationListener;
import sb.ui.editor.outline.OutlineEditorTree;
import sb.ui.editor.patternview.PatternViewInteractionListener;
import sb.ui.editor.patternview.PatternViewModel;
import sb.ui.editor.patternview.PatternViewPane;
import sb.ui.editor.patternview.PatternViewSurface;
import sb.ui.editor.shellbar.ShellNavigationBar;
import sb.ui.editor.studyguide.StudyGuidePanel;
import sb.ui.editor.tabpane.EditorTabPane;
import sb.ui.editor.toolbar.BookNavigationToolBar;
import sb.ui.editor.toolbar.DrawingToolBar;
import sb.ui.editor.toolbar.FormattingToolBar;
import sb.ui.editor.toolbar.PageNavigationToolBar;
import sb.ui.editor.toolbar.SBDockableLayout;
import sb.ui.editor.toolbar.StandardToolbar;
import sb.ui.editor.toolbar.ThingyToolBar;
import sb.ui.editor.zoom.TableTopZoomCommand;
import sb.ui.editor.zoom.ZoomComboBox;
import sb.ui.editor.zoom.ZoomCommand;
import sb.ui.editor.zoom.ZoomOption;
import sb.ui.lb.LibraryBrowser;
import sb.ui.surface.InsertMouseHandler;
import sb.ui.surface.Renderer;
import sb.ui.surface.SelectionModel;
import sb.ui.surface.StudyGuideSurface;
import sb.ui.surface.SurfaceManager;
import sb.ui.surface.SurfaceTool;
import sb.ui.surface.SwingSurface;
import sb.ui.surface.TableTopSurface;
import sb.ui.textbox.Textbox;
import sb.ui.textbox.TextboxDocumentListener;
import sb.ui.undo.BookUndoManager;
import sb.ui.undo.EditorUndoManager;
import sb.ui.undo.TextEditsManager;
import sb.util.InstancesHandler;
import sb.util.LocaleManager;
import sb.util.Platform;
import sb.util.ProgressIndicator;
import sb.util.RegistrationInfo;
import sb.util.RevisionHandler;
import sb.util.bundle.LocaleBundle;
import sb.widget.SFrame;
import sb.widget.TabbedSplitPane;
import sb.widget.WidgetManager;

public class Editor extends SFrame implements EditorInterface,
		PropertyChangeListener {

	/**
	 * Name of a system property. createBookTableTop adds the status bar's memory button only when
	 * Boolean.valueOf reads this property as true; an unset property counts as false.
	 */
	public static final String SHOW_MEMORY_METER = "selnovik.mmeter";

	/**
	 * Values stored in currentView. setCurrentView accepts any int. Any value other than
	 * LAYOUT_VIEW sends saveText and rerenderSurfaces down their pattern-view branch.
	 */
	public static final int LAYOUT_VIEW = 0;
	public static final int PATTERN_VIEW = 1;

	private ImageFileChooser imageFileChooser;
	private AudioFileChooser audioFileChooser;
	private VideoFileChooser videoFileChooser;
	private final Renderer renderer;
	private final TextEditsManager textEditsManager;
	private final ZOrderHandler zOrderHandler;
	private final DnDUpdateManager dnDUpdateManager;
	private final EditorMenuManager editorMenuManager;
	private final EditorDialogManager editorDialogManager;
	protected final ProgressIndicator systemIndicator;
	private final PopupManager popupManager;
	private final LibraryBrowser libraryBrowser;
	private final SurfaceManager surfaceManager;

	private final EditorMenuBar editorMenuBar;
	private final StandardToolbar standardToolBar;
	private final FormattingToolBar formattingToolBar;
	private final ThingyToolBar thingyToolBar;

	private final DrawingToolBar drawingToolBar;

	private final ViewManager viewManager;
	private final TableTopZoomCommand tabletopZoomCommand;
	private final StudyGuidePanel studyGuidePanel;
	private final EditorTabPane editorTabPane;
	private final TabbedSplitPane tabbedSplitPane;
	/**
	 * The rulers are the scroll pane's column and row headers. init gives each a length of 13000
	 * pixels and a thickness of 22.
	 */
	private final Ruler horRuler = new Ruler(false, false);
	private final Ruler verRuler = new Ruler(true, false);
	private final PatternViewModel pvModel = new PatternViewModel();
	private final PatternViewPane pnlPatternView;
	private final EditorStatusBar statusbar = new EditorStatusBar(this);
	private final BookNavigationToolBar tbrBookNavigation;
	private final ShellNavigationBar tbrShellNavigation = new ShellNavigationBar(
			this);
	private final JScrollPane tableTopSP;
	private final JPanel tableTopPanel;

	private boolean viewkeyword = true;
	private boolean viewweblink = true;

	/**
	 * Set through setActiveTextbox. getActiveTextbox may return a different textbox while the
	 * pattern view has one text item selected.
	 */
	private Textbox activeTextbox;
	private final ViewSwitcher viewSwitcher;
	private final BookSwitcher bookSwitcher;

	private int currentView = LAYOUT_VIEW;

	private EditorUndoManager editorUndoManager;
	/**
	 * Keyed by the book's metadata book code, so two books with the same code cannot both be open.
	 * getOpenBooks hands out a copy, so callers cannot change this map directly.
	 */
	private final Map<String, Selnovik> openBooks = Collections
			.synchronizedMap(new HashMap<String, Selnovik>());
	private Selnovik activeSelnovik;

	/**
	 * Keyed by the book object itself. An entry is created in loadBook or bookPublished and
	 * removed in shutBook. The getters that chain on the entry without a null check must only be
	 * called for a book that is loaded.
	 */
	private final Map<Selnovik, BookState> bookStateMap = new HashMap<Selnovik, BookState>();

	protected final SurfaceFocusTraversalPolicy traversalPolicy = new SurfaceFocusTraversalPolicy();
	protected final TextItemWatchDog textItemWatchDog;
	private final SelectionModel selectionModel = new SelectionModel();
	private final SelectionProcessor selectionProcessor = new SelectionProcessor(this);
	private final ActionsManager actionManager;

	private final EditorStateManager editorStateManager;
	protected final CutCopyHandler cutCopyHandler;
	protected final PasteHandler pasteHandler;
	protected final PagesHandler pagesHandler;
	protected final StudyLinkManager studyLinkManager;
	protected final IdeasHandler ideasHandler;
	protected final FindReplaceProcessor findReplaceProcessor;
	private final TransferManager transferManager;
	private final ComponentsDnDFactory componentsFactory;
	protected InstancesHandler instancesHandler;
	/**
	 * Read by the background thread started in the constructor. When it is false, an
	 * InstancesHandler is still created but is never given the editor or started.
	 */
	public static boolean startInstancesHandler;
	private final CustomizeStore customizeStore;
	protected TextboxDocumentListener textboxDocumentHandler;
	protected String importedTextContent;
	protected FullScreenWindow fsw;
	/**
	 * Read once from the default toolkit when the class is loaded, so a later change to the screen
	 * resolution does not affect it.
	 */
	public static final int PIXELS_PER_INCH = Toolkit.getDefaultToolkit()
			.getScreenResolution();
	protected JSplitPane tableTopSplit;
	protected ViewModeToolbar viewModeToolbar;
	protected EditorTabMenuItemsManager editorTabMenuItemsManager;

	private boolean showBleed = false;
	private boolean entireCover = false;

	/**
	 * Checks the registration flags in a fixed order: pro, access, maker, player. The first flag
	 * that is true wins, so a registration that is both pro and maker gets the pro id. The same
	 * string is the frame id passed to SFrame and the resource key used by refreshTitle.
	 */
	public static String getEditorId() {
		RegistrationInfo ri = sb.Selnovik.getRegInfo();
		if (ri.isPro())
			return "frm.SelnovikPro";
		else if (ri.isAccess())
			return "frm.SelnovikAccess";
		else if (ri.isMaker())
			return "frm.SelnovikPersonal";
		else if (ri.isPlayer())
			return "frm.SelnovikReader";
		else
			return "frm.Selnovik";
	}

	public Editor() {
		super(LocaleManager.getLocale(), getEditorId());
		// Registers this editor with CompFactory before any collaborator or component is built, so
		// construction later in this method already finds the editor set.
		CompFactory.setEditor(this);
		systemIndicator = new ProgressIndicator(this);
		renderer = new Renderer(this);
		dnDUpdateManager = new DnDUpdateManager(this);
		transferManager = new TransferManager(this, dnDUpdateManager);
		ideasHandler = new IdeasHandler(this);
		actionManager = new ActionsManager(this);
		editorStateManager = new EditorStateManager(this);
		popupManager = new PopupManager(this, actionManager);
		surfaceManager = new SurfaceManager(this);
		thingyToolBar = new ThingyToolBar(this, actionManager, surfaceManager);
		// The scroll pane wraps the surface manager's tabletop overlay panel, so surfaceManager
		// must exist first. The pane must also exist before createTableTopPanel places it through
		// createBookTableTop.
		tableTopSP = createTableTopScrollPane();
		tabletopZoomCommand = new TableTopZoomCommand(this,
				surfaceManager.getBookTableTopSurface());
		editorMenuBar = new EditorMenuBar(this);
		tbrBookNavigation = new BookNavigationToolBar(this);
		formattingToolBar = new FormattingToolBar(this);
		standardToolBar = new StandardToolbar(this);
		drawingToolBar = new DrawingToolBar(this);
		editorMenuManager = new EditorMenuManager(this);
		editorDialogManager = new EditorDialogManager(this);
		viewManager = new ViewManager(this);
		zOrderHandler = new ZOrderHandler(this);
		textEditsManager = new TextEditsManager(this);
		cutCopyHandler = new CutCopyHandler(this);
		findReplaceProcessor = new FindReplaceProcessor(this);
		componentsFactory = new ComponentsDnDFactory(this);
		libraryBrowser = new LibraryBrowser(this);
		libraryBrowser.addListener(new EditorLibraryBrowserListener(this));
		studyGuidePanel = new StudyGuidePanel(this, getSurfaceManager()
				.getSgOverlayPanel());
		editorTabPane = new EditorTabPane(this, viewManager, transferManager
				.getOutlineEditorTransferHandler());
		textItemWatchDog = new TextItemWatchDog(editorTabPane);
		pasteHandler = new PasteHandler(this);
		pagesHandler = new PagesHandler(this);
		tabbedSplitPane = new TabbedSplitPane(editorTabPane);
		studyLinkManager = new StudyLinkManager(this);
		PatternViewSurface leftSurface = surfaceManager.getLeftPVSurface();
		leftSurface.addMouseHandler(new PatternViewInteractionListener(
				leftSurface, this));
		PatternViewSurface rightSurface = surfaceManager.getRightPVSurface();
		rightSurface.addMouseHandler(new PatternViewInteractionListener(
				rightSurface, this));
		// Only the left pattern-view surface accepts interaction. The right surface gets a mouse
		// handler but starts disabled.
		rightSurface.setInteractionEnabled(false);
		pnlPatternView = new PatternViewPane(this, selectionModel, pvModel,
				leftSurface, rightSurface);
		// Needs studyGuidePanel, tbrBookNavigation, statusbar and tableTopSP to be assigned
		// already. It also assigns viewModeToolbar and tableTopSplit, which init() uses
		// afterwards.
		tableTopPanel = createTableTopPanel();
		this.getEditorStateManager().configureNoBookDisplayedUI();
		customizeStore = new CustomizeStore(this);

		init();
		// Force the menu item selection after loading the menu bar
		editorMenuBar.getMarginsMenuItem().setSelected(true);
		// Runs after init() so these selections override whatever the menu bar held once init()
		// finished.
		editorMenuBar.getRulerMenuItem().setSelected(false);

		bookSwitcher = new BookSwitcher(this);
		viewSwitcher = new ViewSwitcher(this);
		// editorUndoManager is first assigned here, so setActiveBook must not be reached from any
		// earlier step in the constructor.
		editorUndoManager = new EditorUndoManager(this);
		textboxDocumentHandler = new TextboxDocumentListener(this);

		preloadClasses();
		// Processes the initial empty selection once. The listener is registered on the next line,
		// so this first pass is not reported through SelectionModelListener.
		selectionProcessor.processSelectionChange();
		selectionModel.addSelectionListener(new SelectionModelListener(this));
		// Lets ImageIO use its disk cache when it builds image streams.
		ImageIO.setUseCache(true);
		loadPlatformEditorHooks(this);
		this.getEditorStateManager().configureNoBooksUI();
		
		// Creates the instances handler off the constructor's thread if none exists. On the Mac
		// any running handlers are interrupted first and false is passed; other platforms pass
		// true. The thread runs alongside the rest of the constructor.
		Thread invoker = new Thread(){
			public void run(){
				if (instancesHandler == null) {
					if (Platform.isMac()) {
						// On the Mac, stop any running handlers before creating a new one
						InstancesHandler.interuptAllHandlers();
						instancesHandler = new InstancesHandler(false);
					} else {
						instancesHandler = new InstancesHandler(true);
					}
				}
				if (startInstancesHandler) {
					instancesHandler.setEditor(Editor.this);
					instancesHandler.start();
				}				
			}
		};
		invoker.start();
		// Must follow init(), which installs the content pane whose input and action maps this
		// writes into.
		this.initKeyStrokes();
		// The layered pane is the AffiliateBanner installed by init(). The old value 0 and new
		// value 1 differ, so listeners for "logo" are notified.
		this.getRootPane().getLayeredPane().firePropertyChange("logo", 0, 1);
	}

	/**
	 * Only stores the field when given null; undo state and the undo and redo actions are left
	 * untouched. For a book it creates that book's undo manager on first use, clears the active
	 * manager's cache and fires a change event. Undo and redo are then enabled to match what the
	 * active manager can do.
	 */
	void setActiveBook(Selnovik selnovik) {
		activeSelnovik = selnovik;
		if (activeSelnovik != null) {
			if (!editorUndoManager.contains(activeSelnovik)) {
				editorUndoManager.addManager(activeSelnovik);
			}
			editorUndoManager.getActiveManager().clearCache();
			// Let the system know that the edits state has changed
			editorUndoManager.stateChanged(new ChangeEvent(editorUndoManager
					.getActiveManager()));
			actionManager.getUndo().setEnabled(
					editorUndoManager.getActiveManager().canUndo());
			actionManager.getRedo().setEnabled(
					editorUndoManager.getActiveManager().canRedo());
		}
	}

	/**
	 * Puts the study guide panel on the left and the book tabletop on the right of a horizontal
	 * split. The divider location and divider size are both 0, so the study guide starts hidden.
	 * The same collapse is applied again after pending events, and the view mode is then set to
	 * Book.
	 */
	private JPanel createTableTopPanel() {
		JPanel ttPanel = createBookTableTop();
		tableTopSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
				studyGuidePanel, ttPanel);
		studyGuidePanel.getStudyguideScrollPane().setWheelScrollingEnabled(
				false);
		// The wheel zooms the study guide instead of scrolling it. A negative rotation adds 10
		// percent, capped at 250; zero or positive subtracts 10, with a floor of 25. For example,
		// 245 becomes 255 and is capped to 250, and 30 becomes 20 and is raised to 25.
		studyGuidePanel.getStudyguideScrollPane().addMouseWheelListener(
				new MouseWheelListener() {
					public void mouseWheelMoved(MouseWheelEvent e) {
						int pct = studyGuidePanel.getZoomCommand().getPct();
						if (e.getWheelRotation() < 0) {
							pct += 10;
							if (pct > 250) {
								pct = 250;
							}
						} else {
							pct -= 10;
							if (pct < 25) {
								pct = 25;
							}
						}
						studyGuidePanel.getZoomCommand().execute(pct);
					}
				});

		tableTopSplit.setOneTouchExpandable(false);
		tableTopSplit.setLastDividerLocation(0);
		tableTopSplit.setDividerLocation(0);
		tableTopSplit.setDividerSize(0);
		viewModeToolbar = new ViewModeToolbar(this);
		viewModeToolbar.setFloatable(false);
		viewModeToolbar.addListener(new EditorViewModeListener(getTableTopSplit()));

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(viewModeToolbar, BorderLayout.NORTH);
		panel.add(tableTopSplit, BorderLayout.CENTER);
		panel.add(tbrShellNavigation, BorderLayout.SOUTH);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				tableTopSplit.setLastDividerLocation(0);
				tableTopSplit.setDividerLocation(0);
				tableTopSplit.setDividerSize(0);
				viewModeToolbar.setViewMode(ViewModeToolbar.ViewMode.Book);
			}
		});
		return panel;
	}

	/**
	 * Shows a loading dialog and paints it at once, because the Editor constructor then runs on
	 * the calling thread. The dialog is disposed once construction returns.
	 */
	public static Editor loadWithMessage() {
		LoadingDialog dialog = new LoadingDialog(LocaleBundle
				.loadText("msg.Publisher.LoadEditor"));
		dialog.setVisible(true);
		dialog.paintImmediately();

		Editor editor = new Editor();
		dialog.dispose();

		return editor;
	}

	/**
	 * Builds and discards one Textbox and one ImageBox, so their classes are loaded and
	 * initialised during startup rather than on first use.
	 */
	private void preloadClasses() {
		// Preload the Textbox and ImageBox classes
		Textbox t = new Textbox(this);
		t = null;
		ImageBox im = new ImageBox(this);
		im = null;
	}

	/**
	 * The rulers serve as headers, both scroll bars are always shown, one scroll unit is 20
	 * pixels, and wheel scrolling is replaced by zooming around the mouse.
	 */
	@SuppressWarnings("serial")
	private JScrollPane createTableTopScrollPane() {
		JScrollPane scrollPane = WidgetManager
				.getScrollPane(surfaceManager
						.getTabletopOverlayPanel());
		scrollPane.setPreferredSize(new Dimension(1000, 1000));
		scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		scrollPane.setRowHeaderView(verRuler);
		scrollPane.getVerticalScrollBar().setUnitIncrement(20);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(20);
		scrollPane.setUI(new BasicScrollPaneUI());
		scrollPane.setColumnHeaderView(horRuler);
		scrollPane
				.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setWheelScrollingEnabled(false);
		scrollPane.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				// New percentage, using the same steps and the same 25 to 250 limits as the study
				// guide wheel.
				int pct = getTabletopZoomCommand().getPct();
				if (e.getWheelRotation() < 0) {
					pct += 10;
					if (pct > 250) {
						pct = 250;
					}
				} else {
					pct -= 10;
					if (pct < 25) {
						pct = 25;
					}
				}
				int curPct = getTabletopZoomCommand().getPct();
				int newPct = pct;
				// curPct is still the old zoom because the command has not run yet. Going from 100
				// to 110 gives a diff of about 0.909; going from 100 to 90 gives about 1.111.
				float diff = (float)curPct / newPct;
				// The mouse point is moved from the scroll pane's coordinates into the tabletop
				// surface's, so it matches the visible-rectangle center it is combined with.
				Point mp = new Point(e.getPoint());
				SwingUtilities.convertPointToScreen(mp, e.getComponent());
				SwingUtilities.convertPointFromScreen(mp, getSurfaceManager().getBookTableTopSurface());
				Point center = TableTopZoomCommand.getCenter(getSurfaceManager()
						.getBookTableTopSurface().getVisibleRect());
				// Any return value is ignored. execute receives the same center object, so any
				// shift calculateNewCenter makes must be applied to that Point.
				InsertMouseHandler.calculateNewCenter(diff, center, mp);
				getTabletopZoomCommand().execute(new ZoomOption(newPct), center);
			}
		});

		// Remove the scroll pane's keyboard bindings
		SwingUtilities.replaceUIInputMap(scrollPane,
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, new InputMap());
		// Empty maps remove the look-and-feel bindings for the focused and ancestor conditions.
		SwingUtilities.replaceUIInputMap(scrollPane,
				JComponent.WHEN_FOCUSED, new InputMap());
		// Swing requires the WHEN_IN_FOCUSED_WINDOW map to be a ComponentInputMap tied to the same
		// component, so a plain InputMap cannot be used here.
		SwingUtilities.replaceUIInputMap(scrollPane,
				JComponent.WHEN_IN_FOCUSED_WINDOW, new ComponentInputMap(scrollPane));
		return scrollPane;
	}

	private void init() {
		// Tooltips appear after half a second and stay for 100 seconds.
		ToolTipManager.sharedInstance().setInitialDelay(500);
		ToolTipManager.sharedInstance().setDismissDelay(100000);
		// Closing the window does nothing by itself. The windowClosing handler added below decides
		// whether to close a book or exit.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		thingyToolBar.setOrientation(SwingConstants.VERTICAL);
		tabbedSplitPane.addPropertyChangeListener(new TextItemSizeUpdater(editorTabPane));
		tabbedSplitPane.setContinuousLayout(false);
		editorTabPane.addComponentListener(new EditorDeviderUpdater(viewModeToolbar));
		this.getActionManager().getShowRulerAction().showRulers(false);

		// The banner becomes the root pane's layered pane. The content pane and menu bar are read
		// first and set again, so they are placed into the new layered pane.
		AffiliateBanner baner = new AffiliateBanner(tabbedSplitPane);

		// Copy the content frame and menu bar to the layered pane
		Container contentPane = getRootPane().getContentPane();
		JMenuBar menuBar = getRootPane().getJMenuBar();
		getRootPane().setLayeredPane(baner);
		getRootPane().setContentPane(contentPane);
		getRootPane().setJMenuBar(menuBar);

		// Toolbars are placed by CustomizeStore keys. Drawing and formatting bars are added only
		// when book editing is allowed, and the object bar only when object creation is also
		// allowed.
		DockableLayout layout = new SBDockableLayout(this);
		layout.setEnableDragNDrop(true);
		JPanel container = (JPanel) getContentPane();
		container.setLayout(layout);
		container.add(standardToolBar, CustomizeStore.STANDARD_TOOLBAR);
		if (Permissions.isBookEditingAllowed()) {
			container.add(drawingToolBar, CustomizeStore.DRAWING_TOOLBAR);
			container.add(formattingToolBar, CustomizeStore.FORMATTING_TOOLBAR);
			if (Permissions.isObjectCreationAllowed()) {
				container.add(thingyToolBar, CustomizeStore.THINGY_TOOLBAR);
			}
		}

		container.add(tabbedSplitPane, BorderLayout.CENTER);
		this.setContentPane(container);
		this.setJMenuBar(editorMenuBar);
		// One listener instance watches the container and all four toolbars, including toolbars
		// that were not added to the container.
		ContainerListener customizationListener = new ToolbarCustomizationListener(
				getCustomizeStore());
		container.addContainerListener(customizationListener);
		standardToolBar.addContainerListener(customizationListener);
		drawingToolBar.addContainerListener(customizationListener);
		formattingToolBar.addContainerListener(customizationListener);
		thingyToolBar.addContainerListener(customizationListener);
		// Map ctrl-` (cmd-` on the Mac) on the content pane to switching
		// books
		InputMap focusedInputMap = container
				.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		InputMap windowInputMap = container
				.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = container.getActionMap();
		KeyStroke ks;
		// Ctrl+back-quote, or Cmd+back-quote on the Mac, is bound in both the focused-ancestor and
		// the window maps, so it works from anywhere in the frame.
		if (Platform.isMac()) {
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_QUOTE,
					InputEvent.META_DOWN_MASK);
		} else {
			ks = KeyStroke.getKeyStroke(KeyEvent.VK_BACK_QUOTE,
					InputEvent.CTRL_DOWN_MASK);
		}
		focusedInputMap.put(ks, "SwitchBook");
		windowInputMap.put(ks, "SwitchBook");
		actionMap.put("SwitchBook", this.getActionManager().getBookSwitchAction());
		horRuler.setPreferredWidth(13000);
		horRuler.setSize(13000, 22);
		verRuler.setPreferredHeight(13000);
		verRuler.setSize(22, 13000);

		// On a 1440 by 900 screen the frame becomes 1224 by 765, placed at 108, 67; the integer
		// division drops the half pixel from 135 / 2. Other platforms take the full screen size,
		// and displayEditor later maximizes the frame anyway.
		if (Platform.isMac()) { // Size the frame to 85% of the screen and center it
			setExtendedState(NORMAL);
			Toolkit kit = Toolkit.getDefaultToolkit();
			Dimension screenSize = kit.getScreenSize();
			int width = Math.round((float) screenSize.width * .85f);
			int height = Math.round((float) screenSize.height * .85f);
			this.setSize(width, height);
			this.setLocation((screenSize.width - width) / 2,
					(screenSize.height - height) / 2);
		} else {
			this.setSize(Toolkit.getDefaultToolkit().getScreenSize());
		}
		standardToolBar.getHelpButton().addActionListener(
				actionManager.getHelp());
		selectionModel.addPropertyChangeListener(this);

		addWindowListener(new WindowAdapter() {
			// Each time the window is activated, paste is enabled only when the active book is
			// editable, the view is not the pattern view, and the shared clipboard is not empty.
			public void windowActivated(WindowEvent e) {
				Selnovik selnovik = getActiveBook();
				boolean editable = DrmManager.isEditable(selnovik);
				getActionManager()
						.getPaste()
						.setEnabled(
								editable
										&& !isPatternView()
										&& !SBClipboard.getInstance()
												.isEmpty());
			}

			@Override
			public void windowClosing(WindowEvent we) {
				if (Platform.isMac()) {
					if (getActiveBook() != null) {
						getActionManager().getCloseBook().actionPerformed(null);
					} else {
						(new ExitFromEditMenubarListener(Editor.this))
								.actionPerformed(null);
					}
				} else {
					(new ExitFromEditMenubarListener(Editor.this))
							.actionPerformed(null);
				}
			}
		});
		// The tabletop panel becomes the right side of the tabbed split pane, which starts
		// collapsed.
		tabbedSplitPane.add(tableTopPanel, JSplitPane.RIGHT);
		tabbedSplitPane.setExpanded(false);
		tabbedSplitPane.addPropertyChangeListener(this
				.getEditorTabMenuItemsManager());
		// The same menu-items manager hears both split-pane property changes and tab changes. The
		// lazy getter creates it on its first use here.
		editorTabPane.addChangeListener(this
				.getEditorTabMenuItemsManager());

		// Use a key stroke to trigger the deselect tool action.
		JMenuItem miDeselectTool = new JMenuItem();
		DeselectToolAction deselectAction = new DeselectToolAction(this);
		miDeselectTool.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,
				0));
		miDeselectTool.setVisible(false);
		miDeselectTool.addActionListener(deselectAction);
		editorMenuBar.add(miDeselectTool);

		JMenuItem miCloseBook = new JMenuItem();
		// The close-book shortcut uses the Meta modifier on every platform, not only on the Mac.
		miCloseBook.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W,
				InputEvent.META_DOWN_MASK));
		miCloseBook.setVisible(false);
		miCloseBook.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				getActionManager().getCloseBook().actionPerformed(null);
			}
		});
		editorMenuBar.add(miCloseBook);

		JMenuItem miZoomToZero = new JMenuItem();
		// Ctrl+0 resets both the book navigation toolbar and the study guide navigation toolbar.
		miZoomToZero.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0,
				InputEvent.CTRL_MASK));
		miZoomToZero.setVisible(false);
		miZoomToZero.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
					tbrBookNavigation.setToZero();
					studyGuidePanel.getNavigationToolBar().setToZero();
			}
		});
		editorMenuBar.add(miZoomToZero);
		this.setFocusTraversalPolicy(traversalPolicy);

	}

	/**
	 * Created on first call. init() reaches it before any other code does.
	 */
	protected EditorTabMenuItemsManager getEditorTabMenuItemsManager() {
		if (editorTabMenuItemsManager == null) {
			editorTabMenuItemsManager = new EditorTabMenuItemsManager(this);
		}
		return editorTabMenuItemsManager;
	}

	public LibraryBrowser getLibraryBrowser() {
		return libraryBrowser;
	}

	public Map<String, Selnovik> getOpenBooks() {
		return new HashMap<String, Selnovik>(openBooks);
	}

	public Selnovik getActiveBook() {
		return activeSelnovik;
	}

	/** Get the open book by the specified book code, null if it's not open */
	public Selnovik getOpenBook(String bookCode) {
		return openBooks.get(bookCode);
	}

	/** Return true if specified book is open */
	public boolean hasOpenBook(String bookCode) {
		return getOpenBook(bookCode) != null;
	}

	/**
	 * Returns the first open book whose shell id equals shellId. If none matches, it returns the
	 * last book visited, in the map's unordered iteration. It returns null for a null shellId or
	 * when no book is open. closeBookWithoutSave calls it after shutBook has already removed the
	 * closed book.
	 */
	Selnovik getNextBook(String shellId) {
		if (shellId == null || openBooks.isEmpty()) {
			return null;
		}
		Selnovik result = null;
		for (Selnovik selnovik : openBooks.values()) {
			result = selnovik;
			if (result.getShellId().equals(shellId)) {
				break;
			}
		}
		return result;
	}

	/**
	 * Replaces any book already stored under the same code. Unlike loadBook, it creates no
	 * BookState and no view sets.
	 */
	public void addToOpenBooks(Selnovik selnovik) {
		openBooks.remove(selnovik.getBookMetadata().getBookCode());
		openBooks.put(selnovik.getBookMetadata().getBookCode(), selnovik);
	}

	public void closeBookWithoutSave(String bookCode) {
		if (this.hasOpenBook(bookCode)) {
			this.closeBookWithoutSave(this.getOpenBook(bookCode));
		}
	}

	/**
	 * Clean up all editor state set to the specified book and reload the book
	 * so that the book can represent published content
	 */
	public void bookPublished(Selnovik oldSelnovik) {
		editorUndoManager.getActiveManager().discardAllEdits();
		shutBook(oldSelnovik);
		// Reset margins
		BookState bookState = getBookStateMap().get(oldSelnovik);
		if (bookState == null) {
			bookState = new BookState(oldSelnovik);
			bookStateMap.put(oldSelnovik, bookState);
		}
		bookState.setMarginsVisible(false);
		this.openBook(oldSelnovik);
	}

	public void closeBookWithoutSave(Selnovik selnovik) {
		// Read before shutBook clears the book's cached data, so the replacement can be looked up
		// in the same shell.
		String shellId = selnovik.getShellId();
		shutBook(selnovik);
		// A new book is switched to only when the closed book was the active one, since shutBook
		// clears activeSelnovik just in that case.
		if (activeSelnovik == null) {
			Selnovik nextSelnovik = getNextBook(shellId);
			openNextBook(nextSelnovik);
		}
		// Clears character and paragraph formatting and disables every alignment action once
		// pending events have run.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				formattingToolBar.setCharacterAttributes(null);
				formattingToolBar.resetParagraphAttributes();
				getActionManager().getLeftAlign().setEnabled(false);
				getActionManager().getRightAlign().setEnabled(false);
				getActionManager().getCenterAlign().setEnabled(false);
				getActionManager().getJustifyAlign().setEnabled(false);
			}
		});
	}

	/**
	 * A null book means nothing is left to show, so the editor switches to its no-books state.
	 */
	void openNextBook(Selnovik nextSelnovik) {
		if (nextSelnovik != null) {
			bookSwitcher.switchBook(nextSelnovik);
		} else {
			getEditorStateManager().configureNoBooksUI();
		}
	}

	/**
	 * Clean up all editor state set to the specified book without saving to the
	 * database
	 */
	protected void shutBook(Selnovik selnovik) {
		// The title is refreshed before activeSelnovik is cleared further down, so while a book
		// is being shut the title can still show that book's name.
		this.refreshTitle();
		// Clears the selection before the book's undo history, state and views are removed.
		selectionModel.deselectAll();
		BookUndoManager um = editorUndoManager.getManager(selnovik);
		if (um != null) {
			um.discardAllEdits();
		}
		openBooks.remove(selnovik.getBookCode());
		bookStateMap.remove(selnovik);
		editorTabPane.removeExpandedState(selnovik);
		DrmManager.clearCache(selnovik.getBookMetadata());
		tbrShellNavigation.bookClosed(selnovik.getBookMetadata());
		selnovik.clearBookDataFromCache();
		// A book that is shut while another book is active leaves activeSelnovik unchanged.
		if (activeSelnovik != null && activeSelnovik.equals(selnovik)) {
			activeSelnovik = null;
		}
		viewManager.removeViewSet(selnovik);
		editorUndoManager.removeManager(selnovik);
		// Once the last book is gone, the paste point goes back to the origin and pasting targets
		// the tabletop surface again.
		if (openBooks.isEmpty()) {
			this.surfaceManager.getBookTableTopSurface().setPastePoint(
					new Point());
			pasteHandler.setPasteSurface(getSurfaceManager()
					.getBookTableTopSurface());
			this.getEditorStateManager().configureUndoSettings();
		}
	}

	/**
	 * Loads the book only when its code is not already open. It then always switches to it, so
	 * reopening an open book just brings it forward.
	 */
	public void openBook(Selnovik selnovik) {
		if (!hasOpenBook(selnovik.getBookMetadata().getBookCode())) {
			loadBook(selnovik);
		}
		bookSwitcher.switchBook(selnovik);
		getEditorMenuBar().refreshRecentOpenBooks();
	}

	/**
	 * Makes the editor visible first, which on the very first call also renders the tabletop and
	 * loads the toolbar customisation. The book is then registered, and an existing BookState is
	 * kept, as bookPublished relies on.
	 */
	void loadBook(Selnovik selnovik) {
		SelnovikUser user = UserManager.getActiveUser();
		this.displayEditor();
		openBooks.remove(selnovik.getBookMetadata().getBookCode());
		openBooks.put(selnovik.getBookMetadata().getBookCode(), selnovik);
		BookState bookState = bookStateMap.get(selnovik);
		if (bookState == null) {
			bookState = new BookState(selnovik);
			bookStateMap.put(selnovik, bookState);
		}
		tbrShellNavigation.bookOpened(selnovik.getBookMetadata());
		// The active user is made persistent and given the book code only for a book that already
		// exists in the database. The transaction is committed in either case.
		DaoManager.startTransaction();
		if (selnovik.getId() != null
				&& DaoManager.getBookDao().existsById(selnovik.getId())) {
			// If the book exist in the database
			DaoManager.getUserDao().makePersistent(user);
			user.addRob(selnovik.getBookCode());
		}
		DaoManager.commitTransaction();
		this.editorMenuBar.refreshRecentOpenBooks();

		// Adds a view set for the content, and one for the study guide when the book has one.
		this.getViewManager().addViewSet(selnovik.getContent()); 
		if (selnovik.getStudyGuide() != null) {
			this.getViewManager().addViewSet(selnovik.getStudyGuide());
		}
		// Each book font that FontListManager reports unavailable is added to the book's
		// missing-font list.
		for(BookFont bf: selnovik.getBookFonts()){
			if(!FontListManager.isFontAvailable(bf.getFontName())){
				selnovik.addMissingFont(bf.getFontName());
			}
		}
		if (selnovik.getMissingFonts() != null
				&& selnovik.getMissingFonts().size() > 0) {
			final String fList = getMissingFontNames(selnovik);
			
				// The warning is shown after pending events, with the names list replacing each
				// "[1]" marker in the localised message.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						String msg = LocaleBundle.getText("sb.ui.editor.Editor.msgMissingFonts");
						String title = LocaleBundle.getText("sb.ui.editor.Editor.titleMissingFonts");
						msg = msg.replaceAll("\\[1\\]", fList );
						JOptionPane.showMessageDialog(Editor.this, msg,
								title, JOptionPane.WARNING_MESSAGE);
					}
				});

		}
	}
	
	/**
	 * Quotes each name and separates them with a comma and a space. For example, Arial and Foo
	 * give "Arial", "Foo" in quotes. An empty list gives an empty string.
	 */
	public static String getMissingFontNames(Selnovik book){
		StringBuffer buff = new StringBuffer();
		for (String f : book.getMissingFonts()) {
			if (buff.length() > 0) {
				buff.append(", \"");
			} else {
				buff.append("\"");
			}
			buff.append(f);
			buff.append("\"");
		}

		return buff.toString();
		
	}

	/**
	 * An empty collection returns without starting a task. Otherwise a LoadBooksTask is started to
	 * load the books.
	 */
	public void openBooks(Collection<String> bmIds) {
		if (bmIds.isEmpty()) {
			return;
		}
		LoadBooksTask task = new LoadBooksTask(bmIds, this);
		task.start();
	}

	public void openBook(final String bookCode) {
		List<String> bookCodes = new LinkedList<String>();
		bookCodes.add(bookCode);
		this.openBooks(bookCodes);
	}

	public ViewSwitcher getViewSwitcher() {
		return viewSwitcher;
	}

	/**
	 * Shows the new-book dialog with defaults restored. A book is read back only after setVisible
	 * returns.
	 */
	public void newBook() {
		final NewBookDialog2 nbd = getEditorDialogManager().getNewBookDialog();
		nbd.init();

		nbd.restoreDefault();
		nbd.setVisible(true);
		if (nbd.getBook() != null) {
			Selnovik selnovik = nbd.getBook();
			selnovik.getBookMetadata().setSoftwareVersion(
					sb.Selnovik.VERSION_AND_BUILD);
			// The book is loaded directly, and the version stamp is set just before, because a new
			// book is not yet among the open books.
			this.loadBook(selnovik);
			((JTextComponent) getZoomComboBox().getEditor()
					.getEditorComponent()).setText(getZoomComboBox()
					.getSelectedItem().toString());
			((JTextComponent) getZoomComboBoxSG().getEditor()
					.getEditorComponent()).setText(getZoomComboBox()
					.getSelectedItem().toString());
			SurfaceManager surfaceManager = getSurfaceManager();
			surfaceManager.getBookTableTopSurface();
			bookSwitcher.switchBook(selnovik);
			viewModeToolbar.setViewMode(ViewModeToolbar.ViewMode.Book);
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			TableTopCenterCommand.execute(this);
			// A new book starts with the east page of the spread as the paste target and focus
			// object.
			getPasteHandler().setPasteSurface(
					surfaceManager.getEastBookPageSurface());

			SwingSurface.setFocusObject(surfaceManager
					.getEastBookPageSurface());
		}else if (activeSelnovik == null && openBooks.isEmpty()) {
			editorStateManager.configureNoBookDisplayedUI();
			getSurfaceManager().getBookTableTopSurface().setDecoration(false);
			tabbedSplitPane.setTabsEnabled(false);
			this.tbrBookNavigation.setVisible(false);
			this.renderer.renderTableTop(this.surfaceManager.getBookTableTopSurface());
			this.tabletopZoomCommand.execute(100);
			TableTopCenterCommand.execute(this);
			this.getEditorStateManager().configureNoBooksUI();
			getPasteHandler().setPasteSurface(this.surfaceManager.getBookTableTopSurface());
		}



	}

	void setRulersToMetric(boolean isMetric) {
		horRuler.setMetric(isMetric);
		verRuler.setMetric(isMetric);
	}

	/**
	 * Does nothing once the frame is visible. The overlay panel is hidden while the frame is shown
	 * and configured, then revealed. An IllegalArgumentException from the customisation store is
	 * logged at debug level and skipped, so the editor still opens with default toolbars.
	 */
	public void displayEditor() {
		if (!isVisible()) {
			renderer.renderTableTop(surfaceManager.getBookTableTopSurface());
			surfaceManager.getTabletopOverlayPanel().setVisible(false);
			this.setVisible(true);
			try {
				customizeStore.load();
				customizeStore.configure();
				customizeStore.setChanged(false);
			} catch (IllegalArgumentException e) {
				Logger.getRootLogger().debug("", e);
			}
			this.setExtendedState(Frame.MAXIMIZED_BOTH);
			TableTopCenterCommand.execute(this);
			surfaceManager.getTabletopOverlayPanel().setVisible(true);
		}
	}

	/**
	 * In the pattern view with exactly one selected text item, this returns that item's rendered
	 * Textbox when one exists. In every other case it returns the stored activeTextbox, which may
	 * be null.
	 */
	public Textbox getActiveTextbox() {
		if (isPatternView() && selectionModel.size() == 1) {
			PageItem pageItem = selectionModel.get();
			if (pageItem instanceof TextThingy) {
				Textbox textbox = (Textbox) surfaceManager.getRenderedComponent(pageItem);
				if (textbox != null) {
					return textbox;
				}
			}
		}
		return activeTextbox;
	}

	public void setActiveTextbox(Textbox textBox) {
		activeTextbox = textBox;
		if (textBox != null && textBox.getSurface() != null) {
			Logger.getLogger(this.getClass()).debug(
					"Set active textbox on surface: " + textBox.getSurface());
		} else {
			Logger.getLogger(this.getClass()).debug(
					"Set active textbox on surface: null");
		}
	}

	public BookNavigationToolBar getBookNavigationToolBar() {
		return tbrBookNavigation;
	}

	public EditorTabPane getEditorTabPane() {
		return editorTabPane;
	}

	public StandardToolbar getStandardToolBar() {
		return standardToolBar;
	}

	public EditorStatusBar getStatusBar() {
		return statusbar;
	}

	/**
	 * Gathers Textbox components that are direct children of the east page, the west page and the
	 * study guide surface, in that order. Textboxes nested inside other components are not
	 * included.
	 */
	public List<Component> getActiveTextboxes() {
		List<Component> result = new LinkedList<Component>();
		addTextboxesToList(surfaceManager.getEastBookPageSurface()
				.getComponents(), result);
		addTextboxesToList(surfaceManager.getWestBookPageSurface()
				.getComponents(), result);
		addTextboxesToList(
				getStudyGuidePanel().getStudyGuideSurface().getComponents(),
				result);
		return result;
	}

	private static void addTextboxesToList(Component comps[],
			List<Component> list) {
		for (Component comp : comps) {
			if (comp instanceof Textbox) {
				list.add(comp);
			}
		}
	}

	public StudyGuidePanel getStudyGuidePanel() {
		return studyGuidePanel;
	}

	public FormattingToolBar getFormattingToolBar() {
		return formattingToolBar;
	}

	public ThingyToolBar getThingyToolBar() {
		return thingyToolBar;
	}

	/**
	 * The east page always follows the west page of the spread, so a west index of 4 gives an east
	 * index of 5.
	 */
	public int getEastPageIndex() {
		return getWestPageIndex() + 1;
	}

	/**
	 * Parses the goto field text up to the first hyphen. "4-5" gives 4 and " 7 " gives 7. Empty or
	 * non-numeric text gives 0, since the parse error is swallowed.
	 */
	public int getWestPageIndex() {
		int index = 0;
		String text = tbrBookNavigation.getGotoField().getText();
		StringTokenizer st = new StringTokenizer(text, "-");
		String n = "";
		if (st.hasMoreTokens()) {
			n = st.nextToken().trim();
		}
		try {
			index = Integer.parseInt(n);
		} catch (NumberFormatException ex) {
		}

		return index;
	}

	public Ruler getHorizontalRuler() {
		return horRuler;
	}

	public Ruler getVerticalRuler() {
		return verRuler;
	}

	/**
	 * Inverted flag: passing true hides the book navigation and shell navigation bars, and passing
	 * false shows them.
	 */
	public void showToolbars(boolean flag) {

		tbrBookNavigation.setVisible(!flag);
		this.getShellNavigationBar().setVisible(!flag);

	}

	/**
	 * Receives events from selectionModel, registered in init. Only the "selection" and "dirty"
	 * properties are handled.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		if (e.getPropertyName().equals("selection")) {
			selectionProcessor.processSelectionChange();
		} else if (e.getPropertyName().equals("dirty")) {
			this.getEditorStateManager().configureSaveBook();
		}
	}

	public EditorMenuBar getEditorMenuBar() {
		return editorMenuBar;
	}

	public DrawingToolBar getDrawingToolBar() {
		return drawingToolBar;
	}

	public PatternViewPane getPatternViewPanel() {
		return getPatternViewPanel(null);
	}

	/**
	 * Sets the pane opaque on every call and changes its active object only for a non-null item.
	 */
	public PatternViewPane getPatternViewPanel(PageItem vo) {
		pnlPatternView.setOpaque(true);
		if (vo != null) {
			pnlPatternView.setActiveObject(vo);
		}
		return pnlPatternView;
	}

	public void clearGotoField() {
		tbrBookNavigation.getGotoField().setText("");
	}

	public JScrollPane getTableTopScrollPane() {
		return tableTopSP;
	}

	public JPanel getTableTopPanel() {
		return tableTopPanel;
	}

	public PopupManager getPopupManager() {
		return popupManager;
	}

	public OutlineEditorTree getOutlineEditorTree(boolean inBook) {
		return editorTabPane.getOutlineEditorTree(inBook);
	}

	/**
	 * Refreshes the recent-books menu on both show and hide.
	 */
	public void setVisible(boolean v) {
		super.setVisible(v);
		editorMenuBar.refreshRecentOpenBooks();
	}

	public void setViewKeyword(boolean b) {
		viewkeyword = b;
	}

	public boolean isViewKeyword() {
		return viewkeyword;
	}

	public void setViewWeblink(boolean b) {
		viewweblink = b;
	}

	public boolean isViewWeblink() {
		return viewweblink;
	}

	public TabbedSplitPane getSplitPane() {
		return tabbedSplitPane;
	}

	public void refreshShellBar() {
		getShellNavigationBar().refreshTitles();
		getShellNavigationBar().refreshButtons();
	}

	public void refresh() {
		refreshOutlineEditor();
		refreshShellBar();
		refreshTitle();
	}

	/**
	 * Non-release builds append the revision. With an active book titled "My Book", the title
	 * becomes "My Book - " followed by the frame title. While a book is being shut, activeSelnovik
	 * may still be set, so its title can remain.
	 */
	public void refreshTitle() {
		String frameTitle = LocaleBundle.getText(getEditorId());
		if (!sb.Selnovik.isRelease()) {
			frameTitle = frameTitle + ' ' + RevisionHandler.getRevision();
		}
		String title = activeSelnovik == null ? null : activeSelnovik
				.getTitle();
		setTitle(title == null ? frameTitle : (title + " - " + frameTitle));
	}

	public void refreshOutlineEditor() {
		editorTabPane.refreshOutlineEditor();
	}

	/**
	 * Applies the margin flag to every page surface, including the full-screen and double-sided
	 * study guide ones. It also keeps the menu item's check mark in step.
	 */
	public void showMargins(boolean b) {
		getSurfaceManager().getEastBookPageSurface().setMarginsVisible(b);
		getSurfaceManager().getWestBookPageSurface().setMarginsVisible(b);
		getSurfaceManager().getStudyGuideSurface().setMarginsVisible(b);
		getSurfaceManager().getEastSGPageSurface().setMarginsVisible(b);
		getSurfaceManager().getWestSGPageSurface().setMarginsVisible(b);
		getSurfaceManager().getEastBookPageSurfaceFS().setMarginsVisible(b);
		getSurfaceManager().getWestBookPageSurfaceFS().setMarginsVisible(b);
		getSurfaceManager().getStudyGuideSurfaceFS().setMarginsVisible(b);
		getSurfaceManager().getSgTableTopSurfaceFS().getWestBookPageSurface()
				.setMarginsVisible(b);
		getSurfaceManager().getSgTableTopSurfaceFS().getEastBookPageSurface()
				.setMarginsVisible(b);
		editorMenuBar.getMarginsMenuItem().setSelected(b);
		this.repaint();
	}

	public boolean isBoundariesShown() {
		return editorMenuBar.getBoundariesViewMenuItem().isSelected();
	}

	/**
	 * Ideas always count as shown in the pattern view, whatever the menu item says.
	 */
	public boolean isIdeasShown() {
		return isPatternView()
				|| editorMenuBar.getIdeasViewMenuItem().isSelected();
	}

	/** Ask all textboxes to update their data to the persistent objects */
	public void saveText() {
		if (currentView == LAYOUT_VIEW) {
			saveText(getSurfaceManager().getWestBookPageSurface());
			saveText(getSurfaceManager().getEastBookPageSurface());
			saveText(getSurfaceManager().getStudyGuideSurface());
			DaoManager.startTransaction();
			saveText(getSurfaceManager().getBookTableTopSurface());
			DaoManager.commitTransaction();
		} else {
			saveText(getSurfaceManager().getStudyGuideSurface());
			saveText(getPatternViewPanel().getRightSurface());
		}
	}

	/**
	 * A null surface is ignored. Only Textbox and GroupBox components that are direct children
	 * write their text back. On a TableTopSurface each item is also persisted through the item
	 * DAO, so the caller must have started a transaction.
	 */
	public static void saveText(JLayeredPane surface) {
		if (surface == null) {
			return;
		}
		Component[] comps = surface.getComponents();
		for (Component comp : comps) {
			if (comp instanceof Textbox) {
				((Textbox) comp).saveTextToThingy();
				if (surface instanceof TableTopSurface) {
					DaoManager.getThingyDao()
							.makePersistent(
									((ThingyComponent) comp)
											.getThingy());
				}
			} else if (comp instanceof GroupBox) {
				((GroupBox) comp).saveTextToThingy();
				if (surface instanceof TableTopSurface) {
					DaoManager.getThingyDao()
							.makePersistent(
									((ThingyComponent) comp)
											.getThingy());
				}
			}
		}
	}

	public void setCurrentView(int i) {
		currentView = i;
	}

	public boolean isPatternView() {
		return currentView == PATTERN_VIEW;
	}

	public boolean isLayoutView() {
		return currentView == LAYOUT_VIEW;
	}

	public ProgressIndicator getSystemIndicator() {
		return systemIndicator;
	}

	public TableTopZoomCommand getTabletopZoomCommand() {
		return tabletopZoomCommand;
	}

	public ShellNavigationBar getShellNavigationBar() {
		return tbrShellNavigation;
	}

	public EditorMenuManager getEditorMenuManager() {
		return editorMenuManager;
	}

	public SurfaceFocusTraversalPolicy getTraversalPolicy() {
		return traversalPolicy;
	}

	public SelectionModel getSelectionModel() {
		return selectionModel;
	}

	@Deprecated
	public SelnovikUser getActiveUser() {
		return UserManager.getActiveUser();
	}

	public TextItemWatchDog getTextItemWatchDog() {
		return textItemWatchDog;
	}

	public ActionsManager getActionManager() {
		return actionManager;
	}

	public CutCopyHandler getCutCopyHandler() {
		return cutCopyHandler;
	}

	public FindReplaceProcessor getFindReplaceProcessor() {
		return findReplaceProcessor;
	}

	/**
	 * Text is written back from the components first, before the frame and the library browser are
	 * disposed.
	 */
	public void close() {
		saveText();
		setVisible(false);
		libraryBrowser.dispose();
		dispose();
	}

	public ViewManager getViewManager() {
		return viewManager;
	}

	public Renderer getRenderer() {
		return renderer;
	}

	public ZOrderHandler getzOrderHandler() {
		return zOrderHandler;
	}

	public DnDUpdateManager getDnDUpdateManager() {
		return dnDUpdateManager;
	}

	public TextEditsManager getTextEditsManager() {
		return textEditsManager;
	}

	public IdeasHandler getIdeasHandler() {
		return ideasHandler;
	}

	/**
	 * Each chooser is created on first request and reused after that.
	 */
	public ImageFileChooser getImageFileChooser() {
		if (imageFileChooser == null) {
			imageFileChooser = new ImageFileChooser(this);
		}
		return imageFileChooser;
	}

	public AudioFileChooser getAudioFileChooser() {
		if (audioFileChooser == null) {
			audioFileChooser = new AudioFileChooser(this);
		}
		return audioFileChooser;
	}

	public VideoFileChooser getVideoFileChooser() {
		if (videoFileChooser == null) {
			videoFileChooser = new VideoFileChooser(this);
		}
		return videoFileChooser;
	}

	public PasteHandler getPasteHandler() {
		return pasteHandler;
	}

	public PagesHandler getPagesHandler() {
		return pagesHandler;
	}

	public StudyLinkManager getStudyLinkManager() {
		return studyLinkManager;
	}

	public SurfaceManager getSurfaceManager() {
		return surfaceManager;
	}

	public TransferManager getTransferManager() {
		return transferManager;
	}

	public ComponentsDnDFactory getComponentsFactory() {
		return componentsFactory;
	}

	public EditorUndoManager getEditorUndoManager() {
		return editorUndoManager;
	}

	public PatternViewModel getPvModel() {
		return pvModel;
	}

	public CustomizeStore getCustomizeStore() {
		return customizeStore;
	}

	public void setImportedTextContent(String textXML) {
		importedTextContent = textXML;
	}

	public String getImportedTextContent() {
		return importedTextContent;
	}

	/**
	 * Any tool other than text linking clears the pending link textbox and the link flag. Imported
	 * text survives only when the tool is text insertion, and a null tool also resets the drawing
	 * and object toolbars.
	 */
	public void setActiveTool(SurfaceTool tool) {
		surfaceManager.setActiveTool(tool);
		if (tool != SurfaceTool.LINK_TEXTBOX) {
			Textbox.setTemptextbox(null);
			Textbox.linkFlag = false;
		}
		if (tool == null) {
			importedTextContent = null;
			drawingToolBar.reset();
			thingyToolBar.reset();
		} else if (tool != SurfaceTool.INSERT_TEXT) {
			importedTextContent = null;
		}
	}

	public TextboxDocumentListener getTextboxDocumentHandler() {
		return textboxDocumentHandler;
	}

	public BookSwitcher getBookSwitcher() {
		return bookSwitcher;
	}

	public InstancesHandler getInstancesHandler() {
		return instancesHandler;
	}

	public SelectionProcessor getSelectionProcessor() {
		return selectionProcessor;
	}

	public void rerenderSurfaces() {
		// The selection and its page are captured before rendering. Each item is then reselected
		// with events turned off, so listeners are not told about a selection change that did not
		// happen.
		Collection<PageItem> selections = selectionModel.getSelections();
		Page page = selectionModel.getPage();
		if (isLayoutView()) {
			StudyGuideSurface sgSurface = getSurfaceManager()
					.getStudyGuideSurface();
			renderer.renderPage(sgSurface.getPage(), sgSurface);
			renderer.renderTableTop(getSurfaceManager()
					.getBookTableTopSurface());
			// The book's content is rendered onto the tabletop only when a book is active; the
			// study guide page and the empty tabletop are rendered regardless.
			if (activeSelnovik != null) {
				BookletState contentState = getBookState().getContentState();
				renderer.render(activeSelnovik.getContent(), contentState,
						getSurfaceManager().getBookTableTopSurface());
			}
		} else {
			pnlPatternView.render();
		}
		selectionModel.setDisableEvents(true);
		for (PageItem pageItem : selections) {
			selectionModel.select(pageItem, page);
		}
		selectionModel.setDisableEvents(false);

	}

	/**
	 * Created on first call. Its toolbar gets page navigation listeners and the window's zoom
	 * command, and the book zoom option is added to its zoom combo once.
	 */
	public FullScreenWindow getFullScreenWindow() {
		if (fsw == null) {
			fsw = new FullScreenWindow(this, null);
			fsw.getToolbar().initPageNavigationListeners();
			ZoomCommand command = fsw.getZoomCommand();
			fsw.getToolbar().setZoomCommand(command);
			fsw.getToolbar().getZoomCombo().addItem(command.getBookZoomOption());
		}
		return fsw;
	}

	public boolean isFullScreen() {
		return fsw != null && fsw.isVisible();
	}

	/** Loads platform specific code for hooking into the Editor */
	public static void loadPlatformEditorHooks(Editor editor) {
		if (Platform.isMac()) {
			new MacApplicationMenuBar(editor);
		}
	}

	/**
	 * Requires an active book whose state is loaded. The double-sided overlay becomes the study
	 * guide viewport.
	 */
	public void switchSGLayoutDoubleSide() {
		getSurfaceManager().setSGDoubleSided(true);
		final TableTopSurface sgTableTop = getSurfaceManager()
				.getSgTableTopSurface();
		sgTableTop.reloadAndRepaintMotif(getActiveBook().getMotifName());
		studyGuidePanel.getStudyguideScrollPane().getViewport().add(
				getSurfaceManager().getSGTabletopOverlayPanel());
		studyGuidePanel.revalidate();
		studyGuidePanel.repaint();
		BookletState state = getStudyGuideState(getActiveBook());
		int pageIndex = state.getActivePageIndex();
		// A spread must start on an odd west page, so an even active index moves back one. For
		// example, 4 becomes a west index of 3, while 5 is left as it is.
		if (pageIndex % 2 == 0) {
			pageIndex--;
			state.setWestPageIndex(pageIndex);
		}
		sgTableTop.setBooklet(getActiveBook().getStudyGuide());
		Booklet content = getActiveBook().getContent();
		// The study guide tabletop is sized from the content booklet plus a margin. An 8.5 by 11
		// inch book gives 9.0 by 11.25 inches.
		sgTableTop.fitBookSize((float) (content.getWidthInInches() + 0.5),
				(float) (content.getHeightInInches() + 0.25));
		PageNavigationToolBar toolBar = getStudyGuidePanel()
				.getNavigationToolBar();
		toolBar.refreshGotoField(pageIndex);
		toolBar.setButtonStatus(pageIndex);
		getStudyGuidePanel().getZoomCommand().executeBookZoom();
		// After layout, the west page becomes the paste target if it holds a page, otherwise the
		// east page; if neither holds a page, the target is left as it was.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (sgTableTop.getWestBookPageSurface().getPage() != null) {
					getPasteHandler().setPasteSurface(
							sgTableTop.getWestBookPageSurface());
				} else if (sgTableTop.getEastBookPageSurface().getPage() != null) {
					getPasteHandler().setPasteSurface(
							sgTableTop.getEastBookPageSurface());
				}
			}
		});
	}

	/**
	 * Requires an active book. The base panel always goes back into the viewport, but navigation,
	 * zoom and the paste target are updated only when the book has a study guide.
	 */
	public void switchSGLayoutSingleSide() {
		getSurfaceManager().setSGDoubleSided(false);
		studyGuidePanel.getStudyguideScrollPane().getViewport().add(
				studyGuidePanel.getBasePanel());
		studyGuidePanel.revalidate();
		studyGuidePanel.repaint();
		if (getActiveBook().getStudyGuide() != null) {
			BookletState state = getStudyGuideState(getActiveBook());
			int pageIndex = state.getActivePageIndex();
			PageNavigationToolBar toolBar = getStudyGuidePanel()
					.getNavigationToolBar();
			toolBar.refreshGotoField(pageIndex);
			toolBar.setButtonStatus(pageIndex);
			getStudyGuidePanel().getZoomCommand().executeBookZoom();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					getStudyGuidePanel().refreshSpiral();
					getPasteHandler().setPasteSurface(
							getSurfaceManager().getStudyGuideSurface());
				}
			});
		}
	}

	/**
	 * Row 0 holds the tabletop scroll pane across three columns and takes all extra space. Row 1
	 * holds the navigation toolbar with weight 0.2, the status bar with weight 1.0, and optionally
	 * a fixed-size memory button.
	 */
	private JPanel createBookTableTop() {
		JPanel ttPanel = WidgetManager.getPanel();
		ttPanel.setMinimumSize(new Dimension(1, 1));
		ttPanel.setLayout(new GridBagLayout());
		Insets insets = new Insets(0, 0, 0, 0);
		ttPanel.add(tableTopSP, new GridBagConstraints(0, 0, 3, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				insets, 0, 0));
		ttPanel.add(tbrBookNavigation, new GridBagConstraints(0, 1, 1, 1, .2,
				0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				insets, 0, 0));
		ttPanel.add(statusbar, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				insets, 0, 0));

		// Add the memory meter if the system property is set true
		boolean showMemoryMeter = Boolean.valueOf(System
				.getProperty(SHOW_MEMORY_METER));
		if (showMemoryMeter) {
			ttPanel.add(statusbar.getRubGCButton(), new GridBagConstraints(2,
					1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, insets, 0, 0));
		}
		return ttPanel;
	}

	public JSplitPane getTableTopSplit() {
		return tableTopSplit;
	}

	public ViewModeToolbar getViewModeToolbar() {
		return viewModeToolbar;
	}

	public ZoomComboBox getZoomComboBox() {
		return tbrBookNavigation.getZoomCombo();
	}

	public JComboBox getZoomComboBoxSG() {
		return studyGuidePanel.getNavigationToolBar().getZoomCombo();
	}

	public Map<Selnovik, BookState> getBookStateMap() {
		return bookStateMap;
	}

	public BookState getBookState(Selnovik selnovik) {
		return bookStateMap.get(selnovik);
	}

	public BookState getBookState() {
		return bookStateMap.get(activeSelnovik);
	}

	/**
	 * Throws a NullPointerException for a book with no BookState, such as one never loaded or
	 * already shut.
	 */
	public BookletState getContentState(Selnovik selnovik) {
		return bookStateMap.get(selnovik).getContentState();
	}

	public BookletState getStudyGuideState(Selnovik selnovik) {
		return bookStateMap.get(selnovik).getStudyGuideState();
	}

	/**
	 * Returns null rather than throwing when no state exists for the active book, including when
	 * no book is active.
	 */
	public BookletState getStudyGuideState() {
		return getBookState() == null ? null : getBookState()
				.getStudyGuideState();
	}

	public BookletState getContentState() {
		return getBookState() == null ? null : getBookState().getContentState();
	}

	/**
	 * Needs a BookState for the active book. It returns null only when that book has no study
	 * guide state.
	 */
	public Page getActiveSgPage() {
		if (bookStateMap.get(activeSelnovik).getStudyGuideState() != null) {
			return bookStateMap.get(activeSelnovik).getStudyGuideState()
					.getActivePage();
		}
		return null;
	}

	public Page getActiveContentPage() {
		return bookStateMap.get(activeSelnovik).getContentState()
				.getActivePage();
	}

	/**
	 * Escape is bound in both the focused-ancestor and the window maps of the content pane. Each
	 * press creates a new DeselectToolAction.
	 */
	protected void initKeyStrokes() {
		InputMap focusedInputMap = ((JComponent) getContentPane())
				.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		InputMap windowInputMap = ((JComponent) getContentPane())
				.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = ((JComponent) getContentPane()).getActionMap();
		KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		focusedInputMap.put(ks, "Deselect");
		windowInputMap.put(ks, "Deselect");
		actionMap.put("Deselect", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				(new DeselectToolAction(Editor.this)).actionPerformed(null);
			}
		});
	}

	public EditorStateManager getEditorStateManager() {
		return editorStateManager;
	}

	public EditorDialogManager getEditorDialogManager() {
		return editorDialogManager;
	}

	public boolean isShowBleed() {
		return showBleed;
	}

	/**
	 * With an active book, both book tabletops (normal and full screen) are re-rendered with the
	 * content. The study guide tabletops are re-rendered only when a guide exists; otherwise only
	 * their flag is set. Without a book, the flag is set on all four tabletops and nothing is
	 * rendered.
	 */
	public void setShowBleed(boolean showBleed) {
		this.showBleed = showBleed;
		if (getActiveBook() != null) {
			setTableTopBleed(surfaceManager.getBookTableTopSurface(), showBleed, getActiveBook().getContent());
			setTableTopBleed(surfaceManager.getBookTableTopSurfaceFS(), showBleed, getActiveBook().getContent());
			if (getActiveBook().getStudyGuide() != null) {
				setTableTopBleed(surfaceManager.getSgTableTopSurface(), showBleed, getActiveBook().getStudyGuide());
				setTableTopBleed(surfaceManager.getSgTableTopSurfaceFS(), showBleed, getActiveBook().getStudyGuide());
			} else{
				surfaceManager.getSgTableTopSurface().setShowBleed(showBleed);
				surfaceManager.getSgTableTopSurfaceFS().setShowBleed(showBleed);
			}
		}else{
			surfaceManager.getBookTableTopSurface().setShowBleed(showBleed);
			surfaceManager.getBookTableTopSurfaceFS().setShowBleed(showBleed);
			surfaceManager.getSgTableTopSurface().setShowBleed(showBleed);
			surfaceManager.getSgTableTopSurfaceFS().setShowBleed(showBleed);
		}
	}

	public boolean isEntireCover() {
		return entireCover;
	}

	/**
	 * Applies only to the book tabletops. With an active book, both the normal and full-screen
	 * ones are re-rendered; without one, only their flag is set.
	 */
	public void setEntireCover(boolean entireCover) {
		this.entireCover = entireCover;
		if (getActiveBook() != null){
			setTableTopEntireCover(surfaceManager.getBookTableTopSurface(), entireCover, getActiveBook().getContent());
			setTableTopEntireCover(surfaceManager.getBookTableTopSurfaceFS(), entireCover, getActiveBook().getContent());
		}else{
			surfaceManager.getBookTableTopSurface().setShowEntireCover(entireCover);
			surfaceManager.getBookTableTopSurfaceFS().setShowEntireCover(entireCover);
		}
	}

	private void setTableTopBleed(TableTopSurface tableTop, boolean showBleed, Booklet booklet) {
		tableTop.setShowBleed(showBleed);
		tableTop.setBooklet(booklet);
		// A booklet that is the book itself uses its book's content state; any other booklet uses
		// that book's study guide state.
		BookletState state = booklet.isBook() ? getContentState(booklet.getSelnoVik())
				: getStudyGuideState(booklet.getSelnoVik());
			renderer.render(booklet, state, tableTop);
	}

	private void setTableTopEntireCover(TableTopSurface tableTop, boolean entireCover, Booklet booklet) {
		tableTop.setShowEntireCover(entireCover);
		tableTop.setBooklet(booklet);
		BookletState state = booklet.isBook() ? 
			getContentState(booklet.getSelnoVik())
			: getStudyGuideState(booklet.getSelnoVik());
		renderer.render(booklet, state, tableTop);
		// Navigation is disabled while the entire cover is shown. The goto field still shows the
		// west page index, but button states are refreshed only when the cover is off.
		getBookNavigationToolBar().setEnabled(!entireCover);
		getBookNavigationToolBar().refreshGotoField(state.getWestPageIndex());
		if (!entireCover)
		getBookNavigationToolBar().setButtonStatus(state.getWestPageIndex());
	}
	/**
	 * Returns the same status bar as getStatusBar.
	 */
	public EditorStatusBar getEditorStatusBar() {
		return statusbar;
	}
}
