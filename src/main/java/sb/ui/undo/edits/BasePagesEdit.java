/*
 * Base for page insert and delete edits that keeps its own copy of the repeat patterns touched by
 * the operation. Subclasses can shift each pattern's repeat end by a page count or clamp it to the
 * booklet's current number of content-type pages. When no patterns are given, both helpers do
 * nothing.
 */
package sb.ui.undo.edits;

import java.util.LinkedList;
import java.util.List;

import sb.model.ThingyRepeatPattern;
import sb.ui.editor.Editor;

public abstract class BasePagesEdit extends SBAbstractEdit {

    protected final Editor editor;

    protected List<ThingyRepeatPattern> changedPatterns;
    protected boolean insert;

    protected BasePagesEdit(Editor editor, boolean insert, List<ThingyRepeatPattern> changedPatterns) {
        this.editor = editor;
        this.insert = insert;
        if (changedPatterns != null) {
            this.changedPatterns = new LinkedList<ThingyRepeatPattern>(changedPatterns);
        }
    }

    /**
     * Adds count to each stored pattern's repeat end; for example, end 8 with count 2 becomes 10,
     * and a negative count moves it back.
     */
    protected void restoreRepeatPatterns(int count) {
        if (changedPatterns != null) {
            for (ThingyRepeatPattern pattern: changedPatterns) {
                pattern.setRepeatEnd(pattern.getRepeatEnd() + count);
            }
        }
    }

    /**
     * Clamps each repeat end to its booklet's content-type page count: with 6 pages, end 8 becomes
     * 6 while end 5 stays unchanged.
     */
    protected void correctRepeatPatterns() {
        if (changedPatterns != null) {
            for (ThingyRepeatPattern pattern: changedPatterns) {
                int count = pattern.getBooklet().getContentTypePages().size();
                if (pattern.getRepeatEnd() > count) {
                    pattern.setRepeatEnd(count);
                }
            }
        }
    }

}
