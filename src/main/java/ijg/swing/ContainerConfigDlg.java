package ijg.swing;

import ijg.awt.DockableLayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A dialog to configure the components of a Container. Allows the buttons in
 * the container to be shown, hidden and moved around.
 */
public class ContainerConfigDlg {

    /**
     * Configuration dialog.
     */
    protected JDialog dialog;

    /**
     * The JList component of the available buttons.
     */
    protected JList lstAvailable;

    /**
     * The model associated with the available buttons.
     */
    protected DefaultListModel modelAvailable;

    /**
     * The JList component of the buttons allocated to the configurable
     * Component.
     */
    protected JList lstCurrent;

    /**
     * The model associated with the Component's current buttons.
     */
    protected DefaultListModel modelCurrent;

    /**
     * Add a button to the Component.
     */
    protected JButton btnAdd;

    /**
     * Remove the button from the Component.
     */
    protected JButton btnRemove;

    /**
     * Close the dialog.
     */
    protected JButton btnClose;

    /**
     * Reset the button model to the buttons held in the current Component.
     */
    protected JButton btnReset;

    /**
     * Reset the toolbars to the original config.
     */
    protected JButton btnResetAll;

    /**
     * Move the button up the list on the Component.
     */
    protected JButton btnMoveUp;

    /**
     * Move the button down the list on the Component.
     */
    protected JButton btnMoveDown;

    /**
     * The Swing component to configure.
     */
    protected Container target;

    /**
     * Add-remove buttons listener.
     */
    protected ContainerListener containerWatcher;

    /**
     * Create the dialog.
     * 
     * @param target
     *            the Swing container to configure.
     * 
     */
    public ContainerConfigDlg(Container target) {
        this.target = target;
        containerWatcher = new ContainerWatchdog();
        // The watcher rebuilds both lists whenever components are added to or removed from the
        // target while the dialog is open.
        target.addContainerListener(containerWatcher);

        // as the container given may be inside another window
        // (eg. a JDialog etc) so we need to find its parent
        // it may result in NULL if no parent has been found
        Window parentWindow = SwingUtilities.getWindowAncestor(target);

        // A JDialog owner is needed when the container sits inside a dialog. Any other ancestor,
        // or none, is cast to Frame; a null owner is allowed by the JDialog constructor.
        if (parentWindow instanceof JDialog) {
            // the panel is located inside a dialog
            dialog = new JDialog((Dialog) parentWindow, false);
        } else {
            // either the panel is located in a frame or it has no
            // parent
            dialog = new JDialog((Frame) parentWindow, false);
        }
        dialog.setTitle("Configure " + target.getName());

        dialog.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                // Closing with the window control only detaches the watcher; the list changes are
                // not applied to the container. Only the Close button applies them.
                target.removeContainerListener(containerWatcher);
            }
        });

        // the renderer and listener instances used
        // for the current and available buttons
        ButtonsRenderer buttonsRenderer = new ButtonsRenderer();
        // One handler is shared by both lists; it tells them apart by the event source.
        ListSelectionHandler selectionHandler = new ListSelectionHandler();

        JLabel lblAvailable = new JLabel("Available buttons:");
        modelAvailable = new DefaultListModel();
        lstAvailable = new JList(modelAvailable);
        lstAvailable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lstAvailable.setCellRenderer(buttonsRenderer);
        lstAvailable.addListSelectionListener(selectionHandler);
        JScrollPane scrollerAvailable = new JScrollPane(lstAvailable);
        scrollerAvailable.setPreferredSize(new Dimension(150, 200));

        JLabel lblCurrent = new JLabel("Current buttons:");
        modelCurrent = new DefaultListModel();
        lstCurrent = new JList(modelCurrent);
        lstCurrent.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lstCurrent.setCellRenderer(buttonsRenderer);
        lstCurrent.addListSelectionListener(selectionHandler);
        JScrollPane scrollerCurrent = new JScrollPane(lstCurrent);
        scrollerCurrent.setPreferredSize(new Dimension(150, 200));

        btnAdd = new JButton("Add >>");
        btnAdd.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                addButton();
            }
        });
        btnRemove = new JButton("Remove <<");
        btnRemove.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                removeButton();
            }
        });

        btnClose = new JButton("Close");
        btnClose.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                closeDialog();
            }
        });

        btnReset = new JButton("Reset");
        btnReset.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                resetButtons();
            }
        });

        btnResetAll = new JButton("Reset All");
        btnResetAll.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                resetToolbars();
            }
        });

        btnMoveUp = new JButton("Move Up");
        btnMoveUp.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                moveUP();
            }
        });

        btnMoveDown = new JButton("Move Down");
        btnMoveDown.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                moveDown();
            }
        });

        // create the dialog by adding the components and their
        // layout configurations
        GridBagLayout layout = new GridBagLayout();
        Container container = dialog.getContentPane();
        container.setLayout(layout);

        container.add(lblAvailable,
                new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 0, 0), 0, 0));
        container.add(scrollerAvailable, new GridBagConstraints(0, 1, 1, 3, 1, 1, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        container.add(Box.createGlue(), new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        container.add(btnAdd,
                new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 2, 0), 0, 0));
        container.add(btnRemove,
                new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));

        container.add(Box.createGlue(), new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        container.add(lblCurrent,
                new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 0, 0), 0, 0));
        container.add(scrollerCurrent, new GridBagConstraints(2, 1, 1, 3, 1, 1, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        JPanel pnlButtons = new JPanel();
        // The same GridBagLayout instance is shared with the content pane.
        pnlButtons.setLayout(layout);
        pnlButtons.add(btnClose,
                new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 10, 0), 0, 0));

        pnlButtons.add(btnReset,
                new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 2, 0), 0, 0));

        pnlButtons.add(btnResetAll,
                new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 10, 0), 0, 0));

        pnlButtons.add(btnMoveUp,
                new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 2, 0), 0, 0));

        pnlButtons.add(btnMoveDown,
                new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));

        // The weighted glue in the last row takes up spare height, so the buttons above stay
        // packed at the top.
        pnlButtons.add(Box.createGlue(), new GridBagConstraints(0, 5, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // The button panel spans all four rows of the dialog's right-hand column.
        container.add(pnlButtons, new GridBagConstraints(3, 0, 1, 4, 0, 0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(5, 0, 0, 5), 0, 0));
        // The lists are filled before pack so the dialog is sized with its real content.
        resetButtons();

        dialog.pack();

        // set its position after the pack - since the window now has
        // its real size set.
        dialog.setLocationRelativeTo(null);
    }

    /**
     * Show or hide.
     * 
     * @param visible
     *            true to show the dialog, false to hide it.
     */
    public void setVisible(boolean visible) {
        dialog.setVisible(visible);
    }

    /**
     * Get whether it is visible.
     * 
     * @return true if the dialog is visible.
     */
    public boolean isVisible() {
        return dialog.isVisible();
    }

    /**
     * Add a button - move to the 'current' model.
     */
    protected void addButton() {
        if (lstAvailable.getSelectedValue() != null) {
            // remove it from the available list
            // and place it in the current list in the location matching
            // the button being replaced (if nothing selected, then add
            // at index 0)
            int indexAvailable = lstAvailable.getSelectedIndex() > -1 ? lstAvailable.getSelectedIndex() : 0;

            // retrieve as an Object as its not known what type
            // the object instance is.
            Object value = lstAvailable.getSelectedValue();
            modelAvailable.removeElement(value);
            // The index is set before the size check so the list keeps a selection change even
            // when the list has just become empty; setting an index past the end selects nothing.
            lstAvailable.setSelectedIndex(indexAvailable);
            if (modelAvailable.size() > 0) {
                // When the removed entry was the last one the old index now equals the size; for
                // example removing index 2 from three entries leaves two, so the selection moves
                // back to index 1.
                if (indexAvailable == modelAvailable.size()) {
                    // if the removed element was the last one, then use
                    // one-less.
                    indexAvailable--;
                }
                lstAvailable.setSelectedIndex(indexAvailable);
            }
            // The value is inserted at the selected index of the other list, which pushes the
            // selected entry down; with nothing selected it goes to the top.
            int index = lstCurrent.getSelectedIndex() > -1 ? lstCurrent.getSelectedIndex() : 0;
            modelCurrent.add(index, value);
            lstCurrent.setSelectedIndex(index);

        }
    }

    /**
     * Remove a button from the 'current' model.
     */
    protected void removeButton() {
        if (lstCurrent.getSelectedValue() != null) {
            // remove it from the current list
            // and place it in the available list at a location
            // matching the button being replaced
            int indexCurrent = lstCurrent.getSelectedIndex() > -1 ? lstCurrent.getSelectedIndex() : 0;
            Object value = lstCurrent.getSelectedValue();
            modelCurrent.removeElement(value);
            if (modelCurrent.size() > 0) {
                // Same end-of-list rule as in addButton: with three entries and index 2 removed,
                // the selection becomes index 1.
                if (indexCurrent == modelCurrent.size()) {
                    // if the removed element was the last one, then use
                    // one-less.
                    indexCurrent--;
                }
                lstCurrent.setSelectedIndex(indexCurrent);
            }
            // The removed button goes back into the available list above its selected entry, or at
            // the top if nothing is selected.
            int index = lstAvailable.getSelectedIndex() > -1 ? lstAvailable.getSelectedIndex() : 0;
            modelAvailable.add(index, value);
            lstAvailable.setSelectedIndex(index);
        }
    }

    /**
     * Move button up the 'current' model list.
     */
    protected void moveUP() {
        // find the index of the 'current' model 
        // to remove the object
        if (lstCurrent.getSelectedIndex() > -1) {
            // The outer check already ensures an index of zero or more, so the fallback to 0 is
            // never taken here.
            int index = lstCurrent.getSelectedIndex() > -1 ? lstCurrent.getSelectedIndex() : 0;
            // ensure that you cannot go beyond the first element
            if ((index - 1) > -1) {
                index--;
                // retrieve as an Object as its not known what type
                // the object instance is.
                Object value = lstCurrent.getSelectedValue();
                // remove first
                modelCurrent.removeElement(value);
                // insert again
                modelCurrent.add(index, value);
                lstCurrent.setSelectedIndex(index);
            }
        }
    }

    /**
     * Move button down the 'current' model list.
     */
    protected void moveDown() {
        // find the index of the 'current' model 
        // to remove the object
        if (lstCurrent.getSelectedIndex() > -1) {
            int index = lstCurrent.getSelectedIndex() > -1 ? lstCurrent.getSelectedIndex() : 0;
            // ensure that you cannot go beyond the last element
            if ((index + 1) < modelCurrent.size()) {
                index++;
                // retrieve as an Object as its not known what type
                // the object instance is.
                Object value = lstCurrent.getSelectedValue();
                // remove first
                modelCurrent.removeElement(value);
                // insert again
                modelCurrent.add(index, value);
                lstCurrent.setSelectedIndex(index);
            }
        }
    }

    /**
     * Reset the toolbar configuration.
     */
    protected void resetToolbars() {
        // Only a DockableLayout with a configurator can reset; any other layout makes this do
        // nothing.
        if (target.getLayout() instanceof DockableLayout) {
            DockableLayout layout = (DockableLayout) target.getLayout();
            if (layout.getConfigurator() != null) {
                layout.getConfigurator().resetModel();
            }
        }
    }

    /**
     * Rebuild the current and available lists from the components of the
     * container: visible components are current, hidden ones are available.
     */
    protected void resetButtons() {
        // Clearing both models first keeps a component from appearing twice when this runs again
        // from the container watcher.
        modelCurrent.removeAllElements();
        modelAvailable.removeAllElements();

        // Visibility is the only thing that decides which list a component goes to; list order
        // follows the container's component order.
        Component[] components = target.getComponents();
        for (int i = 0; i < components.length; i++) {
            if (components[i].isVisible()) {
                modelCurrent.addElement(components[i]);
            } else {
                modelAvailable.addElement(components[i]);
            }
        }

        // Move buttons start disabled; selecting index 0 below fires the selection handler, which
        // enables them again when the current list is not empty.
        btnMoveDown.setEnabled(false);
        btnMoveUp.setEnabled(false);

        if (modelAvailable.size() > 0) {
            lstAvailable.setSelectedIndex(0);
        }

        if (modelCurrent.size() > 0) {
            lstCurrent.setSelectedIndex(0);
        }

        btnAdd.setEnabled(modelAvailable.size() > 0);
        btnRemove.setEnabled(modelCurrent.size() > 0);
    }

    /**
     * Apply the lists to the container, remove the container listener and
     * close the dialog.
     */
    protected void closeDialog() {
        // remove the container configuration listener
        target.removeContainerListener(containerWatcher);

        // The container is emptied and refilled in list order, so the current list order becomes
        // the component order. The watcher is removed first because each removeAll and add would
        // otherwise fire resetButtons and rebuild the lists mid-loop from a half-built container.
        target.removeAll();
        // place each element in the container
        for (int i = 0; i < modelCurrent.size(); i++) {
            Component component = (Component) modelCurrent.get(i);
            component.setVisible(true);
            target.add(component);
        }
        // Hidden components are added back after the visible ones rather than dropped, so they
        // stay in the container and reappear as available the next time the lists are rebuilt.
        for (int i = 0; i < modelAvailable.size(); i++) {
            Component component = (Component) modelAvailable.get(i);
            component.setVisible(false);
            target.add(component);
        }
        target.revalidate();
        target.repaint();
        dialog.dispose();
    }

    /**
     * List selection listener.
     */
    class ListSelectionHandler implements ListSelectionListener {

        public void valueChanged(ListSelectionEvent e) {
            JList list = (JList) e.getSource();
            // Remove is enabled only while the current list has entries. The move buttons follow
            // the selected position: the first entry cannot move up and the last cannot move down.
            // In a one-entry list index 0 matches the first branch, so Move Down stays enabled,
            // but moveDown does nothing there.
            if (list == lstCurrent) {
                btnRemove.setEnabled((list.getModel().getSize() > 0));
                if (list.getSelectedIndex() == 0) {
                    btnMoveUp.setEnabled(false);
                    btnMoveDown.setEnabled(true);
                } else if (list.getSelectedIndex() == (list.getModel().getSize() - 1)) {
                    btnMoveUp.setEnabled(true);
                    btnMoveDown.setEnabled(false);
                } else {
                    btnMoveUp.setEnabled(true);
                    btnMoveDown.setEnabled(true);
                }

            } else {
                btnAdd.setEnabled((list.getModel().getSize() > 0));
            }
        }
    }

    /**
     * Renderer for the button names being worked on.
     */
    static class ButtonsRenderer extends DefaultListCellRenderer {

        protected static final String SEPARATOR = "-------------";

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            // The default renderer sets colours and a text from toString; the branches below then
            // replace that text for components.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            // only applies when a component is in the list.
            if (value instanceof Component) {

                // if component is a separator
                if (value instanceof JToolBar.Separator) {
                    setText(SEPARATOR);
                } else if (value instanceof AbstractButton) {
                    AbstractButton button = (AbstractButton) value;
                    // use the action name if available
                    Action action = button.getAction();
                    if (action == null) {
                        setText(button.getText());
                    } else {
                        // When the button has an action, the action's name is shown in place of
                        // the button text.
                        setText((String) action.getValue(Action.NAME));
                    }
                    setIcon(button.getIcon());
                } else {
                    // Other components are listed by their component name, which may be null.
                    setText(((Component) value).getName());
                }
            }
            return this;
        }
    }

    /**
     * Container listener for add-remove of Components.
     */
    private class ContainerWatchdog extends ContainerAdapter {

        @Override
        public void componentAdded(ContainerEvent e) {
            // Any change to the target's children rebuilds both lists, so unsaved edits in the
            // dialog are lost.
            resetButtons();
        }

        @Override
        public void componentRemoved(ContainerEvent e) {
            resetButtons();
        }

    }
}
