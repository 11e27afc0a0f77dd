package sb.util.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of preferences with the user's choice whether to export/import it. Its options are
 * {@link Option}s, or for {@link SettingsGroup#LBColumns} the column settings.
 */
public class Group {

    private final SettingsGroup value;
    private boolean selected;
    /**
     * The list holds either Option or ColumnSetting objects. It is returned live, and
     * SettingsBuilder adds to it directly.
     */
    private final List<Object> options = new ArrayList<Object>();

    /**
     * selected records whether the user picked this group for export or import.
     */
    public Group(SettingsGroup value, boolean selected) {
        this.value = value;
        this.selected = selected;
    }

    public SettingsGroup getValue() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public List<Object> getOptions() {
        return options;
    }
}
