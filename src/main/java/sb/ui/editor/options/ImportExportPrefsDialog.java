package sb.ui.editor.options;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;

import sb.model.MimeType;
import sb.util.Platform;
import sb.util.SBFileFilter;
import sb.util.bundle.LocaleBundle;
import sb.util.settings.Group;
import sb.util.settings.Settings;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

/**
 * A dialog for import/export preferences from/to local file.
 */
public class ImportExportPrefsDialog extends SDialog {

  /** The name of default JAR with settings */
  private static final String SETTINGS_JAR = "settings.jar";

  /**
   * Defines the mode of the dialog.
   */
  public enum DialogMode {
    Import,
    Export
  }

  /** The mode of the dialog. Default is Export */
  protected DialogMode mode = DialogMode.Export;

  /** The Ok Button */
  private JButton btnOk = WidgetManager.getTextButton("btn.Default.Ok"); //NON-NLS

  /** The Cancel Button */
  private JButton btnCancel = WidgetManager.getTextButton("btn.Default.Cancel"); //NON-NLS

  /** A list of preferences */
  protected JList lstSettings = WidgetManager.getList(null);

  /** The model for lstSettings */
  protected DefaultListModel dataModel = new DefaultListModel();

  /** The text field containing the path to the file with preferences */
  protected JTextField txtPath = WidgetManager.getTextField();

  /** The button which should open FileChooser */
  protected JButton btnPath = WidgetManager.getButton();
                                  
  /** The file choser for Export / Import */
  protected JFileChooser fileChooser = new JFileChooser();

  /**
   * The last directory opened by fileChooser. It is null until the user
   * selects a file; later it contains the last directory selected by user.
   */
  protected File currDir;

  /**
   * Creates new ImportExportPrefsDialog.
   *
   * @param parent The parent dialog.
   */
  public ImportExportPrefsDialog(Dialog parent) {
    // Both constructors start with the export title because mode defaults to Export; setMode
    // replaces the title when switching to Import.
    super(parent, "sb.ui.editor.options.ImportExportPrefsDialog.ExportTitle", true); //NON-NLS
    initGUI();
  }

  /**
   * Creates new ImportExportPrefsDialog.
   *
   * @param parent The parent frame.
   */
  public ImportExportPrefsDialog(Frame parent) {
    super(parent, "sb.ui.editor.options.ImportExportPrefsDialog.ExportTitle", true); //NON-NLS
    initGUI();
  }

  /**
   * Initializes GUI.
   */
  protected void initGUI() {
    // One handler serves as mouse, action and undoable-edit listener, so actionPerformed tells
    // buttons apart by event source.
    EventsHandler handler = new EventsHandler();

    // The list starts with the same shared Group objects as Settings.defaults, so ticking a
    // checkbox sets the selected flag on those objects.
    for (Group data : Settings.defaults) {
      dataModel.addElement(data);
    }

    lstSettings.setModel(dataModel);
    lstSettings.setCellRenderer(new CheckBoxRenderer());
    lstSettings.addMouseListener(handler);

    JScrollPane scrollPane = new JScrollPane(lstSettings);
    scrollPane.setPreferredSize(new Dimension(200, 300));

    btnPath.setMargin(new Insets(0, 3, 0, 3));
    btnPath.setText("..."); //NON-NLS
    btnPath.addActionListener(handler);
    
    // Default path is the chooser's start directory plus settings.jar, so Ok can be used without
    // opening the chooser.
    txtPath.setText(fileChooser.getCurrentDirectory() + File.separator + SETTINGS_JAR);
    // Every insert or remove in the path text fires an undoable edit, which re-runs validateData
    // so Ok follows the text.
    txtPath.getDocument().addUndoableEditListener(handler);

    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fileChooser.setFileFilter(new SBFileFilter(LocaleBundle.getText("sb.ui.editor.options.ImportExportPrefsDialog.JarDescr"), MimeType.JAR, MimeType.ZIP)); //NON-NLS
    // With the accept-all filter off, the chooser lists only directories and files matching the
    // JAR/ZIP filter.
    fileChooser.setAcceptAllFileFilterUsed(false);

    btnOk.addActionListener(handler);
    btnCancel.addActionListener(handler);

    JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
    // On Mac, Cancel goes before Ok; elsewhere Ok comes first.
    if (Platform.isMac()) {
      pnlButtons.add(btnCancel);
      pnlButtons.add(btnOk);
    } else {
      pnlButtons.add(btnOk);
      pnlButtons.add(btnCancel);
    }

    Container content = getContentPane();
    content.setLayout(new GridBagLayout());
    content.add(scrollPane, new GridBagConstraints(0, 0, 2, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 5, 5, 5), 0, 0));
    content.add(txtPath, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
    content.add(btnPath, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
    content.add(pnlButtons, new GridBagConstraints(0, 2, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // Enter triggers Ok even while it is disabled by validateData, because setEnabled(false)
    // blocks the default button.
    getRootPane().setDefaultButton(btnOk);
  }

  /**
   * Returns the mode of this dialog.
   *
   * @return The mode of this dialog.
   */
  public DialogMode getMode() {
    return mode;
  }

  /**
   * Sets the mode for the dialog. If the mode is Export, the list with preferences
   * populated using <code>Settings.defaults</code>. If mode is Import, <code>path</code>
   * will not be visible and preferences list expected to be set from the outside.
   *
   * @param mode The mode of the dialog
   */
  public void setMode(DialogMode mode) {
    this.mode = mode;
    // Export reloads the list from Settings.defaults each time, dropping any groups set with
    // setGroups. Import keeps the current list, so setGroups should be called after
    // setMode(Import).
    if (DialogMode.Export.equals(mode)) {
      setTitle(LocaleBundle.getText("sb.ui.editor.options.ImportExportPrefsDialog.ExportTitle")); //NON-NLS
      txtPath.setVisible(true);
      btnPath.setVisible(true);
      dataModel.clear();
      for (Group data : Settings.defaults) {
        dataModel.addElement(data);
      }
    } else {
      setTitle(LocaleBundle.getText("sb.ui.editor.options.ImportExportPrefsDialog.ImportTitle")); //NON-NLS
      // The hidden path field keeps its text, so validateData still needs it non-blank in Import
      // mode.
      txtPath.setVisible(false);
      btnPath.setVisible(false);
    }
  }

  /**
   * Toggles the value of selected element's data.
   *
   * @param event The mouse event.
   */
  private void setPrefValue(MouseEvent event) {
    // locationToIndex returns the nearest row, so a click below the last row toggles the last
    // group; -1 only when the list is empty.
    int index = lstSettings.getUI().locationToIndex(lstSettings,
                                                    event.getPoint());
    if (index > -1) {
      Group prefData = (Group) dataModel.get(index);
      // Toggling follows any click on the row, not just on the checkbox, since the renderer is
      // only painted.
      prefData.setSelected(!prefData.isSelected());
      validateData();
      lstSettings.repaint();
    }
  }

  /**
   * Checks that at least one group is selected and the path is not empty,
   * and enables or disables the Ok button accordingly.
   *
   * @return <code>true</code> if the data is valid, otherwise - <code>false</code>.
   */
  public boolean validateData() {
    Enumeration<Group> prefs = dataModel.elements();
    boolean valid = false;
    while (prefs.hasMoreElements()) {
      Group data = prefs.nextElement();
      if (data.isSelected()) {
        valid = true;
      }
    }
    // A blank or whitespace-only path makes the data invalid even when groups are ticked.
    if (txtPath.getText().trim().length() == 0) {
      valid = false;
    }
    btnOk.setEnabled(valid);
    return valid;
  }

  /**
   * Starts file chooser.
   */
  public void showFileChooser() {
    // doClick fires the handler's btnPath branch, so the chooser opens on the remembered directory
    // and its result overwrites the path.
    btnPath.doClick();
  }

  /**
   * Return the selected file.
   *
   * @return The selected file.
   */
  public File getSelectedFile() {
    // Takes the raw text as typed; a relative path resolves against the working directory, not the
    // chooser directory.
    return new File(txtPath.getText());
  }

  /**
   * Sets the list of preferences shown in the dialog. The list should be of type <code>List</code>
   * with elements of type <code>Group</code>.
   *
   * @param settings The list of preferences.
   *
   * @see Group
   */
  public void setGroups(List<Group> settings) {
    dataModel.clear();
    for (Group group : settings) {
      dataModel.addElement(group);
    }
    // Scrolls back to the top after the list is replaced.
    lstSettings.ensureIndexIsVisible(0);
  }

  /**
   * Returns list of selected preferences in accordance with selection of the
   * checkboxes beside preference groups. All checked elements will be in the
   * list, all unchecked - will be not.
   *
   * @return The list of selected preferences.
   *
   * @see #setGroups(List)
   */
  public List<Group> getGroups() {
    // Order follows the list model; an empty list means nothing is ticked.
    List<Group> settings = new LinkedList<Group>();
    Enumeration<Group> prefs = dataModel.elements();
    while (prefs.hasMoreElements()) {
      Group data = prefs.nextElement();
      if (data.isSelected()) {
        settings.add(data);
      }
    }
    return settings;
  }

  /**
   * Custom renderer for showing checkbox beside preferences group name.
   */
  private static class CheckBoxRenderer
      extends JCheckBox
      implements ListCellRenderer {
    
    /**
     * Opaque is set only on Mac, where the selection background would not paint otherwise.
     */
    private CheckBoxRenderer() {
      if (Platform.isMac()) {
        setOpaque(true);
      }
    }

    /**
    Returns the checkbox configured for the given list cell.
    @param list The list being rendered
    @param value The value of list cell
    @param index The index of the cell
    @param isSelected if cell is selected
    @param cellHasFocus if cell has focus
    @return component for rendering cell
    */
    public Component getListCellRendererComponent(JList list,
                                                  Object value,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean cellHasFocus) {
      Group data = (Group) value;
      // Value must be a Group; any other element throws ClassCastException here.
      setText(data.getValue().toString());
      setSelected(data.isSelected());
      if (isSelected) {
        setBackground(list.getSelectionBackground());
        // On Mac a selected row keeps the normal foreground over the selection background.
        if (Platform.isMac()) {
          setForeground(list.getForeground());
        } else {
          setForeground(list.getSelectionForeground());
        }
      } else {
        setBackground(list.getBackground());
        setForeground(list.getForeground());
      }
      // One shared checkbox is reconfigured and returned for every cell, so every property must be
      // set on each call.
      return this;
    }
  }

  /**
   * Custom EventsHandler
   */
  private class EventsHandler
      extends MouseAdapter
      implements ActionListener, UndoableEditListener {
    @Override
    public void mouseClicked(MouseEvent e) {
      setPrefValue(e);
    }

    /**
    Invoked when an action occurs.
    @param e fired event
    */
    public void actionPerformed(ActionEvent e) {
      if (e.getSource().equals(btnPath)) {
        if (currDir != null)  {
          fileChooser.setCurrentDirectory(currDir);
        }
        int result;
        if (DialogMode.Export.equals(mode)) {
          result = fileChooser.showDialog(ImportExportPrefsDialog.this,
                                          LocaleBundle
                                          .getText("sb.ui.editor.options.OptionsDialog.Export")); //NON-NLS
        } else {
          result = fileChooser.showDialog(ImportExportPrefsDialog.this,
                                          LocaleBundle
                                          .getText("sb.ui.editor.options.OptionsDialog.Import")); //NON-NLS
        }
        // Cancel or error clears the path, which disables Ok through the edit listener; currDir
        // changes only on approval.
        if (result == JFileChooser.APPROVE_OPTION && fileChooser.getSelectedFile() != null)  {
          txtPath.setText(fileChooser.getSelectedFile().getAbsolutePath());
          currDir = fileChooser.getCurrentDirectory();
        } else {
          txtPath.setText(""); //NON-NLS
        }
      } else if (e.getSource().equals(btnOk)) {
        // OK result
        modalResult = 0;
        setVisible(false);
      } else {
        // cancel result
        modalResult = 2;
        setVisible(false);
      }
    }


    /**
      A change notification. This method is intended to be called when the UndoableEditEvent
      occurs. It revalidates the dialog data.
    */
    public void undoableEditHappened(UndoableEditEvent e) {
      validateData();
    }
  }
}
