/*
 * A compound edit tied to one group thingy whose presentation name comes from a localized pattern
 * looked up by nameId. The formatter, buffer, field position and one-slot parameter array are
 * created together on the first initPresentation call and then reused. Subclasses must call
 * initPresentation before using any of them.
 */
package sb.ui.undo.edits.group;

import java.text.FieldPosition;
import java.text.MessageFormat;

import javax.swing.undo.CompoundEdit;

import sb.model.GroupThingy;
import sb.util.bundle.LocaleBundle;

public class GroupFormattingEdit extends CompoundEdit {
    protected FieldPosition position;
    protected StringBuffer buffer;
    protected MessageFormat nameFormatter;
    protected Object[] nameParams;

    protected GroupThingy target;
    private String nameId;

    public GroupFormattingEdit(GroupThingy group, String nameId) {
        target = group;
        this.nameId = nameId;
    }

    /**
     * Empties the reused buffer, then formats the group's current name in as the only parameter.
     */
    public String getPresentationName() {
        initPresentation();
        buffer.delete(0, buffer.length());
        nameParams[0] = target.getName();
        nameFormatter.format(nameParams, buffer, position);
        return buffer.toString();
    }

    protected void initPresentation() {
        if (nameFormatter == null) {
            position = new FieldPosition(0);
            buffer = new StringBuffer();
            nameFormatter = new MessageFormat(LocaleBundle.loadText(nameId));
            nameParams = new Object[1];
        }
    }
}
