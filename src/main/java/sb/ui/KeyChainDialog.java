/*
 * Shows a modal dialog that lists the stored keys in a sortable, read-only table, filtered by
 * key-type checkboxes and a search field, with a details panel for the selected row and buttons to
 * add, delete and export keys. initKeysTable loads keys through DaoManager, or doSearch loads them
 * by target name, and turns each key into a row vector whose column 0 is the Key object itself.
 * resetModelRunnable then swaps those rows into keysModel on the event thread and hides column 0
 * again. Handlers read the Key back through getModel().getValueAt(row, 0). Checkbox clicks and
 * KeysUpdater events both go through keysChanged, and the shared file chooser's directory is
 * stored per user under KEYS_PATH.
 */
package sb.ui;

import com.selnovik.key.KeyManager;
import com.selnovik.key.KeysUpdater;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

import sb.Selnovik;
import sb.biz.DrmManager;
import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.datatransfer.BasicSBDropHandler;
import sb.dialog.KeyCreationDialog;
import sb.model.Key;
import sb.model.KeyType;
import sb.model.Level;
import sb.model.MimeType;
import sb.ui.editor.Editor;
import sb.util.ExceptionHandler;
import sb.util.Platform;
import sb.util.SBFileFilter;
import sb.util.SBFileView;
import sb.util.SettingsLoader;
import sb.util.bundle.LocaleBundle;
import sb.widget.SDialog;
import sb.widget.WidgetManager;
import sb.widget.tablesort.SortedTable;
import sb.widget.tablesort.TableSorter;

/**
 * Dialog for managing the stored keys.
 */
public class KeyChainDialog extends SDialog
{
    /**
     * Static, so every dialog instance shares one chooser and its last directory; the static block
     * configures it once, and storeKeysPathParam persists its current directory.
     */
    public static final JFileChooser jfc = new JFileChooser();

    protected Editor editor;

    static {
        // Runs once, at class load, so the starting directory comes from the KEYS_PATH setting of
        // whichever user is active at that moment.
        initFileChooser();
    }

    private static void initFileChooser()
    {                
        // The filter limits the chooser to files of the SBK MIME type, and the file view below
        // gives those files the application icon.
        SBFileFilter sbkFilter = new SBFileFilter(LocaleBundle.loadText("sb.ui.KeyChainDialog.sbkFileDesc"),
            MimeType.SBK);
        jfc.addChoosableFileFilter(sbkFilter);
        SBFileView fileView = new SBFileView();
        Icon icon;
        // The Mac build loads a different icon resource; both branches register their icon for the
        // same SBK type.
        if (Platform.isMac()) {
            icon = LocaleBundle.loadImageIcon("frm.Selnovik.Icon.mac");
        }        
        else {
            icon = LocaleBundle.loadImageIcon("frm.Selnovik.Icon");
        }
        fileView.putIcon(icon, MimeType.SBK);
        jfc.setFileView(fileView);
        // When the setting is absent (null), the chooser keeps its default starting directory.
        String pathname = SettingsLoader.loader.get("KEYS_PATH", UserManager.getActiveUser());
        if (pathname != null) {
            jfc.setCurrentDirectory(new File(pathname));
        }
    }

    /**
     * Action buttons; all of them, including btnKeyDetail and btnSynchronize, go to the single
     * dispatcher built in initListeners.
     */
    private JButton btnAdd = WidgetManager.getTextButton("sb.ui.KeyChainDialog.btnAdd"), btnKeyDetail = WidgetManager
            .getTextButton("sb.ui.KeyChainDialog.btnKeyDetail"), btnDelete = WidgetManager
            .getTextButton("sb.ui.KeyChainDialog.btnDelete");

    private JButton btnClose = WidgetManager.getTextButton("btn.Default.Close");
    private JButton btnSynchronize = WidgetManager.getTextButton("sb.ui.KeyChainDialog.UpdateKeys");
    private JButton btnCreateSbk = WidgetManager.getTextButton("sb.ui.KeyChainDialog.CreateSbk");
    /**
     * Type filters read by initKeysTable; initGUI sets their starting state, with content keys
     * hidden by default.
     */
    private JCheckBox chbRegKeys = WidgetManager.getCheckBox("sb.ui.KeyChainDialog.cbxRegKeys");
    private JCheckBox chbBookKeys = WidgetManager.getCheckBox("sb.ui.KeyChainDialog.cbxBookKeys");
    private JCheckBox chbContentKeys = WidgetManager.getCheckBox("sb.ui.KeyChainDialog.cbxContentKeys");
    private JCheckBox chbAssociationKeys = WidgetManager.getCheckBox("sb.ui.KeyChainDialog.cbxAssociationKeys");
    /** Keys list */
    protected SortedTable keysTable;
    /**
     * Four headers; the first belongs to the Key object column, which stays in the model but is
     * removed from the table's view.
     */
    private Vector columnNames = new Vector(Arrays.asList(new String[] {
        LocaleBundle.loadText("sb.ui.KeyChainDialog.Key"),
        LocaleBundle.loadText("sb.ui.KeyChainDialog.columnKeyType"),
        LocaleBundle.loadText("sb.ui.KeyChainDialog.columnLevel"),
        LocaleBundle.loadText("sb.ui.KeyChainDialog.columnUserName") }));
    /** Panel with the key details */
    protected KeyDetailsPanel pnlKeyDetails = new KeyDetailsPanel();
    /**
     * Built in initGUI and reused by ResetModelRunnable, which only rebuilds these models when
     * they are null.
     */
    protected DefaultTableModel keysModel;
    protected TableSorter sortedModel;
    /**
     * Its events reach keysChanged through the shared checkbox listener, so a key update reloads
     * the table.
     */
    protected KeysUpdater keysUpdater;
    protected JLabel lblSearch = WidgetManager.getTextLabel("sb.ui.KeyChainDialog.lblSearch");
    protected JTextField tfSearch = WidgetManager.getTextField();
    private JButton btnClearSearch = WidgetManager.getTextButton("sb.ui.KeyChainDialog.btnSearch");

    /**
     * Order matters: initGUI must build keysTable before initListeners registers its selection
     * listener. keysUpdater must also exist before initListeners adds the listener to it. The
     * table stays empty until a caller invokes initKeysTable.
     */
    public KeyChainDialog(Editor editor)
    {
        super(editor, "sb.ui.KeyChainDialog.Title", true);
        this.editor = editor;
        keysUpdater = new KeysUpdater(this, false);
        initGUI();
        initListeners();
    }

    protected void initGUI()
    {
        chbBookKeys.setSelected(true);
        chbRegKeys.setSelected(true);
        chbContentKeys.setSelected(false);
        chbAssociationKeys.setSelected(true);
        // The search field takes the clear button's height so the two line up in the flow panel.
        tfSearch.setPreferredSize(new Dimension(250, btnClearSearch.getPreferredSize().height));
        // Create and delete stay disabled until showSelectedKeyDetails sees a selected row.
        btnCreateSbk.setEnabled(false);
        btnDelete.setEnabled(false);
        // Every cell is read-only; rows change only when ResetModelRunnable replaces the data
        // vector.
        keysModel = new DefaultTableModel(columnNames, 0) {
            @Override
            public boolean isCellEditable(int row, int column)
            {
                return false;
            }
        };
        sortedModel = new TableSorter(keysModel);
        keysTable = new SortedTable(sortedModel);
        // One renderer for all cell types, so the bolding in KeysRenderer covers every visible
        // column.
        keysTable.setDefaultRenderer(Object.class, new KeysRenderer());
        // Linking the header to the sorter lets header clicks sort the rows.
        sortedModel.setTableHeader(keysTable.getTableHeader());
        // The editor's SBK transfer handler is set on both the table and its scroll pane, so drops
        // land even on the empty area below the last row.
        keysTable.setTransferHandler(editor.getTransferManager().getSbkTransferHandler());
        keysTable.setDropTarget(new DropTarget(keysTable, DnDConstants.ACTION_LINK, new BasicSBDropHandler(),
                true));
        // Don't show 'Key' column
        keysTable.removeColumn(keysTable.getColumnModel().getColumn(0));
        keysTable.setPreferredScrollableViewportSize(new Dimension(300, 150));
        JScrollPane scrollPane = new JScrollPane(keysTable);
        scrollPane.setTransferHandler(editor.getTransferManager().getSbkTransferHandler());
        scrollPane.setDropTarget(new DropTarget(scrollPane, DnDConstants.ACTION_LINK, new BasicSBDropHandler(),
                true));
        // The original scroll pane border is kept as the inner part of a compound border, inside a
        // titled etched frame.
        Border b = scrollPane.getBorder();
        String s = LocaleBundle.loadText("sb.ui.KeyChainDialog.lblKeysList");
        scrollPane.setBorder(new CompoundBorder(new TitledBorder(BorderFactory.createEtchedBorder(), s), b));

        // Layout main components
        JPanel pnlCheck = new JPanel(new FlowLayout());
        pnlCheck.add(chbRegKeys);
        pnlCheck.add(chbBookKeys);
        pnlCheck.add(chbContentKeys);
        JPanel pnlSearch = new JPanel(new FlowLayout());
        pnlSearch.add(lblSearch);
        pnlSearch.add(tfSearch);
        pnlSearch.add(btnClearSearch);
        JPanel pButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pButtons.add(btnAdd);
        pButtons.add(btnCreateSbk);
        pButtons.add(btnDelete);
        pButtons.add(btnClose);
        // Gives all six buttons a common size, including the two that are not placed in pButtons.
        SDialog.alignSizes(new JComponent[] { btnCreateSbk, btnAdd, btnDelete, btnKeyDetail, btnSynchronize, btnClose });
        // Grid rows 0 to 4 hold the checkboxes, search, key table, details panel and buttons. The
        // table row gets weighty 1 with BOTH fill, so it absorbs extra height.
        getContentPane().setLayout(new GridBagLayout());
        getContentPane().add(
            pnlCheck,
            new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        getContentPane().add(
            pnlSearch,
            new GridBagConstraints(0, 1, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        getContentPane().add(
            scrollPane,
            new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(
                0, 5, 0, 5), 0, 0));
        getContentPane().add(
            pnlKeyDetails,
            new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 0, 5), 0, 0));
        getContentPane().add(
            pButtons,
            new GridBagConstraints(0, 4, 1, 1, 1.0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5), 0, 0));
        // Preferred size of 700 by 400 pixels; the table's own viewport preference is 300 by 150.
        setPreferredSize(new Dimension(700, 400));
    }

    /**
     * Loads keys with findByUser(null) inside its own transaction, committed before the rows are
     * built, then applies the checkbox filters.
     */
    public void initKeysTable()
    {
        DaoManager.startTransaction();
        List<Key> list = DaoManager.getKeyDao().findByUser(null);
        DaoManager.commitTransaction();
        initKeysTable(list);
    }

    /**
     * Builds one row per key that passes the type checkboxes. A row holds the Key, the type text,
     * the localized level name, a user label when the key has a signature, then start and end
     * dates. An empty list yields an empty data vector, which still clears the table.
     */
    public void initKeysTable(List<Key> list)
    {
        Vector data = new Vector();
        if (list.size() > 0) {

            for (Iterator<Key> it = list.iterator(); it.hasNext();) {
                Key key = it.next();
                // Since && binds tighter than ||, each type pairs only with its own checkbox;
                // REGISTRATION and TRIAL keys share chbRegKeys. For example, a CONTENT key is
                // skipped by default because chbContentKeys starts unchecked.
                if (key.getType().equals(KeyType.BOOK) && !chbBookKeys.isSelected()
                        || (key.getType().equals(KeyType.REGISTRATION) || key.getType().equals(KeyType.TRIAL))
                        && !chbRegKeys.isSelected() || key.getType().equals(KeyType.CONTENT) && !chbContentKeys.isSelected()
                        || key.getType().equals(KeyType.ASSOCIATION) && !chbAssociationKeys.isSelected()) {
                    continue;
                }
                List row = new Vector();
                row.add(key);
                row.add(key.getType().toString());
                row.add(getKeyLevelName(key.getLevel()));
                if (key.getSignature() != null) {
                    // The user label prefers the email parsed from the signature. An email "e"
                    // with first name "f" and last name "l" formats as "e(f l)", and an empty
                    // email gives a blank cell.
                    String email = KeyManager.getEmail(key.getSignature());
                    if (email != null) {
                        if (email.length() == 0) {
                            row.add("");
                        }
                        else {
                            row.add(MessageFormat.format("{0}({1} {2})", email, KeyManager.getFirstName(key
                                    .getSignature()), KeyManager.getLastName(key.getSignature())));
                        }
                    }
                    else if (key.getUser() != null) {
                        // If the signature holds no email, the label falls back to the key's User
                        // record, with the same format and a blank cell when that email is null or
                        // empty.
                        if (key.getUser().getEmail() == null || key.getUser().getEmail().length() == 0) {
                            row.add("");
                        }
                        else {
                            row.add(MessageFormat.format("{0}({1} {2})", key.getUser().getEmail(), key.getUser()
                                    .getFirstName(), key.getUser().getLastName()));
                        }
                    }
                    else {
                        row.add("");
                    }
                }
                // A date shows only when present and later than the epoch; a null date or a time
                // of zero or less gives a blank cell.
                if (key.getStartDate() != null && key.getStartDate().getTime() > 0) {
                    row.add(key.getStartDate().toString());
                }
                else {
                    row.add("");
                }
                if (key.getEndDate() != null && key.getEndDate().getTime() > 0) {
                    row.add(key.getEndDate().toString());
                }
                else {
                    row.add("");
                }
                data.add(row);
            }
        }
        // The same runnable instance is reused, so a second call before the queued run executes
        // replaces data; each queued run then applies the latest vector.
        resetModelRunnable.data = data;
        SwingUtilities.invokeLater(resetModelRunnable);
    }

    protected void initListeners()
    {
        // Clearing the text fires removeUpdate only when there was text, and that triggers
        // doSearch, which reloads the full list.
        btnClearSearch.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                tfSearch.setText("");
            }
        });
        // Every insert or removal in the search field re-queries the database; there is no delay
        // or batching.
        tfSearch.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e)
            {
                doSearch();
            }

            public void removeUpdate(DocumentEvent e)
            {
                doSearch();
            }

            public void changedUpdate(DocumentEvent e)
            {
                doSearch();
            }
        });
        // Each selection change refreshes the details panel and the enabled state of the delete
        // and create buttons.
        keysTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e)
            {
                showSelectedKeyDetails();
            }
        });
        // One listener is shared by the four checkboxes and by keysUpdater, so any of them reloads
        // the table through keysChanged.
        ActionListener lstCheck = new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                keysChanged(e);
            }
        };
        chbBookKeys.addActionListener(lstCheck);
        chbRegKeys.addActionListener(lstCheck);
        chbContentKeys.addActionListener(lstCheck);
        chbAssociationKeys.addActionListener(lstCheck);
        keysUpdater.addListener(lstCheck);
        // A single dispatcher for all six buttons, which picks the action by comparing the event
        // source.
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                if (e.getSource().equals(btnClose)) {
                    // Only hides the modal dialog; the instance and its table stay intact for
                    // reuse.
                    setVisible(false);
                }
                else if (e.getSource().equals(btnAdd)) {
                    AddKeyDialog dlg = new AddKeyDialog(editor, KeyChainDialog.this);
                    dlg.setVisible(true);
                }
                else if (e.getSource().equals(btnCreateSbk)) {
                    createSbkFromSelected();
                }
                else if (e.getSource().equals(btnKeyDetail)) {
                    showKeyDetails();
                }
                else if (e.getSource().equals(btnSynchronize)) {
                    keysUpdater.update();
                }
                else if (e.getSource().equals(btnDelete)) {
                    delete();
                }
            }
        };
        btnClose.addActionListener(actionListener);
        btnAdd.addActionListener(actionListener);
        btnCreateSbk.addActionListener(actionListener);
        btnKeyDetail.addActionListener(actionListener);
        btnSynchronize.addActionListener(actionListener);
        btnDelete.addActionListener(actionListener);
    }

    /**
     * Clears the search first, so the reload below shows the full filtered list. Only an
     * UpdateKeysEvent whose result is NO_NEW_KEYS adds a warning; checkbox events just reload.
     */
    protected void keysChanged(ActionEvent e)
    {
        tfSearch.setText("");
        initKeysTable();
        if (e instanceof KeysUpdater.UpdateKeysEvent) {
            KeysUpdater.UpdateKeysEvent.Result result = ((KeysUpdater.UpdateKeysEvent) e).getResult();
            if (result.equals(KeysUpdater.UpdateKeysEvent.Result.NO_NEW_KEYS)) {
                JOptionPane.showMessageDialog(this, LocaleBundle.getText("sb.ui.KeyChainDialog.NoKeysInAccount"),
                    getTitle(), JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    /**
     * The details dialog opens even with no selection; the signature is set only when a row is
     * selected.
     */
    protected void showKeyDetails()
    {
        KeyDetailsDialog dlg = new KeyDetailsDialog(editor, this);
        int rowIndex = keysTable.getSelectedRow();
        if (rowIndex >= 0) {
            // The cell at column 0 holds the Key object placed there by initKeysTable, even though
            // that column is hidden from view.
            Key key = (Key) keysTable.getModel().getValueAt(rowIndex, 0);
            dlg.setKey(key.getSignature());
        }
        dlg.setVisible(true);
    }

    /**
     * Deletes the selected keys one at a time, walking the selection from the last index back to
     * the first. Each key is checked with canBeDeleted in its own transaction and removed in
     * another. A failed removal is rolled back and logged at debug level.
     */
    protected void delete()
    {
        int[] rowIndexes = keysTable.getSelectedRows();
        if (rowIndexes == null) {
            return;
        }
        boolean needRefreshTable = false;
        for (int i = rowIndexes.length - 1; i >= 0; i--) {
            int rowIndex = rowIndexes[i];
            if (rowIndex >= 0) {
                Key key = (Key) keysTable.getModel().getValueAt(rowIndex, 0);
                DaoManager.startTransaction();
                boolean canBeDeleted = canBeDeleted(key);
                DaoManager.commitTransaction();
                if (canBeDeleted) {
                    DaoManager.startTransaction();
                    try {
                        DaoManager.getKeyDao().makeTransient(key);
                        DaoManager.commitTransaction();
                    }
                    catch (Exception ex) {
                        DaoManager.rollbackTransaction();
                        Logger.getLogger(KeyChainDialog.class).debug("", ex);
                    }
                    // The flag is set even when makeTransient failed, so the table is then
                    // reloaded anyway.
                    needRefreshTable = true;
                }
            }
        }
        // doSearch reloads using the current search text, so the refreshed table keeps the same
        // filter.
        if (needRefreshTable) {
            doSearch();
        }
        // These three steps run even when nothing was deleted: refresh button state and details,
        // clear the DRM cache, and update the editor UI state.
        showSelectedKeyDetails();
        DrmManager.clearCache();
        editor.getEditorStateManager().configureUIState();
    }
    
    /**
     * Queries the key DAO, so callers must wrap it in a transaction. A null key returns true;
     * showSelectedKeyDetails relies on its own sel > -1 check to keep delete disabled in that
     * case.
     */
    protected static boolean canBeDeleted(Key key)
    {
        if (key == null) {
            return true;
        }
        // The key whose signature matches the installed registration key can never be deleted.
        if (Selnovik.getRegInfo().getRegistrationKey().getSignature().equals(key.getSignature())) {
            return false;
        }
        // A non-trial SB_PERSONAL key is protected while the active user holds any REGISTRATION
        // key at SB_UPGRADE level.
        if (key.getLevel().equals(Level.SB_PERSONAL) && !key.getType().isTrial()) {
            List<Key> keys = DaoManager.getKeyDao().findByUserAndType(UserManager.getActiveUser(), KeyType.REGISTRATION);
            for (Key current : keys) {
                if (current.getLevel().equals(Level.SB_UPGRADE)) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Writes the signatures of the selected rows to a file chosen in a save dialog. Before
     * writing, the chooser directory is updated and persisted through storeKeysPathParam. Nothing
     * happens when no row is selected or the dialog is cancelled.
     */
    protected void createSbkFromSelected()
    {
        int[] rows = keysTable.getSelectedRows();
        if (rows != null && rows.length > 0) {
            jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (jfc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {                    
                // If the chosen path is an existing file, the remembered directory is its parent;
                // otherwise the chosen path itself is passed to setCurrentDirectory.
                if (jfc.getSelectedFile().isFile()) {
                    jfc.setCurrentDirectory(jfc.getSelectedFile().getParentFile());
                }
                else {
                    jfc.setCurrentDirectory(jfc.getSelectedFile());
                }
                storeKeysPathParam();
                File f = KeyCreationDialog.prepFile(jfc.getSelectedFile());
                FileWriter fwr = null;
                try {
                    // An IOException at any write step goes to ExceptionHandler. The finally block
                    // closes again only if the writer was created, and a second close on a closed
                    // FileWriter has no effect.
                    f.createNewFile();
                    fwr = new FileWriter(f);
                    fwr.write(createKeys(rows));
                    fwr.flush();
                    fwr.close();
                }
                catch (IOException e) {
                    ExceptionHandler.handle(e);
                }
                finally {
                    try {
                        if (fwr != null)
                            fwr.close();
                    }
                    catch (IOException e) {
                        Logger.getLogger(getClass()).error("", e);
                    }
                }
            }
        }
    }
    
    /**
     * Saves the chooser's current directory as an absolute path for the active user, and does
     * nothing when there is no current directory.
     */
    public static void storeKeysPathParam()
    {
        if (jfc.getCurrentDirectory() != null) {
            SettingsLoader.loader.set("KEYS_PATH", jfc.getCurrentDirectory().getAbsolutePath(), UserManager
                .getActiveUser());
        }
    }

    /**
     * Joins the signatures of the given rows, each followed by a newline; for example, two rows
     * with signatures s1 and s2 produce "s1\ns2\n".
     */
    protected String createKeys(int[] rows)
    {
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < rows.length; i++) {
            Key key = (Key) keysTable.getModel().getValueAt(rows[i], 0);
            buff.append(key.getSignature());
            buff.append('\n');
        }
        return buff.toString();
    }
    
    /**
     * With no selection (-1), the details panel is cleared. Delete is enabled only for a selected
     * key that passes canBeDeleted, and create is enabled for any selection.
     */
    protected void showSelectedKeyDetails()
    {
        int sel = keysTable.getSelectedRow();
        Key key = null;
        if (sel == -1) {
            pnlKeyDetails.setKey(null);
        }
        else {
            key = (Key) keysTable.getModel().getValueAt(sel, 0);
            pnlKeyDetails.setKey(key);
        }
        // The transaction exists because canBeDeleted may query the key DAO.
        DaoManager.startTransaction();
        btnDelete.setEnabled(sel > -1 && canBeDeleted(key));
        DaoManager.commitTransaction();
        btnCreateSbk.setEnabled(sel > -1);
    }

    /**
     * Non-empty text loads keys through searchByTargetName, while empty text reloads every key.
     * Either way, initKeysTable still applies the type checkboxes to the result.
     */
    protected void doSearch()
    {
        String text = tfSearch.getText();
        if (text.length() > 0) {
            DaoManager.startTransaction();
            initKeysTable(DaoManager.getKeyDao().searchByTargetName(text));
            DaoManager.commitTransaction();
        }
        else {
            initKeysTable();
        }
    }

    /**
     * Looks up the level's localization id in the bundle, giving the text shown in the level
     * column.
     */
    public static String getKeyLevelName(Level level)
    {
        return LocaleBundle.getText(level.getLocalizationId());
    }
    
    /**
     * Bolds every cell of the row whose Key signature equals the installed registration key's
     * signature, by wrapping the default text in HTML.
     */
    class KeysRenderer extends DefaultTableCellRenderer
    {
        
        private static final String HTML_PATTERN = "<html><b>{0}</b></html>";
        
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Reads the Key from hidden column 0 of the table's model, using the row index Swing
            // passes to the renderer.
            Key key = (Key) keysTable.getModel().getValueAt(row, 0);
            if (Selnovik.getRegInfo().getRegistrationKey().getSignature().equals((key.getSignature()))) {
                setText(MessageFormat.format(HTML_PATTERN, getText()));
            }
            return c;
        }
    }
    
    /**
     * A single shared instance; initKeysTable fills its data field just before each invokeLater
     * call.
     */
    ResetModelRunnable resetModelRunnable = new ResetModelRunnable();
    
    /**
     * Runs on the event thread and applies the prepared rows. In normal use initGUI has already
     * built both models, so the non-null branches are taken; the null branches build from scratch.
     * After either path, the Key column must be hidden again.
     */
    class ResetModelRunnable implements Runnable {
        
        Vector data;
        
        public void run()
        {
            // When creating a model here, the cells are kept read-only, as in initGUI.
            if (keysModel == null) {
                keysModel = new DefaultTableModel(data, columnNames) {
                    @Override
                    public boolean isCellEditable(int row, int column)
                    {
                        return false;
                    }
                };

            }
            else {
                // Passing the same column names keeps the four headers. It also resets column 0 in
                // the view, so the else branch of the sorter check hides it again.
                keysModel.setDataVector(data, columnNames);
            }
            // When creating a sorter here, it is installed into the table and linked to the header
            // so header clicks still sort; otherwise the existing sorter is pointed at the
            // refreshed model.
            if (sortedModel == null) {
                sortedModel = new TableSorter(keysModel);
                keysTable.setModel(sortedModel);
                sortedModel.setTableHeader(keysTable.getTableHeader());
                keysTable.removeColumn(keysTable.getColumnModel().getColumn(0));
            }
            else {
                sortedModel.setTableModel(keysModel);
                keysTable.removeColumn(keysTable.getColumnModel().getColumn(0));
            }
        }
    }
}
