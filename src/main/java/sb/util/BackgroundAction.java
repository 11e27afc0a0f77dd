/*
 * Applies a background colour to the text of the editor's active styled pane, records the change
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

public class BackgroundAction extends SBStyledTextAction {
    private Color bg;

    public BackgroundAction(Editor ed, String nm, Color bg) {
        super(ed, nm);
        this.bg = bg;
    }

    /**
     * The operation to perform when this action is triggered.
     *
     * @param e the action event
     */
    public void actionPerformed(ActionEvent e) {
        JEditorPane editorPane = getActiveEditor(e);
        if (editorPane != null) {
            // The constructor colour is the default. An event fired by the pane itself can
            // override it through its action command: "#FFFF00" decodes to yellow, and an
            // unparsable command keeps the default and is only logged.
            Color bg2 = bg;
            if (e != null && e.getSource().equals(editorPane)) {
                String s = e.getActionCommand();
                try {
                    bg2 = Color.decode(s);
                } catch (NumberFormatException nfe) {
                    Logger.getRootLogger().info("Unable to parse action command", nfe);
                }
            }
            // A null colour means the action was built without one and no override was given, so
            // the user only gets error feedback.
            if (bg2 != null) {
                MutableAttributeSet attr = new SimpleAttributeSet();
                StyleConstants.setBackground(attr, bg2);
                try {
                    setCharacterAttributes(editorPane, attr, false);
                } catch (IllegalArgumentException e1) {
                    UIManager.getLookAndFeel().provideErrorFeedback(editorPane);
                    return;
                }
                // The edit is recorded only after the attributes were applied, because a rejected
                // change returns early above.
                editor.getTextEditsManager().addOperation(StyleConstants.Background);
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
