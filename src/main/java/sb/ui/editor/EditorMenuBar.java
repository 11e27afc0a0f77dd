/*
 * Builds and wires the book editor's menu bar. The constructor creates the menu items, mostly
 * through WidgetManager from actions of the editor's ActionsManager, attaches listeners that call
 * back into the Editor, and then calls buildMenuBar. buildMenuBar fills each menu according to
 * Permissions, registration and platform checks, and then adds the menus to the bar. The File menu
 * ends with the active user's recent books; the bookCodes map turns a click on one of them back
 * into a book code for editor.openBook. The toolbar check items stay in step with the editor's
 * toolbars and its CustomizeStore. The motif menus depend on item positions matching the order of
 * MotifDecoration.getMotifNames().
 */
package sb.ui.editor;

import ijg.swing.floatingtoolbar.config.ToolbarData;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

import sb.Selnovik;
import sb.biz.Permissions;
import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.dao.SelnovikDao;
import sb.fullscr.FullScreenWindow;
import sb.model.SelnovikUser;
import sb.ui.action.AutoreplaceQuoteListener;
import sb.ui.action.BrowserLauncherAction;
import sb.ui.action.DeletePageMouseListener;
import sb.ui.action.ExitFromEditMenubarListener;
import sb.ui.action.ExportListener;
import sb.ui.action.ImageRenderQualityListener;
import sb.ui.action.MotifActionListener;
import sb.ui.action.OpenBookMarginsDialogListener;
import sb.ui.action.OpenBookResizeDialogListener;
import sb.ui.action.RepeatAction;
import sb.ui.editor.options.CustomizeStore;
import sb.ui.surface.MotifDecoration;
import sb.util.Platform;
import sb.util.RegistrationInfo;
import sb.util.bundle.LocaleBundle;
import sb.widget.WidgetManager;

/**
 * The menubar for the book-editor
 */

@SuppressWarnings("serial")
public class EditorMenuBar extends JMenuBar implements ActionListener {

	/**
	 * Name of a system property. buildHelpMenu adds the test item only when Boolean.valueOf of
	 * this property is true, which means the text is "true" in any letter case. A missing property
	 * yields false.
	 */
	public final static String ERROR_CHECK = "selnovik.error_check";

	/**
	 * The editor that every builder method and listener here calls into. It must be assigned
	 * before buildMenuBar runs, because buildInsertMenu and initAvailableMotifs read this field.
	 */
	private final Editor editor;

	/**
	 * Maps each recent-book item made by insertRecentOpenBooks to its book code. actionPerformed
	 * looks the clicked item up here to decide which book to open. New entries are added each time
	 * the File menu is rebuilt.
	 */
	private final Map<JMenuItem, String> bookCodes = new HashMap<JMenuItem, String>();

	/**
	 * The menus are created in field initializers, so they already exist when the constructor body
	 * runs and the build methods fill them.
	 */
	private JMenu mnuFile = WidgetManager.getMenu("mnu.Editor.File");

	private JMenu mnuEdit = WidgetManager.getMenu("mnu.Editor.Edit");

	private JMenu mnuView = WidgetManager.getMenu("mnu.Editor.View");

	private JMenu mnuInsert = WidgetManager.getMenu("mnu.Editor.Insert");

	private JMenu mnuFormat = WidgetManager.getMenu("mnu.Editor.Format");

	private JMenu mnuTools = WidgetManager.getMenu("mnu.Editor.Tools");

	private JMenu mnuHelp = WidgetManager.getMenu("mnu.Editor.Help");

	/**
	 * Fields without an initializer are assigned in the constructor. Most come from an
	 * ActionsManager action; the rest come from a resource key plus an explicitly attached
	 * listener.
	 */
	private JMenuItem mitNew;
	private JMenuItem mitOpenCatalog;
	private JMenuItem mitClose;
	private JMenuItem mitSave;
	private JMenuItem mitSaveAs;
	private JMenuItem mitSaveAsDraft;
	private JMenuItem mitBookResize;
	private JMenuItem mitBookMargins;
	private JMenuItem mitPrint;
	private JMenuItem mitProfessionalBookPDF;
	private JMenuItem mitExport;
	private JMenuItem mitPublish;
	private JMenuItem mitProperties;

	private JMenuItem mitExit;

	private JMenuItem mitUndo;
	private JMenuItem mitRedo;
	private JMenuItem mitRepeat;
	private JMenuItem mitCut;
	private JMenuItem mitCopy;
	private JMenuItem mitPaste;
	private JMenuItem mitDelete;
	private JMenuItem mitDelPage;
	private JMenuItem mitDelPages;
	private JMenuItem mitSelectAll;
	private JMenuItem mitFind;
	private JMenuItem mitReplace;
	private JMenuItem mitLink;
	private JMenuItem mitUnlink;
	private JMenuItem mitPageNumberProperties;
	private JMenuItem mitObjectProperties;
	private JMenuItem mitObjectLayout;
	private JMenuItem mitOptions;
	private JMenuItem mitEmptyTextboxes;

	/**
	 * Its listener copies the selection into the surface manager. buildViewMenu sets the item to
	 * selected when the menu is built.
	 */
	private JCheckBoxMenuItem mitBoundariesView;
	private JCheckBoxMenuItem mitIdeasView;

	/**
	 * Built from the pattern view action. buildViewMenu adds it only when both pattern view and
	 * book editing are allowed.
	 */
	private JCheckBoxMenuItem mitPatternView;
	private JCheckBoxMenuItem mitToggleStudyguide;
	private JCheckBoxMenuItem mitOutlineEditor;
	private JCheckBoxMenuItem mitKeywords;
	private JCheckBoxMenuItem mitWebLinks;

	private JCheckBoxMenuItem mitRuler;
	private JCheckBoxMenuItem mitMargins;

	/**
	 * Toolbars submenu and its three check items. All three share one listener that calls
	 * handleToolbars, and loadToolbars sets their selection from stored toolbar data.
	 */
	private JMenu mnuToolbars = WidgetManager.getMenu("sb.ui.editor.EditorMenuBar.Toolbars");

	private JCheckBoxMenuItem mitStandard = WidgetManager.getCheckBoxMenuItem("sb.ui.editor.EditorMenuBar.Standard");

	private JCheckBoxMenuItem mitFormatting = WidgetManager.getCheckBoxMenuItem("sb.ui.editor.EditorMenuBar.Formatting");

	private JCheckBoxMenuItem mitDrawing = WidgetManager.getCheckBoxMenuItem("sb.ui.editor.EditorMenuBar.Drawing");

	private JMenuItem mitFitToScreenZoom;

	/**
	 * Assigned only when Selnovik.isFullScreenEnabled() is true. buildViewMenu checks the same
	 * flag before adding it, and otherwise the field stays null.
	 */
	private JMenuItem mitFullScreen;

	private JCheckBoxMenuItem mitShowBleed = WidgetManager.getCheckBoxMenuItem("sb.ui.editor.EditorMenuBar.ShowBleed");

	/**
	 * Image render submenu. Its fast and quality items share one ImageRenderQualityListener, which
	 * is created in buildViewMenu.
	 */
	private JMenu mnuImageRender = WidgetManager.getMenu("mnu.Editor.ImageRender");
	private JCheckBoxMenuItem mitImageFast = WidgetManager.getCheckBoxMenuItem("mit.Editor.ImageRenderFast");
	private JCheckBoxMenuItem mitImageQuality = WidgetManager.getCheckBoxMenuItem("mit.Editor.ImageRenderQuality");
	private JCheckBoxMenuItem mitEntireCover = WidgetManager.getCheckBoxMenuItem("mit.Editor.EntireCover");

	private JMenuItem mitPage;
	private JMenuItem mitPages;
	private JMenuItem mitPageFromTemplate;
	private JMenuItem mitIdea;
	private JMenuItem mitTextBox;
	private JMenuItem mitTextFile;
	private JMenuItem mitPictureBox;
	private JMenuItem mitAudioClip;
	private JMenuItem mitVideoClip;
	private JMenuItem mitKeyword;
	private JMenuItem mitWebLink;
	private JMenuItem mitPageNumbers;
	/**
	 * Assigned only when study guide creation is permitted, so getInsertStudyguide returns null
	 * otherwise. buildInsertMenu uses the same permission check before adding it.
	 */
	private JMenuItem mitInsertStudyguide;

	private JMenuItem mitFont;
	private JMenuItem mitParagraph;
	private JMenuItem mitBulletsAndNumbering = WidgetManager.getMenuItem("mit.Editor.Format.BulletsAndNumbering");
	private JMenuItem mitBordersAndColoring = WidgetManager.getMenuItem("mit.Editor.Format.BordersAndColoring");
	/**
	 * Group and order submenus, which buildFormatMenu fills with the grouping and z-order items.
	 */
	private JMenu mnuGroup = WidgetManager.getMenu("mit.Editor.Format.Grouping");
	private JMenu mnuOrder = WidgetManager.getMenu("mit.Editor.Format.Ordering");
	private JMenuItem mitBringToFront;
	private JMenuItem mitSendToBack;
	private JMenuItem mitBringForward;
	private JMenuItem mitSendBackward;
	private JMenuItem mitGroup;
	private JMenuItem mitUngroup;
	
	private JMenu mnuBackground = WidgetManager.getMenu("mit.Editor.Format.Background");

	/**
	 * Default-motif and book-motif submenus. Item i of each corresponds to
	 * MotifDecoration.getMotifNames()[i]. The book menu has one extra item at the end.
	 */
	private JMenu mnuMotif = WidgetManager.getMenu("mit.Editor.Format.Motif");
	private JMenu mnuBookMotif = WidgetManager.getMenu("mit.Editor.Format.BookMotif");

	private JCheckBoxMenuItem mitAutoReplaceQuotes;

	private JMenuItem mitAutofill;
	private JMenuItem mitKeyChain;
	private JMenuItem mitCreateContentkey;
	private JMenuItem mitCreateBookKey;
	private JMenuItem mitAddUser;

	private JMenuItem mitHelp;
	private JMenuItem mitOnWeb;
	private JMenuItem mitAbout;
	private JMenuItem mitCommentFrom;
	private JMenuItem mitRegister;
	/**
	 * Created from a resource key, but buildHelpMenu overwrites its text and gives it a listener
	 * that always throws.
	 */
	private JMenuItem mitErrorCheck = WidgetManager.getMenuItem("mit.Editor.Help.AboutSelnovik");
	private JMenuItem mitImageEditor;

	/**
	 * Creates a new EditorMenuBar for a selnovik-editor
	 * 
	 * @param editor
	 *            the editor panel
	 * 
	 */
	public EditorMenuBar(final Editor editor) {

		this.editor = editor;

		// The icon is removed so the View menu shows only the text of the pattern view action.
		mitPatternView = WidgetManager.getCheckBoxMenuItem(editor.getActionManager().getPatternViewAction());
		mitPatternView.setIcon(null);

		mitBoundariesView = WidgetManager.getCheckBoxMenuItem("mit.Editor.View.BoundariesView");
		mitBoundariesView.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Reads the check state at click time and passes it to the surface manager. The
				// repaint then shows or hides the boundaries right away.
				editor.getSurfaceManager().setShowBoundaries(mitBoundariesView.isSelected());
				editor.repaint();
			}
		});

		mitIdeasView = WidgetManager.getCheckBoxMenuItem("mit.Editor.View.IdeasView");
		// Starts unselected. Its listener changes no state itself and only asks the editor to
		// repaint.
		mitIdeasView.setSelected(false);
		mitIdeasView.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editor.repaint();
			}
		});

		mitToggleStudyguide = WidgetManager.getCheckBoxMenuItem(editor.getActionManager().getToggleStudyguideAction());

		mitFitToScreenZoom = WidgetManager.getMenuItem("mit.Editor.View.FitToScreenZoom");
		mitFitToScreenZoom.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Zooms the tabletop so the whole book fits, using the editor's zoom command.
				editor.getTabletopZoomCommand().executeBookZoom();
			}
		});

		mitMargins = WidgetManager.getCheckBoxMenuItem("mit.Editor.View.Margins");
		mitMargins.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The source is cast to a check item; this works because this listener is only
				// registered on mitMargins.
				JCheckBoxMenuItem mit = (JCheckBoxMenuItem) e.getSource();
				editor.showMargins(mit.isSelected());
			}
		});

		// One listener shared by the Standard, Formatting and Drawing items. Toggling any of them
		// reapplies all three visibilities and saves them through handleToolbars.
		ActionListener toolbarsListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handleToolbars();
			}
		};
		mitStandard.addActionListener(toolbarsListener);
		mitFormatting.addActionListener(toolbarsListener);
		mitDrawing.addActionListener(toolbarsListener);

		if (Selnovik.isFullScreenEnabled()) {
			mitFullScreen = WidgetManager.getMenuItem("mit.Editor.View.FullScreen");
			// F11 as the accelerator: with the Meta (Command) modifier on Mac and with no modifier
			// elsewhere.
			mitFullScreen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F11, Platform.isMac() ? KeyEvent.META_MASK : 0));
			mitFullScreen.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Does nothing unless FullScreenWindow.screenDevice is set. Otherwise it
					// enters full screen first and then hands the window the active book.
					if (FullScreenWindow.screenDevice != null) {
						FullScreenWindow fsw = editor.getFullScreenWindow();
						fsw.fullScreen();
						fsw.setBook(editor.getActiveBook());
					}
				}
			});
		}

		mitRuler = WidgetManager.getCheckBoxMenuItem(editor.getActionManager().getShowRulerAction());

		mitKeyChain = WidgetManager.getMenuItem(editor.getActionManager().getKeyChain());
		mitCreateContentkey = WidgetManager.getMenuItem(editor.getActionManager().getCreateContentkey());
		// Hidden unless DRM management is permitted. buildToolsMenu still adds it, so it takes a
		// place in the menu but stays invisible.
		mitCreateContentkey.setVisible(Permissions.isBookDrmManagementAllowed());
		mitCreateBookKey = WidgetManager.getMenuItem(editor.getActionManager().getCreateBookKey());
		mitAddUser = WidgetManager.getMenuItem(editor.getActionManager().getAddUser());

		mitAutofill = WidgetManager.getMenuItem(editor.getActionManager().getAutofillChainAction());

		mitAbout = WidgetManager.getMenuItem(editor.getActionManager().getAbout());
		mitRegister = WidgetManager.getMenuItem(editor.getActionManager().getRegisterAction());
		mitOnWeb = WidgetManager.getMenuItem("mit.Editor.Help.SelnovikOnWeb");
		// Opens the program's web page through the shared BrowserLauncherAction listener.
		mitOnWeb.addActionListener(BrowserLauncherAction.getSelnovikOnWebAction());
		mitOptions = WidgetManager.getMenuItem(editor.getActionManager().getOptionsAction());

		mitPageNumbers = WidgetManager.getMenuItem(editor.getActionManager().getInsertPageNumber());
		if (Permissions.isStudyGuideCreationAllowed()) {
			mitInsertStudyguide = WidgetManager.getMenuItem(editor.getActionManager().getInsertStudyguide());
		}

		mitFont = WidgetManager.getMenuItem(editor.getActionManager().getOpenFontDialogAction());
		mitParagraph = WidgetManager.getMenuItem(editor.getActionManager().getOpenParagraphDialogAction());

		mitHelp = WidgetManager.getMenuItem(editor.getActionManager().getHelp());

		mitAutoReplaceQuotes = WidgetManager.getCheckBoxMenuItem("mit.Editor.Format.AutoreplaceApostrophes");
		// Uses the singleton quote listener. The initial check state is copied from its current
		// setting so the item matches the behaviour already in effect.
		mitAutoReplaceQuotes.addActionListener(AutoreplaceQuoteListener.getInstance());
		mitAutoReplaceQuotes.setSelected(AutoreplaceQuoteListener.isAutoreplace());

		// Ordering items

		mitBringToFront = WidgetManager.getMenuItem("mit.RightClickMenu.OrderingBTF");
		// The ordering items are built from right-click-menu resource keys. They get
		// ActionsManager listeners instead of being created from actions.
		mitBringToFront.addActionListener(editor.getActionManager().getFrontAction());

		mitSendToBack = WidgetManager.getMenuItem("mit.RightClickMenu.OrderingSTB");
		mitSendToBack.addActionListener(editor.getActionManager().getBackAction());

		mitBringForward = WidgetManager.getMenuItem("mit.RightClickMenu.OrderingBF");
		mitBringForward.addActionListener(editor.getActionManager().getForwardAction());

		mitSendBackward = WidgetManager.getMenuItem("mit.RightClickMenu.OrderingSB");
		mitSendBackward.addActionListener(editor.getActionManager().getBackwardAction());

		mitGroup = WidgetManager.getMenuItem(editor.getActionManager().getGroup());
		mitUngroup = WidgetManager.getMenuItem(editor.getActionManager().getUngroup());

		mitOutlineEditor = WidgetManager.getCheckBoxMenuItem("mit.Editor.View.OutlineEditor");
		mitKeywords = WidgetManager.getCheckBoxMenuItem("mit.Editor.View.Keywords");
		mitWebLinks = WidgetManager.getCheckBoxMenuItem("mit.Editor.View.WebLinks");

		// The outline, keyword and web link view items all report to the editor's single tab
		// menu-items manager.
		mitOutlineEditor.addActionListener(editor.getEditorTabMenuItemsManager());
		mitKeywords.addActionListener(editor.getEditorTabMenuItemsManager());
		mitWebLinks.addActionListener(editor.getEditorTabMenuItemsManager());

		ActionsManager actionManager = editor.getActionManager();

		mitCommentFrom = WidgetManager.getMenuItem(actionManager.getAppComment());
		mitNew = WidgetManager.getMenuItem(actionManager.getNewBook());
		mitOpenCatalog = WidgetManager.getMenuItem(actionManager.getOpenLibraryBrowser());
		mitClose = WidgetManager.getMenuItem(actionManager.getCloseBook());
		mitSave = WidgetManager.getMenuItem(actionManager.getSaveBook());
		mitSaveAs = WidgetManager.getMenuItem(actionManager.getSaveAs());
		mitSaveAsDraft = WidgetManager.getMenuItem(actionManager.getSaveAsDraft());
		mitBookResize = WidgetManager.getMenuItem("mit.Editor.File.BookResize");
		mitBookResize.addActionListener(new OpenBookResizeDialogListener(editor));
		mitBookMargins = WidgetManager.getMenuItem("mit.Editor.File.BookMargins");
		mitBookMargins.addActionListener(new OpenBookMarginsDialogListener(editor));
		mitPrint = WidgetManager.getMenuItem(actionManager.getPrintActiveBook());
		mitProfessionalBookPDF = WidgetManager.getMenuItem(actionManager.getPrintProfessionalBookPDF());
		mitExport = WidgetManager.getMenuItem("mit.Editor.File.Export");
		mitExport.addActionListener(new ExportListener(editor));
		mitPublish = WidgetManager.getMenuItem(actionManager.getPublish());
		mitProperties = WidgetManager.getMenuItem(actionManager.getOpenMetadataDialog());
		mitExit = WidgetManager.getMenuItem("mit.Editor.File.Exit");
		mitExit.addActionListener(new ExitFromEditMenubarListener(editor));
		mitUndo = WidgetManager.getMenuItem(actionManager.getUndo());
		mitRedo = WidgetManager.getMenuItem(actionManager.getRedo());
		// Built from a new RepeatAction rather than one from ActionsManager. buildEditMenu
		// disables it, and setAccelerators gives it the accelerator stored under the Redo key.
		mitRepeat = WidgetManager.getMenuItem(new RepeatAction());
		mitCut = WidgetManager.getMenuItem(actionManager.getCut());
		mitCopy = WidgetManager.getMenuItem(actionManager.getCopy());
		mitPaste = WidgetManager.getMenuItem(actionManager.getPaste());
		mitDelete = WidgetManager.getMenuItem(actionManager.getDeleteSelected());
		mitDelPage = WidgetManager.getMenuItem("mit.Editor.Edit.DelPage");
		// A DeletePageMouseListener is registered here as the item's ActionListener.
		mitDelPage.addActionListener(new DeletePageMouseListener(editor));
		mitDelPages = WidgetManager.getMenuItem(actionManager.getDeletePages());
		mitSelectAll = WidgetManager.getMenuItem(actionManager.getSelectAllAction());
		mitEmptyTextboxes = WidgetManager.getMenuItem(actionManager.getEmptyTextboxesAction());
		mitFind = WidgetManager.getMenuItem(actionManager.getFind());
		mitReplace = WidgetManager.getMenuItem(actionManager.getReplace());
		mitPageNumberProperties = WidgetManager.getMenuItem(actionManager.getOpenPNPropertiesDialog());
		mitObjectProperties = WidgetManager.getMenuItem(actionManager.getObjectPropertiesAction());
		mitObjectLayout = WidgetManager.getMenuItem(actionManager.getThingyLayoutAction());
		mitPage = WidgetManager.getMenuItem(actionManager.getInsertPage());
		mitPages = WidgetManager.getMenuItem(actionManager.getInsertPages());
		mitPageFromTemplate = WidgetManager.getMenuItem("mit.Editor.Insert.PageFromTemplate");
		mitIdea = WidgetManager.getMenuItem(actionManager.getInsertIdea());
		mitTextBox = WidgetManager.getMenuItem(actionManager.getInsertTextBox());
		mitTextFile = WidgetManager.getMenuItem(actionManager.getInsertTextFile());
		mitPictureBox = WidgetManager.getMenuItem(actionManager.getInsertImage());
		mitAudioClip = WidgetManager.getMenuItem(actionManager.getInsertAudio());
		mitVideoClip = WidgetManager.getMenuItem(actionManager.getInsertVideo());
		mitKeyword = WidgetManager.getMenuItem(actionManager.getOpenKeywordDialog());
		mitWebLink = WidgetManager.getMenuItem(actionManager.getOpenWeblinkDialog());
		mitImageEditor = WidgetManager.getMenuItem(actionManager.getOpenImageEditor());
		mitLink = WidgetManager.getMenuItem(actionManager.getLinkTextbox());
		mitUnlink = WidgetManager.getMenuItem(actionManager.getUnlinkTextbox());

		// --- Localize menubar and menuitems --- //
		WidgetManager.localize(this);

		// Must run after every item field above has been assigned, because the build methods call
		// setters on those items. An unassigned item that a builder touches would cause a
		// NullPointerException.
		buildMenuBar();

		// Any property change fired on the menu bar repaints the editor's layered pane.
		addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				editor.getRootPane().getLayeredPane().repaint();
			}
		});

		// Attached after the menus are built. The listener fetches the item through the getter at
		// click time and passes its selection to editor.setShowBleed.
		getMitShowBleed().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editor.setShowBleed(getMitShowBleed().isSelected());
			}
		});

		// Passes the check state to editor.setEntireCover whenever the item is toggled.
		mitEntireCover.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editor.setEntireCover(mitEntireCover.isSelected());
			}
		});
	}

	/**
	 * Rebuilds the whole File menu: removeAll clears it, then buildFileMenu adds the fixed items
	 * again and loads a fresh recent-books list for the current user.
	 */
	public void refreshRecentOpenBooks() {
		mnuFile.removeAll();
		buildFileMenu();
	}

	protected void insertRecentOpenBooks() {
		// Returns early when the File menu is missing or empty. During buildFileMenu the menu
		// already holds at least the open-catalog and close items, so the recent books are added.
		if (mnuFile == null || mnuFile.getItemCount() == 0) {
			return;
		}

		Collection<sb.model.Selnovik> robShellbooks = lookupRobBooks();

		// The separator appears only when at least one recent book was found, so an empty list
		// adds nothing at all.
		if (!robShellbooks.isEmpty()) {
			mnuFile.addSeparator();
		}

		// Numbering starts at 1. The third book titled Dune becomes "3 Dune" with mnemonic '3'.
		// Character.forDigit gives a digit only up to 9; from the tenth book on it returns the
		// char value 0, so those items get no digit mnemonic.
		int count = 1;
		for (sb.model.Selnovik selnovik : robShellbooks) {
			String title = Integer.toString(count) + ' ' + selnovik.getTitle();
			JMenuItem mi = new JMenuItem(title, Character.forDigit(count, 10));
			bookCodes.put(mi, selnovik.getBookCode());
			// The menu bar itself is the listener, so clicks go to actionPerformed, which resolves
			// them through bookCodes.
			mi.addActionListener(this);
			mnuFile.add(mi);
			count++;
		}
	}

	/**
	 * Returns up to NO_OF_ROB of the active user's recent books, in the user's stored order. The
	 * result is an empty list when no user is active.
	 */
	private static Collection<sb.model.Selnovik> lookupRobBooks() {
		Collection<sb.model.Selnovik> robShellbooks = new LinkedList<sb.model.Selnovik>();

		// Look up the recent open books of the active user
		SelnovikUser user = UserManager.getActiveUser();

		if (user != null) {
			List<String> robs = user.getRobs();

			int numberToDisplay;
			try {
				// Integer.parseInt throws NumberFormatException both for a missing (null)
				// parameter and for non-numeric text, and either case falls back to 4. Zero or a
				// negative value leaves the loop below with no iterations.
				numberToDisplay = Integer.parseInt(user.getParameter("NO_OF_ROB"));
			} catch (NumberFormatException e) {
				numberToDisplay = 4;
			}

			// The flag returned by startTransaction is passed back to commitTransaction, so the
			// two calls stay paired around the lookups.
			boolean started = DaoManager.startTransaction();
			SelnovikDao selnovikDao = DaoManager.getBookDao();
			// Stops at whichever limit comes first. With six stored codes and a limit of 4, only
			// the first four are looked up. Codes with no matching book are skipped, so fewer may
			// be returned, and the numbering in insertRecentOpenBooks stays consecutive over the
			// books found.
			for (int i = 0; i < numberToDisplay && i < robs.size(); i++) {
				String bookCode = robs.get(i);
				sb.model.Selnovik selnovik = selnovikDao.findByBookCode(bookCode);
				if (selnovik != null) {
					robShellbooks.add(selnovik);
				}
			}
			DaoManager.commitTransaction(started);
		}

		return robShellbooks;
	}

	/**
	 * Only the recent-book items register this listener, so any JMenuItem source is treated as one
	 * of them. Its book code from bookCodes is passed to editor.openBook.
	 */
	public void actionPerformed(ActionEvent event) {

		Object source = event.getSource();

		if (source instanceof JMenuItem) {
			JMenuItem sbmi = (JMenuItem) source;
			editor.openBook(bookCodes.get(sbmi));
			return;
		}
	}

	protected void buildFileMenu() {
		// Items built from actions carry an icon and a tooltip. Both are cleared here so the File
		// menu shows text only.
		mitNew.setIcon(null);
		mitNew.setToolTipText(null);
		mitOpenCatalog.setIcon(null);
		mitOpenCatalog.setToolTipText(null);

		mitSave.setIcon(null);
		mitSave.setToolTipText(null);

		mitPrint.setIcon(null);
		mitPrint.setToolTipText(null);
		mitProfessionalBookPDF.setIcon(null);
		mitProfessionalBookPDF.setToolTipText(null);

		// Each entry below appears only if its permission or licence check passes. The
		// open-catalog and close items are always present.
		if (Permissions.isBookCreationAllowed()) {
			mnuFile.add(mitNew);
		}

		mnuFile.add(mitOpenCatalog);
		mnuFile.add(mitClose);

		JPopupMenu.Separator s = new JPopupMenu.Separator();
		s.setName("file_sep1");
		mnuFile.add(s);

		if (Permissions.isBookEditingAllowed()) {
			mnuFile.add(mitSave);
			// Save As needs either version creation or template permission. Save As Draft is added
			// whenever editing is allowed.
			if (Permissions.isVersionCreationAllowed() || Permissions.isTemplateAllowed()) {
				mnuFile.add(getSaveAs());
			}
			mnuFile.add(getSaveAsDraft());

			s = new JPopupMenu.Separator();
			s.setName("file_sep4");
			mnuFile.add(s);
		}

		mnuFile.add(mitBookResize);
		mnuFile.add(mitBookMargins);

		if (Permissions.isPrintAllowed()) {
			mnuFile.add(mitPrint);
		}
		// The professional PDF item needs a pro registration as well as print access being
		// irrelevant here; it depends only on isPro.
		if (Selnovik.getRegInfo().isPro()) {
			mnuFile.add(mitProfessionalBookPDF);
		}

		s = new JPopupMenu.Separator();
		s.setName("file_sep2");
		mnuFile.add(s);

		if (Permissions.isExportAllowed()) {
			mnuFile.add(mitExport);
		}
		if (Permissions.isPublishAllowed()) {
			mnuFile.add(mitPublish);
		}

		// The book key and properties items are added without any permission check.
		mnuFile.add(mitCreateBookKey);

		mnuFile.add(mitProperties);

		// Insert the most recent open books of the active user
		insertRecentOpenBooks();

		// On Mac the final separator and the Exit item are left out, so the recent books, if any,
		// end the menu.
		if (!Platform.isMac()) {
			s = new JPopupMenu.Separator();
			s.setName("file_sep3");
			mnuFile.add(s);

			mnuFile.add(mitExit);
		}
	}

	/**
	 * All seven menus are built first. Edit, Insert, Format and Tools are placed on the bar only
	 * when book editing is allowed. Accelerators are set last, after every item exists.
	 */
	protected void buildMenuBar() {

		buildFileMenu();
		buildEditMenu();
		buildViewMenu();
		buildInsertMenu();
		buildFormatMenu();
		buildToolsMenu();
		buildHelpMenu();

		add(mnuFile);
		if (Permissions.isBookEditingAllowed()) {
			add(mnuEdit);
		}
		add(mnuView);
		if (Permissions.isBookEditingAllowed()) {
			add(mnuInsert);
			add(mnuFormat);
		}
		if (Permissions.isBookEditingAllowed()) {
			add(mnuTools);
		}
		add(mnuHelp);

		setAccelerators();
	}

	private void buildHelpMenu() {
		// The text is set directly rather than through localization. Clicking the item throws a
		// RuntimeException on purpose, to exercise the error reporter.
		mitErrorCheck.setText("Test Error Reporter");
		mitErrorCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				throw new RuntimeException("Testing Error Reporter");
			}
		});

		mnuHelp.add(mitHelp);
		mnuHelp.add(mitCommentFrom);
		mnuHelp.add(mitOnWeb);
		mnuHelp.add(mitRegister);
		// Applies the current registration state straight away, so the Register item starts hidden
		// if the program is already registered.
		refreshRegisterAndUpgrade();

		if (Boolean.valueOf(System.getProperty(ERROR_CHECK))) {
			mnuHelp.add(mitErrorCheck);
		}

		JPopupMenu.Separator s = new JPopupMenu.Separator();
		s.setName("help_sep2");
		mnuHelp.add(s);

		mnuHelp.add(mitAbout);
	}

	private void buildToolsMenu() {
		// Tools stays empty unless book editing is allowed, which matches buildMenuBar leaving the
		// menu off the bar in that case.
		if (Permissions.isBookEditingAllowed()) {
			mnuTools.add(mitImageEditor);

			JSeparator s = new JPopupMenu.Separator();
			s.setName("tools_sep2");
			mnuTools.add(s);
			mnuTools.add(mitKeyChain);
			mnuTools.add(mitCreateContentkey);
			mnuTools.add(mitAddUser);
		}
	}

	private void buildFormatMenu() {
		mnuFormat.add(mitFont);
		mnuFormat.add(mitParagraph);
		mnuFormat.add(mnuMotif);
		mnuFormat.add(mnuBookMotif);

		// Sets the enabled state of the background and bullets items. Neither is added to the
		// Format menu here.
		mnuBackground.setEnabled(true);
		mitBulletsAndNumbering.setEnabled(false);

		JPopupMenu.Separator s = new JPopupMenu.Separator();
		s.setName("format_sep1");
		mnuFormat.add(s);

		mnuGroup.add(mitGroup);
		mnuGroup.add(mitUngroup);
		mnuFormat.add(mnuGroup);

		mnuOrder.add(mitBringToFront);
		mnuOrder.add(mitBringForward);
		mnuOrder.add(mitSendBackward);
		mnuOrder.add(mitSendToBack);
		mnuFormat.add(mnuOrder);

		mnuFormat.add(mitAutoReplaceQuotes);

		// The motif items are appended to submenus that were already placed in the Format menu
		// above.
		initAvailableMotifs();
	}

	private void buildInsertMenu() {
		mitIdea.setIcon(null);
		mitIdea.setToolTipText(null);
		mitTextBox.setIcon(null);
		mitTextBox.setToolTipText(null);
		mitPictureBox.setIcon(null);
		mitPictureBox.setToolTipText(null);
		mitAudioClip.setIcon(null);
		mitAudioClip.setToolTipText(null);
		mitVideoClip.setIcon(null);
		mitVideoClip.setToolTipText(null);
		// The keyword and web link items get their text from LocaleBundle keys, replacing the text
		// that came from their actions.
		mitKeyword.setText(LocaleBundle.loadText("mit.Editor.Insert.Keyword"));
		mitWebLink.setText(LocaleBundle.loadText("mit.Editor.Insert.WebLink"));
		mitKeyword.setToolTipText(null);
		mitWebLink.setToolTipText(null);

		mnuInsert.add(mitPage);
		mnuInsert.add(mitPages);

		JPopupMenu.Separator s1 = new JPopupMenu.Separator();
		s1.setName("insert_sep1");
		mnuInsert.add(s1);

		// Object creation permission gates the object items. Ideas also need their own permission,
		// and audio and video appear only when Selnovik.enableMedia() is true.
		if (Permissions.isObjectCreationAllowed()) {
			if (Permissions.isIdeaCreationAllowed()) {
				mnuInsert.add(mitIdea);
			}
			mnuInsert.add(mitTextBox);
			mnuInsert.add(mitTextFile);
			mnuInsert.add(mitPictureBox);
			if (Selnovik.enableMedia()) {
				mnuInsert.add(mitAudioClip);
				mnuInsert.add(mitVideoClip);
			}
		}

		// The keyword and web link items are added in a disabled state.
		if (Permissions.isTextItemCreationAllowed()) {
			mnuInsert.add(mitKeyword);
			mitKeyword.setEnabled(false);
			mnuInsert.add(mitWebLink);
			mitWebLink.setEnabled(false);
		}

		JSeparator s2 = new JPopupMenu.Separator();
		s2.setName("insert_sep2");
		mnuInsert.add(s2);
		mnuInsert.add(mitPageNumbers);
		if (Permissions.isStudyGuideCreationAllowed()) {
			mnuInsert.add(getInsertStudyguide());
			// The study link item is created inline and kept in no field, so it cannot be reached
			// through a getter.
			mnuInsert.add(WidgetManager.getMenuItem(editor.getActionManager().getStudyLink()));
		}
	}

	private void buildViewMenu() {
		// Pattern view and its separator need both the pattern view permission and book editing
		// permission.
		if (Permissions.isPatternViewAllowed() && Permissions.isBookEditingAllowed()) {
			mnuView.add(mitPatternView);
			JPopupMenu.Separator s1 = new JPopupMenu.Separator();
			s1.setName("view_sep1");
			mnuView.add(s1);
		}

		mnuView.add(mitOutlineEditor);
		mnuView.add(mitKeywords);
		mnuView.add(mitWebLinks);

		JPopupMenu.Separator s2 = new JPopupMenu.Separator();
		s2.setName("view_sep2");
		mnuView.add(s2);

		mnuView.add(mitRuler);
		// Ruler starts unselected at build time.
		mitRuler.setSelected(false);
		mnuView.add(mitMargins);
		mnuView.add(mitBoundariesView);
		mnuView.add(mitIdeasView);
		mnuView.add(getToggleStudyguide());

		if (Permissions.isBookEditingAllowed()) {
			mnuView.add(mnuToolbars);
			mnuToolbars.add(mitStandard);
			mnuToolbars.add(mitFormatting);
			mnuToolbars.add(mitDrawing);
		}

		JPopupMenu.Separator s3 = new JPopupMenu.Separator();
		s3.setName("view_sep3");
		mnuView.add(s3);

		mnuView.add(mitFitToScreenZoom);
		// Boundaries view starts selected.
		mitBoundariesView.setSelected(true);

		if (Selnovik.isFullScreenEnabled()) {
			mnuView.add(mitFullScreen);
		}

		// One listener instance handles both render items. The quality item is selected and
		// Selnovik.setImageRenderFast(false) is called, so the global flag matches the check state
		// at start.
		ImageRenderQualityListener lst = new ImageRenderQualityListener(editor);

		mnuView.add(mnuImageRender);
		mnuImageRender.add(mitImageFast);
		mnuImageRender.add(mitImageQuality);
		mitImageQuality.setSelected(true);
		Selnovik.setImageRenderFast(false);
		mitImageFast.addActionListener(lst);
		mitImageQuality.addActionListener(lst);

		mnuView.add(getMitShowBleed());
		mnuView.add(getMitEntireCover());

	}

	private void buildEditMenu() {

		// Icons and tooltips are stripped as in the File menu. Repeat, Cut, Copy and Empty
		// Textboxes start disabled.
		mitUndo.setIcon(null);
		mitUndo.setToolTipText(null);
		mitRedo.setIcon(null);
		mitRedo.setToolTipText(null);

		mitRepeat.setEnabled(false);

		mitCut.setEnabled(false);
		mitCut.setIcon(null);
		mitCut.setToolTipText(null);
		mitCopy.setEnabled(false);
		mitCopy.setIcon(null);
		mitCopy.setToolTipText(null);
		mitPaste.setIcon(null);
		mitPaste.setToolTipText(null);

		mitDelete.setToolTipText(null);

		mitSelectAll.setToolTipText(null);

		mitEmptyTextboxes.setEnabled(false);

		mnuEdit.add(mitUndo);
		mnuEdit.add(mitRedo);

		JPopupMenu.Separator s = new JPopupMenu.Separator();
		s.setName("edit_sep1");
		mnuEdit.add(s);

		// Cut, copy and paste
		mnuEdit.add(mitCut);
		mnuEdit.add(mitCopy);
		mnuEdit.add(mitPaste);

		s = new JPopupMenu.Separator();
		s.setName("edit_sep2");
		mnuEdit.add(s);

		// Delete stuff
		mnuEdit.add(mitDelete);
		mnuEdit.add(mitDelPage);
		mnuEdit.add(mitDelPages);
		mnuEdit.add(mitEmptyTextboxes);
		mnuEdit.add(mitSelectAll);

		s = new JPopupMenu.Separator();
		s.setName("edit_sep3");
		mnuEdit.add(s);

		// Search options
		mnuEdit.add(mitFind);
		mnuEdit.add(mitReplace);

		s = new JPopupMenu.Separator();
		s.setName("edit_sep4");
		mnuEdit.add(s);

		mnuEdit.add(mitLink);
		mnuEdit.add(mitUnlink);

		if (Permissions.isObjectCreationAllowed()) {
			mnuEdit.add(mitAutofill);
		}

		s = new JPopupMenu.Separator();
		s.setName("edit_sep5");
		mnuEdit.add(s);

		// Properties
		mnuEdit.add(mitPageNumberProperties);
		mnuEdit.add(mitObjectLayout);
		mnuEdit.add(mitObjectProperties);
		// Disables the underlying object-properties and layout actions themselves rather than the
		// menu items.
		editor.getActionManager().getObjectPropertiesAction().setEnabled(false);
		editor.getActionManager().getThingyLayoutAction().setEnabled(false);

		// The Options item and its separator are added only when book editing is allowed.
		if (Permissions.isBookEditingAllowed()) {
			s = new JPopupMenu.Separator();
			s.setName("edit_sep6");
			mnuEdit.add(s);
			
			// Options
			mnuEdit.add(mitOptions);
		}
	}

	public void refreshRegisterAndUpgrade() {
		RegistrationInfo ri = Selnovik.getRegInfo();
		// The Register item is shown only while the program is unregistered. This method is public
		// so it can be called again after the registration state changes.
		mitRegister.setVisible(!ri.isRegistered());
	}

	private void setAccelerators() {
		// Only four items get accelerators here, read from LocaleBundle. Repeat uses the key
		// stored for Redo.
		setAccelerator(mitNew, "mit.Editor.File.New");
		setAccelerator(mitClose, "mit.Editor.File.Close");
		setAccelerator(mitOpenCatalog, "mit.Editor.File.OpenLibraryBrowser");
		setAccelerator(mitRepeat, "mit.Editor.Edit.Redo");
	}

	// Getter methods for the menus

	public JMenu getFileMenu() {
		return mnuFile;
	}

	public JMenu getEditMenu() {
		return mnuEdit;
	}

	public JMenu getViewMenu() {
		return mnuView;
	}

	public JMenu getInsertMenu() {
		return mnuInsert;
	}

	public JMenu getFormatMenu() {
		return mnuFormat;
	}

	public JMenu getToolsMenu() {
		return mnuTools;
	}

	public JMenu getSelnovikHelpMenu() {
		return mnuHelp;
	}

	private static void setAccelerator(JMenuItem menuitem, String key) {
		// On Mac no accelerator is set through this method.
		if (!Platform.isMac()) {
			menuitem.setAccelerator(LocaleBundle.getAccelerator(key));
		}
	}

	// Getter methods for the menu items

	public JMenuItem getNewMenuItem() {
		return mitNew;
	}

	public JMenuItem getOpenCatalogMenuItem() {
		return mitOpenCatalog;
	}

	public JMenuItem getCloseMenuItem() {
		return mitClose;
	}

	public JMenuItem getBookResizeMenuItem() {
		return mitBookResize;
	}

	public JMenuItem getBookMarginsMenuItem() {
		return mitBookMargins;
	}

	public JMenuItem getExportMenuItem() {
		return mitExport;
	}

	public JMenuItem getUndoMenuItem() {
		return mitUndo;
	}

	public JMenuItem getRedoMenuItem() {
		return mitRedo;
	}

	public JMenuItem getDeletePageMenuItem() {
		return mitDelPage;
	}

	public JMenuItem getDeletePagesMenuItem() {
		return mitDelPages;
	}

	public JCheckBoxMenuItem getBoundariesViewMenuItem() {
		return mitBoundariesView;
	}

	public JCheckBoxMenuItem getIdeasViewMenuItem() {
		return mitIdeasView;
	}

	public JCheckBoxMenuItem getPatternViewMenuItem() {
		return mitPatternView;
	}

	public JCheckBoxMenuItem getOutlineEditorMenuItem() {
		return mitOutlineEditor;
	}

	public JCheckBoxMenuItem getKeywordsMenuItem() {
		return mitKeywords;
	}

	public JCheckBoxMenuItem getWebLinksMenuItem() {
		return mitWebLinks;
	}

	public JCheckBoxMenuItem getRulerMenuItem() {
		return mitRuler;
	}

	public JCheckBoxMenuItem getMarginsMenuItem() {
		return mitMargins;
	}

	public JMenuItem getPageFromTemplateMenuItem() {
		return mitPageFromTemplate;
	}

	public JMenuItem getFontMenuItem() {
		return mitFont;
	}

	public JMenu getBackgroundMenuItem() {
		return mnuBackground;
	}

	public JMenuItem getHelpMenuItem() {
		return mitHelp;
	}

	public JMenu getMenuOrder() {
		return mnuOrder;
	}

	public JMenu getMenuMotif() {
		return mnuMotif;
	}

	public JMenu getMenuBookMotif() {
		return mnuBookMotif;
	}

	// builds the default and book motif menus from the available motifs
	protected void initAvailableMotifs() {

		// The order of this array fixes the item index of each motif in both submenus, and the
		// later index-based loops depend on it.
		String[] names = MotifDecoration.getMotifNames();

		for (String name : names) {
			String motifName = LocaleBundle.loadText("mit.Editor.Format.Motif." + name);
			JMenuItem mi = new JCheckBoxMenuItem(motifName);
			// The items are named Default_ or Book_ followed by the localized motif name.
			mi.setName("Default_" + motifName);
			JMenuItem miBook = new JCheckBoxMenuItem(motifName);
			miBook.setName("Book_" + motifName);

			mnuMotif.add(mi);
			mnuBookMotif.add(miBook);

			// Each item's background is set to the colour of its motif.
			mi.setBackground(MotifDecoration.getMotifColor(name));
			miBook.setBackground(MotifDecoration.getMotifColor(name));
		}

		// create at bottom of pattern list to delete a pattern motif in the
		// book
		JMenuItem miBook = new JCheckBoxMenuItem(LocaleBundle.loadText("mit.Editor.Format.Motif"));
		// Extra last item of the book menu. updateBookMotifMenu selects it when the book motif
		// name is null.
		miBook.setName("Default_Motif");
		mnuBookMotif.add(miBook);

		// add actionlisteners to the menu objects
		ActionListener lst = new MotifActionListener(names, editor, this);
		// A single MotifActionListener, given the names, the editor and this menu bar, serves
		// every motif item.
		miBook.addActionListener(lst);
		// Assumes items 0 to n-1 of both submenus are the motif items just added, in names order.
		for (int i = 0; i < names.length; i++) {
			JMenuItem miChild = mnuMotif.getItem(i);
			JMenuItem miBookChild = mnuBookMotif.getItem(i);
			miChild.addActionListener(lst);
			miChild.setSelected(false);
			// In the default menu only the default motif is checked; in the book menu only the
			// current motif is checked.
			if (names[i].equals(MotifDecoration.getDefaultMotifName())) {
				miChild.setSelected(true);
			}
			miBookChild.addActionListener(lst);
			miBookChild.setSelected(false);
			if (names[i].equals(MotifDecoration.getMotifName())) {
				miBookChild.setSelected(true);
			}
		}
	}

	/**
	 * Reaches the menu through editor.getEditorMenuBar(). It clears every motif check and then
	 * checks the one matching the given name. With names A, B, C and "B", only index 1 ends up
	 * checked; an unknown or null name leaves none checked.
	 */
	public void updateMotifMenu(String newMotifName) {
		JMenu menuMotif = editor.getEditorMenuBar().getMenuMotif();
		String[] list = MotifDecoration.getMotifNames();
		for (int i = 0; i < list.length; i++) {
			JMenuItem miChild = menuMotif.getItem(i);
			miChild.setSelected(false);
			if (list[i].equals(newMotifName)) {
				miChild.setSelected(true);
			}
		}
	}

	/**
	 * Works like updateMotifMenu on the book menu, and also handles the extra final item.
	 */
	public void updateBookMotifMenu(String newMotifName) {
		JMenu menuBookMotif = editor.getEditorMenuBar().getMenuBookMotif();
		String[] list = MotifDecoration.getMotifNames();
		for (int i = 0; i < list.length; i++) {
			JMenuItem miChild = menuBookMotif.getItem(i);
			miChild.setSelected(false);
			if (list[i].equals(newMotifName)) {
				miChild.setSelected(true);
			}
		}
		// The last item is the one named Default_Motif. It is checked only when newMotifName is
		// null.
		JMenuItem miChild = menuBookMotif.getItem(menuBookMotif.getItemCount() - 1);
		miChild.setSelected(false);
		if (newMotifName == null) {
			miChild.setSelected(true);
		}
	}

	public JMenuItem getRegisterMenuItem() {
		return mitRegister;
	}

	public JMenuItem getDeleteMenuItem() {
		return mitDelete;
	}

	public JMenu getImageRenderMenu() {
		return mnuImageRender;
	}

	public JMenuItem getImageFastMenuItem() {
		return mitImageFast;
	}

	/**
	 * With stored data, each check item takes the visibility stored under its id; ids that match
	 * none of the three are ignored. The toolbars are then shown or hidden to match. With no data,
	 * all three are checked but the toolbars themselves are left as they are.
	 */
	public void loadToolbars() {
		List<ToolbarData> toolbars = editor.getCustomizeStore().getToolbars();
		if (toolbars.size() > 0) {
			for (ToolbarData data : toolbars) {
				if (data.getId().equals(CustomizeStore.STANDARD_TOOLBAR.getId())) {
					mitStandard.setSelected(data.isVisible());
				} else if (data.getId().equals(CustomizeStore.FORMATTING_TOOLBAR.getId())) {
					mitFormatting.setSelected(data.isVisible());
				} else if (data.getId().equals(CustomizeStore.DRAWING_TOOLBAR.getId())) {
					mitDrawing.setSelected(data.isVisible());
				}
			}
			editor.getStandardToolBar().setVisible(mitStandard.isSelected());
			editor.getFormattingToolBar().setVisible(mitFormatting.isSelected());
			editor.getDrawingToolBar().setVisible(mitDrawing.isSelected());
		} else {
			mitStandard.setSelected(true);
			mitDrawing.setSelected(true);
			mitFormatting.setSelected(true);
		}
	}

	/**
	 * First applies the three check states to the toolbars, then records them in the customize
	 * store and saves it.
	 */
	public void handleToolbars() {
		editor.getStandardToolBar().setVisible(mitStandard.isSelected());
		editor.getFormattingToolBar().setVisible(mitFormatting.isSelected());
		editor.getDrawingToolBar().setVisible(mitDrawing.isSelected());

		// create the default toolbar data if none are stored yet
		List<ToolbarData> toolbars = editor.getCustomizeStore().getToolbars();
		// With nothing stored yet, the list is seeded with clones of four defaults, including the
		// THINGY toolbar, which has no menu item. Each clone is added to the list and registered
		// through addContainer.
		if (toolbars.isEmpty()) {
			try {
				ToolbarData data = (ToolbarData) CustomizeStore.STANDARD_TOOLBAR.clone();
				toolbars.add(data);
				editor.getCustomizeStore().addContainer(data);

				data = (ToolbarData) CustomizeStore.DRAWING_TOOLBAR.clone();
				toolbars.add(data);
				editor.getCustomizeStore().addContainer(data);

				data = (ToolbarData) CustomizeStore.FORMATTING_TOOLBAR.clone();
				toolbars.add(data);
				editor.getCustomizeStore().addContainer(data);

				data = (ToolbarData) CustomizeStore.THINGY_TOOLBAR.clone();
				toolbars.add(data);
				editor.getCustomizeStore().addContainer(data);
			} catch (CloneNotSupportedException e) {
				// If cloning fails, the error is logged and the rest of the seeding is skipped.
				// The method still updates whatever entries are in the list and saves.
				Logger.getLogger(this.getClass()).error("", e);
			}
		}

		// Copies the check states into the matching entries by id. Entries with any other id, such
		// as THINGY, keep their stored visibility.
		for (ToolbarData data : toolbars) {
			if (data.getId().equals(CustomizeStore.STANDARD_TOOLBAR.getId())) {
				data.setVisible(mitStandard.isSelected());
			} else if (data.getId().equals(CustomizeStore.FORMATTING_TOOLBAR.getId())) {
				data.setVisible(mitFormatting.isSelected());
			} else if (data.getId().equals(CustomizeStore.DRAWING_TOOLBAR.getId())) {
				data.setVisible(mitDrawing.isSelected());
			}
		}
		// The values 0 and 1 differ, so the property change actually fires; Swing suppresses an
		// event whose old and new int values are equal.
		editor.getRootPane().getLayeredPane().firePropertyChange("logo", 0, 1);
		// The store is marked changed before store() is called.
		editor.getCustomizeStore().setChanged(true);
		editor.getCustomizeStore().store();
	}

	public JMenuItem getInsertStudyguide() {
		return mitInsertStudyguide;
	}

	public JCheckBoxMenuItem getToggleStudyguide() {
		return mitToggleStudyguide;
	}

	public JMenuItem getSaveAs() {
		return mitSaveAs;
	}

	public JMenuItem getSaveAsDraft() {
		return mitSaveAsDraft;
	}

	public JMenu getMnuGroup() {
		return mnuGroup;
	}

	public JCheckBoxMenuItem getMitEntireCover() {
		return mitEntireCover;
	}

	/**
	 * Replaces only the field. The menu keeps the item added in buildViewMenu, while the getter
	 * returns the new one.
	 */
	public void setMitEntireCover(JCheckBoxMenuItem mitEntireCover) {
		this.mitEntireCover = mitEntireCover;
	}

	public JCheckBoxMenuItem getMitShowBleed() {
		return mitShowBleed;
	}

	/**
	 * Replaces only the field, just like setMitEntireCover.
	 */
	public void setMitShowBleed(JCheckBoxMenuItem mitShowBleed) {
		this.mitShowBleed = mitShowBleed;
	}
}
