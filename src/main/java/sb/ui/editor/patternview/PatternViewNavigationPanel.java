package sb.ui.editor.patternview;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import sb.biz.DrmManager;
import sb.dao.DaoManager;
import sb.model.BookMetadata;
import sb.model.Idea;
import sb.model.Selnovik;
import sb.ui.editor.Editor;
import sb.util.bundle.LocaleBundle;
import sb.widget.WidgetManager;

/**
 * Navigation panel inside pattern view navigation bar.
 * Contains book and its idea combo boxes.
 */
public class PatternViewNavigationPanel extends JPanel {
    /** Booklet combo box. */
    private JComboBox cbxBook = new JComboBox();

    /** Go to previous idea button. */
    private JButton btnPrevious = WidgetManager.getToolbarButton("sb.ui.LibraryBrowser.BackAction");

    /** Idea combo box. */
    private JComboBox cbxIdea = new JComboBox();

    /** Go to next idea button. */
    private JButton btnNext = WidgetManager.getToolbarButton("sb.ui.LibraryBrowser.ForwardAction");

    /** Label with text book */
    private JLabel lblBook = WidgetManager.getTextLabel("Editor.PatternView.bookToCompare");

    /** Shows name of book */
    private JLabel lblActiveBookName = WidgetManager.getLabel();

    /** Display model for pattern view. */
    private PatternViewPanelModel panelModel;

    /** Navigation bar. */
    private PatternViewNavigationBar bar;

    /** Default combo box renderer. */
    private ListCellRenderer renderer = cbxBook.getRenderer();

    /** Idea combo box listener. */
    private IdeaComboBoxListener ideaCbxListener;

    /** Book combo box listener. */
    private BookComboBoxListener bookCbxListener;

    /** This panel needs to be at top of two panels (book and idea combo box) */
    private final JPanel topPanel = WidgetManager.getPanel();

    /**
     * When false, the book row shows a fixed title label instead of the combo box, and
     * loadBookComboBox only updates that label.
     */
    private boolean bookSelectionAllowed = true;

    /**
     * Initialize panel from left to right
     *
     * @param bar pattern view navigation bar
     * @param panelModel model of pattern view panel
     * @param editor tablet top editor.
     */
    public PatternViewNavigationPanel(final PatternViewNavigationBar bar, PatternViewPanelModel panelModel, Editor editor) {
        this.panelModel = panelModel;
        this.bar = bar;

        // Two rows: the top holds the book label and selector, the bottom holds previous, next and
        // the idea combo box.
        setLayout(new GridLayout(2, 1));
        ideaCbxListener = new IdeaComboBoxListener(this, panelModel);
        bookCbxListener = new BookComboBoxListener(panelModel, editor);

        btnPrevious.setMargin(new Insets(0, 3, 0, 3));
        // Both buttons start disabled; updateButtons enables them once ideas are loaded and one is
        // selected.
        btnPrevious.setEnabled(false);
        btnPrevious.setBorderPainted(false);
        btnPrevious.setToolTipText(LocaleBundle.loadText("tooltip.ideanavigationbar.previous"));
        btnPrevious.setText("");

        btnNext.setMargin(new Insets(0, 3, 0, 3));
        btnNext.setEnabled(false);
        btnNext.setBorderPainted(false);
        btnNext.setToolTipText(LocaleBundle.loadText("tooltip.ideanavigationbar.next"));
        btnNext.setText("");

        btnNext.addActionListener(new NextIdeaListener(this));
        btnPrevious.addActionListener(new PreviousIdeaListener(this));

        topPanel.setLayout(new GridBagLayout());

        topPanel.add(lblBook, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        topPanel.add(cbxBook, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 50), 0, 0));
        add(topPanel);

        JPanel bottomPanel = WidgetManager.getPanel();
        bottomPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        bottomPanel.add(btnPrevious);
        bottomPanel.add(btnNext);
        bottomPanel.add(cbxIdea);
        add(bottomPanel);

        // The default renderer is kept in a field and wrapped, so list styling stays as is and
        // only the text becomes the book title.
        cbxBook.setRenderer(new BookRenderer());

        cbxIdea.addActionListener(ideaCbxListener);
        cbxBook.addActionListener(bookCbxListener);
    }

    /**
     * Sync actual idea in idea combobox
     *
     * @param idea idea to sync
     */
    public void syncIdeaComboBox(Idea idea) {
        // The given idea may belong to the other book, so the equivalent idea in this panel's book
        // is selected instead.
        Idea matchingIdea = PatternViewPanelModel.getMatchingIdea(idea, panelModel.getBook());

        // The listener is detached so setting the selection programmatically does not fire
        // navigation back into the model; it must be re-added on every path.
        cbxIdea.removeActionListener(ideaCbxListener);
        cbxIdea.setSelectedItem(matchingIdea);
        // Selection is also pushed straight into the model, so the model holds the matching idea
        // even if it is null or not in the list.
        cbxIdea.getModel().setSelectedItem(matchingIdea);
        updateButtons();
        cbxIdea.addActionListener(ideaCbxListener);
    }

    /**
     * Loads idea names into idea combobox.
     */
    public void loadIdeasToComboBox(Selnovik selnovik) {
        cbxIdea.removeActionListener(ideaCbxListener);

        DefaultComboBoxModel model = (DefaultComboBoxModel) cbxIdea.getModel();
        model.removeAllElements();

        // Ideas are added in the order the book content returns them; previous and next step
        // through that order.
        for(Idea idea : selnovik.getContent().getIdeas()) {
            model.addElement(idea);
        }

        Idea idea = PatternViewPanelModel.getMatchingIdea(panelModel.getPvModel().getActiveIdea(), selnovik);
        cbxIdea.getModel().setSelectedItem(idea);
        updateButtons();
        // With no ideas the combo box is hidden, and updateButtons hides both buttons as well.
        cbxIdea.setVisible(model.getSize() > 0);
        cbxIdea.addActionListener(ideaCbxListener);
    }

    /**
     * Loads readable book metadata into booklet combo box.
     */
    public void loadBookComboBox(String primeId, String excludeId) {
        // A panel locked to its book skips the database lookup entirely and only shows the current
        // title.
        if(!bookSelectionAllowed) {
            lblActiveBookName.setText(panelModel.getBook().getTitle());
            return;
        }

        // The listener is detached while rebuilding so clearing and refilling items does not
        // trigger a book switch.
        cbxBook.removeActionListener(bookCbxListener);
        cbxBook.removeAllItems();

        // The whole lookup runs in one transaction, committed after the loop; an exception inside
        // the loop leaves it uncommitted.
        DaoManager.startTransaction();
        List<BookMetadata> books = DaoManager.getBookMetadataDao().findByShell(primeId);
        for(BookMetadata genBm : books) {
            // excludeId may be null, in which case no book is skipped, since equals(null) is
            // false.
            if (genBm.getBookCode().equals(excludeId))
                continue;

            boolean bookExists = DaoManager.getBookDao().existsByMetadataJdbc(genBm);

            // A book is listed only if it is stored locally and readable under DRM.
            if (bookExists && DrmManager.isReadable(genBm))
                cbxBook.addItem(genBm);
        }
        DaoManager.commitTransaction();

        // The current book is selected even if it was filtered out of the list.
        cbxBook.getModel().setSelectedItem(panelModel.getBook().getBookMetadata());
        cbxBook.addActionListener(bookCbxListener);
    }

    /**
     * Sets buttons visibility properly.
     */
    public void updateButtons() {
        int selectedIndex = cbxIdea.getSelectedIndex();
        int itemCount = cbxIdea.getItemCount();

        // Example: with 3 ideas and index 2 selected, previous is enabled and next is disabled (2
        // is not below 3 - 1). Index -1 disables both.
        btnPrevious.setEnabled(selectedIndex > 0);
        btnPrevious.setVisible(itemCount > 0);
        btnNext.setEnabled(selectedIndex > -1 && selectedIndex < itemCount - 1);
        btnNext.setVisible(itemCount > 0);
    }

    /**
     * Booklet combobox replacement renderer.
     */
    private class BookRenderer implements ListCellRenderer {
        /**
         * This method selects and returns label used by cell renderer.
         *
         * @param list parent list
         * @param value value of cell
         * @param index index of cell
         * @param isSelected flag indicating whether cell is selected
         * @param cellHasFocus flag indicating whether cell has focus
         *
         * @return label to be used for cell rendering
         */
        public Component getListCellRendererComponent(JList list,
                Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            // The cast assumes the default renderer returns a JLabel, which holds for the standard
            // Swing combo box renderer.
            JLabel label = (JLabel) renderer.getListCellRendererComponent(list, value, index, isSelected,
                    cellHasFocus);
            BookMetadata bm = (BookMetadata) value;
            // Null occurs for an empty selection; the default label text is kept.
            if (bm == null)
                return label;
            label.setText(bm.getTitle());
            return label;
        }
    }

    /**
     * @return navigation bar
     */
    public PatternViewNavigationBar getBar() {
        return bar;
    }

    /**
     * @return idea combo box
     */
    public JComboBox getCbxIdea() {
        return cbxIdea;
    }

    /**
     * @return panel model
     */
    public PatternViewPanelModel getPanelModel() {
        return panelModel;
    }

    /**
     * Allow book combobox selection
     */
    public void setAllowBookSelection(boolean allowBookSelection) {
        cbxBook.setEnabled(allowBookSelection);
        bookSelectionAllowed = allowBookSelection;
        lblBook.setText(LocaleBundle.getText("Editor.PatternView.ActiveBook"));
        // This swap runs on every call, even with true, so the book combo box is removed
        // regardless of the argument; it is meant to be called once.
        topPanel.remove(cbxBook);
        topPanel.add(lblActiveBookName, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 50), 0, 0));
    }

    /**
     * Refresh page. Reload names to idea and book combobox
     */
    public void refresh(boolean refreshBooks, Selnovik excludeSelnovik) {
        // excludeSelnovik must be non-null whenever refreshBooks is true.
        loadBookComboBox(panelModel.getPvModel().getShellId(), refreshBooks ? excludeSelnovik.getBookCode() : null);
        loadIdeasToComboBox(panelModel.getBook());
    }
}
