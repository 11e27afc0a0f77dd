package sb.ui.editor.options;

import ijg.swing.floatingtoolbar.config.ConfigEntity;
import ijg.swing.floatingtoolbar.config.ControlData;
import ijg.swing.floatingtoolbar.config.MenuData;
import ijg.swing.floatingtoolbar.config.ToolbarData;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.CellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

import sb.biz.UserManager;
import sb.model.SelnovikUser;
import sb.ui.editor.Editor;
import sb.ui.editor.options.actions.AddControlAction;
import sb.ui.editor.options.actions.AddMenuAction;
import sb.ui.editor.options.actions.ChangeIconAction;
import sb.ui.editor.options.actions.DeleteMenuAction;
import sb.ui.editor.options.actions.MoveDownAction;
import sb.ui.editor.options.actions.MoveUpAction;
import sb.ui.editor.options.actions.ResetToDefaults;
import sb.ui.editor.updates.UpdatesPanel;
import sb.ui.educating.DoNotShowAgainManager;
import sb.util.LocaleManager;
import sb.util.Platform;
import sb.util.UrlValidator;
import sb.util.bundle.LocaleBundle;
import sb.util.bundle.Localization;
import sb.util.updates.SoftwareUpdateManager;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

public class OptionsDialog extends SDialog {

    /**
     * Joins first and last name with one space. init replaces a null part with an empty string, so
     * a user with only the first name "Ann" gets "Ann " with a trailing space.
     */
    private static final String USER_NAME_PATTERN = "%s %s";
    private final Editor editor;
    /**
     * The working store that the toolbar and menu actions receive. It is created once per dialog,
     * and init with resetStore=true refills it through copyFrom from the editor's own store.
     */
    protected final CustomizeStore customizeStore;
    private JTabbedPane tabbedPane = new JTabbedPane();
    protected JButton btnOk = WidgetManager.getTextButton("btn.Default.Ok");
    protected JButton btnCancel = WidgetManager.getTextButton("btn.Default.Cancel");
    protected JButton btnImport = WidgetManager.getTextButton("sb.ui.editor.options.OptionsDialog.Import");
    protected JButton btnExport = WidgetManager.getTextButton("sb.ui.editor.options.OptionsDialog.Export");
    /**
     * Holds the ToolbarData entries of customizeStore. Selecting one fires LoadButtonListListener,
     * which fills lstButtons with that toolbar's controls.
     */
    public JComboBox cbxToolbars = WidgetManager.getComboBox();
    public JList lstButtons = WidgetManager.getList(null);
    /**
     * Holds every menu and submenu, flattened by reloadCustomization. Selecting one loads its
     * entries into lstItems.
     */
    public JComboBox cbxMenus = WidgetManager.getComboBox();
    public JList lstItems = WidgetManager.getList(null);
    protected JComboBox cmbLangs = WidgetManager.getComboBox();
    protected JCheckBox chbPublish = WidgetManager.getCheckBox("sb.ui.editor.options.OptionsDialog.PublishedWarn");
    protected JCheckBox chbSaveBook = WidgetManager.getCheckBox("sb.ui.editor.options.OptionsDialog.SaveBookWarn");
    protected JCheckBox chbLinkBreak = WidgetManager.getCheckBox("sb.ui.editor.options.OptionsDialog.LinkBreakWarn");
    protected JCheckBox chbMustUseObject = WidgetManager.getCheckBox("sb.ui.editor.options.OptionsDialog.MustUseObjectWarn");
    protected JCheckBox chbNotOwnedBook = WidgetManager.getCheckBox("sb.ui.editor.options.OptionsDialog.NotOwnedBookWarn");
    protected JCheckBox chbPasteRTF = WidgetManager.getCheckBox("sb.ui.editor.options.OptionsDialog.PasteRTFWarn");
    protected JCheckBox chbAutoUpdate = WidgetManager.getCheckBox("sb.ui.editor.options.OptionsDialog.AutoUpdateWarn");
    protected JCheckBox chbNoQT = WidgetManager.getCheckBox("sb.ui.editor.options.OptionsDialog.NoQTWarn");

    /**
     * Shared by both option lists. When a list gains focus with nothing selected, it selects row
     * 0. On an empty list, JList.setSelectedIndex(0) returns without selecting anything.
     */
    protected FocusListener focusAdapter;

    /**
     * Attached by initOptionList as both the mouse listener and the key listener of lstButtons and
     * lstItems. It is built over the same customizeStore that the actions edit.
     */
    protected CustomizeModelHandler listModelHandler;
    /**
     * One renderer instance shared by both option lists.
     */
    protected CheckControlDataRenderer cellRenderer = new CheckControlDataRenderer();

    /**
     * A two-column table of label and value. Its rows are replaced on every init by addParam in a
     * fixed order, and getUserParams reads them back by that row position.
     */
    protected DefaultTableModel userOptionsModel = new DefaultTableModel() {

        @Override
        public boolean isCellEditable(int row, int column) {
            // Only the value column can be edited. The parameter labels in column 0 stay
            // read-only.
            return column == 1;
        }
    };
    protected JTable tblUserOptions = new JTable(userOptionsModel);
    /**
     * The header labels (Param, Value). They are filled once in the constructor and passed again
     * to each setDataVector call in init.
     */
    protected Vector columns = new Vector();

    //the panels
    protected List<Component> tabs = new LinkedList<>();
    /**
     * Created by getUpdatesTab during construction. init calls its init and then its enableUpdates
     * each time the dialog is prepared.
     */
    protected UpdatesPanel pnlUpdates;

    /**
     * reloadCustomization sets this flag and init clears it right after its own reload. So the
     * flag is true only if reloadCustomization is called again after init.
     */
    boolean needUpdateToolbars;

    /**
     * Builds every tab eagerly so that init can later remove and re-add the same panel instances
     * without rebuilding them.
     */
    public OptionsDialog(Editor editor) {
        super(editor, "sb.ui.editor.options.OptionsDialog", true);
        setResizable(false);
        this.editor = editor;

        customizeStore = new CustomizeStore(editor);

        // The handler and focusAdapter must exist before getToolbarsTab and getMenusTab run below.
        // Otherwise initOptionList would pass null listeners, which AWT ignores without error.
        this.listModelHandler = new CustomizeModelHandler(customizeStore);

        this.focusAdapter = new FocusAdapter() {

            @Override
            public void focusGained(FocusEvent e) {
                // The cast holds because initOptionList adds this listener only to JList
                // instances.
                if (((JList) e.getSource()).getSelectedIndex() < 0) {
                    ((JList) e.getSource()).setSelectedIndex(0);
                }
            }
        };

        // A single CloseListener, given this dialog, serves both OK and Cancel.
        CloseListener closeListener = new CloseListener(this);
        btnOk.addActionListener(closeListener);
        btnCancel.addActionListener(closeListener);

        // A single listener, given the editor, handles both Import and Export.
        ActionListener importExportHandler = new ImportExportListener(editor);
        btnImport.addActionListener(importExportHandler);
        btnExport.addActionListener(importExportHandler);

        SDialog.alignSizes(new JComponent[]{btnOk, btnCancel, btnImport, btnExport});

        // The column headers must be filled before init calls setDataVector with them.
        columns.add(LocaleBundle.getText("sb.ui.editor.options.OptionsDialog.Param"));
        columns.add(LocaleBundle.getText("sb.ui.editor.options.OptionsDialog.Value"));

        Component tab;

        // The add order fixes the indices in tabs: 0 language, 1 dialog settings, 2 toolbar, 3
        // menu, 4 user options, 5 updates. init and validateData both rely on these numbers.
        tab = getLanguageTab();
        tabs.add(tab);
        tabbedPane.add(LocaleBundle.getText("sb.ui.editor.options.OptionsDialog.Language"), tab);

        tab = getDialogSettingsTab();
        tabs.add(tab);
        tabbedPane.add(LocaleBundle.getText("sb.ui.editor.options.OptionsDialog.DialogSettings"), tab);

        tab = getToolbarsTab();
        tabs.add(tab);
        tabbedPane.add(LocaleBundle.getText("sb.ui.editor.options.OptionsDialog.Toolbar"), tab);

        tab = getMenusTab();
        tabs.add(tab);
        tabbedPane.add(LocaleBundle.getText("sb.ui.editor.options.OptionsDialog.Menu"), tab);

        tab = getUserOptionsTab();
        tabs.add(tab);
        tabbedPane.add(LocaleBundle.getText("sb.ui.editor.options.OptionsDialog.UserOptions"), tab);

        tab = getUpdatesTab();
        tabs.add(tab);
        tabbedPane.add(LocaleBundle.getText("sb.ui.editor.options.OptionsDialog.Updates"), tab);

        JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));

        // FlowLayout keeps insertion order from left to right. On a Mac, OK ends up rightmost
        // after Cancel; elsewhere, OK comes before Cancel.
        if (Platform.isMac()) {
            pnlButtons.add(btnImport);
            pnlButtons.add(btnExport);
            pnlButtons.add(btnCancel);
            pnlButtons.add(btnOk);
        } else {
            pnlButtons.add(btnImport);
            pnlButtons.add(btnExport);
            pnlButtons.add(btnOk);
            pnlButtons.add(btnCancel);
        }

        JPanel cont = (JPanel) getContentPane();
        cont.setLayout(new BorderLayout());
        cont.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        cont.add(BorderLayout.CENTER, tabbedPane);
        cont.add(BorderLayout.SOUTH, pnlButtons);

        // Pressing Enter in the dialog activates OK through the root pane's default button.
        getRootPane().setDefaultButton(btnOk);
    }

    /**
     * Prepares the dialog for display. resetStore=true discards the working store and recopies the
     * editor's store, falling back to resetModel when the copy is empty. resetStore=false keeps
     * the current working copy. customize=true shows only the toolbar and menu tabs; otherwise all
     * six tabs are shown.
     */
    public void init(boolean customize, boolean resetStore) {
        if (resetStore) {
            customizeStore.copyFrom(editor.getCustomizeStore());
            if (customizeStore.isEmpty()) {
                customizeStore.resetModel();
            }
        }

        // Reloads before the flag is cleared below, so this reload itself does not count as a
        // pending toolbar update.
        reloadCustomization();

        needUpdateToolbars = false;

        if (customize) {
            // removeAll only detaches the panels from the tabbed pane. The instances stay in tabs,
            // so their state and listeners survive the switch between modes.
            tabbedPane.removeAll();
            tabbedPane.add(LocaleBundle.getText("sb.ui.editor.options.OptionsDialog.Toolbar"), tabs.get(2));
            tabbedPane.add(LocaleBundle.getText("sb.ui.editor.options.OptionsDialog.Menu"), tabs.get(3));
        } else {
            tabbedPane.removeAll();
            tabbedPane.add(LocaleBundle.getText("sb.ui.editor.options.OptionsDialog.Language"), tabs.get(0));
            tabbedPane.add(LocaleBundle.getText("sb.ui.editor.options.OptionsDialog.DialogSettings"), tabs.get(1));
            tabbedPane.add(LocaleBundle.getText("sb.ui.editor.options.OptionsDialog.Toolbar"), tabs.get(2));
            tabbedPane.add(LocaleBundle.getText("sb.ui.editor.options.OptionsDialog.Menu"), tabs.get(3));
            tabbedPane.add(LocaleBundle.getText("sb.ui.editor.options.OptionsDialog.UserOptions"), tabs.get(4));
            tabbedPane.add(LocaleBundle.getText("sb.ui.editor.options.OptionsDialog.Updates"), tabs.get(5));
        }

        // The language model is rebuilt on each init, and the currently active localization is
        // preselected.
        cmbLangs.setModel(new DefaultComboBoxModel(LocaleManager.getAvailableLocalizations().toArray()));
        cmbLangs.setSelectedItem(LocaleManager.getActiveLocalization());

        // A checked box means "show this warning", so each box takes the negation of its
        // do-not-show-again flag. getEducationalParams inverts these values back.
        chbPublish.setSelected(!DoNotShowAgainManager.getDoNotShowAgainFlag(SelnovikUser.Education.PUBLISHED_BOOKS));
        chbSaveBook.setSelected(!DoNotShowAgainManager.getDoNotShowAgainFlag(SelnovikUser.Education.BOOK_SAVING));
        chbLinkBreak.setSelected(!DoNotShowAgainManager.getDoNotShowAgainFlag(SelnovikUser.Education.LINKS_BREAKAGE));
        chbMustUseObject.setSelected(!DoNotShowAgainManager.getDoNotShowAgainFlag(SelnovikUser.Education.MUST_USE_OBJECT_UPDATING));
        chbNotOwnedBook.setSelected(!DoNotShowAgainManager.getDoNotShowAgainFlag(SelnovikUser.Education.NOT_OWNED_BOOKS));
        chbPasteRTF.setSelected(!DoNotShowAgainManager.getDoNotShowAgainFlag(SelnovikUser.Education.RTF_PASTE));
        chbAutoUpdate.setSelected(!DoNotShowAgainManager.getDoNotShowAgainFlag(SelnovikUser.Education.AUTO_UPDATE));
        chbNoQT.setSelected(!DoNotShowAgainManager.getDoNotShowAgainFlag(SelnovikUser.Education.QT_NOT_FOUND));

        // The store must hold at least one toolbar and one menu, or JComboBox.setSelectedIndex(0)
        // throws IllegalArgumentException. Even if item 0 is already selected, this call fires an
        // ActionEvent, so the button and item lists are reloaded.
        cbxToolbars.setSelectedIndex(0);
        cbxMenus.setSelectedIndex(0);

        SelnovikUser user = UserManager.getActiveUser();

        String firstName = user.getFirstName();
        String lastName = user.getLastName();

        // For example, first name "Ann" and last name null give "Ann "; both names null give a
        // single space.
        String userName = String.format(USER_NAME_PATTERN, firstName == null ? "" : firstName, lastName == null ? "" : lastName);

        // The row order is holder, year, address, email, url, NO_OF_ROB. getUserParams maps rows 0
        // to 5 back to keys in exactly this order, so inserting a row here shifts every later key.
        Vector data = new Vector();

        addParam(data, "copyright_holder", LocaleBundle.getText("sb.ui.editor.options.OptionsDialog.Holder"), userName);
        // When no year is stored, the default is the current year from the system Calendar, as a
        // decimal string.
        addParam(data, "copyright_year", LocaleBundle.getText("sb.ui.editor.options.OptionsDialog.Year"), Integer.toString(Calendar.getInstance().get(Calendar.YEAR)));
        addParam(data, "copyright_address", LocaleBundle.getText("sb.ui.editor.options.OptionsDialog.Address"), "");
        addParam(data, "copyright_email", LocaleBundle.getText("sb.ui.editor.options.OptionsDialog.Email"), user.getEmail());
        addParam(data, "copyright_url", LocaleBundle.getText("sb.ui.editor.options.OptionsDialog.Url"), "");
        // The fallback here reads the same NO_OF_ROB parameter that addParam reads, so an unset
        // value stays null in the table. validateData then rejects it as a non-number.
        addParam(data, "NO_OF_ROB", LocaleBundle.getText("sb.ui.editor.options.OptionsDialog.ROB"), user.getParameter("NO_OF_ROB"));
        
        // Replaces every row and the column headers at once, discarding any edits left from an
        // earlier showing.
        userOptionsModel.setDataVector(data, columns);

        pnlUpdates.init();

        tabbedPane.setSelectedIndex(0);
        tabbedPane.revalidate();

        pnlUpdates.enableUpdates();

        // Focus is requested only after the current event finishes, because a component that is
        // not yet showing cannot take focus.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                cmbLangs.requestFocus();
            }
        });
    }

    /**
     * Builds the toolbar tab: a toolbar combo with add and delete buttons, a display-mode radio
     * group, and the control list with a column of per-control command buttons. Every action works
     * against cbxToolbars, lstButtons or customizeStore.
     */
    private JPanel getToolbarsTab() {
        JPanel pnlToolbars = WidgetManager.getPanel();
        pnlToolbars.setLayout(new GridBagLayout());
        pnlToolbars.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        final DeleteMenuAction deleteToolbarAction;
        AddMenuAction addToolbarAction = new AddMenuAction(this, customizeStore, cbxToolbars, true);
        deleteToolbarAction = new DeleteMenuAction(cbxToolbars, null);
        cbxToolbars.setRenderer(new ToolbarDataRenderer());
        cbxToolbars.addActionListener(new LoadButtonListListener(cbxToolbars, lstButtons));
        // Disables Delete for system toolbars. The selected item is cast to MenuData, so every
        // entry in cbxToolbars must be a MenuData.
        cbxToolbars.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // A selection change fires DESELECTED for the old item and SELECTED for the new
                // one; only the new item decides the Delete state.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    deleteToolbarAction.setEnabled(!((MenuData) e.getItem()).isSystem());
                }
            }
        });

        initOptionList(lstButtons);

        JLabel lblToolbars = WidgetManager.getTextLabel("sb.ui.editor.options.OptionsDialog.Toolbars");
        lblToolbars.setOpaque(true);
        JLabel lblButtons = WidgetManager.getTextLabel("sb.ui.editor.options.OptionsDialog.Buttons");
        lblButtons.setOpaque(true);

        JPanel pnlToolbarCommands = new JPanel(new GridLayout(1, 4, 2, 2));
        pnlToolbarCommands.add(new JButton(addToolbarAction));
        pnlToolbarCommands.add(new JButton(deleteToolbarAction));
        JRadioButton rbnText = new JRadioButton("Text");
        JRadioButton rbnIcon = new JRadioButton("Icon");
        JRadioButton rbnTextIcon = new JRadioButton("Text&Icon");
        pnlToolbarCommands.add(rbnText);
        pnlToolbarCommands.add(rbnIcon);
        pnlToolbarCommands.add(rbnTextIcon);
        ButtonGroup group = new ButtonGroup();
        group.add(rbnText);
        group.add(rbnIcon);
        group.add(rbnTextIcon);

        // GridLayout gives all nine rows the same height. With five buttons, then three glue
        // cells, Reset to Defaults always sits in the last row.
        JPanel pnlButtonsommands = new JPanel(new GridLayout(9, 1, 2, 2));
        // Each call to prepareCustomData hands the action its own clones of the default menus, so
        // the toolbar and menu tabs never share these lists.
        pnlButtonsommands.add(new JButton(new AddControlAction(this, prepareCustomData(), cbxToolbars)));
        pnlButtonsommands.add(new JButton(new DeleteMenuAction(lstButtons, customizeStore)));
        pnlButtonsommands.add(new JButton(new MoveUpAction(cbxToolbars, lstButtons, customizeStore)));
        pnlButtonsommands.add(new JButton(new MoveDownAction(cbxToolbars, lstButtons, customizeStore)));
        pnlButtonsommands.add(new JButton(new ChangeIconAction(editor)));
        pnlButtonsommands.add(Box.createGlue());
        pnlButtonsommands.add(Box.createGlue());
        pnlButtonsommands.add(Box.createGlue());
        pnlButtonsommands.add(new JButton(new ResetToDefaults(this)));

        // The label and the separator share cell (0,0). The label was added first, so it is
        // painted on top, and because it is opaque it hides the line behind its text.
        pnlToolbars.add(lblToolbars, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        pnlToolbars.add(new JSeparator(JSeparator.HORIZONTAL), new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        pnlToolbars.add(cbxToolbars, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        pnlToolbars.add(pnlToolbarCommands, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        pnlToolbars.add(lblButtons, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        pnlToolbars.add(new JSeparator(JSeparator.HORIZONTAL), new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        // Only the list scroll pane has both weights at 1.0 and fills BOTH, so it takes all extra
        // space. The command column stays at its preferred size, anchored NORTH.
        pnlToolbars.add(WidgetManager.getScrollPane(lstButtons), new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        pnlToolbars.add(pnlButtonsommands, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

        return pnlToolbars;
    }

    /**
     * Returns a clone of each entry in CustomizeStore.defaultMenus. If a clone throws, the loop
     * stops, the error is logged, and the clones made so far are returned.
     */
    protected List<MenuData> prepareCustomData() {
        List<MenuData> datas = new LinkedList<>();
        try {
            for (MenuData data : CustomizeStore.defaultMenus) {
                datas.add((MenuData) data.clone());
            }
        } catch (CloneNotSupportedException e) {
            Logger.getLogger(getClass()).error("", e);
        }
        return datas;
    }

    /**
     * Builds the menu tab with the same layout as the toolbar tab. Here the combo itself has add,
     * delete and move buttons, and the side column works on items of the selected menu.
     */
    private JPanel getMenusTab() {
        JPanel pnlMenus = WidgetManager.getPanel();
        pnlMenus.setLayout(new GridBagLayout());
        pnlMenus.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        cbxMenus.setRenderer(new ToolbarDataRenderer());
        cbxMenus.addActionListener(new LoadButtonListListener(cbxMenus, lstItems));

        initOptionList(lstItems);

        JLabel lblMenus = WidgetManager.getTextLabel("sb.ui.editor.options.OptionsDialog.Menus");
        lblMenus.setOpaque(true);
        JLabel lblItems = WidgetManager.getTextLabel("sb.ui.editor.options.OptionsDialog.Functions");
        lblItems.setOpaque(true);

        JPanel pnlMenuCommands = new JPanel(new GridLayout(1, 4, 2, 2));
        pnlMenuCommands.add(new JButton(new AddMenuAction(this, customizeStore, cbxMenus, false)));
        pnlMenuCommands.add(new JButton(new DeleteMenuAction(cbxMenus, null)));
        // The menu combo is passed as the second argument with no first. The item buttons below
        // pair cbxMenus with lstItems instead.
        pnlMenuCommands.add(new JButton(new MoveUpAction(null, cbxMenus, customizeStore)));
        pnlMenuCommands.add(new JButton(new MoveDownAction(null, cbxMenus, customizeStore)));

        // Four command buttons and four glue cells fill the first eight equal rows, so Reset to
        // Defaults again lands in the ninth.
        JPanel pnlItemCommands = new JPanel(new GridLayout(9, 1, 2, 2));
        pnlItemCommands.add(new JButton(new AddControlAction(this, prepareCustomData(), cbxMenus)));
        pnlItemCommands.add(new JButton(new DeleteMenuAction(lstItems, customizeStore)));
        pnlItemCommands.add(new JButton(new MoveUpAction(cbxMenus, lstItems, customizeStore)));
        pnlItemCommands.add(new JButton(new MoveDownAction(cbxMenus, lstItems, customizeStore)));
        pnlItemCommands.add(Box.createGlue());
        pnlItemCommands.add(Box.createGlue());
        pnlItemCommands.add(Box.createGlue());
        pnlItemCommands.add(Box.createGlue());
        pnlItemCommands.add(new JButton(new ResetToDefaults(this)));

        pnlMenus.add(lblMenus, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        pnlMenus.add(new JSeparator(JSeparator.HORIZONTAL), new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        pnlMenus.add(cbxMenus, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        pnlMenus.add(pnlMenuCommands, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        pnlMenus.add(lblItems, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        pnlMenus.add(new JSeparator(JSeparator.HORIZONTAL), new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        pnlMenus.add(WidgetManager.getScrollPane(lstItems), new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        pnlMenus.add(pnlItemCommands, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

        return pnlMenus;
    }

    private JPanel getLanguageTab() {
        JPanel pnlLangs = WidgetManager.getPanel();
        pnlLangs.setLayout(new GridBagLayout());
        pnlLangs.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        pnlLangs.add(WidgetManager.getTextLabel("sb.ui.editor.options.OptionsDialog.Languages"), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        // A weighty of 1.0 with a NORTHWEST anchor gives the extra height to this cell while
        // keeping the combo at its top.
        pnlLangs.add(cmbLangs, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        return pnlLangs;
    }

    /**
     * Lays out the eight warning checkboxes in one column, in rows 0 to 7.
     */
    private JPanel getDialogSettingsTab() {
        JPanel pnlDialogSets = WidgetManager.getPanel();
        pnlDialogSets.setLayout(new GridBagLayout());
        pnlDialogSets.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        Insets insets = new Insets(0, 0, 5, 0);
        pnlDialogSets.add(chbPublish, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        pnlDialogSets.add(chbSaveBook, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        pnlDialogSets.add(chbLinkBreak, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        pnlDialogSets.add(chbMustUseObject, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        pnlDialogSets.add(chbNotOwnedBook, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        pnlDialogSets.add(chbPasteRTF, new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        pnlDialogSets.add(chbAutoUpdate, new GridBagConstraints(0, 6, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        // Only the last checkbox has a weighty of 1.0. It absorbs the spare height, and its
        // NORTHWEST anchor keeps the whole column packed at the top.
        pnlDialogSets.add(chbNoQT, new GridBagConstraints(0, 7, 1, 1, 1.0, 1.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));

        return pnlDialogSets;
    }

    /**
     * Appends one table row of [label, value]. The value is the active user's stored parameter, or
     * the defaults argument when that parameter is null. A stored empty string is kept as-is and
     * not replaced.
     */
    private static void addParam(Vector data, String paramKey, String paramName, String defaults) {
        Vector row = new Vector();
        row.add(paramName);
        String value = UserManager.getActiveUser().getParameter(paramKey);
        row.add(value == null ? defaults : value);
        data.add(row);
    }

    private Component getUserOptionsTab() {
        JScrollPane scrollPane = new JScrollPane(tblUserOptions);
        // Setting the viewport to 400x300 sets the preferred size of the scroll pane, and so the
        // size this tab asks for.
        tblUserOptions.setPreferredScrollableViewportSize(new Dimension(400, 300));

        JPanel pnlUserOptions = WidgetManager.getPanel();
        pnlUserOptions.setLayout(new GridBagLayout());
        pnlUserOptions.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        pnlUserOptions.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        return pnlUserOptions;
    }

    private Component getUpdatesTab() {
        // Passes the standalone field of SoftwareUpdateManager to the panel.
        pnlUpdates = new UpdatesPanel(SoftwareUpdateManager.standalone);
        return pnlUpdates;
    }

    /**
     * Gives the list a fresh, empty DefaultListModel and attaches the shared renderer and
     * listeners. With a fixed cell height of 24 px and 10 visible rows, the preferred viewport is
     * about 240 px tall. A null list is ignored.
     */
    private void initOptionList(JList lst) {
        if (lst != null) {
            lst.setModel(new DefaultListModel());
            lst.setFixedCellHeight(24);
            lst.setVisibleRowCount(10);
            lst.setCellRenderer(cellRenderer);
            lst.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            lst.setBorder(new EmptyBorder(0, 0, 0, 0));
            lst.addMouseListener(listModelHandler);
            lst.addKeyListener(listModelHandler);
            lst.addFocusListener(focusAdapter);
        }
    }

    /**
     * Returns null when the combo has no selection.
     */
    public Localization getSelectedLocalization() {
        return (Localization) cmbLangs.getSelectedItem();
    }

    /**
     * Reads the value column of rows 0 to 5 by position, so init must have filled the table first;
     * on an empty model, Vector.get throws ArrayIndexOutOfBoundsException. An edit still open in a
     * cell is not included unless editing was stopped, as validateData does. Values may be null.
     */
    public Map<String, String> getUserParams() {
        Map<String, String> params = new HashMap<>();

        List<String> row = (List<String>) userOptionsModel.getDataVector().get(0);
        params.put("copyright_holder", row.get(1));
        row = (List<String>) userOptionsModel.getDataVector().get(1);
        params.put("copyright_year", row.get(1));
        row = (List<String>) userOptionsModel.getDataVector().get(2);
        params.put("copyright_address", row.get(1));
        row = (List<String>) userOptionsModel.getDataVector().get(3);
        params.put("copyright_email", row.get(1));
        row = (List<String>) userOptionsModel.getDataVector().get(4);
        params.put("copyright_url", row.get(1));
        row = (List<String>) userOptionsModel.getDataVector().get(5);
        params.put("NO_OF_ROB", row.get(1));

        return params;
    }

    public Map<String, String> getUpdateParams() {
        return pnlUpdates.getUpdateParams();
    }

    /**
     * Requires a selected localization; if there is none, the getLocale call fails on null. A
     * language-only locale gives an empty string for language_country.
     */
    public Map<String, String> getLanguageParams() {
        Map<String, String> params = new HashMap<>();
        Localization localization = getSelectedLocalization();

        params.put("language_lang", localization.getLocale().getLanguage());
        params.put("language_country", localization.getLocale().getCountry());

        return params;
    }

    /**
     * Encodes the warning checkboxes as a bitmask, one bit per Education ordinal, 2^ordinal. A set
     * bit means "do not show again", which is an unchecked box. For example, if only the box for a
     * constant with ordinal 3 is unchecked, the result is "8". Because param starts at 0, each &=
     * ~bit branch leaves it unchanged. Math.pow cast to int gives an exact bit only for ordinals
     * up to 30.
     */
    public String getEducationalParams() {
        int param = 0;
        int bit;
        bit = (int) Math.pow(2, SelnovikUser.Education.LINKS_BREAKAGE.ordinal());
        if (chbLinkBreak.isSelected()) {
            param &= ~bit;
        } else {
            param |= bit;
        }

        bit = (int) Math.pow(2, SelnovikUser.Education.MUST_USE_OBJECT_UPDATING.ordinal());
        if (chbMustUseObject.isSelected()) {
            param &= ~bit;
        } else {
            param |= bit;
        }
        bit = (int) Math.pow(2, SelnovikUser.Education.NOT_OWNED_BOOKS.ordinal());
        if (chbNotOwnedBook.isSelected()) {
            param &= ~bit;
        } else {
            param |= bit;
        }
        bit = (int) Math.pow(2, SelnovikUser.Education.PUBLISHED_BOOKS.ordinal());
        if (chbPublish.isSelected()) {
            param &= ~bit;
        } else {
            param |= bit;
        }
        bit = (int) Math.pow(2, SelnovikUser.Education.BOOK_SAVING.ordinal());
        if (chbSaveBook.isSelected()) {
            param &= ~bit;
        } else {
            param |= bit;
        }
        bit = (int) Math.pow(2, SelnovikUser.Education.RTF_PASTE.ordinal());
        if (chbPasteRTF.isSelected()) {
            param &= ~bit;
        } else {
            param |= bit;
        }
        bit = (int) Math.pow(2, SelnovikUser.Education.AUTO_UPDATE.ordinal());
        if (chbAutoUpdate.isSelected()) {
            param &= ~bit;
        } else {
            param |= bit;
        }
        bit = (int) Math.pow(2, SelnovikUser.Education.QT_NOT_FOUND.ordinal());
        if (chbNoQT.isSelected()) {
            param &= ~bit;
        } else {
            param |= bit;
        }

        return Integer.toString(param);
    }

    public CustomizeStore getCustomizeStore() {
        return customizeStore;
    }

    public int getSelectedTab() {
        return tabbedPane.getSelectedIndex();
    }

    public void setSelectedTab(int index) {
        tabbedPane.setSelectedIndex(index);
    }

    protected void validateData() throws IllegalArgumentException {
        // Stops any open cell edit first, so a value that was typed but not yet committed reaches
        // the model before getUserParams reads it.
        CellEditor cellEditor = tblUserOptions.getCellEditor();
        if (cellEditor != null) {
            cellEditor.stopCellEditing();
        }

        Map<String, String> params = getUserParams();

        // HashMap key order is unspecified, so when several values are bad, which one is reported
        // first is not fixed.
        Iterator<String> iter = params.keySet().iterator();

        while (iter.hasNext()) {
            String key = iter.next();

            // An empty or null year is accepted; any other value must parse as an int, and a
            // negative year such as "-5" passes.
            if (key.equals("copyright_year")) {
                String value = params.get(key);
                if (value != null && value.length() > 0) {
                    try {
                        Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        tabbedPane.setSelectedIndex(4);
                        String message = LocaleBundle.loadText("sb.ui.editor.options.OptionsDialog.InvalidYear");
                        throw new IllegalArgumentException(message);
                    }
                }
            } else if (key.equals("copyright_email")) {
                String value = params.get(key);
                if (!UrlValidator.isValid(value)) {
                    tabbedPane.setSelectedIndex(4);
                    String message = LocaleBundle.loadText("sb.ui.editor.options.OptionsDialog.InvalidEmail");
                    throw new IllegalArgumentException(message);
                }
            } else if (key.equals("copyright_address")) {
                String value = params.get(key);
                if (value != null && value.length() >= 255) {
                    String message = LocaleBundle.loadText("sb.ui.editor.options.OptionsDialog.InvalidAddress");
                    throw new IllegalArgumentException(message);
                }
            } else if (key.equals("NO_OF_ROB")) {
                String value = params.get(key);
                try {
                    int rob = Integer.parseInt(value);
                    if (rob <= 0) {
                        tabbedPane.setSelectedIndex(4);
                        String message = LocaleBundle.loadText("sb.ui.editor.options.OptionsDialog.InvalidROB");
                        throw new IllegalArgumentException(message);
                    }
                } catch (NumberFormatException e) {
                    tabbedPane.setSelectedIndex(4);
                    String message = LocaleBundle.loadText("sb.ui.editor.options.OptionsDialog.InvalidROBValue");
                    throw new IllegalArgumentException(message);
                }
            } else if (key.equals("copyright_url")) {
                String value = params.get(key);
                if (!UrlValidator.isValid(value)) {
                    tabbedPane.setSelectedIndex(4);
                    String message = LocaleBundle.loadText("sb.ui.editor.options.OptionsDialog.InvalidUrl");
                    throw new IllegalArgumentException(message);
                }
            }
        }
    }

    /**
     * Writes the modalResult field inherited from SDialog.
     */
    public void setModalResult(int modalResult) {
        this.modalResult = modalResult;
    }

    /**
     * Selects the available localization whose Locale equals the argument. Locale.equals compares
     * language, country and variant, so "en" does not match "en_US". An unsupported locale, or one
     * with no match, leaves the selection unchanged.
     */
    public void setLocalization(Locale locale) {
        if (LocaleManager.isLocaleSupported(locale)) {
            Iterator<Localization> iter = LocaleManager.getAvailableLocalizations().iterator();
            while (iter.hasNext()) {
                Localization localization = iter.next();
                if (localization.getLocale().equals(locale)) {
                    cmbLangs.setSelectedItem(localization);
                    return;
                }
            }
        }
    }

    /**
     * Gets selected custom control
     *
     * @return custom control
     */
    public ControlData getCustomControl() {
        // Returns null when no row is selected. The cast requires the selected entry to be a
        // ControlData.
        return (ControlData) lstButtons.getSelectedValue();
    }

    /**
     * Refills both combos from customizeStore. In a DefaultComboBoxModel, the first addItem
     * selects that item, which fires the combo's action listener and loads the matching list.
     * Menus are flattened through addSubMenu.
     */
    public void reloadCustomization() {
        cbxToolbars.removeAllItems();
        for (ToolbarData toolbarData : customizeStore.getToolbars()) {
            cbxToolbars.addItem(toolbarData);
        }
        cbxMenus.removeAllItems();
        List<MenuData> menus = new LinkedList<>();
        for (MenuData menuData : customizeStore.getMenus()) {
            addSubMenu(menuData, menus);
        }
        for (MenuData data : menus) {
            cbxMenus.addItem(data);
        }

        needUpdateToolbars = true;
    }

    /**
     * Appends the menu, then recurses into each control that is itself a MenuData, giving a
     * depth-first pre-order. For example, menu A holding submenu B, which holds C, yields A, B, C.
     * Controls that are not menus are skipped.
     */
    protected static void addSubMenu(MenuData data, List<MenuData> menus) {
        menus.add(data);
        for (ConfigEntity entity : data.getControls()) {
            if (entity instanceof MenuData) {
                addSubMenu((MenuData) entity, menus);
            }
        }
    }

    public boolean isNeedUpdateToolbars() {
        return needUpdateToolbars;
    }
}
