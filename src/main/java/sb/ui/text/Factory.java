/*
 * Picks a view for each element of a styled document by the element's name. The three constructor
 * values only reach the view made for the section element, which is the root of a Swing styled
 * document.
 */
package sb.ui.text;

import javax.swing.text.AbstractDocument;
import javax.swing.text.ComponentView;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

import sb.ui.text.view.LinkedBlockView;

/**
 * Makes the views of the program's styled text: a {@link LinkedBlockView} for the whole text,
 * with section-aware paragraphs and runs that paint the program's underline styles.
 */
public class Factory implements ViewFactory {

    /**
     * Only used when creating the section view: the flag sets whether that view scales to the
     * pane's zoom, and the two insets become its left and right insets.
     */
    protected boolean scalable;
    protected int leftBodyInset;
    protected int rightBodyInset;

    public Factory(boolean scalable, int leftBodyInset, int rightBodyInset) {
        this.scalable = scalable;
        this.leftBodyInset = leftBodyInset;
        this.rightBodyInset = rightBodyInset;
    }

    public View create(Element elem) {
        String kind = elem.getName();
        if (AbstractDocument.SectionElementName.equals(kind)) {
            return new LinkedBlockView(elem, scalable, leftBodyInset, rightBodyInset);
        } else if (AbstractDocument.ParagraphElementName.equals(kind)) {
            return new LinkedBlockView.SectionParagraphView(elem);
        } else if (StyleConstants.ComponentElementName.equals(kind)) {
            return new ComponentView(elem);
        } else if (StyleConstants.IconElementName.equals(kind)) {
            return new IconView(elem);
        }
        // Content runs, and any other element whose name matches none of the names above, become
        // text runs that can paint the extra underline styles.
        return new LinkedBlockView.TextRunView(elem);
    }
}
