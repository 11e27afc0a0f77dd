/*
 * A JFileChooser for saving (export) or opening (import) Selnovik export files, limited to the
 * single SEF filter. showDialog builds a fresh modal dialog and walks the component tree to find
 * the approve button and the file-name field. In export mode it attaches a name-check listener to
 * that button and sets the partial-export checkbox from permissions. approveSelection and
 * cancelSelection record returnValue and close the dialog, and showDialog returns that value once
 * the modal dialog closes. Export names pass through prepFile so they end in ".sef", and they are
 * checked for overwrite and for writeability before the dialog closes.
 */
package sb.ui.exim;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;

import sb.biz.Permissions;
import sb.model.MimeType;
import sb.util.Platform;
import sb.util.SBFileFilter;
import sb.util.SBFileView;
import sb.util.bundle.LocaleBundle;
import sb.widget.WidgetManager;

public class EximFileChooser extends JFileChooser
{
    /**
     * Shared SEF filter; it is the only one the chooser ends up with, because the
     * addChoosableFileFilter override admits just the first filter.
     */
    public static final SBFileFilter sefFilter =
        new SBFileFilter("Selnovik Export Files", MimeType.SEF);

    /**
     * Caches the last value getSelectedFile returned; showDialog reopens the chooser in that
     * file's location.
     */
    private File selectedFile;

    private JDialog dialog;
    private JTextField fileNameTextField;
    private JButton saveAndExportButton;
    private JCheckBox cbPartialExport
        = WidgetManager.getCheckBox("sb.ui.exim.EximFileChooser.ExcludeInheritedData");
    /**
     * Outcome that showDialog returns once the dialog closes; showDialog resets it to cancel on
     * every call.
     */
    private int returnValue = CANCEL_OPTION;
    private boolean partialExport;
    /**
     * Selects save or open behaviour; holds one of the two constants below.
     */
    private int type = EXPORT_FILECHOOSER;
    /**
     * Localized approve-button text; findButtonAndTextField recognises the approve button by
     * matching this string.
     */
    private String text = "";

    public static final int EXPORT_FILECHOOSER = 1;
    public static final int IMPORT_FILECHOOSER = 2;

    public EximFileChooser(int type)
    {
        super();
        this.type = type;
        WidgetManager.localize(this);

        // Import keeps this title; export mode replaces it through setText below.
        setDialogTitle(LocaleBundle.loadText("sb.ui.ImageFileChooser.title"));
        setFileSelectionMode(FILES_ONLY);
        setSelectedFile(null);

        if(type == EXPORT_FILECHOOSER)
        {
            setDialogType(SAVE_DIALOG);
            // The exclude-inherited-data checkbox is added only for export.
            addExcludeInheritedDataCheckbox();
            setText("mit.Default.Export");
        }
        else setDialogType(OPEN_DIALOG);

        setControlButtonsAreShown(true);
        // Removing the accept-all filter first leaves the list empty, so the override below admits
        // sefFilter.
        setAcceptAllFileFilterUsed(false);
        addChoosableFileFilter(sefFilter);

        Icon icon;
        // Mac uses its own icon variant, and the file view shows that icon for SEF files.
        if(Platform.isMac()) icon = LocaleBundle.loadImageIcon("frm.Selnovik.Icon.mac");
        else icon = LocaleBundle.loadImageIcon("frm.Selnovik.Icon");

        SBFileView fileView = new SBFileView();
        fileView.putIcon(icon, MimeType.SEF);
        setFileView(fileView);
    } // EximFileChooser()

    private void addExcludeInheritedDataCheckbox()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new java.awt.BorderLayout());
        panel.add(cbPartialExport, BorderLayout.NORTH);
        // The checkbox sits at the top of the accessory, and the empty centre panel takes the
        // remaining space.
        panel.add(new JPanel(), BorderLayout.CENTER);
        setAccessory(panel);
    } // addExcludeInheritedDataCheckbox()

    public void setText(String textId)
    {
        // The same text becomes title and approve-button label, which is what
        // findButtonAndTextField looks for.
        text = LocaleBundle.loadText(textId);
        setDialogTitle(text);
        setApproveButtonText(text);
    } // setText()

    @Override public File getSelectedFile()
    {
        // Refreshes the cache used by showDialog every time anything asks for the selection.
        selectedFile = super.getSelectedFile();
        return selectedFile;
    } // getSelectedFile()

    @Override public void cancelSelection()
    {
        // dialog is assigned only in showDialog, so this runs only while a dialog from that call
        // is showing.
        returnValue = CANCEL_OPTION;
        dialog.setVisible(false);
        dialog.dispose();
    } // cancelSelection()

    @Override public void approveSelection()
    {
        // Approval is assumed until one of the checks below sets it back to cancel; the checkbox
        // state is captured now for isPartialExport.
        returnValue = APPROVE_OPTION;

        partialExport = cbPartialExport.isSelected();

        int retVal = JOptionPane.NO_OPTION;
        // Reads the superclass selection directly and appends ".sef" as needed, e.g. "notes"
        // becomes "notes.sef".
        File tempFile = new File(super.getSelectedFile().getAbsolutePath());
        File file = prepFile(tempFile);

        boolean testFile = true;

        // Import needs an existing readable file; otherwise the user is warned, the name field is
        // cleared and the dialog stays open with CANCEL_OPTION.
        if(type == IMPORT_FILECHOOSER)
        {
            if(!file.exists() || !file.canRead())
            {
                String msg = LocaleBundle.loadText("sb.ui.exim.EximFileChooser.FileNotExist");
                msg = MessageFormat.format(msg, file.getName());
                String title = LocaleBundle.loadText("sb.ui.exim.EximFileChooser.Warning");
                JOptionPane.showMessageDialog(dialog, msg, title, JOptionPane.WARNING_MESSAGE);

                fileNameTextField.setText("");
                returnValue = CANCEL_OPTION;
                return;
            } // if ...

            dialog.setVisible(false);
            dialog.dispose();
            return;
        } // if ...

        // For an existing file the overwrite answer becomes retVal directly and the write test is
        // skipped.
        if(file.exists())
        {
            String msg = LocaleBundle.loadText("sb.ui.exim.EximFileChooser.FileExist");
            msg = MessageFormat.format(msg, file.getName());
            String title = LocaleBundle.loadText("sb.ui.exim.EximFileChooser.Overwrite");
            retVal = JOptionPane.showConfirmDialog(dialog, msg, title,
                                                   JOptionPane.YES_NO_OPTION,
                                                   JOptionPane.WARNING_MESSAGE);
            testFile = false;
        } // if ..

        try
        {
            // A new file is created and then deleted to prove the location is writable; an already
            // existing file counts as created.
            if(testFile)
            {
                boolean created, exists, canWrite;

                if(file.exists())
                {
                    created = true; exists = file.exists(); canWrite = file.canWrite();
                }
                else
                {
                    created = file.createNewFile();
                    exists = file.exists();
                    canWrite = file.canWrite();
                    file.delete();
                }

                // Any failed check reports an error and keeps the dialog open.
                if(!canWrite || !exists || !created)
                {
                    String msg = LocaleBundle.loadText("sb.ui.exim.EximFileChooser.CantExport");
                    msg = MessageFormat.format(msg, file.getName());
                    String title = LocaleBundle.loadText("sb.ui.exim.EximFileChooser.Error");
                    JOptionPane.showMessageDialog(dialog, msg, title, JOptionPane.ERROR_MESSAGE);
                    retVal = JOptionPane.NO_OPTION;
                } // if ..
                else retVal = JOptionPane.YES_OPTION;

                // Characters forbidden on Windows reject the name even when the write test passed.
                if(ExportFileUI.containsOSSpecificWrongChars(file.getName()))
                {
                    String msg = LocaleBundle.loadText("sb.ui.exim.EximFileChooser.CantExportWrongChars");
                    String title = LocaleBundle.loadText("sb.ui.exim.EximFileChooser.Error");
                    JOptionPane.showMessageDialog(dialog, msg, title, JOptionPane.ERROR_MESSAGE);
                    retVal = JOptionPane.NO_OPTION;
                    returnValue = CANCEL_OPTION;
                } // if ..
            } // if ..
        } // try
        catch(IOException exception)
        {
            // createNewFile failed: forbidden characters get their own message, otherwise the
            // exception text fills the second message argument.
            if(ExportFileUI.containsOSSpecificWrongChars(file.getName()))
            {
                String msg = LocaleBundle.loadText("sb.ui.exim.EximFileChooser.CantExportWrongChars");
                String title = LocaleBundle.loadText("sb.ui.exim.EximFileChooser.Error");
                JOptionPane.showMessageDialog(dialog, msg, title, JOptionPane.ERROR_MESSAGE);
                retVal = JOptionPane.NO_OPTION;
                returnValue = CANCEL_OPTION;
            } // if ..
            else
            {
                String msg = LocaleBundle.loadText("sb.ui.exim.EximFileChooser.CantExport");
                msg = MessageFormat.format(msg, file.getName(), exception.getMessage());
                String title = LocaleBundle.loadText("sb.ui.exim.EximFileChooser.Error");
                JOptionPane.showMessageDialog(dialog, msg, title, JOptionPane.ERROR_MESSAGE);
                retVal = JOptionPane.NO_OPTION;
                returnValue = CANCEL_OPTION;
            } // else ..
        } // catch ..
        catch(Exception exception)
        {
            // Any other failure uses the general message with an empty detail.
            String msg = LocaleBundle.loadText("sb.ui.exim.EximFileChooser.CantExport");
            msg = MessageFormat.format(msg, file.getName(), "");
            String title = LocaleBundle.loadText("sb.ui.exim.EximFileChooser.Error");
            JOptionPane.showMessageDialog(dialog, msg, title, JOptionPane.ERROR_MESSAGE);
            retVal = JOptionPane.NO_OPTION;
        } // catch ..

        // Only YES closes the dialog; otherwise it stays open with CANCEL_OPTION, so the user can
        // choose again or cancel.
        if(retVal == JOptionPane.YES_OPTION)
        {
            dialog.setVisible(false);
            dialog.dispose();
        } // if ..
        else returnValue = CANCEL_OPTION;
    } // approveSelection()

    @Override public void addChoosableFileFilter(FileFilter filter)
    {
        // Adds a filter only while none exist, so calls after sefFilter is in place are ignored.
        FileFilter[] f = getChoosableFileFilters();
        if(f.length == 0) super.addChoosableFileFilter(filter);
    } // addChoosableFileFilter()

    @Override public int showDialog(Component parent, String approveButtonText)
    {
        // If the dialog closes without approve or cancel, the caller gets CANCEL_OPTION.
        returnValue = CANCEL_OPTION;
        // JFileChooser uses the parent of a non-directory file, so the chooser reopens where the
        // last file was chosen.
        if(selectedFile != null) setCurrentDirectory(selectedFile);

        rescanCurrentDirectory();
        // A new dialog is built on every call; the approve and cancel handlers dispose this one.
        dialog = createDialog(parent);
        findButtonAndTextField(this);
        // Listeners are compared by identity so repeated calls attach the name check to the button
        // only once.
        if(saveAndExportButton != null && type == EXPORT_FILECHOOSER)
        {
            ActionListener[] lsts = saveAndExportButton.getActionListeners();

            boolean contains = false;

            for(ActionListener lst: lsts)
            {
                if(lst == fileCheckLst)
                {
                    contains = true;
                    break;
                } // if ..
            } // for ..

            if(!contains) saveAndExportButton.addActionListener(fileCheckLst);
        } // if ..

        // Without full-export permission the checkbox is forced on and locked, so the export is
        // always partial.
        if(Permissions.isFullExportAllowed())
        {
            cbPartialExport.setSelected(false);
            cbPartialExport.setEnabled(true);
        } // if ..
        else
        {
            cbPartialExport.setSelected(true);
            cbPartialExport.setEnabled(false);
        } // else ..

        // Blocks until the modal dialog is hidden, by which time approve or cancel has set
        // returnValue.
        dialog.setVisible(true);
        return returnValue;
    } // showDialog()

    /**
     * Runs from the approve-button listener on the trimmed typed name. The checks run in order:
     * forbidden characters, validity, empty name, then length. Only the first failing check
     * reports. The first three clear the field, while an overlong name only warns.
     */
    protected void fileNameCheck()
    {
        if(fileNameTextField == null) return;

        String fn = fileNameTextField.getText();
        fn = fn.trim();

        if(ExportFileUI.containsOSSpecificWrongChars(fn))
        {
            String msg = LocaleBundle.loadText("sb.ui.exim.EximFileChooser.CantExportWrongChars");
            String title = LocaleBundle.loadText("sb.ui.exim.EximFileChooser.Error");
            JOptionPane.showMessageDialog(dialog, msg, title, JOptionPane.ERROR_MESSAGE);
            fileNameTextField.setText("");
        } // if ..
        else if(!isValidName(fn))
        {
            String validMsg = LocaleBundle.loadText("sb.ui.exim.EximFileChooser.ValidName");
            String title = LocaleBundle.loadText("sb.ui.exim.EximFileChooser.Error");
            JOptionPane.showMessageDialog(dialog, validMsg, title, JOptionPane.WARNING_MESSAGE);
            fileNameTextField.setText("");
        } // if ..
        else if(fn.length() == 0)
        {
            String validMsg = LocaleBundle.loadText("sb.ui.exim.EximFileChooser.EmptyName");
            String title = LocaleBundle.loadText("sb.ui.exim.EximFileChooser.Error");
            JOptionPane.showMessageDialog(dialog, validMsg, title, JOptionPane.WARNING_MESSAGE);
            fileNameTextField.setText("");
        } // if ...
        else if(isFileNameTooLong(fn))
        {
            String validMsg = LocaleBundle.loadText("sb.ui.exim.EximFileChooser.NameTooLong");
            String title = LocaleBundle.loadText("sb.ui.exim.EximFileChooser.Error");
            JOptionPane.showMessageDialog(dialog, validMsg, title, JOptionPane.WARNING_MESSAGE);
        } // else ...
    } // fileNameCheck()

    /**
     * Resolves the typed name against the selected file's folder, or the default directory when
     * there is none, then applies prepFile.
     */
    private boolean isFileNameTooLong(String fn)
    {
        File target;
        if(getSelectedFile() == null || getSelectedFile().getParentFile() == null)
        { target = new File(getFileSystemView().getDefaultDirectory(), fn); }
        else target = new File(getSelectedFile().getParentFile(), fn);
        // Anything over 298 characters counts as too long, e.g. folder "C:\docs" with name "a"
        // gives "C:\docs\a.sef", length 13.
        return prepFile(target).getAbsolutePath().length() > 298;
    } // isFileNameTooLong()

    /**
     * A single instance, so showDialog can find it among the button's listeners by identity.
     */
    private ActionListener fileCheckLst = new ActionListener()
    { public void actionPerformed(ActionEvent e) { fileNameCheck(); } };

    protected static boolean isValidName(String fileName)
    {
        // every name is accepted
        return true;
    } // isValidName()

    /**
     * Recurses into nested JPanels and returns the non-panel components. Each leaf whose text
     * equals text becomes saveAndExportButton, and each JTextField becomes fileNameTextField, so
     * the last text field found wins. Failed casts are ignored, and other exceptions, such as a
     * null button text, are logged at debug level.
     */
    private Collection<Component> findButtonAndTextField(Container container)
    {
        Collection<Component> result = new LinkedList<Component>();
        Component[] comps = container.getComponents();
        for(Component c : comps)
        {
            if(c instanceof JPanel)
            {
                Container p = (Container)c;
                result.addAll(findButtonAndTextField(p));
            } // if ...
            else
            {
                try
                {
                    AbstractButton button = (AbstractButton)c;
                    if(button.getText().equals(text)) saveAndExportButton = (JButton)c;
                }
                catch(ClassCastException cce) { }
                catch(Exception e) { Logger.getLogger(EximFileChooser.class).debug("", e); }
                try { fileNameTextField = (JTextField)c; }
                catch(ClassCastException cce) { }
                catch(Exception e) { Logger.getLogger(EximFileChooser.class).debug("", e); }

                result.add(c);
            } // else ..
        } // for ..

        return result;
    } // findButtonAndTextField()

    /**
     * Appends ".sef" unless the last extension is exactly "sef", case-sensitively. So "book"
     * becomes "book.sef", "book.txt" becomes "book.txt.sef", and "book.SEF" becomes
     * "book.SEF.sef". The parent path is then joined back on.
     */
    public static File prepFile(File file)
    {
        String filename = file.getName();

        if(!filename.contains(".")) filename = filename + ".sef";
        else
        {
            int index = filename.lastIndexOf(".");
            String suffix = filename.substring(index + 1, filename.length());

            if(!suffix.equals("sef")) filename = filename + ".sef";
        } // else ..

        if(file.getParent() != null) filename = file.getParent() + File.separator + filename;
        return new File(filename);
    } // prepFile()

    /**
     * Checkbox state captured at the last approval.
     */
    public boolean isPartialExport() { return partialExport; }
} // class EximFileChooser
// EOF
