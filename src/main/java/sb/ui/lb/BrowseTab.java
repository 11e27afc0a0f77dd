/*
 * Builds a stacked browse panel of four sections (title, topic, collection, language), each a
 * button above a scrolled list, with one section expanded at a time. Clicking a button calls
 * setActivePanel, which reloads that section's list through fetchPanelItems and the load methods,
 * shows its list, bolds its button and gives it the spare height. Clicking a list item, or
 * releasing an arrow key on a list with a selection, calls browse with the list's name. browse
 * maps that name and the item to a Search query inside a DAO transaction and passes the book codes
 * to the browser's result pane. All listeners share the panels array and curPanel, and every
 * method relies on each panel holding its button as child 0 and its scroll pane as child 1.
 */
package sb.ui.lb;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import sb.biz.search.MatchType;
import sb.biz.search.Search;
import sb.dao.DaoManager;
import sb.dao.Initializer;
import sb.model.BookMetadata;
import sb.model.LanguageInfo;
import sb.util.bundle.LocaleBundle;
import sb.widget.WidgetManager;

class BrowseTab extends JPanel {
    /**
     * Indices into panels and the local tabs array. fetchPanelItems tests TITLE_IDX by name but 1,
     * 2 and 3 as literals, so these values must stay in step with it.
     */
    private static final int TITLE_IDX = 0;
    private static final int TOPIC_IDX = 1;
    private static final int COLLECTION_IDX = 2;
    private static final int LANGUAGE_IDX = 3;

    // the Library Browser
    private final LibraryBrowser browser;
    /**
     * Filled by init in index order. Each entry holds its tab button as child 0 and a scroll pane
     * wrapping the list as child 1.
     */
    private final JPanel[] panels = new JPanel[4]; // Panels of "Browse" Tab
    // current tab that is selected
    private JPanel curPanel;
    /**
     * One static renderer is shared by all four lists. refreshPanel installs it the first time
     * each list is refreshed.
     */
    static BrowseCellRenderer browseCellRenderer = new BrowseCellRenderer();

    /**
     * Creates a new BrowseTab given LibraryBrowser.
     */
    BrowseTab(LibraryBrowser browser) {
        this.browser = browser;
        init();
    }

    private static class BrowseCellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The default renderer supplies a styled label holding the value's toString text. Only
            // LanguageInfo values get their text replaced by the display name; strings keep the
            // default text.
            JLabel label = (JLabel) super.getListCellRendererComponent(list,
                value, index, isSelected, cellHasFocus);

            if (value instanceof LanguageInfo) {
                LanguageInfo language = (LanguageInfo) value;
                label.setText(language.getDisplayName());
            }
            return label;
        }
    }

    /**
     * refreshes each component based on the book collection.
     */
    void refresh() {
        // Reloads all four lists, including the hidden ones. Each load runs in its own
        // transaction.
        for (int i = 0; i < panels.length; i++)
            refreshPanel(i);
    }


    /**
     * panelIndex must be 0 to 3, because getCurrentList indexes panels with it directly.
     */
    void refreshPanel(int panelIndex) {
        Collection<? extends Object> displayElements;

        displayElements = fetchPanelItems(panelIndex);
        JList list = getCurrentList(panelIndex);
        // The instanceof check installs the shared renderer only once per list instead of on every
        // refresh.
        if (!(list.getCellRenderer() instanceof BrowseCellRenderer)) {
            list.setCellRenderer(browseCellRenderer);
        }
        // Replaces the list model with an array snapshot of the items, which also clears any
        // previous selection.
        list.setListData(displayElements.toArray());
    }


    /**
     * Gets the list shown for the current panel.
     */
    public JList getCurrentList(int panelIndex) {
        return getList(panels[panelIndex]);
    }

    /**
     * Resets all lists by clearing the selections.
     */
    public void resetAllLists() {
        for (JPanel panel : panels) {
            JList list = getList(panel);
            // The lists use single selection, so removing the interval at the selected index
            // clears the whole selection.
            list.removeSelectionInterval(list.getSelectedIndex(),
                list.getSelectedIndex());
        }
    }

    // --------------------------------------------------------------
    // PRIVATE METHODS
    //---------------------------------------------------------------

    /**
     * Browses library given the browse mode by either browsing by title,
     * topic, collection, or language.
     */
    private void browse(String browseType, Object browseVal) {
        // browseType is the list's name, copied from its tab button in init, so it must equal one
        // of the resource keys tested below.
        List<String> book_codes;
        Search search = browser.getSearch();
        ResultPaneModel resultPaneModel = browser
            .getResultPane().getResultPaneModel();

        DaoManager.startTransaction();
        if (browseType.equals("sb.ui.LibraryBrowser.title")) {
            // loadTitle puts this localized "all books" label first in the title list. Any other
            // title entry is a single uppercase letter, matched as a title prefix; for example,
            // selecting "B" browses titles beginning with B.
            String allbooks = LocaleBundle.loadText("sb.ui.LibraryBrowser.allBooks");

            if (browseVal.equals(allbooks))
                book_codes = search.browseAll();
            else
                book_codes = search.browseByTitle((String) browseVal,
                    MatchType.BEGIN);
        } else if (browseType.equals("sb.ui.LibraryBrowser.topic")) {
            book_codes = search.browseBySubject((String) browseVal);
        } else if (browseType.equals("sb.ui.LibraryBrowser.language")) {
            book_codes = search.browseByLanguage((LanguageInfo) browseVal);
        } else if (browseType.equals("sb.ui.LibraryBrowser.collection")) {
            book_codes = search.browseByCollection((String) browseVal);
        } else if (browseType.matches("sb.ui.LibraryBrowser.library")) {
            book_codes = search.browseAll();
        } else {
            // Commits before throwing so the transaction opened above is not left open.
            DaoManager.commitTransaction();
            throw new RuntimeException("unknown browse type");
        }
        // Only the searches run inside the transaction; the result pane is refreshed after the
        // commit.
        DaoManager.commitTransaction();
        resultPaneModel.refresh(book_codes);
    }

    /**
     * Initializes the GUI.
     */
    private void init() {
        // One instance of each listener serves all buttons and lists, because each handler finds
        // its button or list from the event source.
        MouseListener buttonMouseListener = new ButtonMouseListener();
        MouseListener listMouseListener = new ListMouseListener();
        KeyListener listKeyListener = new ListKeyListener();
        GridBagConstraints gbc = new GridBagConstraints();
        // gridx 0 with a RELATIVE gridy places each added component below the previous one, both
        // inside each panel and in this tab.
        gbc.weightx = 1;
        gbc.gridx = 0;
        gbc.gridy = GridBagConstraints.RELATIVE;

        setLayout(new GridBagLayout());

        // The button array is local. Later code reaches each button as child 0 of its panel.
        JButton[] tabs = new JButton[4];

        tabs[TITLE_IDX] = WidgetManager.getTextButton("sb.ui.LibraryBrowser.title");
        tabs[TOPIC_IDX] = WidgetManager.getTextButton("sb.ui.LibraryBrowser.topic");
        tabs[COLLECTION_IDX] = WidgetManager.getTextButton("sb.ui.LibraryBrowser.collection");
        tabs[LANGUAGE_IDX] = WidgetManager.getTextButton("sb.ui.LibraryBrowser.language");

        // Create the UI components
        for (int i = 0; i < panels.length; i++) {
            JScrollPane scrollPane;
            JList list;
            tabs[i].addMouseListener(buttonMouseListener);
            list = WidgetManager.getList(null);
            list.setForeground(Color.BLUE);
            list.addMouseListener(listMouseListener);
            list.addKeyListener(listKeyListener);
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // The list's name identifies its category when browse is called from the list
            // listeners.
            list.setName(tabs[i].getName());

            scrollPane = WidgetManager.getScrollPane();
            scrollPane.setBorder(BorderFactory.createEmptyBorder());
            scrollPane.setViewportView(list);
            // Every list starts hidden; setActivePanel shows only the active one.
            scrollPane.setVisible(false);

            panels[i] = WidgetManager.getPanel();
            panels[i].setLayout(new GridBagLayout());
            // The button fills horizontally at a fixed height, while the scroll pane below gets
            // all of the panel's vertical weight.
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weighty = 0;
            panels[i].add(tabs[i], gbc);
            gbc.fill = GridBagConstraints.BOTH;
            gbc.weighty = 1;
            panels[i].add(scrollPane, gbc);

            panels[i].setName(tabs[i].getName());
            // Every panel is added with weighty 0. setActivePanel later raises the active panel to
            // 1 so that it takes all the spare height. GridBagLayout stores a copy of the
            // constraints, so reusing gbc does not change panels already added.
            gbc.weighty = 0;
            gbc.fill = GridBagConstraints.BOTH;
            add(panels[i], gbc);
        }

        // curPanel is still null here, so no previous panel is hidden.
        setActivePanel(TITLE_IDX);
    }

    /**
     * Each panel holds a title button and a scrolled list. When a panel is
     * active, it is highlighted and its list is shown.
     */
    private void setActivePanel(int panelIndex) {
        JPanel panel = panels[panelIndex];

        // The list is reloaded on every activation, including a click on the already active
        // button.
        refreshPanel(panelIndex);

        JPanel oldPanel = curPanel;
        // getConstraints returns a copy, which is why each changed copy is written back with
        // setConstraints.
        GridBagLayout layout = (GridBagLayout) this.getLayout();

        // If the same panel is activated again, it is first hidden here and then shown again
        // below, so it ends up visible and bold.
        if (oldPanel != null) {
            // only hide the list of the old panel and not its title button
            JScrollPane scrollPane = (JScrollPane) oldPanel.getComponent(1);
            scrollPane.setVisible(false);
            dehighlightPanel(oldPanel);
            GridBagConstraints constraints = layout.getConstraints(oldPanel);
            constraints.weighty = 0;
            layout.setConstraints(oldPanel, constraints);
        }

        // show the list of the new panel
        JScrollPane scrollPane = (JScrollPane) panel.getComponent(1);
        scrollPane.setVisible(true);
        // Starting with no selection means the first click on any item always triggers a browse.
        getList(panel).clearSelection();

        highlightPanel(panel);
        GridBagConstraints constraints = layout.getConstraints(panel);
        constraints.weighty = 1;
        layout.setConstraints(panel, constraints);

        curPanel = panel;
    }

    /**
     * Highlights the panel.
     */
    private static void highlightPanel(JPanel panel) {
        JButton button = (JButton) panel.getComponent(0);
        // The bold font is derived from the button's current font, so only the style changes.
        // dehighlightPanel reverses this with PLAIN.
        button.setFont(button.getFont().deriveFont(Font.BOLD));
    }

    /**
     * Dehighlights the panel.
     */
    private static void dehighlightPanel(JPanel panel) {

        JButton button = (JButton) panel.getComponent(0);
        button.setFont(button.getFont().deriveFont(Font.PLAIN));
    }

    //---------------------------------------------------------------
    // PRIVATE INNER CLASSES
    //---------------------------------------------------------------

    private static class StringComparator implements Comparator<String> {
        /* (non-Javadoc)
        * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
        */
        public int compare(String o1, String o2) {
            // Case-insensitive ordering, so a TreeSet using it treats "History" and "history" as
            // one topic and keeps whichever was added first.
            return o1.compareToIgnoreCase(o2);
        }
    }

    private static class LangComparator implements Comparator<LanguageInfo> {
        /* (non-Javadoc)
        * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
        */
        public int compare(LanguageInfo o1, LanguageInfo o2) {
            assert null != o1;
            assert null != o2;
            // Languages whose display names differ only in case compare as equal, so the sorted
            // set keeps only one of them.
            return ((LanguageInfo) o1).getDisplayName().compareToIgnoreCase(o2.getDisplayName());
        }
    }

    /**
     * Loads the items to show in the list of the given panel.
     *
     * @param panelIndex index of the panel
     */
    private Collection<? extends Object> fetchPanelItems(int panelIndex) {
        if (panelIndex == TITLE_IDX)
            return loadTitle(); // books
        else if (panelIndex == 1)
            return loadTopic();
        else if (panelIndex == 2)
            return loadCollection();
        else if (panelIndex == 3)
            return loadLanguage();

        // Any index other than 0 to 3 gives null.
        return null;
    }

    /**
     * Loads all the language codes.
     */
    private Collection<LanguageInfo> loadLanguage() {
        DaoManager.startTransaction();
        Collection<LanguageInfo> languages = DaoManager.getBookMetadataDao().findUsedLanguages();
        DaoManager.commitTransaction();

        // Sorts by display name and drops entries whose display names match ignoring case.
        Set<LanguageInfo> sortedLanguages = new TreeSet<LanguageInfo>(new LangComparator());

        sortedLanguages.addAll(languages);
        for (LanguageInfo languageInfo : sortedLanguages) {
            Initializer.initialize(languageInfo);
        }

        return sortedLanguages;
    }

    /**
     * Loads all the collections from the books.
     */
    private Collection<String> loadCollection() {
        DaoManager.startTransaction();
        Collection<String> collections = DaoManager.getBookMetadataDao().findAllCollections();
        DaoManager.commitTransaction();
        // Natural, case-sensitive ordering removes exact duplicates. The iterator's remove then
        // drops blank names, so for example {"", " ", "Poetry"} becomes {"Poetry"}.
        Set<String> collectionSet = new TreeSet<String>(collections);
        for (Iterator<String> it = collectionSet.iterator(); it.hasNext();) {
            if (it.next().trim().length() == 0)
                it.remove();
        }
        return collectionSet;
    }

    /**
     * Loads all the topics codes from the books.
     */
    private Collection<String> loadTopic() {
        DaoManager.startTransaction();
        // Loads the metadata of every book and merges their topic collections into one sorted set.
        Collection<BookMetadata> library = DaoManager.getBookMetadataDao().findByLibrary();
        DaoManager.commitTransaction();

        Set<String> topicSet = new TreeSet<String>(new StringComparator());

        for (BookMetadata bookMetadata : library) {
            topicSet.addAll(bookMetadata.getTopics());
        }
        return topicSet;
    }

    private Collection<String> loadTitle() {
        DaoManager.startTransaction();
        Collection<String> titles = DaoManager.getBookMetadataDao().findAllTitles();
        DaoManager.commitTransaction();
        Set<String> titleSet = new TreeSet<String>();

        for (String title : titles) {
            // Keeps only each title's uppercased first character. For example, "apple", "Avocado"
            // and "banana" give {"A", "B"}.
            titleSet.add(title.substring(0, 1).toUpperCase());
        }
        // The letters are copied into a list so the "all books" label can be put at index 0, ahead
        // of the sorted letters.
        List<String> titleList = new LinkedList<String>(titleSet);
        titleList.add(0, LocaleBundle.loadText("sb.ui.LibraryBrowser.allBooks"));
        return titleList;
    }

    /**
     * Extracts list from panel.
     */
    public JList getList(JPanel panel) {
        // The list is the first component inside the viewport of the panel's scroll pane.
        JScrollPane scrollPane = (JScrollPane) panel.getComponent(1);
        return (JList) scrollPane.getViewport().getComponent(0);
    }
    //---------------------------------------------------------------
    // PRIVATE INNER CLASSES
    //---------------------------------------------------------------

    /**
     * This mouse listener listens and processes the book titles or topics
     * when a list is clicked.
     */
    private class ListMouseListener extends MouseAdapter {

        /* (non-Javadoc)
        * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
        */
        @Override
        public void mouseClicked(MouseEvent me) {
            JList list = (JList) me.getSource();
            String name = list.getName();

            // A click with no selection, such as on an empty list, does nothing. A click on the
            // already selected item browses it again.
            if (list.getSelectedValue() != null) {
                browse(name, list.getSelectedValue());
            }
        }
    }

    private class ListKeyListener extends KeyAdapter {
        @Override
        public void keyReleased(KeyEvent ke) {
            JList list = (JList) ke.getSource();
            // Acts on key release, after the arrow key has moved the selection, so the results
            // follow keyboard navigation. All other keys are ignored.
            if ((ke.getKeyCode() == KeyEvent.VK_UP || ke.getKeyCode() == KeyEvent.VK_KP_UP
                || ke.getKeyCode() == KeyEvent.VK_DOWN || ke.getKeyCode() == KeyEvent.VK_KP_DOWN)
                && (list.getSelectedValue() != null)) {
                browse(list.getName(), list.getSelectedValue());
            }
        }
    }

    private class ButtonMouseListener extends MouseAdapter {
        /* (non-Javadoc)
        * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
        */
        @Override
        public void mouseEntered(MouseEvent e) {
            highlightPanel(getPanel(e));
        }

        /* (non-Javadoc)
        * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
        */
        @Override
        public void mouseExited(MouseEvent e) {
            // The active panel's button stays bold when the pointer leaves it; any other button
            // returns to plain.
            if (getPanel(e) != curPanel)
                dehighlightPanel(getPanel(e));
        }

        /**
         * Gets the panel index given the JPanel.
         */
        private int getPanelIndex(JPanel panel) {

            // Matches by identity and returns -1 if the panel is not one of the four.
            for (int i = 0; i < panels.length; i++) {
                JPanel jPanel = panels[i];
                if (jPanel == panel)
                    return i;
            }
            return -1;
        }

        /* (non-Javadoc)
        * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
        */
        @Override
        public void mouseClicked(MouseEvent e) {
            setActivePanel(getPanelIndex(getPanel(e)));
        }

        /**
         * Helper method to get panel via an event source.
         */
        private JPanel getPanel(MouseEvent e) {
            // The button's parent is its panel, as built in init.
            JButton button = (JButton) e.getSource();
            return (JPanel) button.getParent();
        }
    }
}
