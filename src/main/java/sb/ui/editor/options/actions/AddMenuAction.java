/*
 * Prompts for a name and adds a new toolbar or menu container to the store, depending on the
 * toolbar flag fixed at construction. The entered name becomes the display name and, with spaces
 * stripped, the id. The combo box is then refilled from the store and the new container selected.
 */
package sb.ui.editor.options.actions;

import ijg.swing.floatingtoolbar.config.MenuData;
import ijg.swing.floatingtoolbar.config.ToolbarData;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import sb.ui.action.SBAction;
import sb.ui.editor.options.CustomizeStore;
import sb.ui.editor.options.OptionsDialog;
import sb.util.bundle.LocaleBundle;

public class AddMenuAction extends SBAction
{
    protected OptionsDialog parent;
    protected CustomizeStore store;
    protected JComboBox cbxContainers;
    /**
     * Chooses the prompt text, the container class and which store list refills the combo box.
     */
    protected boolean toolbar;
    
    public AddMenuAction(OptionsDialog parent, CustomizeStore store,JComboBox cbxContainers, boolean toolbar)
    {
        this.parent = parent;
        this.store = store;
        this.cbxContainers = cbxContainers;
        this.toolbar = toolbar;
    }
    
    public void actionPerformed(ActionEvent e)
    {
        String message;
        if (toolbar)
        {
            message = LocaleBundle.getText("sb.ui.editor.options.actions.AddMenuAction.Toolbar");
        }
        else
        {
            message = LocaleBundle.getText("sb.ui.editor.options.actions.AddMenuAction.Menu");
        }

        String title = LocaleBundle.getText("sb.ui.editor.options.actions.AddMenuAction.Customize");
        // Returns null when the dialog is cancelled or closed, which skips everything below; an
        // empty string is not rejected here.
        String result = JOptionPane.showInputDialog(parent,message,title,JOptionPane.PLAIN_MESSAGE);
        if (result != null)
        {
            MenuData menuData;
            if (toolbar)
            {
                menuData = new ToolbarData();
            }
            else
            {
                menuData = new MenuData();
            }
            menuData.setName(result);
            // For example "My Tools" gives the id "MyTools"; nothing here checks that the id is
            // unused.
            menuData.setId(result.replaceAll(" ", ""));
            store.addContainer(menuData);
            
            
            // The whole combo box is rebuilt from the store's list rather than adding one entry,
            // so its order follows the store.
            cbxContainers.removeAllItems();
            List<? extends MenuData> datas;
            if (toolbar)
            {
                datas = store.getToolbars();
            }
            else
            {
                datas = store.getMenus();
            }
            
            for (MenuData menu:datas)
            {
                cbxContainers.addItem(menu);
            }
            // Selects the new container so the editor shows it right away.
            cbxContainers.setSelectedItem(menuData);
        }
    }

    @Override
    public String getActionKey()
    {
        return "sb.ui.editor.options.actions.AddMenuAction";
    }

}
