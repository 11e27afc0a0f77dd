/*
 * Toggles the editor's view through its view switcher and supplies the icon, menu and tooltip
 * resource keys for that command.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import sb.ui.editor.Editor;

public class PatternViewAction extends SBAction {
    private final Editor editor;

    public PatternViewAction(final Editor editor) {
        this.editor = editor;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        editor.getViewSwitcher().toggle();
    }

    @Override
    public String getIconKey() {
        return "sb.ui.editor.ChangeView";
    }

    @Override
    public String getActionKey() {
        return "mit.Editor.View.PatternView";
    }

    @Override
    public String getShortDescriptionKey() {
        // The tooltip uses its own key rather than the action key.
        return "tooltip.navigationToolbar.PatternView";
    }
}
