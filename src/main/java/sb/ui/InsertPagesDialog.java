/*
 * A modal dialog that collects the settings for inserting or deleting pages in the active book.
 * The user picks the content booklet or the study guide, a page count, a reference page (first,
 * last or a numbered page) and whether to act before or after it. The constructor sizes the page
 * controls from the content booklet and builds the layout before attaching listeners. Callers are
 * expected to call resetControls before each showing so the controls match the active book and the
 * focused booklet. After the dialog closes, callers read modalResult (0 for OK, 2 for Cancel) and
 * the getters, which turn the controls into a 1-based index, a count and a booklet type.
 */
package sb.ui;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTree;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import sb.model.Booklet;
import sb.model.BookletType;
import sb.model.Selnovik;
import sb.ui.editor.Editor;
import sb.ui.editor.outline.OutlineEditorTreeModel;
import sb.ui.surface.StudyGuideSurface;
import sb.ui.surface.SwingSurface;
import sb.util.Platform;
import sb.util.bundle.LocaleBundle;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

public class InsertPagesDialog extends SDialog {

    /**
     * Supplies the active book, the surface manager's double-sided setting and the parent the
     * dialog is centred on.
     */
    private final Editor editor;

    private JRadioButton rdbBook = WidgetManager.getRadioButton("sb.ui.InsertPagesDialog.Book");//$NON-NLS-1$
    private JRadioButton rdbStudyGuide = WidgetManager.getRadioButton("sb.ui.InsertPagesDialog.StudyGuide");//$NON-NLS-1$
    private JSpinner spnrNumberOfPages = WidgetManager.getSpinner();
    private JComboBox cbxLocation = WidgetManager.getComboBox();
    private JRadioButton rdbFirst = WidgetManager.getRadioButton("sb.ui.InsertPagesDialog.rdb.First");//$NON-NLS-1$
    private JRadioButton rdbLast = WidgetManager.getRadioButton("sb.ui.InsertPagesDialog.rdb.Last");//$NON-NLS-1$
    private JRadioButton rdbPage = WidgetManager.getRadioButton("sb.ui.InsertPagesDialog.rdb.Page");//$NON-NLS-1$
    private JLabel lblOfPages = WidgetManager.getTextLabel("sb.ui.InsertPagesDialog.lbl.OfPages");//$NON-NLS-1$
    private JSpinner spnrPageNumber = WidgetManager.getSpinner();
    protected JPanel bookletPanel;
    private JButton btnOk = WidgetManager.getOkButton();
    private JButton btnCancel = WidgetManager.getCancelButton();

    /**
     * These are the only two combo items, and the index getters compare the selected item's text
     * against strAfter, so both must stay identical to the model contents.
     */
    protected final String strBefore = LocaleBundle.loadText("sb.ui.InsertPagesDialog.lbl.Before");//$NON-NLS-1$
    protected final String strAfter = LocaleBundle.loadText("sb.ui.InsertPagesDialog.lbl.After");//$NON-NLS-1$
    /**
     * Page count of the targeted booklet, and 2 when there is no active book. It bounds the page
     * spinner, is the base index for Last and is replaced by updateSpinnerModel.
     */
    protected int maxPageNumber = 2;
    /**
     * True selects the insert title and a 1..1000 page count; false is delete mode, where
     * updateSpinnerModel caps the count by the booklet size.
     */
    protected boolean insert;

    public InsertPagesDialog(final Editor editor, final boolean insert) {
        super(editor, insert ? "sb.ui.InsertPagesDialog.lbl.DialogTitle" : "sb.ui.InsertPagesDialog.lbl.DeleteTitle", true);//$NON-NLS-1$//$NON-NLS-2$
        this.editor = editor;
        this.insert = insert;
        // maxPageNumber must be set before init runs, because createPagePanel builds the page
        // spinner range and the "of N" label from it.
        Selnovik activeSelnovik = editor.getActiveBook();
        if (activeSelnovik != null) {
            // Only the content booklet is counted here, even if the study guide has focus;
            // resetControls later switches to the detected booklet.
            maxPageNumber = activeSelnovik.getContent().getContentTypePages().size();
        }
        init();
        initListeners();
        pack();
    }

    protected void init() {
        setResizable(false);
        createPagePanel();
        createButtonsPanel();

        JLabel lblNumberOfPages = WidgetManager.getTextLabel("sb.ui.InsertPagesDialog.lbl.NumberOfPages");//$NON-NLS-1$
        JLabel lblLocation = WidgetManager.getTextLabel("sb.ui.InsertPagesDialog.lbl.Location");//$NON-NLS-1$

        // The 1..1000 range holds as given only in insert mode; in delete mode updateSpinnerModel
        // narrows it.
        spnrNumberOfPages.setModel(new SpinnerNumberModel(1, 1, 1000, 1));
        cbxLocation.setModel(new DefaultComboBoxModel(new String[] { strBefore, strAfter}));
        // The default reference is First, and it keeps the location locked to After, so the combo
        // box starts selected on After and disabled.
        cbxLocation.setSelectedItem(strAfter);
        cbxLocation.setEnabled(false);
        bookletPanel = createBookletPanel();

        // Grid rows: 0 the booklet choice across both columns, 1 the page count, 2 the
        // before/after location, 3 the reference page panel, 4 the buttons.
        Container contentPane = getContentPane();
        contentPane.setLayout(new GridBagLayout());
        contentPane.add(bookletPanel,
                new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        contentPane.add(lblNumberOfPages,
                new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        contentPane.add(spnrNumberOfPages,
                new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        contentPane.add(lblLocation,
                new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        contentPane.add(cbxLocation,
                new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        contentPane.add(createPagePanel(),
                new GridBagConstraints(0, 3, 2, 1, 1, 1, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        contentPane.add(createButtonsPanel(),
                new GridBagConstraints(0, 4, 2, 1, 1, 1, GridBagConstraints.NORTHWEST,
                            GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
    }

    /**
     * Groups the three reference radios, selects First and disables the page spinner until Page is
     * chosen. SpinnerNumberModel rejects an initial value outside its bounds, so maxPageNumber
     * must be at least 1 here.
     */
    protected JPanel createPagePanel() {
        ButtonGroup bg = new ButtonGroup();
        bg.add(rdbFirst);
        bg.add(rdbLast);
        bg.add(rdbPage);
        rdbFirst.setSelected(true);
        spnrPageNumber.setModel(new SpinnerNumberModel(1, 1, maxPageNumber, 1));
        spnrPageNumber.setEnabled(false);
        lblOfPages.setText(lblOfPages.getText() + ' ' + maxPageNumber);

        JPanel pagePanel = WidgetManager.getPanel();
        pagePanel.setLayout(new GridBagLayout());
        pagePanel.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(),
                LocaleBundle.loadText("sb.ui.InsertPagesDialog.lbl.PageTitle")));//$NON-NLS-1$
        pagePanel.add(rdbFirst,
                new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        pagePanel.add(rdbLast,
                new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        pagePanel.add(rdbPage,
                new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        // The ipadx of 50 widens the spinner so multi-digit page numbers fit.
        pagePanel.add(spnrPageNumber,
                new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 50, 0));
        pagePanel.add(lblOfPages,
                new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        // The empty label takes the extra width (weightx 1), keeping the radios and spinner packed
        // to the left.
        pagePanel.add(new JLabel(),
                new GridBagConstraints(3, 2, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        return pagePanel;
    }

    /**
     * Neither radio is selected here; resetControls selects one from the detected booklet.
     */
    protected JPanel createBookletPanel() {
        ButtonGroup bg = new ButtonGroup();
        bg.add(rdbBook);
        bg.add(rdbStudyGuide);

        JPanel result = WidgetManager.getPanel();
        result.setLayout(new GridLayout(1, 2));
        result.setBorder(new TitledBorder(BorderFactory.createEtchedBorder(),
                LocaleBundle.loadText("sb.ui.InsertPagesDialog.Target"))); //$NON-NLS-1$
        result.add(rdbBook);
        result.add(rdbStudyGuide);
        return result;
    }

    protected JPanel createButtonsPanel() {
        JPanel buttonsPanel = WidgetManager.getPanel();
        buttonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        // On Mac, Cancel comes before OK; elsewhere OK comes first. Both buttons are then made the
        // same size, and OK becomes the default button so Enter confirms.
        if (Platform.isMac()) {
            buttonsPanel.add(btnCancel);
            buttonsPanel.add(btnOk);
        } else {
            buttonsPanel.add(btnOk);
            buttonsPanel.add(btnCancel);
        }

        SDialog.alignSizes(new JComponent[] {btnOk, btnCancel});
        getRootPane().setDefaultButton(btnOk);

        return buttonsPanel;
    }

    protected void initListeners() {
        // OK stores 0 and Cancel stores 2 in modalResult before disposing; callers check this code
        // to decide whether to act.
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                modalResult = 0;
                dispose();
            }
        });

        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                modalResult = 2;
                dispose();
            }
        });

        // One listener is shared by the three reference radios, so any change of reference runs
        // locationChanged.
        ActionListener lst = new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                locationChanged();
            }
        };

        rdbFirst.addActionListener(lst);
        rdbLast.addActionListener(lst);
        rdbPage.addActionListener(lst);

        ActionListener bookletListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                bookletChanged();
            }
        };

        rdbBook.addActionListener(bookletListener);
        rdbStudyGuide.addActionListener(bookletListener);
        ((JSpinner.DefaultEditor) spnrPageNumber.getEditor()).getTextField().addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(final KeyEvent e) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        int pn = ((Number) spnrPageNumber.getValue()).intValue();
                        String text = ((JSpinner.DefaultEditor) spnrPageNumber
                                .getEditor()).getTextField().getText();
                        try {
                            // Unparsable text such as an empty field keeps the model's committed
                            // value. For example, typing "1" locks the combo to After, and typing
                            // "3" re-enables it.
                            pn = Integer.parseInt(text);
                        } catch (NumberFormatException ex) {
                            // nothing to do
                        }
                        if (pn == 1) {
                            cbxLocation.setSelectedIndex(1); // Select the item
                                                             // "After" by
                                                             // default
                            cbxLocation.setEnabled(false);
                        } else {
                            cbxLocation.setEnabled(true);
                        }
                    }
                });
            }
        });

        // Covers arrow clicks and committed edits with the same page-1 rule as the key listener.
        spnrPageNumber.addChangeListener(new ChangeListener() {

            public void stateChanged(final ChangeEvent e) {
                int pn = ((Number) spnrPageNumber.getValue()).intValue();
                if (pn == 1) {
                    cbxLocation.setSelectedIndex(1); // Select the item "After"
                                                     // by default
                    cbxLocation.setEnabled(false);
                } else {
                    cbxLocation.setEnabled(true);
                }
            }
        });
    }

    /**
     * Enables the page spinner only for Page. First locks the location to After, Last always
     * allows a choice, and Page locks it only when the spinner shows 1.
     */
    protected void locationChanged() {
        spnrPageNumber.setEnabled(rdbPage.isSelected());
        if (rdbFirst.isSelected()) {
            cbxLocation.setSelectedIndex(1); // Select the item "After" by
                                             // default
            cbxLocation.setEnabled(false);
        } else if (rdbLast.isSelected()) {
            cbxLocation.setEnabled(true);
        } else {
            int pn = ((Number) spnrPageNumber.getValue()).intValue();
            if (pn == 1) {
                cbxLocation.setSelectedIndex(1); // Select the item "After"
                                                 // by default
                cbxLocation.setEnabled(false);
            } else {
                cbxLocation.setEnabled(true);
            }
        }
    }

    /**
     * Assumes an active book. The study-guide radio can only be reached when its panel is visible,
     * which resetControls allows only when the book has a study guide.
     */
    protected void bookletChanged() {
        Selnovik book = editor.getActiveBook();

        if (rdbBook.isSelected()) {
            updateSpinnerModel(book.getContent());
        } else {
            updateSpinnerModel(book.getStudyGuide());
        }

    }

    /**
     * Returns a 1-based position: the reference page, plus one when After is selected. For
     * example, Page 3 with After gives 4, and Last with 10 pages and Before gives 10. With First,
     * the combo is locked to After, so the result is 2.
     */
    public int getInsertIndex() {
        int result = 1;
        if (rdbFirst.isSelected()) {
            result = 1;
        } else if (rdbLast.isSelected()) {
            result = maxPageNumber;
        } else if (rdbPage.isSelected()) {
            result = ((Number) spnrPageNumber.getValue()).intValue();
        }
        if (strAfter.equals(cbxLocation.getSelectedItem().toString())) {
            result++;
        }
        return result;
    }

    /**
     * For Last and Page, the page count is subtracted from the reference page before the After
     * adjustment. For example, Last with maxPageNumber 10, count 3 and After gives 10 - 3 + 1 = 8,
     * and Page 5, count 2, Before gives 3. First yields 2 because After is locked.
     */
    public int getDeleteIndex() {
        int result = 1;
        if (rdbFirst.isSelected()) {
            result = 1;
        } else if (rdbLast.isSelected()) {
            result = maxPageNumber - getPageCount();
        } else if (rdbPage.isSelected()) {
            result = ((Number) spnrPageNumber.getValue()).intValue() - getPageCount();
        }
        if (strAfter.equals(cbxLocation.getSelectedItem().toString())) {
            result++;
        }
        return result;
    }

    public int getPageCount() {
        return ((Number) spnrNumberOfPages.getValue()).intValue();
    }

    public BookletType getBookletType() {
        // Any state other than Book being selected, including neither radio selected, maps to the
        // study guide.
        return rdbBook.isSelected() ? BookletType.BOOK : BookletType.SG;
    }

    /**
     * Prepares the dialog for another showing. modalResult is preset to the cancel code, which
     * only the OK handler replaces with 0. The count, reference and location go back to their
     * defaults.
     */
    public void resetControls() {
        this.modalResult = 2;
        spnrNumberOfPages.setValue(1);
        rdbFirst.setSelected(true);
        // Book is selected as a fallback, then overridden below by the booklet that currently has
        // focus when there is an active book.
        rdbBook.setSelected(true);
        cbxLocation.setSelectedIndex(1); // Select the item "After" by default
        cbxLocation.setEnabled(false);

        Selnovik book = editor.getActiveBook();
        if (book != null) {
            Booklet booklet = detectBooklet(book);
            rdbBook.setSelected(booklet.isBook());
            rdbStudyGuide.setSelected(booklet.isStudyGuide());
            // The target choice is hidden for books without a study guide, so bookletChanged is
            // never asked for a study guide that does not exist.
            bookletPanel.setVisible(book.getStudyGuide() != null);
            updateSpinnerModel(booklet);
        }

        // The layout is packed again and the dialog is centred over the editor, since the booklet
        // panel's visibility and the label text may have changed.
        pack();
        setLocationRelativeTo(editor);
        getRootPane().setDefaultButton(btnOk);
    }

    /**
     * Re-bounds both spinners for the given booklet. A page number above the new maximum falls
     * back to 1, and the "of N" label is rebuilt from the bundle text.
     */
    protected void updateSpinnerModel(Booklet booklet) {
        maxPageNumber = booklet.getContentTypePages().size();

        SpinnerNumberModel pageNumberModel = (SpinnerNumberModel) spnrPageNumber
                .getModel();
        pageNumberModel.setMaximum(maxPageNumber);
        if (maxPageNumber < ((Number) pageNumberModel.getValue()).intValue()) {
            pageNumberModel.setValue(1);
        }

        lblOfPages.setText(LocaleBundle.loadText("sb.ui.InsertPagesDialog.lbl.OfPages") + ' ' + maxPageNumber);//$NON-NLS-1$

        SpinnerNumberModel numOfPagesModel = (SpinnerNumberModel) spnrNumberOfPages
                .getModel();
        numOfPagesModel.setMinimum(1);
        if (insert) {
            numOfPagesModel.setMaximum(1000);
        } else {
            // The deletable maximum keeps two pages for a book or a double-sided study guide and
            // one page otherwise, and one more when the booklet has an auto-inserted page. For
            // example, a 10-page book with an auto-inserted page allows 10 - 2 - 1 = 7.
            int maximum = (booklet.isBook() || editor.getSurfaceManager().isSGDoubleSided()) ? maxPageNumber - 2 : maxPageNumber - 1;
            if (booklet.isPageAutoInserted()) {
                maximum--;
            }

            // For a very small booklet the maximum can drop below 1, for example 0 for a 2-page
            // book, so the minimum is lowered first to keep minimum no greater than maximum.
            if (((Comparable) numOfPagesModel.getMinimum()).compareTo(maximum) > 0) {
                numOfPagesModel.setMinimum(maximum);
            }

            // The value is clamped before the new maximum is set, so the model never holds a value
            // above its bounds.
            if (maximum < ((Number) numOfPagesModel.getValue()).intValue()) {
                numOfPagesModel.setValue(maximum);
            }

            numOfPagesModel.setMaximum(maximum);

            // If the value is below the minimum and the range is valid, it is raised to the
            // minimum.
            Comparable value = (Comparable) numOfPagesModel.getValue();
            if (value.compareTo(numOfPagesModel.getMinimum()) < 0
                    && ((Comparable) numOfPagesModel.getMaximum()).compareTo(numOfPagesModel.getMinimum()) >= 0) {
                numOfPagesModel.setValue(numOfPagesModel.getMinimum());
            }
        }
    }

    /**
     * Returns the study guide when focus is on a study-guide surface or on an outline tree showing
     * the study guide, and the content booklet otherwise. The cast assumes any focused JTree uses
     * an OutlineEditorTreeModel.
     */
    public static Booklet detectBooklet(Selnovik book) {
        Booklet booklet = book.getContent();

        Object target = SwingSurface.getFocusObject();
        if (target instanceof StudyGuideSurface) {
            booklet = book.getStudyGuide();
        } else if (target instanceof JTree) {
            OutlineEditorTreeModel model = (OutlineEditorTreeModel) ((JTree)target).getModel();
            if (model.getBooklet().isStudyGuide()) {
                booklet = book.getStudyGuide();
            }
        }
        return booklet;
    }

}
