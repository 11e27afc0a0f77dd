/*
 * Compound edit that groups the sub-edits of a resize which also moves the item. Only the naming
 * is overridden; undo and redo come from CompoundEdit. The name is formatted from the target's
 * current name on every call, in a reused buffer. The undo and redo names put Swing's localized
 * undo or redo word, looked up from UIManager for the application locale, in front of it.
 */
package sb.ui.undo.edits.layout;

import java.text.FieldPosition;
import java.text.MessageFormat;

import javax.swing.UIManager;
import javax.swing.undo.CompoundEdit;

import sb.model.PageItem;
import sb.util.LocaleManager;
import sb.util.bundle.LocaleBundle;

/**
 * RepositionByResizeEdit. Compound undo/redo for a resize that also changes
 * the position of the item.
 */
public class RepositionByResizeEdit extends CompoundEdit {
    
    protected PageItem target;
    
    /**
     * The pattern is loaded from the bundle once per instance, when the edit is constructed.
     */
    protected MessageFormat formater = new MessageFormat(LocaleBundle.loadText(
            "sb.ui.undo.edits.layout.RepositionByResizeEdit.PresentName"));
    protected Object[] params = new Object[1];
    protected StringBuffer buffer = new StringBuffer();
    protected FieldPosition position = new FieldPosition(0);

    public RepositionByResizeEdit(PageItem target) {
        this.target = target;
    }

    @Override
    public String getPresentationName() {
        // The buffer is shared across calls, so it is emptied before each format.
        buffer.delete(0, buffer.length());
        params[0] = target.getName();
        formater.format(params, buffer, position);
        return buffer.toString();
    }

    @Override
    public String getRedoPresentationName() {
        // Result: the localized redo word, a single space, then the formatted presentation name.
        return UIManager.getString(
                "AbstractUndoableEdit.redoText",
                LocaleManager.getLocale()) + ' ' + getPresentationName();
    }

    @Override
    public String getUndoPresentationName() {
        return UIManager.getString(
                "AbstractUndoableEdit.undoText",
                LocaleManager.getLocale()) + ' ' + getPresentationName();
    }
}
