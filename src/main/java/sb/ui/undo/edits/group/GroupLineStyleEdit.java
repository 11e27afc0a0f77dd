/*
 * Names a group compound edit from the line-style pattern, filled with the style name and then the
 * group name.
 */
package sb.ui.undo.edits.group;

import sb.model.GroupThingy;
import sb.model.LineStyle;
import sb.util.bundle.LocaleBundle;

public class GroupLineStyleEdit extends GroupFormattingEdit {
    private LineStyle lineStyle;

    public GroupLineStyleEdit(GroupThingy groupThingy, LineStyle lineStyle) {
        super(groupThingy, "sb.ui.undo.edits.LineStyleEdit.PresentName");
        this.lineStyle = lineStyle;
    }

    /**
     * The inherited array has one slot, so it is widened to two on first use. A null line style
     * shows as the localized no-line text.
     */
    public String getPresentationName() {
        initPresentation();
        // this name takes two parameters: line style and group name
        if (nameParams.length < 2) {
            nameParams = new Object[2];
        }
        buffer.delete(0, buffer.length());
        nameParams[0] = (lineStyle == null) ? LocaleBundle.loadText("sb.ui.undo.edits.LineStyleEdit.NoLine") : lineStyle.getName();
        nameParams[1] = target.getName();
        nameFormatter.format(nameParams, buffer, position);
        return buffer.toString();
    }
}
