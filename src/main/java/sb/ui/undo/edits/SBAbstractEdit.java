/*
 * Base for the program's undo edits. It supplies localized undo and redo labels by joining the
 * UIManager label and the edit's presentation name with the pattern "{0} {1}". The formatting
 * objects are created lazily by initPresentation, which subclasses extend to set up nameFormatter
 * and nameParams for their own names. Because that call is virtual, every entry point here runs
 * the subclass setup first.
 */
package sb.ui.undo.edits;

import java.text.FieldPosition;
import java.text.MessageFormat;

import javax.swing.UIManager;
import javax.swing.undo.AbstractUndoableEdit;

import sb.util.LocaleManager;

public abstract class SBAbstractEdit extends AbstractUndoableEdit {
	/**
	 * Operation codes; MultiObjectsEdit switches on these to choose its label.
	 */
	public static final int DELETE = 0;
	public static final int ADD = 1;
	public static final int MOVE = 2;
	public static final int RESIZE = 3;
	public static final int CUT = 4;
	public static final int PASTE = 5;
	public static final int FILLCOLOR = 6;
	public static final int LINECOLOR = 7;
	public static final int LINESTYLE = 8;
    public static final int UNLINK = 9;
    public static final int ALIGN = 10;
    public static final int UNGROUP = 11;
    
    protected FieldPosition position;
    protected StringBuffer buffer;
    protected MessageFormat formater;
    protected Object[] params;
    protected MessageFormat nameFormatter;
    protected Object[] nameParams;


//-----< AbstractUndoableEdit >-----------------------------------------------

    public String getRedoPresentationName() {
        initPresentation();
        // The name is taken as a String before buffer is cleared, since subclass presentation
        // names are written into this same buffer.
        String name = getPresentationName();
        buffer.delete(0, buffer.length());
        params[0] =
            UIManager.getString("AbstractUndoableEdit.redoText",
                                LocaleManager.getLocale());
        // A null or empty name gives just the label and a trailing space; for example, "Undo" and
        // "" yield "Undo ".
        params[1] = name != null && name.length() > 0 ? name : "";
        formater.format(params, buffer, position);
        return buffer.toString();
    }

    public String getUndoPresentationName() {
        initPresentation();
        String name = getPresentationName();
        buffer.delete(0, buffer.length());
        params[0] =
            UIManager.getString("AbstractUndoableEdit.undoText",
                                LocaleManager.getLocale());
        params[1] = name != null && name.length() > 0 ? name : "";
        formater.format(params, buffer, position);
        return buffer.toString();
    }

    public String getPresentationName() {
        initPresentation();
        // The inherited name is the AbstractUndoableEdit default, an empty string, unless a
        // subclass overrides this method.
        return super.getPresentationName();
    }

    protected void initPresentation() {
        // formater doubles as the marker for whether the shared objects exist, so they are built
        // once per edit.
        if (formater == null) {
            formater = new MessageFormat("{0} {1}");
            params = new Object[2];
            buffer = new StringBuffer();
            position = new FieldPosition(0);
        }
    }
}
