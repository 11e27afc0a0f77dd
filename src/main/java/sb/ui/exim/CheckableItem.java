/*
 * Wraps one ImportItem with a selection flag for a checkable list. Items start selected, toString
 * shows the item's title, and the getters read straight through to the wrapped item's public
 * fields.
 */
package sb.ui.exim;

import sb.model.LanguageInfo;
import sb.model.Layout;

public class CheckableItem
{
    private final ImportItem importItem;
    /**
     * Starts true, so every item is included until the user unchecks it.
     */
    private boolean selected = true;

    public CheckableItem(ImportItem importItem) { this.importItem = importItem; }

    public void setSelected(boolean b) { this.selected = b; }

    public boolean isSelected() { return selected; }

    /**
     * The list displays the title as the item's label.
     */
    public String toString() { return getImportItem().title; }

    public String getIdentifier() { return getImportItem().identifier; }
    public String getTitle() { return getImportItem().title; }
    public LanguageInfo getLanguageInfo() { return getImportItem().languageInfo; }
    public Layout getLayout() { return getImportItem().layout; }
    public String getShellTitle() { return getImportItem().shellTitle; }
    public boolean isInvalid() { return getImportItem().invalid; }

    public ImportItem getImportItem() { return importItem; }
} // class CheckableItem
// EOF
