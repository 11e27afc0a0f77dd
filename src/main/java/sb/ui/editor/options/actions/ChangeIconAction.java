/*
 * Lets the user choose an image file for the options dialog's current custom control. The file is
 * picked with the editor's shared image chooser, shown over the options dialog. On approval its
 * URL string is stored as the control's image path and the dialog is repainted so the new icon
 * appears.
 */
package sb.ui.editor.options.actions;

import ijg.swing.floatingtoolbar.config.ControlData;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.net.MalformedURLException;

import javax.swing.JFileChooser;

import org.apache.log4j.Logger;

import sb.ui.ImageFileChooser;
import sb.ui.action.SBAction;
import sb.ui.editor.Editor;
import sb.ui.editor.options.OptionsDialog;

public class ChangeIconAction extends SBAction
{    
    protected Editor editor;
    protected Window parent;
    
    public ChangeIconAction(Editor editor)
    {
        this.editor = editor;                
    }

    public void actionPerformed(ActionEvent e)
    {
        OptionsDialog optionDialog = editor.getEditorDialogManager().getOptionsDialog();
        ImageFileChooser fileChooser = editor.getImageFileChooser();
        // Cancelling the chooser leaves the control's image path as it was.
        if (fileChooser.showOpenDialog(optionDialog) == JFileChooser.APPROVE_OPTION)
        {
            ControlData data = optionDialog.getCustomControl();
            try
            {
                // Going through URI gives a file: URL with characters such as spaces escaped; for
                // example "/tmp/a b.png" becomes "file:/tmp/a%20b.png".
                String path = fileChooser.getSelectedFile().toURI().toURL().toExternalForm();
                data.setImagePath(path);
                optionDialog.repaint();
            }
            catch (MalformedURLException e1)
            {
                // On failure the error is only logged and the image path is not changed.
                Logger.getLogger(getClass()).error("", e1);
            }
        }
    }

    @Override
    public String getActionKey()
    {
        return "sb.ui.editor.options.actions.ChangeIconAction";
    }
}
