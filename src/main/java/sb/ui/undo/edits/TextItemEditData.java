/*
 * Pairs a thingy with a list of [start, end] text ranges inside it; TextItemEdit creates one for
 * its selection and can rewrite its first range.
 */
package sb.ui.undo.edits;

import java.util.LinkedList;
import java.util.List;

import sb.model.Thingy;

public class TextItemEditData {

    private Thingy thingy;
    private List<int[]> bounds;

    public TextItemEditData(Thingy thingy) {
        this.bounds = new LinkedList<int[]>();
        this.thingy = thingy;
    }

    public void addBounds(int[] textItemBounds) {
        bounds.add(textItemBounds);
    }

    public List<int[]> getBounds() {
        return bounds;
    }

    public Thingy getThingy() {
        return thingy;
    }

}
