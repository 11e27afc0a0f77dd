package sb.util;

import java.awt.Cursor;

import javax.swing.JEditorPane;
import javax.swing.text.Document;
import javax.swing.text.ViewFactory;

import sb.kit.XMLStyledEditorKit;
import sb.ui.text.Factory;

/**
 * Editor kit that creates {@link SBDocument} models and supplies the
 * factory which creates the view hierarchies.
 */
public class SBEditorKit extends XMLStyledEditorKit {

    private boolean scalable;
    private int textStartOffset;
    /**
     * Integer.MAX_VALUE means the text has no end limit.
     */
    private int textEndOffset = Integer.MAX_VALUE;
    private JEditorPane nextPane,  previousPane;
    protected static String defaultFontFamily = "Times New Roman";
    protected Factory defaultFactory;
    protected Cursor linkCursor;
    /** identifies the underline line color attribute of a text model element */
    public static final String UNDERLINE_LINE_COLOR = "UnderlineLineColor";
    /** identifies the underline line style attribute of a text model element */
    public static final String UNDERLINE_LINE_STYLE = "UnderlineLineStyle";
    /** identifies the word attribute of a text model element */
    public static final String WORD = "word";
    /** identifies the double strikethrough attribute of a text model element */
    public static final String DOUBLE_STRIKETHROUGH = "DoubleStrikeThrough";
    /** identifies the default tabstop width attribute of a text model element */
    public static final String DEFAULT_TABSTOP_WIDTH = "DefaultTabStopWidth";
    private static final Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

    public SBEditorKit() {
        this(false);
    }

    public SBEditorKit(boolean scalable) {
        this(scalable, 0);
    }

    /**
     * Body insets default to 3 pixels on each side.
     */
    public SBEditorKit(boolean scalable, int startOffset) {
        this(scalable, startOffset, 3, 3);
    }

    public SBEditorKit(boolean scalable, int startOffset, int leftBodyInset, int rightBodyInset) {
        this(scalable, startOffset, Integer.MAX_VALUE, leftBodyInset, rightBodyInset);
    }

    public SBEditorKit(boolean scalable, int startOffset, int endOffset, int leftBodyInset, int rightBodyInset) {
        this.scalable = scalable;
        // The factory is built once; later changes to the scalable flag or insets do not reach it.
        defaultFactory = new Factory(scalable, leftBodyInset, rightBodyInset);
        textStartOffset = startOffset;
        textEndOffset = endOffset;
    }

    /**
     * Creates an uninitialized text storage model
     * that is appropriate for this type of editor.
     *
     * @return the model
     */
    @Override
    public Document createDefaultDocument() {
        return new SBDocument();
    }

    /**
     * Fetches the view factory associated with
     *  the kit.
     *
     * @return the factory
     */
    @Override
    public ViewFactory getViewFactory() {
        return defaultFactory;
    }

    /**
     * Returns the link cursor if one is set, the default cursor otherwise.
     */
    public Cursor getDefaultCursor() {
        // A set link cursor takes precedence over the default cursor.
        if (linkCursor == null) {
            return defaultCursor;
        } else {
            return linkCursor;
        }
    }

    public Cursor getLinkCursor() {
        return linkCursor;
    }

    public void setLinkCursor(Cursor linkCursor) {
        this.linkCursor = linkCursor;
    }

    public int getTextStartOffset() {
        return textStartOffset;
    }

    public void setTextStartOffset(int textStartOffset) {
        this.textStartOffset = textStartOffset;
    }

    public int getTextEndOffset() {
        return textEndOffset;
    }

    public void setTextEndOffset(int textEndOffset) {
        this.textEndOffset = textEndOffset;
    }

    public JEditorPane getNextPane() {
        return nextPane;
    }

    public void setNextPane(JEditorPane nextPane) {
        this.nextPane = nextPane;
    }

    public JEditorPane getPreviousPane() {
        return previousPane;
    }

    public void setPreviousPane(JEditorPane previousPane) {
        this.previousPane = previousPane;
    }
}
