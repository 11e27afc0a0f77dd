package sb.ui;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JButton;
import javax.swing.JTextField;

import sb.editor.comp.BaseTextboxEditorPane;

/**
 * 
 * Focus listener for the font name and size combo boxes in
 * FormattingToolBar. Keeps the text selection of the editor pane visible
 * while one of these editors has the focus.
 * 
 */
public class FontFocusManager extends FocusAdapter {
    private static FontFocusManager fontNameFocusManager;
    private JTextField fontNameEditor;
    private JTextField fontSizeEditor;
    private BaseTextboxEditorPane comp;

    private FontFocusManager() {}

    /**
     * Lazily created singleton shared by both font editors; not synchronized, so it is expected to
     * be used on the event thread.
     */
    public static FontFocusManager getManager() {
        if (fontNameFocusManager == null) {
            fontNameFocusManager = new FontFocusManager();
        }
        return fontNameFocusManager;
    }

    public JTextField getFontNameEditor() {
        return fontNameEditor;
    }

    public void setFontNameEditor(JTextField fontNameEditor) {
        this.fontNameEditor = fontNameEditor;
    }

    public JTextField getFontSizeEditor() {
        return fontSizeEditor;
    }

    public void setFontSizeEditor(JTextField fontSizeEditor) {
        this.fontSizeEditor = fontSizeEditor;
    }

    public void focusGained(FocusEvent focusEvent) {
        // Only the editors registered here count; the pane that just lost focus is remembered so
        // its selection stays shown.
        if (focusEvent.getSource() == fontNameEditor || focusEvent.getSource() == fontSizeEditor) {
            if (focusEvent.getOppositeComponent() instanceof BaseTextboxEditorPane) {
                comp = (BaseTextboxEditorPane) focusEvent.getOppositeComponent();
                comp.getCaret().setSelectionVisible(true);
            }
        }
    }

    public void focusLost(FocusEvent focusEvent) {
        Component oponnent = focusEvent.getOppositeComponent();

        // Hide the selection unless the focus moves to the other font editor or a button.
        if (comp != null) {
            // Moving to a button keeps the selection visible so a toolbar button can still act on
            // the highlighted text.
            if (oponnent != fontNameEditor && oponnent != fontSizeEditor) {
                if (!(oponnent instanceof JButton)) {
                    comp.getCaret().setSelectionVisible(false);
                }
            }
        }
    }
}
