/*
 * Resizable modal dialog that hosts a PublishPanel wizard for the editor. init must be called
 * before showing so the wizard gets the editor's active book and the dialog is centred on screen.
 */
package sb.ui.publish;

import java.awt.Dimension;

import sb.ui.editor.Editor;
import sb.util.Platform;
import sb.widget.SDialog;

public class PublishDialog extends SDialog {
    private final Editor editor;
    private PublishPanel wizard;


    public PublishDialog(Editor editor) {
        super(editor, "lbl.PublishDialog.Title", true);
        this.editor = editor;
        wizard = new PublishPanel(editor, this);
        setup();
    }

    public void init() {
        wizard.setBook(editor.getActiveBook());
        setLocationRelativeTo(null);
    }

    private void setup() {
        // Windows gets a smaller starting size (500 by 350) than other platforms (650 by 500).
        if (Platform.isWin()) {
            setSize(new Dimension(500, 350));
        } else {
            setSize(new Dimension(650, 500));
        }

        setResizable(true);
        setContentPane(wizard);
        installDefaultActions();
    }
}
