package sb.ui.action;

import java.awt.event.ActionEvent;

import sb.ui.editor.Editor;

/**
 * Help > About: shows the About dialog.
 */
public class AboutAction extends SBAction {
    private final Editor editor;

    public AboutAction(Editor editor) {
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent e) {
        editor.getEditorDialogManager().getAboutDialog().setVisible(true);
    }

    @Override
    public String getActionKey() {
        return "mit.Editor.Help.About";
    }
}
