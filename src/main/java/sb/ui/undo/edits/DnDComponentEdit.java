/*
 * Compound unlink edit for drag-and-drop copy or move of components. Its presentation name comes
 * from a localized pattern chosen by type, filled with the item name and the page presentation of
 * the first add/delete component child.
 */
package sb.ui.undo.edits;

import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.Iterator;

import sb.ui.undo.edits.link.CompoundUnlinkEdit;
import sb.util.bundle.LocaleBundle;

public class DnDComponentEdit extends CompoundUnlinkEdit {

    protected MessageFormat formater;
    /**
     * Reused on each getPresentationName call, together with buffer and position, instead of being
     * allocated each time.
     */
    protected Object[] params = new Object[2];
    protected StringBuffer buffer = new StringBuffer();
    protected FieldPosition position = new FieldPosition(0);
    protected int type;

    public DnDComponentEdit(int type) {
        this.type = type;
        // type 1: copy, type 2: move
        if (type == 1) {
            formater = new MessageFormat(LocaleBundle.loadText("sb.ui.undo.edits.DnDComponentEdit.CopyName"));
        } else if (type == 2) {
            formater = new MessageFormat(LocaleBundle.loadText("sb.ui.undo.edits.DnDComponentEdit.MoveName"));
        }
    }

    @Override
    public String getPresentationName() {
        // The shared buffer is cleared first so the previous name does not stay in front of the
        // new one.
        buffer.delete(0, buffer.length());
        AddDeleteComponentEdit edit = null;
        Iterator i = edits.iterator();
        Object e = null;
        while (i.hasNext()) {
            e = i.next();
            if (e instanceof AddDeleteComponentEdit) {
                edit = (AddDeleteComponentEdit) e;
                break;
            }
        }
        // With no add/delete component child, nothing is formatted and an empty string is
        // returned.
        if (edit != null) {
            params[0] = edit.getPageItem().getName();
            params[1] = edit.getPagePresentation();
            formater.format(params, buffer, position);
        }
        return buffer.toString();
    }

}
