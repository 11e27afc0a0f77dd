/*
 * Scrolls a textbox's text pane and answers surface queries through that textbox, so the scroll
 * container can act as a surface component.
 */
package sb.ui.textbox;

import javax.swing.JScrollPane;

import sb.editor.comp.SurfaceComponent;
import sb.ui.surface.Surface;

public class TextboxScrollPane extends JScrollPane implements SurfaceComponent {
    private final Textbox textbox;

    public TextboxScrollPane(Textbox textbox) {
        super(textbox.getTextPane());
        this.textbox = textbox;
    }

    @Override
    public Surface getSurface() {
        return textbox.getSurface();
    }

    public Textbox getTextbox() {
        return textbox;
    }
}
