/*
 * Mirror of the move-down action that shifts the selected entry one place up in a combo box or
 * list. When a parent combo box is given, the same swap is made in the selected container's
 * controls list and the store's defaults flag is cleared. In the list branch every list data
 * listener is detached while the item is removed and reinserted, then reattached.
 */
package sb.ui.editor.options.actions;

import ijg.swing.floatingtoolbar.config.ConfigEntity;
import ijg.swing.floatingtoolbar.config.MenuData;

import java.awt.event.ActionEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.event.ListDataListener;

import sb.ui.action.SBAction;
import sb.ui.editor.options.CustomizeStore;

public class MoveUpAction extends SBAction
{
    /**
     * The container combo box whose selected MenuData gets the same reorder; null means only the
     * target widget changes.
     */
    protected JComboBox parent;
    protected Object target;
    protected CustomizeStore store;
    
    public MoveUpAction(JComboBox parent, Object target, CustomizeStore store)
    {
        this.parent = parent;
        this.target = target;
        this.store = store;
    }

    public void actionPerformed(ActionEvent e)
    {
        MenuData menuData = parent==null?null:(MenuData)parent.getSelectedItem();
        
        if (target instanceof JComboBox)
        {
            JComboBox comboBox = (JComboBox)target;
            DefaultComboBoxModel model = (DefaultComboBoxModel)comboBox.getModel();
            Object item = model.getSelectedItem();
            int index = model.getIndexOf(item);
            // Index 0 is already first, and -1 means the item was not found; neither is moved.
            if (index > 0)
            {
                model.removeElementAt(index);
                model.insertElementAt(item,index-1);
                //handle store
                if (menuData != null)
                {
                    // Widget index and controls index are taken to match, so for example moving
                    // index 2 up removes control 2 and reinserts it at 1.
                    menuData.getControls().remove(index);
                    menuData.getControls().add(index-1,(ConfigEntity)item);
                    store.setDefaults(false);
                }
            }
            
            // Selects the item again, since removing it from the model can move the selection
            // elsewhere.
            model.setSelectedItem(item);
        }
        else
        {
            JList list = (JList)target;            
            DefaultListModel model = (DefaultListModel)list.getModel();
            
            // Captured and removed so none of them see the intermediate remove and add events; the
            // same array is used to reattach them below.
            ListDataListener[] listeners = model.getListDataListeners();
            for (ListDataListener listener:listeners)
                model.removeListDataListener(listener);
            
            final Object item = list.getSelectedValue();
            final int index = list.getSelectedIndex();            
            // Also false when nothing is selected, since getSelectedIndex then returns -1.
            if (index > 0)
            {
                model.remove(index);
                model.add(index-1,item);
                //handle store
                if (menuData != null)
                {
                    menuData.getControls().remove(index);
                    menuData.getControls().add(index-1,(ConfigEntity)item);
                    store.setDefaults(false);
                }
            }            
            for (ListDataListener listener:listeners)
                model.addListDataListener(listener);            
            // Restores the selection on the moved item and scrolls it into view.
            list.setSelectedValue(item,true);
        }        
    }

    @Override
    public String getActionKey()
    {
       return "sb.ui.editor.options.actions.MoveUpAction";
    }
}
