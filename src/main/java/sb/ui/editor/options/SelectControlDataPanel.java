/*
 * Shows top-level and nested menu containers in a combo box and the controls of the chosen
 * container in a single-selection list, returning the chosen control via getControlData. The combo
 * stays empty until reset is called, which flattens the stored containers into it and selects the
 * first one. Selecting a container makes LoadButtonListListener clear the list and refill it with
 * that container's controls, skipping the options entry.
 */
package sb.ui.editor.options;

import ijg.swing.floatingtoolbar.config.ConfigEntity;
import ijg.swing.floatingtoolbar.config.MenuData;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

import sb.widget.WidgetManager;

/**
 * A control data selecting container it allows to specify a ToolBarData that
 * contains the control data of interest
 */

public class SelectControlDataPanel extends JPanel{

  protected JComboBox       cbxContainers = WidgetManager.getComboBox();
  protected JList           lstControls = WidgetManager.getList(null);
  /**
   * Private copy of the constructor's containers; reset rebuilds the combo from this list each
   * time it is called.
   */
  protected List<MenuData> datas = new LinkedList<MenuData>();

	/**
	 Constructs the view using the menu data specified by the containers collection.
	 */

  public SelectControlDataPanel(List<? extends MenuData> containers) {

    super(new GridBagLayout());
    this.datas.addAll(containers);

    // Containers Combo Box
    cbxContainers.addActionListener(new LoadButtonListListener(cbxContainers, lstControls));
    // The listener is registered before the list model is set, but it only runs on a combo action,
    // and by then the model below is in place.
    cbxContainers.setRenderer(new ToolbarDataRenderer());

    // Controls List
    lstControls.setModel(new DefaultListModel<ConfigEntity>());
    // LoadButtonListListener casts the list's model to DefaultListModel, so this model must not be
    // replaced with another type.
    lstControls.setFixedCellHeight(20);
    lstControls.setVisibleRowCount(10);
    lstControls.setCellRenderer(new ControlDataRenderer());
    lstControls.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    lstControls.setBorder(new EmptyBorder(0, 0, 0, 0));

    // Build the layout.

    JLabel lblToolbars = WidgetManager.getTextLabel("sb.ui.editor.options.OptionsDialog.Toolbars");
    // The label shares grid cell (0,0) with the separator added after it; being added first it
    // paints on top, and opacity hides the line behind its text.
    lblToolbars.setOpaque(true);
    JLabel lblButtons = WidgetManager.getTextLabel("sb.ui.editor.options.OptionsDialog.Buttons");
    lblButtons.setOpaque(true);

    add(lblToolbars, new GridBagConstraints(0, 0, 1, 1, 1, 0,
                                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                                    new Insets(0, 0, 5, 0), 0, 0));

    add(new JSeparator(JSeparator.HORIZONTAL), new GridBagConstraints(0, 0, 2, 1, 1, 0,
                                               GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 5, 0), 0, 0));



    add(cbxContainers, new GridBagConstraints(0, 1, 2, 1, 1, 0,
                                              GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 5, 0), 0, 0));

    add(lblButtons, new GridBagConstraints(0, 3, 1, 1, 1, 0,
                                           GridBagConstraints.WEST, GridBagConstraints.NONE,
                                           new Insets(0, 0, 5, 0), 0, 0));

    add(new JSeparator(JSeparator.HORIZONTAL), new GridBagConstraints(0, 3, 2, 1, 1, 0,
                                               GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 5, 0), 0, 0));

    add(WidgetManager.getScrollPane(lstControls), new GridBagConstraints(0, 4, 1, 1, 1, 1,
                                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                    new Insets(0, 0, 0, 0), 0, 0));

	}

  /**
   * Resets the container data, skipping the given menu data if any.
   */
  public void reset(MenuData dataToSkip) {
    // Filled depth-first, each container before its nested menus, e.g. datas [A, B] with submenu C
    // inside B, skipping A, yields B, C.
    List<MenuData> containers = new LinkedList<MenuData>();
    cbxContainers.removeAllItems();
    for (MenuData data : datas) {
      // Only top-level entries are compared by id, so a skipped container also drops all its
      // nested menus.
      if (dataToSkip != null && data.getId().equals(dataToSkip.getId())) {
        continue;
      }
      buildContainerData(containers, data);
    }
    for (MenuData data : containers) {
      cbxContainers.addItem(data); // load the data into the UI.
    }
    // Selects the first container, if any remain after skipping.
    if (cbxContainers.getItemCount() > 0) {
      // Selecting an item makes the combo fire an action event, which loads that container's
      // controls into the list.
      cbxContainers.setSelectedIndex(0);
    }
  }

  private static void buildContainerData(List<MenuData> containers,MenuData data) {
    containers.add(data);
    for (Iterator iterator = data.getControls().iterator(); iterator.hasNext(); ) {
      ConfigEntity entity = (ConfigEntity) iterator.next();
      // Separator entries are removed through the iterator of getControls(), so they vanish from
      // the collection it returns, not just from this pass.
      if (entity.getName().equals("--------------")) {
        iterator.remove();
        continue;
      }
      if (entity instanceof MenuData) {
        // Recursion adds every nested menu as its own combo entry after its parent.
        buildContainerData(containers, (MenuData) entity);
      }
    }
  }

		/**
		Get the control data selected in the list.
		@return The selected control data, or null if none.
		*/

	public ConfigEntity getControlData() {
		// Yields null when no row is selected; single selection mode means at most one control is
		// returned.
		return (ConfigEntity) lstControls.getSelectedValue();
	}

}
