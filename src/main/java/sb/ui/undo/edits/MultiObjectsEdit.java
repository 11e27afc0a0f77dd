/*
 * Groups several child edits into one compound undo step whose label names the kind of operation
 * and how many edits it holds. The constructor picks a localized message pattern from an operation
 * code, using the constants defined in SBAbstractEdit, and getPresentationName fills that pattern
 * with the current child count. The undo and redo names put the localized undo or redo label from
 * UIManager and a space in front of that text.
 */
package sb.ui.undo.edits;

import java.text.FieldPosition;
import java.text.MessageFormat;

import javax.swing.UIManager;
import javax.swing.undo.CompoundEdit;

import sb.util.LocaleManager;
import sb.util.bundle.LocaleBundle;

public class MultiObjectsEdit extends CompoundEdit {
    
    /**
     * One of the operation codes from SBAbstractEdit; here it only selects the message pattern.
     */
    protected int operationType;
    protected MessageFormat formater;
    /**
     * params, buffer and position are reused on every call, with buffer emptied first, so no new
     * formatting objects are made for each label.
     */
    protected Object[] params = new Object[1];
    protected StringBuffer buffer = new StringBuffer();
    protected FieldPosition position = new FieldPosition(0);

    public MultiObjectsEdit(int type) {
        operationType = type;
        // Maps the operation code to a bundle key; the pattern is built once here and reused for
        // every label.
        switch (operationType) {
            case SBAbstractEdit.DELETE :
                formater =
                    new MessageFormat(LocaleBundle.loadText("sb.ui.undo.edits.MultiObjectsEdit.DeleteCompName"));
                break;
            case SBAbstractEdit.MOVE :
                formater =
                    new MessageFormat(LocaleBundle.loadText("sb.ui.undo.edits.MultiObjectsEdit.MoveName"));
                break;
            case SBAbstractEdit.RESIZE :
                formater =
                    new MessageFormat(LocaleBundle.loadText("sb.ui.undo.edits.MultiObjectsEdit.ResizeName"));
                break;
            case SBAbstractEdit.CUT :
                formater =
                    new MessageFormat(LocaleBundle.loadText("sb.ui.undo.edits.MultiObjectsEdit.CutName"));
                break;
            case SBAbstractEdit.PASTE :
                formater =
                    new MessageFormat(LocaleBundle.loadText("sb.ui.undo.edits.MultiObjectsEdit.PasteName"));
                break;
            case SBAbstractEdit.FILLCOLOR :
                formater =
                    new MessageFormat(LocaleBundle.loadText("sb.ui.undo.edits.MultiObjectsEdit.FillColorName"));
                break;
            case SBAbstractEdit.LINECOLOR :
                formater =
                    new MessageFormat(LocaleBundle.loadText("sb.ui.undo.edits.MultiObjectsEdit.LineColorName"));
                break;
            case SBAbstractEdit.LINESTYLE :
                formater =
                    new MessageFormat(LocaleBundle.loadText("sb.ui.undo.edits.MultiObjectsEdit.LineStyleName"));
                break;
            case SBAbstractEdit.UNLINK :
                formater =
                    new MessageFormat(LocaleBundle.loadText("sb.ui.undo.edits.MultiObjectsEdit.UnlinkName"));
                break;
            case SBAbstractEdit.ALIGN :
                formater =
                    new MessageFormat(LocaleBundle.loadText("sb.ui.undo.edits.MultiObjectsEdit.AllignName"));
                break;
            case SBAbstractEdit.UNGROUP :
                formater =
                    new MessageFormat(LocaleBundle.loadText("sb.ui.undo.edits.MultiObjectsEdit.UngroupName"));
                break;
        }
    }

    public String getPresentationName() {
        buffer.delete(0, buffer.length());
        // edits is the CompoundEdit's list of added children, so the count covers every child
        // added so far. It is passed as a String so MessageFormat inserts it as plain text instead
        // of applying locale number formatting; 1200 edits show as "1200", not "1,200".
        params[0] = Integer.toString(edits.size());
        formater.format(params, buffer, position);
        return buffer.toString();
    }

    /**
     * @see javax.swing.undo.AbstractUndoableEdit#getRedoPresentationName()
     */
    public String getRedoPresentationName() {
        // Example: a redo label of "Redo" and a presentation name X give "Redo X"; the undo form
        // below works the same way with the undo label.
        return UIManager.getString("AbstractUndoableEdit.redoText", LocaleManager.getLocale()) + ' ' + getPresentationName();
    }

    /**
     * @see javax.swing.undo.AbstractUndoableEdit#getUndoPresentationName()
     */
    public String getUndoPresentationName() {
        return UIManager.getString("AbstractUndoableEdit.undoText", LocaleManager.getLocale()) + ' ' + getPresentationName();
    }

}
