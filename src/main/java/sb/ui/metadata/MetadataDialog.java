package sb.ui.metadata;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.hibernate.validator.ClassValidator;
import org.hibernate.validator.InvalidValue;

import sb.Selnovik;
import sb.biz.DrmManager;
import sb.biz.Permissions;
import sb.biz.UserManager;
import sb.biz.genealogy.GenRenderer;
import sb.biz.genealogy.GenealogyUtil;
import sb.dao.DaoManager;
import sb.model.BookMetadata;
import sb.model.LanguageInfo;
import sb.model.Level;
import sb.model.SelnovikUser;
import sb.model.Thingy;
import sb.model.ThingyMetadata;
import sb.model.User;
import sb.ui.action.SBAction;
import sb.ui.editor.BookLabel;
import sb.ui.editor.Editor;
import sb.ui.editor.PublishAction;
import sb.ui.lb.LibraryBrowser;
import sb.util.MaxLengthDocument;
import sb.util.Platform;
import sb.util.UrlValidator;
import sb.util.bundle.LocaleBundle;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

public class MetadataDialog
{
    /**
     * Field codes for loadData's focus switch; AUTHOR, LOCALE_LANGUAGE and TOPICS focus their own
     * widget, SHELL_TITLE focuses nothing, and every other value focuses the title field.
     */
    public static final int DEFAULT = 0;
    public static final int SHELL_TITLE = 1;
    public static final int AUTHOR = 2;
    public static final int LOCALE_LANGUAGE = 3;
    public static final int TOPICS = 4;
    public static final int BOOK_TITLE = 5;
    public static final int COPYRIGHTHOLDER = 6;
    public static final int COPYRIGHTYEAR = 7;

    public static final int NAME_FIELD_LENGTH = 100;
    public static final int ADDR_FIELD_LENGTH = 500;
    public static final int YEAR_FIELD_LENGTH = 20;
    /**
     * Appended to the title label while a publish is running, marking the title as required.
     */
    public static final String REQ_FIELD = " *";

    protected Editor editor;
    protected SDialog dialog;
    protected LanguageDialog langDialog;
    protected BookMetadata metadata;
    /**
     * Holds the topic strings in display order; getTopics, isDataChanged and the add/edit/delete
     * actions all work on this model rather than on the metadata.
     */
    protected DefaultListModel topicsModel = new DefaultListModel();
    /**
     * Stays CANCEL_OPTION unless OkAction passes validation, and loadData resets it on every
     * reuse, so a closed window or Cancel both report cancel.
     */
    protected int modalResult = JOptionPane.CANCEL_OPTION;
    /**
     * The language currently chosen in the combo, or from LanguageDialog; it may differ from the
     * metadata until fillMetaData copies it over.
     */
    protected LanguageInfo languageInfo;

    protected AddTopicAction addAction = new AddTopicAction();
    protected EditTopicAction editAction = new EditTopicAction();
    protected DeleteTopicAction deleteAction = new DeleteTopicAction();

    protected JLabel lblBookTitle = WidgetManager
            .getTextLabel("sb.ui.metadata.MetadataDialog.BookTitle");
    protected JLabel lblBookSubTitle = WidgetManager
            .getTextLabel("sb.ui.metadata.MetadataDialog.BookSubTitle");

    protected JTextField txtBookTitle = WidgetManager.getTextField("tfd.Default");
    protected JTextField txtBookSubTitle = WidgetManager
            .getTextField("tfd.Default");
    protected JComboBox cmbLanguages = WidgetManager.getComboBox();
    protected JLabel lblTopics = WidgetManager.getTextLabel(
            "sb.ui.metadata.MetadataDialog.Topics");
    protected JList lstTopics = WidgetManager.getList(null);
    protected JButton btnAddTopic = WidgetManager.getButton(addAction);
    protected JButton btnEditTopic = WidgetManager.getButton(editAction);
    protected JButton btnDeleteTopic = WidgetManager.getButton(deleteAction);
    protected BookCopyrightHolderPanel pnlCopyrightHolder = new BookCopyrightHolderPanel();
    protected BookCatalogPanel pnlCatalog = new BookCatalogPanel();
    protected JCheckBox chbResourceEdition = WidgetManager.getCheckBox("sb.ui.metadata.MetadataDialog.ResourceEdition");
    protected NewLicensePanel pnlNewLicense = new NewLicensePanel();

    protected DefaultTreeModel genealogyModel = new DefaultTreeModel(
            new DefaultMutableTreeNode());
    /**
     * True while populateLangsCombo rebuilds the combo, so the action events raised by removing
     * and adding items are ignored by selectLang.
     */
    protected boolean langsPopulating;
    /**
     * A copy of the active user's languages taken once in initGUI; languages picked through "More"
     * are added here and then persisted to the user.
     */
    protected Set<LanguageInfo> languageInfos;

    // elements
    protected JButton btnOk = WidgetManager.getButton(new OkAction());
    protected JButton btnCancel = WidgetManager.getButton(new CancelAction());
    /**
     * Built once and moved into each new SDialog by initDialog; close swaps it out again so it can
     * be attached to the next dialog.
     */
    protected JPanel contentPane = new JPanel(new BorderLayout());
    /**
     * Message label plus text field reused as the body of the add and edit topic prompts.
     */
    protected JPanel pnlTopics = new JPanel(new GridBagLayout());
    protected final JLabel lblTopicsMessage = WidgetManager.getTextLabel();
    protected final JTextField txtTopicName = WidgetManager.getTextField();
    protected GenRenderer genRenderer = new GenRenderer();
    protected JTree treeGenealogy;
    protected JTabbedPane tabsContainer = WidgetManager.getTabbedPane();
    protected final JPanel pnlSummary = WidgetManager.getPanel();
    protected final JPanel pnlGenealogy = WidgetManager.getPanel();
    protected AccessLevelPanel pnlAccessLevel;

    public MetadataDialog(Editor editor)
    {
        this.editor = editor;
        initGUI();
    }

    /**
     * The owner must be a Dialog or a Frame, because anything else is cast to Frame. The SDialog's
     * own content pane has its action and input maps cleared and is detached before the shared
     * contentPane replaces it. SDialog's default actions are then installed on the new pane. After
     * pack, the size is capped per platform. For example, on a platform that is neither Mac nor
     * Unix, a packed size of 650 by 520 becomes 600 by 500, while 580 by 520 is left unchanged
     * because only widths over 600 trigger the cap.
     */
    protected void initDialog(Window owner)
    {
        if (owner instanceof Dialog) {
            dialog = new SDialog((Dialog) owner,
                    "sb.ui.metadata.MetadataDialog.Title", true);
        } else {
            dialog = new SDialog((Frame) owner,
                    "sb.ui.metadata.MetadataDialog.Title", true);
        }

        JComponent pane = (JComponent) dialog.getContentPane();
        pane.getActionMap().clear();
        pane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).clear();
        pane.getParent().remove(dialog.getContentPane());
        dialog.setContentPane(contentPane);

        dialog.installDefaultActions();
        dialog.setResizable(false);
        dialog.getRootPane().setDefaultButton(btnOk);

        // Opened from the library browser the dialog is view-only in effect, so OK is hidden and
        // Cancel is relabelled as Close.
        if (dialog.getOwner() instanceof LibraryBrowser) {
            btnOk.setVisible(false);
            btnCancel.setText(LocaleBundle.loadText("btn.Default.Close"));
        } else {
            btnOk.setVisible(true);
            btnCancel.setText(LocaleBundle.loadText("btn.Default.Cancel"));
        }

        // Preferred sizes are cleared so alignSizes measures the buttons with their current
        // labels, which change between Close and Cancel.
        btnOk.setPreferredSize(null);
        btnCancel.setPreferredSize(null);
        SDialog.alignSizes(new JComponent[]{btnOk, btnCancel});

        dialog.pack();

        // Mac caps only the width at 780; Unix also caps the height at 750 in both branches.
        if (Platform.isMac()) {
            if (dialog.getWidth() > 780) {
                dialog.setSize(780, dialog.getHeight());
            }
        } else {
            if (Platform.isUnix()) {
                if (dialog.getWidth() > 780) {
                    dialog.setSize(780, Math.min(750, dialog.getHeight()));
                } else {
                    dialog.setSize(dialog.getWidth(), Math.min(750, dialog.getHeight()));
                }
            } else {
                if (dialog.getWidth() > 600) {
                    dialog.setSize(600, Math.min(500, dialog.getHeight()));
                }
            }
        }

        dialog.setLocationRelativeTo(null);
    }


    /**
     * Set while a scheduled revert to BOOK_OWNER is pending, so the slider events caused by that
     * revert do not trigger another warning.
     */
    private boolean cancelPending;
    /**
     * The level seen before the latest slider change; null means it is taken from the metadata on
     * first use.
     */
    private Level previousAccessLevel;

    /**
     * Called on every slider change. A warning appears only when the level moves from a full book
     * level to a non-full one, the user holds no full-access key and is not the owner, and the
     * dialog is already visible. The visibility check means levels set by loadData before showing
     * never prompt. If the user declines, the revert is deferred with invokeLater rather than done
     * inside the slider's own change event.
     */
    protected void accessLevelChanged()
    {
        if (cancelPending) {
            return;
        }

        if (previousAccessLevel == null) {
            previousAccessLevel = metadata.getAccessLevel();
        }

        // isBookFull on the previous level and not on the new one is the only transition that can
        // prompt; raising the level or moving between non-full levels just records the new level.
        if (previousAccessLevel.isBookFull() && !pnlAccessLevel.getLevel().isBookFull()) {
            Level keyLevel = DrmManager.getBookKeyLevel(metadata);
            boolean fullAccessKey = keyLevel != null && keyLevel.isBookFull();
            boolean isOwner = UserManager.getActiveUser().getUserCode().equals(metadata.getOwnerUserCode());

            if (!fullAccessKey && !isOwner && dialog.isVisible()) {
                boolean restrict = showWarning();

                if (!restrict) {
                    // The flag stays set until the deferred revert has run, covering the change
                    // events that setLevel fires.
                    cancelPending = true;
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            pnlAccessLevel.setLevel(Level.BOOK_OWNER);
                            previousAccessLevel = Level.BOOK_OWNER;
                            cancelPending = false;
                        }
                    });
                }
            }

            // Recorded at once even when a revert is pending; the deferred task then overwrites it
            // with BOOK_OWNER.
            previousAccessLevel = pnlAccessLevel.getLevel();
            return;
        }
        previousAccessLevel = pnlAccessLevel.getLevel();
    }

    /**
     * Returns true only when the restrict button was pressed; closing the warning window leaves
     * another value and counts as declining.
     */
    private boolean showWarning()
    {
        String message = LocaleBundle.getText("sb.ui.metadata.MetadataDialog.msgRestrictAccess");
        String title = LocaleBundle.getText("sb.ui.metadata.MetadataDialog.msgRestrictAccessTitle");
        final JButton btnRestrict = WidgetManager.getButton("sb.ui.metadata.MetadataDialog.btnRestrictAccess");
        final JButton btnCancelAccess = WidgetManager.getButton("sb.ui.metadata.MetadataDialog.btnCancelAccess");
        Object[] options = {btnRestrict, btnCancelAccess};

        // Buttons passed as options do not close the option pane on their own, so each one gets a
        // listener below that sets the pane's value and hides the dialog.
        final JOptionPane optionPane = new JOptionPane(message,
                javax.swing.JOptionPane.INFORMATION_MESSAGE,
                javax.swing.JOptionPane.DEFAULT_OPTION,
                null,
                options);
        final JDialog warningDialog = optionPane.createDialog(editor, title);

        btnRestrict.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        optionPane.setValue(btnRestrict);
                        warningDialog.setVisible(false);
                    }
                });

        btnCancelAccess.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        optionPane.setValue(btnCancelAccess);
                        warningDialog.setVisible(false);
                    }
                });

        // The created dialog is modal, so this call blocks until one of the listeners hides it or
        // the window is closed.
        warningDialog.setVisible(true);

        return optionPane.getValue() == btnRestrict;
    }

    /**
     * The public entry point for each use: create the window, then load data, then select the
     * first tab. The metadata field must be assigned before loadData, because enableControls and
     * the access-level checks read the field rather than the parameter.
     */
    public void initDialog(Window owner, BookMetadata _metadata,
            boolean restricted, int field)
    {
        initDialog(owner);
        metadata = _metadata;
        loadData(_metadata, restricted, field);
        tabsContainer.setSelectedIndex(0);
        // Reset after loading because the setLevel calls in createAccessLevel pass through
        // accessLevelChanged and can leave an intermediate value here.
        previousAccessLevel = metadata.getAccessLevel();
    }

    /**
     * Runs from the constructor, before any metadata is assigned. The tab list built here is
     * cleared and rebuilt by loadData, so the per-book decisions are made there.
     */
    protected void initGUI()
    {
        pnlAccessLevel = new AccessLevelPanel(false);

        // Every slider change goes through accessLevelChanged, including changes made from code by
        // setLevel.
        pnlAccessLevel.getSlider().addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                accessLevelChanged();
            }
        });

        // Copied into a HashSet, so the combo shows these languages in hash order rather than the
        // user's order.
        languageInfos = new HashSet<LanguageInfo>(UserManager
                .getActiveUser().getLanguageInfos());

        txtBookTitle.setDocument(new MaxLengthDocument(200));
        lblBookTitle.setLabelFor(txtBookTitle);
        String bookTitleText = LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.BookTitle");

        if (PublishAction.isPublishing()) {
            lblBookTitle.setText(bookTitleText + REQ_FIELD);
        }
        lblBookTitle.setText(bookTitleText);

        txtBookSubTitle.setDocument(new MaxLengthDocument(1000));
        lblBookSubTitle.setLabelFor(txtBookSubTitle);

        JLabel lblLang = WidgetManager.getTextLabel(
                "sb.ui.metadata.MetadataDialog.Language");
        lblLang.setLabelFor(cmbLanguages);

        cmbLanguages.setRenderer(new EthnologueRenderer());
        cmbLanguages.addActionListener(new LangAction());

        txtTopicName.setDocument(new MaxLengthDocument(1000));
        // These two widgets form the reusable topic prompt body; they sit in pnlTopics and are
        // never added to the main layout.
        pnlTopics.add(lblTopicsMessage, new GridBagConstraints(0, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        pnlTopics.add(txtTopicName, new GridBagConstraints(0, 1, 1, 1, 1.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 0, 0), 0, 0));
        lblTopics.setLabelFor(lstTopics);
        lstTopics.setModel(topicsModel);
        lstTopics.setCellRenderer(new TopicRenderer());
        lstTopics.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                handleTopicsSelection();
            }
        });

        // Sized to show about four rows of the topic list.
        Component topicsScroller = new JScrollPane(lstTopics);
        topicsScroller.setPreferredSize(new Dimension(200, lstTopics
                .getFixedCellHeight() * 4));

        String title = LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.Copyright");
        pnlCopyrightHolder.setBorder(new TitledBorder(BorderFactory
                .createEtchedBorder(), title));

        JPanel pnlBasic = WidgetManager.getPanel();
        pnlBasic.setBorder(new TitledBorder(LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.Basic")));
        pnlBasic.setLayout(new GridBagLayout());
        pnlBasic.add(lblBookTitle, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5),
                0, 0));
        pnlBasic.add(txtBookTitle, new GridBagConstraints(1, 0, 2, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5),
                0, 0));

        pnlBasic.add(lblBookSubTitle, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5),
                0, 0));
        pnlBasic.add(txtBookSubTitle, new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5),
                0, 0));
        pnlBasic.add(lblLang, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5),
                0, 0));
        pnlBasic.add(cmbLanguages, new GridBagConstraints(1, 2, 2, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5),
                0, 0));
        pnlBasic.add(lblTopics, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5),
                0, 0));
        pnlBasic.add(topicsScroller, new GridBagConstraints(1, 3, 1, 3, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 0, 5, 5),
                0, 0));
        pnlBasic.add(btnAddTopic, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5),
                0, 0));
        pnlBasic.add(btnEditTopic, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 5),
                0, 0));
        pnlBasic.add(btnDeleteTopic, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 5, 5),
                0, 0));

        pnlSummary.setLayout(new GridBagLayout());
        pnlSummary.add(pnlBasic, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 2, 0, 2),
                0, 0));

        if (Platform.isUnix()) {
            pnlSummary.add(pnlCopyrightHolder, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 4, 2),
                    0, 350));
        } else {
           pnlSummary.add(pnlCopyrightHolder, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 4, 2),
                    0, 350));
        }

        pnlSummary.add(chbResourceEdition, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 2),
                0, 0));

        treeGenealogy = new JTree(genealogyModel);
        treeGenealogy.setCellRenderer(genRenderer);
        treeGenealogy.setEditable(false);

        JComponent scrollPane = new JScrollPane(treeGenealogy);
        Border border = scrollPane.getBorder();

        scrollPane.setBorder(new CompoundBorder(new EmptyBorder(5, 5, 5, 5),
                border));
        scrollPane.setPreferredSize(new Dimension(150, 300));
        pnlGenealogy.setLayout(new BorderLayout());
        pnlGenealogy.add(scrollPane);

        JPanel pnlButtons = WidgetManager.getPanel();
        pnlButtons.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));

        // Mac places Cancel before OK; other platforms place OK first.
        if (Platform.isMac()) {
            pnlButtons.add(btnCancel);
            pnlButtons.add(btnOk);
        } else {
            pnlButtons.add(btnOk);
            pnlButtons.add(btnCancel);
        }

        // Client property that asks look-and-feels which read it not to shorten tab titles.
        tabsContainer
                .putClientProperty("Quaqua.TabbedPane.shortenTabs", Boolean.FALSE);
        tabsContainer.setBorder(new EmptyBorder(5, 5, 0, 5));
        tabsContainer.addTab(LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.Summary"), pnlSummary);
        tabsContainer.addTab(LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.SelnovikCatalog"), pnlCatalog);
        tabsContainer.addTab(LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.NewLicense"), pnlNewLicense);
        tabsContainer.addTab(LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.Genealogy"), pnlGenealogy);

        // Adds the access-level tab only for DRM managers or owners; loadData repeats this
        // decision once real metadata is known.
        if (Permissions.isBookDrmManagementAllowed() || DrmManager.hasOwnership(metadata)) {
            Container lockPanel = new JPanel(new BorderLayout());

            lockPanel.add(pnlAccessLevel);
            lockPanel.setMaximumSize(new Dimension(600, 400));
            lockPanel.setPreferredSize(new Dimension(600, 400));
            tabsContainer.addTab(LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.LockLevel"), lockPanel);
            pnlAccessLevel.moveGeneralDescriptionDown();
        }

        contentPane.add(tabsContainer, BorderLayout.CENTER);
        contentPane.add(pnlButtons, BorderLayout.SOUTH);

        // Focus is requested after pending events run, when the field is more likely to be
        // displayable.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                txtBookTitle.requestFocus();
            }
        });
    }

    /**
     * Delegates to the SDialog, so initDialog must have run since the last close, which sets
     * dialog to null.
     */
    public void setVisible(boolean visible)
    {
        dialog.setVisible(visible);
    }

    /**
     * Copies metadata into every widget and panel, chooses the focused field, sets enabled states
     * and rebuilds the tabs. Later steps depend on earlier ones, for example enableControls reads
     * topicsModel after the topics are loaded.
     */
    protected void loadData(BookMetadata _metadata, boolean restricted,
            int field)
    {
        modalResult = JOptionPane.CANCEL_OPTION;
        txtBookTitle.setText(_metadata.getTitle());
        // The caret is moved to the start so a long title or subtitle shows its beginning instead
        // of its end.
        txtBookTitle.setCaretPosition(0);
        txtBookSubTitle.setText(_metadata.getSubtitle());
        txtBookSubTitle.setCaretPosition(0);
        languageInfo = _metadata.getLanguageInfo();

        String bookTitleText = LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.BookTitle");
        if (PublishAction.isPublishing()) {
            bookTitleText = bookTitleText + REQ_FIELD;
        }

        lblBookTitle.setText(bookTitleText);
        // Runs after languageInfo is set, so the book's language is added to the combo if the
        // user's list lacks it, and then selected.
        populateLangsCombo();
        topicsModel.removeAllElements();

        // populate topics
        for (String topic : _metadata.getTopics()) {
            topicsModel.addElement(topic);
        }

        pnlCopyrightHolder.setMetadata(_metadata);
        pnlNewLicense.setMetadata(_metadata);
        pnlCatalog.setMetadata(_metadata);
        createGenealogy(_metadata);

        switch (field) {
            case SHELL_TITLE: {
                break;
            }
            case AUTHOR: {
                pnlCopyrightHolder.tfdName.requestFocus();
                break;
            }
            case LOCALE_LANGUAGE: {
                cmbLanguages.requestFocus();
                break;
            }
            case TOPICS: {
                lstTopics.requestFocus();
                break;
            }
            default: {
                txtBookTitle.requestFocus();
            }
        }

        // Selecting the first topic fires the selection listener, which enables the edit and
        // delete actions.
        if (topicsModel.getSize() > 0) {
            lstTopics.setSelectedIndex(0);
        }

        chbResourceEdition.setSelected(_metadata.isResourceEdition());
        // Resource edition can be changed only on a book that is neither prime nor published, and
        // not under a player registration.
        chbResourceEdition.setEnabled(!_metadata.isPrime() && !_metadata.isPublished() && !Selnovik.getRegInfo().isPlayer());
        handleTopicsSelection();
        // Runs after handleTopicsSelection, so its enabled states for edit and delete override the
        // selection-based ones. When disabling, it deselects row 0, and that selection event
        // disables both actions again.
        enableControls(!restricted);
        // Tabs are rebuilt on each load so the access-level tab appears only for books this user
        // may manage.
        tabsContainer.removeAll();

        tabsContainer.addTab(LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.Summary"), pnlSummary);
        tabsContainer.addTab(LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.SelnovikCatalog"), pnlCatalog);
        tabsContainer.addTab(LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.NewLicense"), pnlNewLicense);
        tabsContainer.addTab(LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.Genealogy"), pnlGenealogy);

        // Unlike initGUI, this adds pnlAccessLevel directly instead of wrapping it in a fixed-size
        // panel.
        if (Permissions.isBookDrmManagementAllowed() || DrmManager.hasOwnership(metadata)) {
            createAccessLevel(_metadata, restricted);
        }
    }

    /**
     * Runs after enableControls in loadData, so the editable state set here replaces the one
     * enableControls gave the panel.
     */
    protected void createAccessLevel(BookMetadata _metadata, boolean restricted)
    {
        tabsContainer.addTab(LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.LockLevel"), pnlAccessLevel);
        pnlAccessLevel.setLevel(_metadata.getAccessLevel());

        User user = UserManager.getActiveUser();
        boolean fullAccess = DrmManager.hasOwnership(_metadata) || Permissions.isBookDrmManagementAllowed();
        String creatorUserCode = _metadata.getCreatorUserCode();
        boolean isDerCreator = creatorUserCode != null && creatorUserCode.equals(user.getUserCode());
        // The version creator or a full-access user may edit, but never when the dialog was opened
        // as restricted.
        boolean editable = (isDerCreator || fullAccess) && !restricted;
        pnlAccessLevel.setEditable(editable);
        // The first setLevel runs under the previous maximum, so the level is applied again once
        // the new maximum is in place.
        pnlAccessLevel.setMaximumAccess(getMaxAccess(_metadata, isDerCreator, fullAccess));

        // WARNING: MAX ACCESS MUST BE ASSIGNED BEFORE THE LEVEL
        pnlAccessLevel.setLevel(_metadata.getAccessLevel());
    }

    /**
     * Each database step runs in its own transaction. The tree is built from the prime book's
     * code, so every version in the family is shown. When the DAO returns no root, a single node
     * holding this book is used instead.
     */
    protected void createGenealogy(BookMetadata _metadata)
    {
        DaoManager.startTransaction();
        DefaultMutableTreeNode root = DaoManager.getBookMetadataDao()
                .buildShellGenealogy(
                _metadata.getPrimeBookMetadata().getBookCode());
        DaoManager.commitTransaction();

        if (root == null) {
            root = new DefaultMutableTreeNode(_metadata);
        }

        DaoManager.startTransaction();
        GenealogyUtil.convert(root,
                UserManager.getActiveUser());
        DaoManager.commitTransaction();
        genealogyModel.setRoot(root);
        genRenderer.setSelectedID(_metadata.getBookCode());

        // getRowCount is read on every pass, so rows exposed by expanding one row are expanded as
        // well; the whole tree ends up open.
        for (int row = 0; row < treeGenealogy.getRowCount(); row++) {
            treeGenealogy.expandRow(row);
        }

        DaoManager.startTransaction();
        BookLabel bookLabel = BookLabel.create(_metadata,
                UserManager.getActiveUser());
        DaoManager.commitTransaction();
        // The tree is searched for a node matching this book's label; if none matches, nothing is
        // selected.
        TreePath selectionPath = GenealogyUtil.findNode(
                root, bookLabel);

        if (selectionPath != null) {
            treeGenealogy.setSelectionPath(selectionPath);
            treeGenealogy.scrollPathToVisible(selectionPath);
            // Signals the selected node as changed so it repaints with the renderer's selected ID.
            genealogyModel.nodeChanged(
                    (TreeNode) selectionPath.getLastPathComponent());
        }

        // Reports a font change so the tree's look-and-feel recomputes row sizes for the labels
        // rendered with the new data.
        treeGenealogy.firePropertyChange("font", 0, 1);
    }

    /**
     * Full access always yields BOOK_LICENSE. Otherwise the result is the user's best key level on
     * the parent book, raised to at least BOOK_EDIT for the version creator. With no parent and no
     * creator rights the result is null. Example: a creator whose parent key is below BOOK_EDIT
     * gets BOOK_EDIT, and a creator with no parent gets BOOK_EDIT too.
     */
    protected static Level getMaxAccess(BookMetadata bm, boolean isVersionCreator, boolean fullAccess)
    {
        if (fullAccess) {
            return Level.BOOK_LICENSE;
        }

        Level best = null;

        // Without a parent, no key lookup is made and best stays null.
        if (bm.getParentBookMetadata() != null) {
            DaoManager.startTransaction();
            best = DaoManager.getKeyDao().findBestBookKeyLevel(UserManager.getActiveUser(),
                    bm.getParentBookMetadata());
            DaoManager.commitTransaction();
        }

        if (isVersionCreator) {
            if (best == null || best.isLowerThan(Level.BOOK_EDIT)) {
                best = Level.BOOK_EDIT;
            }
        }

        return best;
    }

    public int getModalResult()
    {
        return modalResult;
    }

    public String getBookTitle()
    {
        return txtBookTitle.getText();
    }

    public String getBookSubTitle()
    {
        return txtBookSubTitle.getText();
    }

    /**
     * Falls back to "ENG" and, in getLanguageName, to "English" when no language has been chosen.
     */
    public String getLanguageID()
    {
        return languageInfo == null ? "ENG" : languageInfo.getLanguageCode().getLangID();
    }

    public String getLanguageName()
    {
        return languageInfo == null ? "English" : languageInfo.getDialect();
    }

    public LanguageInfo getLanguageInfo()
    {
        return languageInfo;
    }

    /**
     * Returns a new list in model order, so callers can change it without touching the dialog's
     * model.
     */
    public List<String> getTopics()
    {
        List<String> topics = new LinkedList<String>();
        for (int i = 0; i < topicsModel.size(); i++){
            topics.add((String)topicsModel.get(i));
        }
        return topics;
    }

    protected void enableControls(boolean enable)
    {
        // title is not editable for proofs of other owners
        boolean isTitleEditable = true;

        if (metadata.getProofOf() != null && !metadata.getOwnerUserCode().equals(UserManager.getActiveUser().getUserCode())) {
            isTitleEditable = false;
        }

        txtBookTitle.setEditable(enable && isTitleEditable);
        txtBookSubTitle.setEditable(enable);
        cmbLanguages.setEnabled(enable);
        lstTopics.setEnabled(enable && Permissions.isBookCopyrightEditAllowed());

        // Only row 0 is deselected, which matches the single selection that loadData makes.
        if (!enable && topicsModel.getSize() > 0) {
            lstTopics.removeSelectionInterval(0, 0);
        }

        lstTopics.setBackground(enable ? UIManager
                .getColor("List.background") : UIManager
                .getColor("TextField.inactiveBackground"));
        addAction.setEnabled(enable && Permissions.isBookCopyrightEditAllowed());
        // Edit and delete need at least one topic as well as permission; handleTopicsSelection
        // narrows this further to an actual selection.
        editAction.setEnabled(!topicsModel.isEmpty() && enable && Permissions.isBookCopyrightEditAllowed());
        deleteAction.setEnabled(!topicsModel.isEmpty() && enable && Permissions.isBookCopyrightEditAllowed());

        // the holders/licensing information can be set only by the prime owners or those who have the book license
        boolean primeOwner = DrmManager.hasOwnership(metadata.getPrimeBookMetadata());
        // Holder and license panels require either ownership of the prime book or DRM that grants
        // BOOK_LICENSE on this book, on top of the permission checks.
        boolean hasLicenseAccess = DrmManager.bookDrmAllows(metadata, Level.BOOK_LICENSE);

        pnlCopyrightHolder.setEditable(enable && Permissions.isBookCopyrightEditAllowed() && (primeOwner || hasLicenseAccess));
        pnlCatalog.setEditable(enable && Permissions.isBookCopyrightEditAllowed());
        pnlNewLicense.setEditable(enable && Permissions.isBookLicenseEditAllowed() && (primeOwner || hasLicenseAccess));
        pnlAccessLevel.setEditable(enable);
    }

    @SuppressWarnings({"BooleanVariableAlwaysNegated"})
    public void fillMetadata(sb.model.Selnovik wrapper)
    {
        BookMetadata _metadata = wrapper.getBookMetadata();
        boolean dirtCheck = _metadata.isDirtyChecking();
        _metadata.setDirtyChecking(true);

        for (Thingy thingy : wrapper.getAllThingies()) {
            if (isThingyUsingBookMetadata(_metadata, thingy.getThingyMetadata())) {
                if (Permissions.isBookCopyrightEditAllowed()) {
                    fillThingyMetadata(thingy.getThingyMetadata());
                }
            }
        }

        fillMetaData(_metadata);
        _metadata.setDirtyChecking(dirtCheck);
    }

    /**
     * Shared by fillMetadata and OkAction.buildMetaData, so validation checks exactly the values
     * that will later be applied.
     */
    protected void fillMetaData(BookMetadata md)
    {
        md.setTitle(getBookTitle());
        md.setSubtitle(getBookSubTitle());
        md.setLanguageInfo(getLanguageInfo());
        md.addTopics(getTopics());

        md.setCollection(pnlCatalog.getCollection());
        md.setSeries(pnlCatalog.getSeries());
        md.setAudienceLocation(pnlCatalog.getAudienceLocation());
        md.setResourceEdition(chbResourceEdition.isSelected());

        pnlCopyrightHolder.fillMetadata(md);
        pnlNewLicense.fillMetadata(md);
        // The level is taken from the panel even when the access-level tab was not added for this
        // book.
        md.setAccessLevel(pnlAccessLevel.getLevel());
    }

    /**
     * Checks whether the thingy's copyright information matches the given book metadata
     *
     * @param bm             a book metadata whose holder/address/email/url/year are compared
     * @param thingyMetadata a thingy metadata to compare
     * @return true if all copyright values are the same
     */
    protected static boolean isThingyUsingBookMetadata(BookMetadata bm, ThingyMetadata thingyMetadata)
    {
        // Null and empty values count as equal, and values are trimmed before comparing, so " a "
        // on one side matches "a" on the other. The first differing field ends the check.
        if (bm == null) {
            return false;
        }


        String thingyValue = thingyMetadata.getCopyrightHolder() == null ? "" : thingyMetadata.getCopyrightHolder().trim();
        String bookValue = bm.getCopyrightHolder() == null ? "" : bm.getCopyrightHolder().trim();

        if (!thingyValue.equals(bookValue)) {
            return false;
        }

        thingyValue = thingyMetadata.getCopyrightAddress() == null ? "" : thingyMetadata.getCopyrightAddress().trim();
        bookValue = bm.getCopyrightAddress() == null ? "" : bm.getCopyrightAddress().trim();

        if (!thingyValue.equals(bookValue)) {
            return false;
        }

        thingyValue = thingyMetadata.getCopyrightEmail() == null ? "" : thingyMetadata.getCopyrightEmail().trim();
        bookValue = bm.getCopyrightEmail() == null ? "" : bm.getCopyrightEmail().trim();

        if (!thingyValue.equals(bookValue)) {
            return false;
        }

        thingyValue = thingyMetadata.getCopyrightUrl() == null ? "" : thingyMetadata.getCopyrightUrl().trim();
        bookValue = bm.getCopyrightUrl() == null ? "" : bm.getCopyrightUrl().trim();

        if (!thingyValue.equals(bookValue)) {
            return false;
        }

        thingyValue = thingyMetadata.getCopyrightYear() == null ? "" : thingyMetadata.getCopyrightYear().trim();
        bookValue = bm.getCopyrightYear() == null ? "" : bm.getCopyrightYear().trim();

        return thingyValue.equals(bookValue);
    }

    /**
     * fill thingy's metadata according to current settings of this dialog
     *
     * @param tm a metadata to fill
     *
     */
    protected void fillThingyMetadata(ThingyMetadata tm)
    {
        tm.setCopyrightHolder(pnlCopyrightHolder.getHolderName());
        tm.setCopyrightAddress(pnlCopyrightHolder.getAddress());
        tm.setCopyrightEmail(pnlCopyrightHolder.getEmail());
        tm.setCopyrightUrl(pnlCopyrightHolder.getURL());
        tm.setCopyrightYear(pnlCopyrightHolder.getYear());
    }

    // Listeners
    protected void handleTopicsSelection()
    {
        // Edit and delete are enabled exactly when a topic is selected.
        Object value = lstTopics.getSelectedValue();
        editAction.setEnabled(value != null);
        deleteAction.setEnabled(value != null);
    }

    /**
     * Ignored while the combo is being rebuilt. Choosing the "More" entry opens LanguageDialog on
     * a later event-loop pass, with a wait cursor shown until it is ready; any other choice
     * becomes languageInfo directly.
     */
    protected void selectLang()
    {
        if (langsPopulating) {
            return;
        }

        if (cmbLanguages.getSelectedItem().equals(
                LocaleBundle.getText("sb.ui.metadata.MetadataDialog.More"))) {
            dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    // The language dialog is created once and reused on later "More" choices.
                    if (langDialog == null) {
                        langDialog = new LanguageDialog(dialog);
                    }
                    langDialog.setLanguageInfo(languageInfo);
                    dialog.setCursor(Cursor.getDefaultCursor());
                    langDialog.setVisible(true);
                    // A confirmed language is added to the user's list, shown in a rebuilt combo
                    // and saved to the user. A cancelled choice reselects the previous language so
                    // the "More" entry does not stay selected.
                    if (langDialog.getModalResult() == JOptionPane.OK_OPTION) {
                        MetadataDialog.this.languageInfo = langDialog.getLanguageInfo();
                        languageInfos.add(MetadataDialog.this.languageInfo);
                        populateLangsCombo();
                        updateUserLanguages();
                    } else {
                        cmbLanguages.setSelectedItem(languageInfo);
                    }
                }
            });
        } else {
            languageInfo = (LanguageInfo) cmbLanguages.getSelectedItem();
        }
    }

    /**
     * The current language is added to the set and the combo when the user's list lacks it, so it
     * can always be selected. The "More" entry always goes last.
     */
    protected void populateLangsCombo()
    {
        // Removing and adding items fires action events; the flag makes selectLang ignore them
        // until the combo is complete.
        langsPopulating = true;
        cmbLanguages.removeAllItems();

        boolean found = false;

        for (LanguageInfo info : languageInfos) {
            cmbLanguages.addItem(info);
            if (info != null && info.equals(languageInfo)) {
                found = true;
            }
        }

        if (!found) {
            languageInfos.add(languageInfo);
            cmbLanguages.addItem(languageInfo);
        }

        cmbLanguages.addItem(LocaleBundle.getText("sb.ui.metadata.MetadataDialog.More"));
        cmbLanguages.setSelectedItem(languageInfo);
        langsPopulating = false;
    }

    /**
     * The user is made persistent in the transaction before languages are added, so the additions
     * are saved on commit.
     */
    private void updateUserLanguages()
    {
        SelnovikUser user = UserManager.getActiveUser();
        DaoManager.startTransaction();
        DaoManager.getUserDao().makePersistent(user);
        for (LanguageInfo info : languageInfos) {
            user.addLanguageInfo(info);
        }
        DaoManager.commitTransaction();
    }

    /**
     * Exact, case-sensitive match; returns -1 when absent, which callers use as "not a duplicate".
     */
    protected static int indexOfTopic(DefaultListModel model, String topic)
    {
        for (int i = 0; i < model.size(); i++) {
            String currTopic = (String) model.get(i);
            if (currTopic.equals(topic)) {
                return i;
            }
        }
        return -1;
    }

    protected boolean isDataChanged()
    {
        boolean changed = false;

        if (!getBookTitle().equals(metadata.getTitle() == null ? "" : metadata.getTitle())) {
            changed = true;
        } else if (!getBookSubTitle().equals(metadata.getSubtitle() == null ? "" : metadata.getSubtitle())) {
            changed = true;
        } else if (!getLanguageInfo().equals(metadata.getLanguageInfo() == null ? null : metadata.getLanguageInfo())) {
            changed = true;
        } else if (!pnlCopyrightHolder.isValuesSameAsBook(metadata)) {
            changed = true;
        } else if (metadata.getTopics().size() == topicsModel.size()) {
            Object[] originalTopics = metadata.getTopics().toArray();
            Object[] newTopics = this.topicsModel.toArray();
            for (int i = 0; i < originalTopics.length; i++) {
                if (!(originalTopics[i].equals(newTopics[i]))) {
                    changed = true;
                    break;
                }
            }

        } else {
            changed = true;
        }

        return changed;
    }


    // Actions
    protected void addTopic()
    {
        // The dialog title is the topics label with its colons removed.
        String title = LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.Topics").replaceAll(":", "");
        lblTopicsMessage.setText(LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.AddTopicAction"));
        txtTopicName.setText("");
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                txtTopicName.requestFocusInWindow();
            }
        });

        // Не допускаем пустые значения
        String newValue = "";
        // Repeats the prompt until a non-blank value is entered; Cancel or closing the prompt
        // leaves the topics unchanged. The value is trimmed only for this check, so surrounding
        // spaces are stored.
        while (newValue != null && newValue.trim().length() == 0) {
            int result = JOptionPane.showOptionDialog(dialog, pnlTopics,
                    title, JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, null, null);
            if (result == JOptionPane.CANCEL_OPTION
                    || result == JOptionPane.CLOSED_OPTION) {
                return;
            }
            newValue = txtTopicName.getText();
            if (newValue != null && newValue.trim().length() == 0) {
                String message = LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.AddTopicAction.EmptyTopic");
                JOptionPane.showMessageDialog(dialog, message, title,
                        JOptionPane.CANCEL_OPTION);
            }
        }

        // A duplicate is not added; after the message, the existing entry at the same index is
        // selected instead.
        if (newValue != null && newValue.trim().length() > 0) {
            int index = indexOfTopic(topicsModel, newValue);
            if (index == -1) {
                topicsModel.addElement(newValue);
                index = topicsModel.indexOf(newValue);
            } else {
                String message = MessageFormat.format(
                        LocaleBundle.getText("sb.ui.metadata.MetadataDialog.AlreadyHasTopic"),
                        new Object[]{newValue});
                JOptionPane.showMessageDialog(dialog, message, title,
                        JOptionPane.CANCEL_OPTION);
            }
            lstTopics.requestFocus();
            lstTopics.setSelectedIndex(index);
            lstTopics.ensureIndexIsVisible(index);
            handleTopicsSelection();
        }
    }

    /**
     * Does nothing without a selection, on Cancel, on a blank value or when the text is unchanged.
     * A rename to another existing topic shows a message and leaves the list as it was; otherwise
     * the old entry is replaced at its own index.
     */
    protected void editTopic()
    {
        String oldTopicName = (String) lstTopics.getSelectedValue();
        if (oldTopicName == null) {
            return;
        }
        String title = LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.Topics").replaceAll(":", "");
        lblTopicsMessage.setText(LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.EditTopicAction"));
        txtTopicName.setText(oldTopicName);
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                txtTopicName.requestFocusInWindow();
            }
        });
        int result = JOptionPane.showOptionDialog(dialog, pnlTopics, title,
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, null, null);
        if (result == JOptionPane.OK_OPTION) {
            String newTopicName = txtTopicName.getText();
            if (newTopicName != null && newTopicName.trim().length() > 0
                    && !oldTopicName.equals(newTopicName)) {
                int index = indexOfTopic(topicsModel, newTopicName);
                if (index > -1) {
                    JOptionPane.showMessageDialog(dialog,
                            MessageFormat.format(
                                    LocaleBundle.getText("sb.ui.metadata.MetadataDialog.AlreadyHasTopic"),
                                    new Object[]{newTopicName}), title,
                            JOptionPane.CANCEL_OPTION);
                    return;
                }
                index = indexOfTopic(topicsModel, oldTopicName);
                topicsModel.set(index, newTopicName);
                lstTopics.setSelectedIndex(index);
                lstTopics.requestFocus();
                handleTopicsSelection();
            }
        }
    }

    /**
     * With no selection, the first topic is the one offered for deletion. A multi-row selection
     * uses one generic message; a single topic is named in the prompt.
     */
    protected void deleteTopic()
    {
        Object[] topics = lstTopics.getSelectedValues();
        if (topics.length == 0 && topicsModel.getSize() > 0) {
            topics = new Object[]{topicsModel.getElementAt(0)};
        }
        String title = LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.Topics").replaceAll(":", "");
        String message;
        if (topics.length > 1) {
            message = LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.TopicsDelete");
        } else {
            message = MessageFormat.format(
                    LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.TopicDelete"),
                    new Object[]{topics[0]});
        }
        int result = JOptionPane.showConfirmDialog(dialog, message, title,
                JOptionPane.YES_NO_OPTION);
        if (result == JOptionPane.YES_OPTION) {
            // The row above the first selected one is selected before removal, so after deleting,
            // the selection stays near the same place; the topics to remove were captured earlier
            // and do not follow this change.
            int index = lstTopics.getSelectedIndex() - 1;
            if (index >= 0) {
                lstTopics.setSelectedIndex(index);
            }
            for (Object topic : topics) {
                topicsModel.removeElement(topic);
            }
            lstTopics.requestFocus();
            handleTopicsSelection();
        }
    }


    /**
     * After this the dialog field is null, so initDialog must run again before setVisible.
     * Replacing the content pane detaches the shared contentPane so a later SDialog can take it.
     */
    protected void close()
    {
        dialog.getRootPane().setDefaultButton(null);
        ActionMap actionMap = ((JComponent) dialog.getContentPane()).getActionMap();
        actionMap.clear();
        InputMap inputMap = contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        inputMap.clear();
        dialog.setContentPane(new JPanel());
        dialog.dispose();
        dialog = null;
    }

    // Actions
    protected class OkAction extends SBAction
    {
        /**
         * Property name of the title, which gets its own messages instead of the generic one.
         */
        private static final String TITLE = "title";
        protected ClassValidator<BookMetadata> validator = new ClassValidator<BookMetadata>(
                BookMetadata.class);
        /**
         * Violations on these properties do not produce the generic error. The two save-tracking
         * properties are skipped entirely, and the title is handled separately below.
         */
        protected List<String> ignoredErrors = Arrays.asList(new String[]{
                "lastSavedDate", "lastSavedBy", TITLE});

        OkAction()
        {
            setEnabled(true);
        }

        /**
         * Validates a filled copy of the metadata, so the original stays untouched on failure. Any
         * IllegalArgumentException raised in the try block is shown as a message, and the dialog
         * stays open. On success the URLs are passed through UrlValidator.handleURL, modalResult
         * becomes OK and the dialog closes.
         */
        public void actionPerformed(ActionEvent e)
        {
            try {
                BookMetadata bookMetadata = buildMetaData();
                InvalidValue[] badValues = validator.getInvalidValues(bookMetadata);

                // The first violation outside the ignored list ends the check with a generic
                // message and switches to the Summary tab.
                for (InvalidValue badValue : badValues) {
                    if (!ignoredErrors.contains(badValue.getPropertyName())) {
                        tabsContainer.setSelectedIndex(0);

                        String message = buildErrorMessage(badValue);
                        throw new IllegalArgumentException(message);
                    }

                    // A title violation always ends the action without closing. Only an empty
                    // title or one over 999 characters gets a message.
                    if (TITLE.equals(badValue.getPropertyName())) {
                        if (bookMetadata.getTitle() == null || bookMetadata.getTitle().length() == 0) {
                            String message = LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.EmptyTitleError");
                            throw new IllegalArgumentException(message);
                        }

                        if (bookMetadata.getTitle() != null && bookMetadata.getTitle().length() > 999) {
                            String message = LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.errLongTitle");
                            throw new IllegalArgumentException(message);
                        }
                        return;
                    }
                }

                // URLs are normalized only when not empty, after validation has passed.
                if (pnlCopyrightHolder.getURL().length() > 0) {
                    pnlCopyrightHolder.setURL(UrlValidator.handleURL(pnlCopyrightHolder.getURL()));
                }

                if (pnlNewLicense.getLicenseUrl().getText().length() > 0) {
                    pnlNewLicense.getLicenseUrl().setText(UrlValidator.handleURL(pnlNewLicense.getLicenseUrl().getText()));
                }

                modalResult = JOptionPane.OK_OPTION;
                close();

            } catch (IllegalArgumentException ex) {
                JOptionPane.showMessageDialog(dialog, ex.getMessage(), dialog.getTitle(),
                        JOptionPane.CANCEL_OPTION);
            }
        }

        /**
         * builds a copy of the book metadata filled from the
         * fields of this dialog
         * @return metadata
         */
        protected BookMetadata buildMetaData()
        {
            // Works on a copy so that a rejected edit leaves the dialog's metadata unchanged.
            BookMetadata bookMetadata = metadata.createCopy();

            fillMetaData(bookMetadata);

            return bookMetadata;
        }

        /**
         * builds error message from model's error
         * message
         * @param badValue an invalid value
         * @return error message
         */
        protected String buildErrorMessage(InvalidValue badValue)
        {
            StringBuffer buffer = new StringBuffer();
            String name = badValue.getPropertyName();
            
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                if (i == 0) {
                    buffer.append(Character.toUpperCase(c));
                } else {
                    if (Character.isUpperCase(c)) {
                        buffer.append(' ');
                        buffer.append(c);
                    } else {
                        buffer.append(c);
                    }
                }
            }

            return buffer.toString() + " : " + badValue.getValue() + " - " + badValue.getMessage();
        }

        @Override
        public String getActionKey()
        {
            return "btn.Default.Ok";
        }
    }

    protected class CancelAction extends SBAction
    {
        CancelAction()
        {
            setEnabled(true);
        }

        public void actionPerformed(ActionEvent e)
        {
            // The prompt offers to keep the changes: Yes returns and leaves the dialog open with
            // the edits; No or closing the prompt discards them and closes.
            if (isDataChanged()) {
                String message = LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.SavePrompt");
                int result = JOptionPane.showConfirmDialog(dialog, message,
                        dialog.getTitle(), JOptionPane.YES_NO_OPTION);
                if (result == JOptionPane.YES_OPTION) {
                    return;
                }
            }
            modalResult = JOptionPane.CANCEL_OPTION;
            close();
        }

        @Override
        public String getActionKey()
        {
            return "btn.Default.Cancel";
        }
    }

    protected class LangAction extends SBAction
    {
        LangAction()
        {
            setEnabled(true);
        }

        public String getActionKey()
        {
            return "sb.ui.metadata.MetadataDialog.LangChoose";
        }

        /**
         * Each combo action goes to selectLang, which itself ignores events fired during
         * repopulation.
         */
        public void actionPerformed(ActionEvent e)
        {
            selectLang();
        }
    }


    protected class AddTopicAction extends SBAction
    {
        AddTopicAction()
        {
            setEnabled(true);
        }

        @Override
        public String getActionKey()
        {
            return "sb.ui.metadata.MetadataDialog.Add";
        }

        public void actionPerformed(ActionEvent e)
        {
            addTopic();
        }
    }

    /**
     * Has no constructor of its own; its enabled state is set by enableControls and
     * handleTopicsSelection.
     */
    protected class EditTopicAction extends SBAction
    {
        @Override
        public String getActionKey()
        {
            return "sb.ui.metadata.MetadataDialog.Edit";
        }

        public void actionPerformed(ActionEvent e)
        {
            editTopic();
        }
    }

    /**
     * Like edit, enabled only through enableControls and handleTopicsSelection.
     */
    protected class DeleteTopicAction extends SBAction
    {
        @Override
        public String getActionKey()
        {
            return "sb.ui.metadata.MetadataDialog.Delete";
        }

        public void actionPerformed(ActionEvent e)
        {
            deleteTopic();
        }
    }

    /**
     * Keeps topic text at normal contrast in a disabled list and shows the inactive text-field
     * background instead.
     */
    public static class TopicRenderer extends DefaultListCellRenderer
    {

        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus)
        {
            super.getListCellRendererComponent(list, value, index, isSelected,
                    cellHasFocus);
            // The renderer is re-enabled because the superclass copies the list's disabled state,
            // which would grey out the text.
            setEnabled(true);
            if (!list.isEnabled()) {
                setBackground(UIManager
                        .getColor("TextField.inactiveBackground"));
            }
            return this;
        }
    }

    /**
     * Shows a LanguageInfo by its display name; the "More" string and any other value keep the
     * default rendering.
     */
    private static class EthnologueRenderer extends DefaultListCellRenderer
    {

        public Component getListCellRendererComponent(final JList list,
                final Object value, final int index,
                final boolean isSelected, final boolean cellHasFocus)
        {
            super.getListCellRendererComponent(list, value, index, isSelected,
                    cellHasFocus);
            if (value instanceof LanguageInfo) {
                LanguageInfo info = (LanguageInfo) value;
                setText(info.getDisplayName());
            }
            return this;
        }
    }
}
