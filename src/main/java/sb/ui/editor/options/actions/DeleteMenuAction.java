/*
 * Deletes the selected entry from the widget given at construction, either a combo box of
 * containers or a list of controls. Containers flagged as system are kept. A container is taken
 * only from the combo box model, while a control is removed from the store and then from the list
 * model. Afterwards the entry now at the same position is selected, or the previous one if the
 * last entry was removed.
 */
package sb.ui.editor.options.actions;

import ijg.swing.floatingtoolbar.config.ControlData;
import ijg.swing.floatingtoolbar.config.MenuData;

import java.awt.event.ActionEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JList;

import sb.ui.action.SBAction;
import sb.ui.editor.options.CustomizeStore;

public class DeleteMenuAction extends SBAction
{
    /**
     * Must be a JComboBox backed by a DefaultComboBoxModel, or else a JList backed by a
     * DefaultListModel; other types fail the casts below.
     */
    protected Object target;
    protected CustomizeStore store;
    
    public DeleteMenuAction(Object target, CustomizeStore store)
    {
        this.target = target;
        this.store = store;
    }

    public void actionPerformed(ActionEvent e)
    {
        if (target instanceof JComboBox)
        {
            JComboBox comboBox = (JComboBox)target;
            DefaultComboBoxModel model = (DefaultComboBoxModel)comboBox.getModel();
            Object item = model.getSelectedItem();
            if (item != null)
            {
                // System containers are skipped silently; any other non-null selection, MenuData
                // or not, is removed.
                if (!((item instanceof MenuData) && ((MenuData)item).isSystem()))
                {
                    // Taken before removal, since afterwards the item has no position to look up.
                    int index = model.getIndexOf(item);
                    model.removeElement(item);
                    
                    if (model.getSize() > 0)
                    {
                        // For example, deleting index 2 of three entries leaves two, so index 1 is
                        // selected; deleting the only entry leaves no selection.
                        if (index < model.getSize())
                        {
                            comboBox.setSelectedIndex(index);
                        }
                        else
                        {
                            index--;
                            comboBox.setSelectedIndex(index);
                        }
                    }
                }
            }
            
        }
        else //buttons or items
        {
            JList list = (JList)target;
            DefaultListModel model = (DefaultListModel)list.getModel();
            // With nothing selected this is null and the action does nothing.
            ControlData item = (ControlData)list.getSelectedValue();
            if (item != null)
            {
                store.remove(item);
                // The removed position; the following entry moves into it, so it is kept as the
                // new selection when still in range.
                int index = list.getSelectedIndex();
                model.remove(index);
                if (model.size() > 0)
                {
                    if (index < model.size())
                    {
                        list.setSelectedIndex(index);
                    }
                    else
                    {
                        index--;
                        list.setSelectedIndex(index);
                    }
                    // Scrolls so the newly selected control is visible.
                    list.ensureIndexIsVisible(index);
                }
            }
        }
    }

    @Override
    public String getActionKey()
    {
       return "sb.ui.editor.options.actions.DeleteMenuAction";
    }
}
