package sb.ui.save;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import sb.dialog.EducatingDialog;
import sb.model.Selnovik;
import sb.model.SelnovikUser;
import sb.ui.editor.Editor;
import sb.ui.editor.outline.OutlineEditorTreeModel;
import sb.util.MaxLengthDocument;
import sb.util.bundle.LocaleBundle;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

/**
 * Dialog displays a form. Contains a title
 * text field.
 */
public class SaveUI
{
    /**
     * Save button
     */
    protected final static JButton saveBtn = WidgetManager.getTextButton("btn.Default.Save");

    /**
     * Cancel button
     */
    protected final static JButton cancelBtn = WidgetManager.getCancelButton();

    /**
     * Text field input title
     */
    protected final static JTextField titleTF = WidgetManager.getTextField("tfd.Default");

    /**
     * The dialog which is shown on the screen.
     */
    protected static JDialog dialog;

    /**
     * JOptionPane for dialog.
     */
    protected static JOptionPane optionPane;

    /**
     * Set the title for book
     *
     * @param editor   editor
     * @param selnovik book
     * @return <code>true</code> if the book may be saved, <code>false</code> if setting the title was cancelled
     */
    public static boolean setTitles(Editor editor, Selnovik selnovik)
    {
        // A book with no id yet gets the explanation about saving first; showMessage gets the
        // education key, so how often it appears depends on EducatingDialog.
        if (selnovik.getId() == null)
        {
            // The dialog is built once and used as the parent here, so the message window belongs
            // to the same owner.
            if (dialog == null) createDialog(editor);

            // first show about the saving
            String message = LocaleBundle.getText("lbl.SavingBooksAboutDialog.Message");
            EducatingDialog.showMessage(dialog, "lbl.SavingBooksAboutDialog.Title",
                    message, null, SelnovikUser.Education.BOOK_SAVING, true, false);
        }

        boolean save = true;
        // Once the title has been confirmed for this book it is not asked for again.
        if (!selnovik.isTitleUpdated())
        {
            if (!setBookTitle(editor, selnovik)) save = false;
        }
        return save;
    }

    /**
     * Set the title of the book. The dialog will show up for input
     *
     * @param editor   editor
     * @param selnovik book - to assign title to
     * @return <code>true</code> if title set and ok'ed, <code>false</code> otherwise
     */
    private static boolean setBookTitle(Editor editor, Selnovik selnovik)
    {
        // Widgets and dialog are static and shared by all editors; the first editor passed in
        // stays the owner for every later call.
        if (dialog == null) createDialog(editor);

        // The field is refilled each time because it keeps the text from the last book.
        titleTF.setText(selnovik.getTitle());
        titleTF.selectAll();
        titleTF.requestFocusInWindow();

        // show dialog
        dialog.setVisible(true);
        // Closing the window through its frame leaves a value that is not one of the buttons,
        // which counts as cancel.
        if (optionPane.getValue() instanceof JButton)
        {
            JButton selectedValue = (JButton) optionPane.getValue();
            if (selectedValue == saveBtn)
            {
                // The title is stored untrimmed, even though acceptSelection checks the trimmed
                // text.
                selnovik.setTitle(titleTF.getText());

                // Both the content and the study guide outlines show the title, so each needs to
                // be told; either one may be absent.
                OutlineEditorTreeModel outlineView =
                        editor.getViewManager().getOutlineView(selnovik.getContent());
                if (outlineView != null) outlineView.bookTitleChanged();

                outlineView = editor.getViewManager().getOutlineView(selnovik.getStudyGuide());
                if (outlineView != null) outlineView.bookTitleChanged();

                // Marks the title as confirmed, so setTitles skips the prompt from now on.
                selnovik.titleUpdated();
                editor.refreshTitle();
                // update SB shell (tabs) also
                editor.refreshShellBar();
                return true;
            }
        }
        return false;
    }

    /**
     * Create the save dialog
     * @param editor owner of dialog
     */
    private static void createDialog(Component editor)
    {
        // Limits the title to 200 characters, the same limit as SaveAsDialog.
        titleTF.setDocument(new MaxLengthDocument(200));
        Dimension pref = titleTF.getPreferredSize();
        // A fixed preferred width of 100 keeps a long title from widening the dialog; only the
        // height comes from the font.
        titleTF.setPreferredSize(new Dimension(100, pref.height));

        JPanel panel = WidgetManager.getPanel();
        panel.setLayout(new GridLayout(2, 1, 5, 5));
        panel.add(WidgetManager.getTextLabel("lbl.SaveDlg.Msg"));
        panel.add(titleTF);

        // ensure all buttons are the same size
        SDialog.alignSizes(new JComponent[]{saveBtn, cancelBtn});
        // The buttons are passed as options, so getValue returns the button object that setValue
        // was given.
        optionPane = new JOptionPane(panel,
                JOptionPane.PLAIN_MESSAGE,
                JOptionPane.DEFAULT_OPTION,
                null,
                new Object[]{saveBtn, cancelBtn});

        dialog = optionPane.createDialog(editor, LocaleBundle.loadText("lbl.SaveDlg.DialogTitle"));

        JComponent contentPane = (JComponent) dialog.getContentPane();
        ActionMap actions = contentPane.getActionMap();
        InputMap inputs = contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        // The escape binding is registered for the whole window, so it works while the text field
        // has focus.
        actions.put("Cancel", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e) { cancelSelection(); }
        });
        inputs.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Cancel");

        // createDialog runs only while dialog is null, so these listeners are added once to the
        // static buttons.
        saveBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event) { acceptSelection(); }
        });
        cancelBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event) { cancelSelection(); }
        });

        // Enter goes through acceptSelection, so an empty title is refused there too.
        dialog.getRootPane().setDefaultButton(saveBtn);
    }


    /**
     * The <code>Cancel</code> button was selected by the user, hide the dialog.
     */
    protected static void cancelSelection()
    {
        // The value must be set before hiding, because setBookTitle reads it once setVisible
        // returns.
        optionPane.setValue(cancelBtn);
        dialog.setVisible(false);
    }

    /**
     * The <code>OK</code> button was selected by the user, hide the dialog.
     */
    protected static void acceptSelection()
    {
        // Trimming here refuses a title made only of whitespace.
        String title = titleTF.getText().trim();
        if (title.length() > 0)
        {
            optionPane.setValue(saveBtn);
            dialog.setVisible(false);
        }
        else
        {
            JOptionPane.showConfirmDialog(dialog,
                    LocaleBundle.loadText("metadata.MetadataDialog.emptyBookTitleMessage"),
                    LocaleBundle.loadText("metadata.MetadataDialog.emptyBookTitleHeader"),
                    JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
        }
    }
}
