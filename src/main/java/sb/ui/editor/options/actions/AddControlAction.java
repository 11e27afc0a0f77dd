/*
 * Lets the user pick an existing control in a confirm dialog and appends a copy of it to the
 * container selected in cbxContainers. The selected container is passed to the panel before the
 * dialog opens. On OK the chosen entity is cloned and given a new id by handleID. A ControlData
 * copy is then typed as a button for a toolbar or an item for a menu, and appended to the
 * container's control list.
 */
package sb.ui.editor.options.actions;

import ijg.swing.floatingtoolbar.config.ConfigEntity;
import ijg.swing.floatingtoolbar.config.ControlData;
import ijg.swing.floatingtoolbar.config.MenuData;
import ijg.swing.floatingtoolbar.config.ToolbarData;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import sb.ui.action.SBAction;
import sb.ui.editor.options.OptionsDialog;
import sb.ui.editor.options.SelectControlDataPanel;
import sb.widget.WidgetManager;

public class AddControlAction extends SBAction
{
    protected OptionsDialog parent;
    protected JComboBox cbxToolbars = WidgetManager.getComboBox();
    protected JList lstButtons = WidgetManager.getList(null);

    /**
     * Built once from the containers list and reused for every invocation; reset() prepares it for
     * the current container each time.
     */
    protected SelectControlDataPanel pnlMessage;
    protected JComboBox cbxContainers;
    
    public AddControlAction(OptionsDialog parent, List<? extends MenuData> containers,JComboBox cbxContainers)
    {
        this.parent = parent;
        this.pnlMessage = new SelectControlDataPanel(containers);
        
        this.cbxContainers = cbxContainers;
    }

    public void actionPerformed(ActionEvent e)
    {
        // Read before the dialog opens, so the copy goes to the container that was selected when
        // the action fired.
        MenuData data = (MenuData)cbxContainers.getSelectedItem();
        pnlMessage.reset(data);
        int result = JOptionPane.showConfirmDialog(parent,pnlMessage,"Customize",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE,null);
        if (result == JOptionPane.OK_OPTION)
        {
            ConfigEntity controlData = pnlMessage.getControlData();
            if (controlData != null)
            {
                try
                {
                    // The clone is what gets added, so the entity shown in the panel keeps its id
                    // and is not shared with the container.
                    ConfigEntity newControl = (ConfigEntity)controlData.clone();
                    handleID(newControl);
                    if (newControl instanceof ControlData)
                    {
                        if (data instanceof ToolbarData)
                            ((ControlData)newControl).setType(ControlData.Type.Button);
                        else
                            ((ControlData)newControl).setType(ControlData.Type.Item);
                    }
                    data.getControls().add(newControl);
                    // Setting the same item again still fires the combo box's action listeners, so
                    // anything listening there sees the container after the addition.
                    cbxContainers.setSelectedItem(data);
                }
                catch (CloneNotSupportedException e1)
                {
                    Logger.getLogger(getClass()).error("",e1);
                }
            }
        }
    }
    
    /**
     * Numbers the id after its first '#'; for example "open" becomes "open#0", "open#0" becomes
     * "open#1", and "open#9" becomes "open#10". Everything after the first '#' must parse as an
     * int, or parseInt throws NumberFormatException.
     */
    protected static void handleID(ConfigEntity control)
    {
        StringBuffer newID = new StringBuffer(control.getId());
        int sep = newID.indexOf("#");
        if (sep > -1)
        { 
            sep++;
            int inc = Integer.parseInt(newID.substring(sep,newID.length()));
            newID.delete(sep,newID.length());
            inc++;
            newID.append(inc);
        }
        else
            newID.append("#0");
        //else set id to customized(#0)
        
        control.setId(newID.toString());
    }    

    @Override
    public String getActionKey()
    {
        return "sb.ui.editor.options.actions.AddMenuAction";
    }

}
