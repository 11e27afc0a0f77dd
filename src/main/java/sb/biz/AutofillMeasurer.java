package sb.biz;

import javax.swing.JTextPane;

import sb.model.TextThingy;
import sb.ui.editor.Editor;
import sb.ui.text.view.Chain;
import sb.util.XmlMarkupUtil;

/**
 * Measures how many text boxes the size of a chain's boxes its whole text
 * needs.
 */
public class AutofillMeasurer {
    protected final Editor editor;

    public AutofillMeasurer(Editor editor) {
        this.editor = editor;
    }

    /**
     * @param thingy a text box of the chain
     * @return the number of boxes of its size that hold the chain's text, at
     *         least 1
     */
    public int calculateTextboxCount(TextThingy thingy) {
        TextThingy top = thingy.getChainTop();
        JTextPane pane = new JTextPane();
        pane.setDocument(XmlMarkupUtil.parseDocument(top.getDataAsString()));
        // The minimum of 1 keeps a box with no inner size from dividing by zero below.
        int width = Math.max(1, Chain.getInnerWidth(thingy));
        int height = Math.max(1, Chain.getInnerHeight(thingy));
        // The width is fixed to the box's inner width and the height left very large, so the
        // preferred height is the height of the text wrapped at that width.
        pane.setSize(width, Short.MAX_VALUE);
        int textHeight = pane.getPreferredSize().height;
        // This rounds up. For example, text 250 high in boxes 100 high gives (250 + 99) / 100 = 3.
        // Empty text still gives 1.
        return Math.max(1, (textHeight + height - 1) / height);
    }
}
