/*
 * IdeaArrowListener whose getIncrement returns -1, the negative step for the navigation panel it
 * is built with.
 */
package sb.ui.editor.patternview;

public class PreviousIdeaListener extends IdeaArrowListener {

    public PreviousIdeaListener(PatternViewNavigationPanel navPanel) {
        super(navPanel);
    }

    @Override
    public int getIncrement() {
        return -1;
    }

}
