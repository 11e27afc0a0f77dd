package sb.ui.action;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;

import sb.ui.exim.CheckableItem;

/**
 * This class implements handling user interaction on a list with bean
 * implementing the {@link sb.ui.exim.CheckableItem} interface.
 */
public class CheckListModelHandler extends MouseAdapter implements KeyListener {

    /**
     * If index is correct, sets inverse selected state for the element.
     * @param lst a <code>JList</code> containing <code>CheckableItem</code>s
     * @param index an index of an item in the model to update
     */
    protected static void updateBean(final JList lst, final int index) {
        // locationToIndex and getSelectedIndex return -1 when there is no item, so such events are
        // ignored.
        if (index > -1) {
            CheckableItem item =
                (CheckableItem) lst.getModel().getElementAt(index);

            item.setSelected(!item.isSelected());
            // Repaints only the changed cell.
            lst.repaint(lst.getCellBounds(index, index));
        }
    }

    @Override
    public void mouseClicked(final MouseEvent e) {
        // Assumes this listener is attached only to a JList of CheckableItem.
        JList lst = (JList) e.getComponent();
        int index = lst.locationToIndex(e.getPoint());

        updateBean(lst, index);
    }

    /**
     * Takes any space key typed and selects/unselects element on which the
     * cursor/scroller is present at the time.
     */
    public void keyTyped(final KeyEvent e) {
        // Space toggles the item under the selection, the keyboard match of a mouse click.
        if (e.getKeyChar() == ' ') {
            JList lst = (JList) e.getSource();
            int index = lst.getSelectedIndex();

            updateBean(lst, index);
        }
    }

    public void keyPressed(final KeyEvent e) {
        // nothing to do
    }

    public void keyReleased(final KeyEvent e) {
        // nothing to do
    }
}
