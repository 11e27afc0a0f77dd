/*
 * Applies a foreground colour to the text of the editor's active styled pane, records the change
 * with the editor's text-edits manager, and refreshes the chain when the pane is a
 * ChainEditorPane.
 */
package sb.util;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.apache.log4j.Logger;

import sb.editor.comp.ChainEditorPane;
import sb.ui.editor.Editor;

public class ForegroundAction extends SBStyledTextAction {
    private Color fg;

    public ForegroundAction(Editor ed, String nm, Color fg) {
        super(ed, nm);
        this.fg = fg;
    }

    /**
     * The operation to perform when this action is triggered.
     *
     * @param e the action event
     */
    public void actionPerformed(ActionEvent e) {
        JEditorPane editorPane = getActiveEditor(e);
        if (editorPane != null) {
            // The constructor colour is the default. An event whose source is the pane itself may
            // override it through its action command: "#0000FF" decodes to blue, and an unparsable
            // command leaves the default in place and is only logged.
            Color fg2 = fg;
            if (e != null && e.getSource().equals(editorPane)) {
                String s = e.getActionCommand();
                try {
                    fg2 = Color.decode(s);
                } catch (NumberFormatException nfe) {
                    Logger.getRootLogger().info("Unable to parse action command", nfe);
                }
            }
            // With neither a constructor colour nor a valid override, nothing is applied and the
            // user gets error feedback.
            if (fg2 != null) {
                MutableAttributeSet attr = new SimpleAttributeSet();
                StyleConstants.setForeground(attr, fg2);
                try {
                    setCharacterAttributes(editorPane, attr, false);
                } catch (IllegalArgumentException e1) {
                    UIManager.getLookAndFeel().provideErrorFeedback(editorPane);
                    return;
                }
                // The operation is recorded only after the attributes were set, because an
                // IllegalArgumentException returns before this.
                editor.getTextEditsManager().addOperation(StyleConstants.Foreground);
                editor.getTextEditsManager().acceptChanges();
                if (editorPane instanceof ChainEditorPane) {
                    ((ChainEditorPane) editorPane).updateChain();
                }
            } else {
                UIManager.getLookAndFeel().provideErrorFeedback(editorPane);
            }
        }
    }
}
