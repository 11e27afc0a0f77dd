package sb.ui.editor.options;

import ijg.swing.floatingtoolbar.config.ConfigEntity;
import ijg.swing.floatingtoolbar.config.MenuData;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JList;

/**
 * An action listener that is called when a combo box's selection changes, thus
 * loading buttons from a different container (Menu/Toolbar) into the visible
 * list of available buttons.
 */
class LoadButtonListListener implements ActionListener  {

	JComboBox containers;
	JList controls;
    /**
     * Entries with this id are left out of the list of buttons.
     */
    private final static String OPTIONS_ID = "mit.Editor.Tools.Customize";

	LoadButtonListListener(JComboBox containers, JList controls) {
		this.containers = containers;
		this.controls = controls;
	}

	public void actionPerformed(ActionEvent ae)  {
		// Null when the combo box is empty, e.g. right after removeAllItems; the list is then left
		// unchanged.
		MenuData toolbar = (MenuData) containers.getSelectedItem();
		if(toolbar != null)  {
			// The list model must be a DefaultListModel or this cast fails.
			DefaultListModel model = (DefaultListModel) controls.getModel();
			model.clear();

			for (ConfigEntity data : toolbar.getControls()) {
                // getId must not return null, or equals throws.
                if (data.getId().equals(OPTIONS_ID)) {
                   continue; // skip this.
                }
                model.addElement(data);
            }

		}
	}

}
