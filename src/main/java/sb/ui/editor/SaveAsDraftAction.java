/*
 * Saves the editor's text and then starts an EditorSaveAsBookTask for the active book, doing all
 * of this later on the Swing event thread instead of inside the action callback.
 */
package sb.ui.editor;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

import sb.ui.action.SBAction;

public class SaveAsDraftAction extends SBAction implements Runnable {

    private final Editor editor;

    public SaveAsDraftAction(Editor editor) {
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent e) {
        SwingUtilities.invokeLater(this);
    }

    public void run() {
        // saveText runs before the task is built and started, so its effect is already in place
        // when the task begins.
        editor.saveText();

        editor.repaint();
        EditorSaveAsBookTask task = new EditorSaveAsBookTask(editor.getActiveBook(), editor);
        task.start();
    }

    public String getActionKey() {
        return "mit.Editor.File.SaveAsDraft";
    }
}
