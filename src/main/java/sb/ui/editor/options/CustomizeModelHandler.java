package sb.ui.editor.options;

import ijg.swing.floatingtoolbar.config.ConfigEntity;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;

/**
 * Base handler of customize models.
 *
 */
class CustomizeModelHandler extends MouseAdapter implements KeyListener {

    /** Parent store. */
    protected CustomizeStore store;

    /**
     * Constructor.
     * @param store parent store that opened dialog
     */
    CustomizeModelHandler(CustomizeStore store) {
        this.store = store;
    }

    /**
     * Toggle visibility for bean/menu.
     * 
     * @param lst JList component
     * @param index index of selected item
     */
    protected void updateBean(JList lst, int index) {
        // The model's elements must be ConfigEntity objects; toggling changes the shared object in
        // place.
        ConfigEntity data = (ConfigEntity) lst.getModel().getElementAt(index);
        data.setVisible(!data.isVisible());
        
        // Any manual toggle marks the configuration as no longer default.
        store.setDefaults(false);

        // Repaints only the changed row.
        lst.repaint(lst.getCellBounds(index, index));
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        JList lst = (JList) e.getComponent();

        int index = lst.locationToIndex(e.getPoint());
        // clicks on the check mark area toggle the entry
        if (index >= 0 && e.getX() < 20) {
            updateBean(lst, index);
        }
    }

    /**
     * User pressed Space key. Toggles visibility of the selected entry.
     * @param e current event
     */
    public void keyTyped(KeyEvent e) {
        // Space toggles the selected entry, and does nothing when nothing is selected.
        if (e.getKeyChar() == ' ') {
            JList lst = (JList) e.getSource();
            int index = lst.getSelectedIndex();
            if (index >= 0) {
                updateBean(lst, index);
            }
        }
    }

    /**
     * Handle key event. Skip it.
     * @param e key event
     */
    public void keyPressed(KeyEvent e) { }
    
    /**
     * Handle key event. Skip it.
     * @param e key event
     */
    public void keyReleased(KeyEvent e) { }

}
