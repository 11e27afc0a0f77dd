/*
 * Creates the library browser's actions once, each bound to the browser, the editor or both, and
 * hands them out through getters. The help action is a shared instance from HelpAction rather than
 * one made here. The constructor enables only import, exit and help, so these can be used whatever
 * the browser is showing; the other actions keep the enabled state they are built with. Most
 * getters are package-private, with exit, new book and create-book-key open to other packages.
 */
package sb.ui.lb;

import sb.ui.action.CreateBookKeyAction;
import sb.ui.action.HelpAction;
import sb.ui.action.NewBookAction;
import sb.ui.editor.Editor;

/**
 * Holds the actions used by the library browser.
 */
public class ActionManager {
	/**
	 * The shared HelpAction instance, so the enable call below applies to that shared object and
	 * not just to this manager.
	 */
	private final HelpAction helpAction = HelpAction.getInstance();

	private final ImportAction importAction;
	private final ExportAction exportAction;
	private final ExitAction exitAction;
	private final PropertiesAction propAction;
	private final DeleteBookAction delAction;
	private final SearchAction searchAction;
	private final ForwardAction forwardAction;
	private final BackAction backAction;
	private final PrintAction printAction;
	private final OpenBookAction openAction;
	
	private final NewBookAction newBookAction;
	private final CreateBookKeyAction createBookKeyAction;

	/**
	 * Package-private, so only classes in this package can build the manager; each action is made
	 * once here and the same object is returned by its getter on every call.
	 */
	ActionManager(Editor editor, LibraryBrowser browser) {
		importAction = new ImportAction(browser);
		exportAction = new ExportAction(browser);
		exitAction = new ExitAction(browser);

		propAction = new PropertiesAction(browser, editor);
		delAction = new DeleteBookAction(browser);
		searchAction = new SearchAction(browser);
		forwardAction = new ForwardAction(browser);
		backAction = new BackAction(browser);
		printAction = new PrintAction(editor, browser);
		openAction = new OpenBookAction(browser);
		
		newBookAction = new NewBookAction(editor);
		createBookKeyAction = new CreateBookKeyAction(editor, browser);

		// accessible in all states...
		importAction.setEnabled(true);
		exitAction.setEnabled(true);
		helpAction.setEnabled(true);
	}

	HelpAction getHelpAction() {
		return helpAction;
	}

	ImportAction getImportAction() {
		return importAction;
	}

	ExportAction getExportAction() {
		return exportAction;
	}

	public ExitAction getExitAction() {
		return exitAction;
	}

	PropertiesAction getPropAction() {
		return propAction;
	}

	DeleteBookAction getDeleteAction() {
		return delAction;
	}

	SearchAction getSearchAction() {
		return searchAction;
	}

	ForwardAction getForwardAction() {
		return forwardAction;
	}

	BackAction getBackAction() {
		return backAction;
	}

	PrintAction getPrintAction() {
		return printAction;
	}

	OpenBookAction getOpenAction() {
		return openAction;
	}

	public NewBookAction getNewBookAction() {
		return newBookAction;
	}

	public CreateBookKeyAction getCreateBookKeyAction() {
		return createBookKeyAction;
	}
}
