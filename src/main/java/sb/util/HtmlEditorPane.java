package sb.util;

/**
 * Editor pane for the program's styled text (read and written as the XML of
 * {@link SBEditorKit}), as used in dialogs, tables and tool tips.
 */
public class HtmlEditorPane extends SEditorPane {

    protected SBEditorKit xek;

    public HtmlEditorPane() {
        // The same kit is also held in xek for subclass use.
        xek = new SBEditorKit();
        setEditorKit(xek);
    }
}
