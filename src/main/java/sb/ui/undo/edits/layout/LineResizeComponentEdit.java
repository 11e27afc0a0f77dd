/*
 * Resize edit for line graphics that also restores the line direction. undo sets oldDirection and
 * redo sets newDirection on the target line, then each delegates to ResizeComponentEdit.
 * newDirection is read from the line in the constructor, while oldDirection stays 0 until
 * setOldDirection is called.
 */
package sb.ui.undo.edits.layout;

import sb.model.GraphicsThingy;
import sb.ui.editor.Editor;
import sb.util.FloatDimension;

public class LineResizeComponentEdit extends ResizeComponentEdit {

    protected int oldDirection;
    protected int newDirection;

    public LineResizeComponentEdit(
            Editor editor,
            GraphicsThingy graphicsThingy,
            FloatDimension dim) {
        super(editor, graphicsThingy, dim);
        // The line's current direction becomes the redo value, so the edit is built after the line
        // has reached its final direction.
        newDirection = graphicsThingy.getLineDirection();
    }

    public int getOldDirection() {
        return oldDirection;
    }

    public void setOldDirection(int oldDirection) {
        this.oldDirection = oldDirection;
    }

    public int getNewDirection() {
        return newDirection;
    }

    public void setNewDirection(int newDirection) {
        this.newDirection = newDirection;
    }

    @Override
    public void undo() {
        GraphicsThingy line = (GraphicsThingy) target;
        line.setLineDirection(oldDirection);
        super.undo();
    }

    @Override
    public void redo() {
        GraphicsThingy line = (GraphicsThingy) target;
        line.setLineDirection(newDirection);
        super.redo();
    }
}
