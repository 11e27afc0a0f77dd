package sb.ui.action;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Handles a cancel key in a table: discards an edit in progress, or closes the enclosing window.
 */
public class CancelTableAction extends AbstractAction {
    protected JTable table;

    public CancelTableAction(JTable table){
        this.table = table;
    }

    public void actionPerformed(ActionEvent e) {
        if (table.isEditing()) {
            // removeEditor drops the cell editor without committing its value.
            table.removeEditor();
        }
        else {
            // There is no window to close when the table is not inside one.
            Window window = SwingUtilities.getWindowAncestor(table);
            if (window != null)
                window.dispose();
        }
    }
}
