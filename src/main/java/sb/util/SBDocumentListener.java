package sb.util;

import java.util.List;

import javax.swing.text.AttributeSet;

import sb.ui.text.TextItemData;

/**
 * Told by {@link SBDocument} before and after its text changes. A false result from a
 * pre-method vetoes the change.
 */
public interface SBDocumentListener {
    boolean preInsertString(int offs, String text, AttributeSet attr);

    boolean postInsertString(int offs, String text, AttributeSet attr);

    /**
     * A false result leaves the text unchanged; postRemove comes after the text is gone.
     */
    boolean preRemove(int offs, int len);

    boolean postRemove(int offs, int len);

    boolean textItemRemoved(List<TextItemData> textItems);
}
