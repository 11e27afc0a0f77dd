/*
 * The library window: a file menu and a toolbar bound to the actions held by the ActionManager, a
 * tab pane with the browse tab, and the ResultPane table beside it. Result lists come from Search
 * inside a DaoManager transaction and go to the ResultPaneModel. A new browse or search goes
 * through refresh(List), which records it in History. Back and Forward replay a recorded list
 * through load(). updateActions must run after each change of selection or history to keep the
 * actions enabled correctly. Open, import and delete are announced to the registered
 * LibraryBrowserListeners.
 */
package sb.ui.lb;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

import sb.biz.search.Search;
import sb.biz.search.SearchImpl;
import sb.dao.DaoManager;
import sb.datatransfer.SefTransferHandler;
import sb.model.BookMetadata;
import sb.model.Selnovik;
import sb.ui.editor.Editor;
import sb.util.LocaleManager;
import sb.util.ProgressIndicator;
import sb.util.bundle.LocaleBundle;
import sb.widget.SFrame;
import sb.widget.WidgetManager;

/**
 * The window where the user browses the stored books by title, topic, collection and language,
 * searches them by title, and opens, imports, exports, prints and deletes them.
 */
public class LibraryBrowser extends SFrame {
    private final Editor editor;
    /**
     * Listeners are called in the order they were added; no method here removes them.
     */
    private final List<LibraryBrowserListener> listeners = new LinkedList<LibraryBrowserListener>();
    /**
     * One Search kept for the window's whole life, so refresh(true) can rerun its last browse or
     * search.
     */
    private final Search search = new SearchImpl();
    private final History history = new History();
    private final ResultPane resultPane;
    private final ActionManager actionManager;
    private final JTextField txtSearch = WidgetManager.getTextField();
    private final JTabbedPane tabs = WidgetManager.getTabbedPane();
    /** Built on first display, as it reads the library. */
    private BrowseTab browseTab;
    private ProgressIndicator progressIndicator;

    public LibraryBrowser(Editor editor) {
        super(LocaleManager.getLocale(), "sb.ui.LibraryBrowser.Title");
        this.editor = editor;
        // The result pane is created before the action manager, but its listeners reach the action
        // manager only later, on user events.
        resultPane = new ResultPane(this);
        actionManager = new ActionManager(editor, this);

        // The title-bar close button is routed to the exit action, so the columns get saved and
        // the window is only hidden.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                actionManager.getExitAction().actionPerformed(null);
            }
        });
        // initGUI needs actionManager and resultPane already set. updateActions runs last so the
        // actions start out matching an empty selection and an empty history, which disables all
        // of them.
        initGUI();
        installDefaultActions();
        updateActions();
    }

    private void initGUI() {
        JMenuBar menuBar = new JMenuBar();
        JMenu mnuFile = WidgetManager.getMenu("mnu.LibraryBrowser.File");
        mnuFile.add(WidgetManager.getMenuItem(actionManager.getNewBookAction()));
        mnuFile.add(WidgetManager.getMenuItem(actionManager.getOpenAction()));
        mnuFile.addSeparator();
        mnuFile.add(WidgetManager.getMenuItem(actionManager.getImportAction()));
        mnuFile.add(WidgetManager.getMenuItem(actionManager.getExportAction()));
        mnuFile.add(WidgetManager.getMenuItem(actionManager.getDeleteAction()));
        mnuFile.add(WidgetManager.getMenuItem(actionManager.getPrintAction()));
        mnuFile.add(WidgetManager.getMenuItem(actionManager.getPropAction()));
        mnuFile.add(WidgetManager.getMenuItem(actionManager.getCreateBookKeyAction()));
        mnuFile.addSeparator();
        mnuFile.add(WidgetManager.getMenuItem(actionManager.getExitAction()));
        menuBar.add(mnuFile);
        JMenu mnuHelp = WidgetManager.getMenu("mnu.LibraryBrowser.Help");
        mnuHelp.add(WidgetManager.getMenuItem(actionManager.getHelpAction()));
        menuBar.add(mnuHelp);
        setJMenuBar(menuBar);

        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.add(WidgetManager.getToolbarButton(actionManager.getBackAction()));
        toolBar.add(WidgetManager.getToolbarButton(actionManager.getForwardAction()));
        toolBar.addSeparator();
        toolBar.add(WidgetManager.getToolbarButton(actionManager.getOpenAction()));
        toolBar.add(WidgetManager.getToolbarButton(actionManager.getImportAction()));
        toolBar.add(WidgetManager.getToolbarButton(actionManager.getExportAction()));
        toolBar.add(WidgetManager.getToolbarButton(actionManager.getDeleteAction()));
        toolBar.add(WidgetManager.getToolbarButton(actionManager.getPrintAction()));
        toolBar.add(WidgetManager.getToolbarButton(actionManager.getPropAction()));
        toolBar.addSeparator();
        // The search field prefers 200 pixels and is capped at 250, so the toolbar cannot stretch
        // it across the whole width.
        txtSearch.setMaximumSize(new Dimension(250, txtSearch.getPreferredSize().height));
        txtSearch.setPreferredSize(new Dimension(200, txtSearch.getPreferredSize().height));
        // Pressing Enter in the field fires the same search action as the button.
        txtSearch.addActionListener(actionManager.getSearchAction());
        toolBar.add(txtSearch);
        JButton btnSearch = WidgetManager.getButton(actionManager.getSearchAction());
        toolBar.add(btnSearch);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabs, resultPane);
        split.setDividerLocation(200);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(toolBar, BorderLayout.NORTH);
        getContentPane().add(split, BorderLayout.CENTER);

        // The content pane and the result table share one transfer handler, so transfers onto
        // either are handled alike.
        SefTransferHandler transferHandler = new SefTransferHandler(this);
        ((JComponent) getContentPane()).setTransferHandler(transferHandler);
        resultPane.getTable().setTransferHandler(transferHandler);
    }

    /**
     * Shows the browser with every stored book listed.
     */
    public void display() {
        // The first display builds the browse tab, sets the window size and applies the user's
        // column settings. Later displays only reload and reset the tab's lists, so a size the
        // user chose is kept.
        if (browseTab == null) {
            browseTab = new BrowseTab(this);
            tabs.addTab(LocaleBundle.getText("sb.ui.LibraryBrowser.browse"), browseTab);
            setSize(800, 550);
            refreshColumns();
        } else {
            browseTab.refresh();
            browseTab.resetAllLists();
        }
        boolean started = DaoManager.startTransaction();
        // Each display reruns browseAll and passes the result to refresh(List), so every display
        // adds a history entry.
        List<String> bookCodes = search.browseAll();
        DaoManager.commitTransaction(started);
        resultPane.getResultPaneModel().refresh(bookCodes);
        setVisible(true);
        toFront();
    }

    /**
     * Reloads the browse lists; with research the last browse or search is also run again.
     */
    public void refresh(boolean research) {
        // browseTab is null until the first display; before then only the search rerun and the
        // action update happen.
        if (browseTab != null) {
            browseTab.refresh();
        }
        if (research) {
            boolean started = DaoManager.startTransaction();
            List<String> bookCodes = search.refresh();
            DaoManager.commitTransaction(started);
            // load() rather than refresh(), so the rerun result replaces the view without adding a
            // history entry.
            resultPane.getResultPaneModel().load(bookCodes);
        }
        updateActions();
    }

    public void refreshColumns() {
        resultPane.refreshColumns();
    }

    /**
     * Enables the actions that fit the selected books and the history.
     */
    void updateActions() {
        // For example, two selected rows enable open, export and delete, but disable print and
        // properties, which need exactly one book.
        int selected = resultPane.getSelectedBookCodes().size();
        actionManager.getOpenAction().setEnabled(selected > 0);
        actionManager.getExportAction().setEnabled(selected > 0);
        actionManager.getDeleteAction().setEnabled(selected > 0);
        actionManager.getPrintAction().setEnabled(selected == 1);
        actionManager.getPropAction().setEnabled(selected == 1);
        actionManager.getBackAction().setEnabled(history.canGoBack());
        actionManager.getForwardAction().setEnabled(history.canGoForward());
    }

    public void importSEF(List<File> sefFiles) {
        new LBImportTask(this, sefFiles, getProgressIndicator()).start();
    }

    public void addListener(LibraryBrowserListener listener) {
        listeners.add(listener);
    }

    void fireBooksOpened(Collection<String> bookCodes) {
        for (LibraryBrowserListener listener : listeners) {
            listener.booksOpened(bookCodes);
        }
    }

    public void fireBooksImported(Collection<String> bookCodes) {
        for (LibraryBrowserListener listener : listeners) {
            listener.booksImported(bookCodes);
        }
    }

    public void fireBooksDeleted(Collection<String> bookCodes) {
        for (LibraryBrowserListener listener : listeners) {
            listener.booksDeleted(bookCodes);
        }
    }

    /**
     * @return the metadata of the selected books, read from the library
     */
    public Collection<BookMetadata> getSelectedBookMetadatas() {
        Collection<BookMetadata> metadatas = new ArrayList<BookMetadata>();
        // One transaction covers every lookup. The metadata comes back in the order of
        // getSelectedBookCodes, which is table order.
        boolean started = DaoManager.startTransaction();
        for (String bookCode : resultPane.getSelectedBookCodes()) {
            metadatas.add(DaoManager.getBookMetadataDao().findByBookCode(bookCode));
        }
        DaoManager.commitTransaction(started);
        return metadatas;
    }

    /**
     * @return the book as open in the editor, or null when it is not open
     */
    public Selnovik getOpenedBook(String bookCode) {
        return editor.getOpenBook(bookCode);
    }

    public ProgressIndicator getProgressIndicator() {
        // Created on first use, then reused by every task the browser starts.
        if (progressIndicator == null) {
            progressIndicator = new ProgressIndicator(this);
        }
        return progressIndicator;
    }

    public ResultPane getResultPane() {
        return resultPane;
    }

    public ActionManager getActionManager() {
        return actionManager;
    }

    Search getSearch() {
        return search;
    }

    History getHistory() {
        return history;
    }

    String getSearchText() {
        // Trimmed, so a field holding only spaces counts as empty and SearchAction lists all
        // books.
        return txtSearch.getText().trim();
    }

    /**
     * The result lists shown so far, for going back and forward among them.
     */
    static class History {
        /**
         * entries holds copies of the shown lists. current indexes the list on screen and is -1
         * while entries is empty.
         */
        private final List<List<String>> entries = new ArrayList<List<String>>();
        private int current = -1;

        /** Adds a list after the current one, dropping the lists that were ahead of it. */
        void add(List<String> bookCodes) {
            // Example: with entries A, B, C and current 0 after going back twice, adding D removes
            // C and then B, leaving A, D with current 1.
            while (entries.size() > current + 1) {
                entries.remove(entries.size() - 1);
            }
            // A copy, so later changes to the caller's list cannot alter the history.
            entries.add(new ArrayList<String>(bookCodes));
            current++;
        }

        boolean canGoBack() {
            // A single entry has current 0, so there is nothing to go back to.
            return current > 0;
        }

        boolean canGoForward() {
            // When empty, current is -1 and size()-1 is -1, so this is false.
            return current < entries.size() - 1;
        }

        List<String> back() {
            // Callers check canGoBack() first; the index moves before the lookup.
            return entries.get(--current);
        }

        List<String> forward() {
            return entries.get(++current);
        }

        void clear() {
            // Restores the empty state, in which both canGoBack() and canGoForward() are false.
            entries.clear();
            current = -1;
        }
    }
}
