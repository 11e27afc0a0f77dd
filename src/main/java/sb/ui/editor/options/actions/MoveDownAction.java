/*
 * Moves the selected entry one place down in a combo box or list. When a parent combo box is
 * given, the same swap is made in the selected container's controls list and the store's defaults
 * flag is cleared. The list branch detaches every list data listener during the swap and restores
 * them afterwards. In both branches the moved item is selected again at the end.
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

public class MoveDownAction extends SBAction
{    
    /**
     * Holds the container whose controls list mirrors the target widget; when null only the widget
     * is reordered.
     */
    protected JComboBox parent;
    protected Object target;
    protected CustomizeStore store;
    
    public MoveDownAction(JComboBox parent, Object target, CustomizeStore store)
    {
        this.parent = parent;
        this.target = target;
        this.store = store;
    }
    
    public void actionPerformed(ActionEvent e)
    {
        // Read once before the move, so the store change goes to the container selected when the
        // action fired.
        MenuData menuData = parent==null?null:(MenuData)parent.getSelectedItem();
        
        if (target instanceof JComboBox)
        {
            JComboBox comboBox = (JComboBox)target;
            DefaultComboBoxModel model = (DefaultComboBoxModel)comboBox.getModel();
            Object item = model.getSelectedItem();
            int index = model.getIndexOf(item);
            // Only moves when the item is found and is not already last; for example, in four
            // entries index 3 stays put.
            if (index > -1 && index < model.getSize()-1)
            {
                model.removeElementAt(index);
                model.insertElementAt(item,index+1);
                if (menuData != null)
                {
                    // Uses the widget position as the index into getControls, so both must list
                    // the same entries in the same order.
                    menuData.getControls().remove(index);
                    menuData.getControls().add(index+1,(ConfigEntity)item);
                    // Marks the customization as changed from the defaults.
                    store.setDefaults(false);
                }
            }
            
            // Removing and reinserting the selected element can change the model's selection, so
            // the item is selected again here.
            model.setSelectedItem(item);
        }
        else
        {
            JList list = (JList)target;            
            DefaultListModel model = (DefaultListModel)list.getModel();
            
            // Detached so the listeners see none of the remove and add events during the swap;
            // they are put back below whether or not a move happened.
            ListDataListener[] listeners = model.getListDataListeners();
            for (ListDataListener listener:listeners)
                model.removeListDataListener(listener);
            
            final Object item = list.getSelectedValue();
            final int index = list.getSelectedIndex();
            // Only moves when something is selected and it is not the last row.
            if (index > -1 && index < list.getModel().getSize()-1)
            {
                model.remove(index);
                model.add(index+1,item);
                //handle store
                if (menuData != null)
                {
                    menuData.getControls().remove(index);
                    menuData.getControls().add(index+1,(ConfigEntity)item);
                    store.setDefaults(false);
                }
            }
            for (ListDataListener listener:listeners)
                model.addListDataListener(listener);            
            // Reselects the moved item and scrolls the list to show it, also when it was already
            // last and stayed in place.
            list.setSelectedValue(item,true);
        }        
    }

    @Override
    public String getActionKey()
    {
        return "sb.ui.editor.options.actions.MoveDownAction";
    }
}
