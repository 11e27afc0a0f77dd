package sb.ui.text.view;

import sb.editor.comp.ChainEditorPane;
import sb.model.TextThingy;
import sb.ui.print.PrintableTextbox;
import sb.ui.textbox.Textbox;

/**
 * The chain of linked text boxes on a printed page: the boxes share one read-only pane, each
 * showing its own section of the text.
 */
public class PrintableChain extends Chain {

    protected PrintableTextbox[] printables;

    public PrintableChain(PrintableTextbox[] list, ChainEditorPane edit, TextThingy top) {
        // The base chain gets an empty box array of the same length; the printable boxes are kept
        // separately in printables.
        super(new Textbox[list.length], edit, top);
        printables = list;
        // Each box's order is its index in the list, so box i shows section i; null entries are
        // skipped but still hold their place.
        for (int i = 0; i < list.length; i++) {
            if (list[i] != null) {
                list[i].setOrder(i);
                list[i].setChain(this);
            }
        }
    }

    public PrintableTextbox getPrintableTextbox(int index) {
        return printables[index];
    }
}
