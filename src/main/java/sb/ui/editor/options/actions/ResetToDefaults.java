/*
 * Puts the options dialog's customization store back to its defaults and then makes the dialog
 * reload its customization from that store.
 */
package sb.ui.editor.options.actions;

import java.awt.event.ActionEvent;

import sb.ui.action.SBAction;
import sb.ui.editor.options.OptionsDialog;

public class ResetToDefaults extends SBAction
{
    protected OptionsDialog optionsDialog;
    
    public ResetToDefaults(OptionsDialog optionsDialog)
    {
        super();
        this.optionsDialog = optionsDialog;
    }

    public void actionPerformed(ActionEvent e)
    {
        // Must run before the reload below, so the dialog reads the reset model.
        optionsDialog.getCustomizeStore().resetModel();
        optionsDialog.reloadCustomization();
    }

    @Override
    public String getActionKey()
    {
        return "sb.ui.editor.options.actions.ResetToDefaults";
    }

}
