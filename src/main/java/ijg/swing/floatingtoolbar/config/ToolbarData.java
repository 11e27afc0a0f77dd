/*
 * A configuration record for one toolbar: MenuData fields plus a placement constraint (default
 * "North"), a lock flag and a row number. The place is held as an Object, and ToolbarConfigurator
 * stores it as text through toString.
 */
package ijg.swing.floatingtoolbar.config;

/**
 * Конфигурационная запись тулбара
 */
public class ToolbarData extends MenuData {
    /** Позиция тулбара */
    private Object place = "North";
    /** Блокировка тулбара */
    private boolean locked;
    /** Номер строки */
    private int row;

  /**
   * Вернуть ручку размещения
   */
    public Object getPlace() {
        return place;
    }

  /**
   * Установить ручку размещения
   */
    public void setPlace(Object place) {
        this.place = place;
    }

  /**
   * Признак блокировки тулбара
   */
    public boolean isLocked() {
        return locked;
    }

  /**
   * Установить блокировку тулбара
   */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * The row is not read or written by ToolbarConfigurator's load or store, so it does not
     * survive through preferences.
     */
    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        // The identity part uses the hash code in hexadecimal, followed by every inherited and own
        // field.
        buf.append("ToolbarData").append('@').append(Integer.toString(hashCode(), 16));
        buf.append("{id=").append(id);
        buf.append(",name=").append(name);
        buf.append(",place=").append(place);
        buf.append(",index=").append(index);
        buf.append(",visible=").append(visible);
        buf.append(",locked=").append(locked);
        buf.append(",row=").append(row);
        buf.append(",controls=").append(controls);
        buf.append(",system=").append(system);
        buf.append('}');
        return buf.toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        ToolbarData data = (ToolbarData) super.clone();
        // The place object is shared between the original and the clone, not copied.
        data.place = place;
        data.locked = locked;
        data.row = row;
        return data;
    }
}
