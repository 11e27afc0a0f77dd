/*
 * Creates a new book through the editor. If the library browser is visible, it is first closed by
 * invoking its exit action.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import sb.biz.Permissions;
import sb.ui.editor.Editor;

/**
 * Action for creating a new Selnovik.  Enabled only when book editing
 * and book creation are allowed.
 */
public class NewBookAction extends SBAction {

    private final Editor editor;

    public NewBookAction(Editor editor) {
        super(false, false);
        this.editor = editor;
        this.setEnabled(Permissions.isBookEditingAllowed() && Permissions.isBookCreationAllowed());
    }

    public void actionPerformed(ActionEvent ae) {
        if (editor.getLibraryBrowser().isVisible())
            editor.getLibraryBrowser().getActionManager().getExitAction().actionPerformed(null);
        editor.newBook();
    }

    public String getActionKey() {
        return "mit.Editor.File.New";
    }

    public String getShortDescriptionKey() {
        return getActionKey();
    }

    public String getIconKey() {
        return "tbr.btn.NewBook";
    }
}
