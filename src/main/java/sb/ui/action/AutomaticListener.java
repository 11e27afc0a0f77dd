/*
 * Handles the "automatic" choice in a colour swatch. It hides the swatch, resets the toolbar's
 * colour stripe to black and applies black as the text foreground. It then resets the matching
 * colour in the font dialog if that dialog is showing, and returns focus there and to the active
 * text pane.
 */
package sb.ui.action;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;

import sb.ui.ColorDialog;
import sb.ui.FontDialog;
import sb.ui.editor.Editor;
import sb.util.ForegroundAction;
import sb.widget.ColorStripeIcon;

public class AutomaticListener implements ActionListener {
    private final Editor editor;

    /**
     * The swatch is hidden first on every click, before any colour is applied.
     */
    protected ColorDialog swatch;
    protected ColorStripeIcon icn;
    protected String name;

    public AutomaticListener(Editor editor, ColorDialog swatch, ColorStripeIcon icn, String name) {
        this.editor = editor;
        this.swatch = swatch;
        this.icn = icn;
        this.name = name;
    }

    public void actionPerformed(ActionEvent e) {
        swatch.setVisible(false);
        // The icon is optional. Without one, only the text colour and dialog state change, and no
        // toolbar is repainted.
        if (icn != null) {
            icn.setColor(Color.black);
            editor.getDrawingToolBar().repaint();
            editor.getFormattingToolBar().repaint();
        }

        Action action = new ForegroundAction(editor, "set-foreground", Color.black);
        action.actionPerformed(e);

        if (FontDialog.getFontDialog(editor).isVisible()) {
            // The name picks which font-dialog colour is reset: "UNDERLINE-COLOR" resets the
            // underline colour, and any other name resets the font colour.
            if (name.equals("UNDERLINE-COLOR"))
                FontDialog.getFontDialog(editor).resetUnderLineColor();
            else
                FontDialog.getFontDialog(editor).resetFontColor();

            FontDialog.getFontDialog(editor).requestFocus();
        }

        if (editor.getActiveTextbox() != null) {
            editor.getActiveTextbox().getTextPane().requestFocus();
        }
    }
}
