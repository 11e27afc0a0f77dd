/*
 * Opens the page number properties dialog for the active text box. This happens only when the book
 * is editable, the text box exists and is not restricted for the active user, and the caret lies
 * in a page numbering element. A missing or restricted text box also disables the action itself.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import sb.biz.DrmManager;
import sb.biz.UserManager;
import sb.model.Selnovik;
import sb.ui.PageNumberPropertiesDialog;
import sb.ui.editor.Editor;
import sb.ui.textbox.Textbox;
import sb.util.SBDocument;

/**
 * Open page number properties dialog.
 *
 */
public class OpenPageNumberPropertiesAction extends SBAction
{
    private final Editor editor;

    /**
     * Default constructor.
     *
     * @param editor - Editor reference.
     */
    public OpenPageNumberPropertiesAction(Editor editor)
    {
        this.editor = editor;
    }

    /**
     * Open Page Number Properties Dialog.
     *
     * @param e - Action event.
     */
    public void actionPerformed(ActionEvent e)
    {
        Selnovik selnovik = editor.getActiveBook();
        if(!DrmManager.isEditable(selnovik))
        {
            return;
        }
        Textbox textBox = editor.getActiveTextbox();
        if(textBox == null || textBox.getThingy().isRestricted(UserManager.getActiveUser()))
        {
            editor.getActionManager().getOpenPNPropertiesDialog().setEnabled(false);
            return;
        }
        SBDocument doc = textBox.getDocument();
        // With the caret outside page numbering there is nothing to edit, so the action returns
        // silently.
        if(doc.getPageNumberingElement(textBox.getCaretPosition()) == null)
        {
            return;
        }
        PageNumberPropertiesDialog dlg = editor.getEditorDialogManager().getPNPropertiesDialog();
        dlg.setTextbox(textBox);
        // Passing null centres the dialog on the screen rather than on a window.
        dlg.setLocationRelativeTo(null);
        dlg.setVisible(true);
    }

    /**
     * @see SBAction#getActionKey()
     */
    public String getActionKey()
    {
        return "action.OpenPNPropertiesDialogAction";
    }
}
