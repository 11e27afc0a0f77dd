/*
 * Saves the active book. actionPerformed does nothing when no book is active; otherwise it asks
 * SaveUI.setTitles and starts an EditorSaveBookTask only when that call returns true.
 */
package sb.ui.editor;

import java.awt.event.ActionEvent;

import sb.model.Selnovik;
import sb.ui.action.SBAction;
import sb.ui.save.SaveUI;

public class SaveBookAction extends SBAction {

    private Editor editor;

    public SaveBookAction(Editor editor) {
        super(false, false);
        this.editor = editor;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Selnovik selnovik = editor.getActiveBook();
        if (selnovik == null) {
            return;
        }

        if (SaveUI.setTitles(editor, selnovik)) {
            save();
        }
    }

    /**
     * save fetches the active book again rather than receiving it and has no null check of its
     * own, so direct callers must make sure a book is active.
     */
    protected void save() {
        Selnovik selnovik = editor.getActiveBook();
        new EditorSaveBookTask(editor, selnovik).start();
    }

    /**
     * The tooltip text uses the same key as the action name.
     */
    public String getShortDescriptionKey() {
        return getActionKey();
    }

    public String getActionKey() {
        return "mit.Editor.File.Save";
    }

    public String getIconKey() {
        return "tbr.btn.Save";
    }
}
