/*
 * Mutable tree node for menu and toolbar configuration; its children live in controls. clone
 * deep-copies the tree by cloning each child in turn. equals and hashCode compare id, name, index,
 * system, visible and the children in order; text and parentId take no part. getText falls back to
 * the name when no text is set.
 */
package ijg.swing.floatingtoolbar.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * MenuData represents menu or button (or none of them).
 */

public class MenuData implements ConfigEntity {
    /**
     * Compared in equals and hashed, but never copied explicitly in clone; the field copy made by
     * super.clone covers it.
     */
    protected boolean system;
    protected String id;
    protected String parentId;
    protected String name;
    protected String text;
    protected boolean visible = true;
    /**
     * Starts as an empty ArrayList; clones get a LinkedList instead.
     */
    protected List<ConfigEntity> controls = new ArrayList<ConfigEntity>(0);
    protected int index;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public List<ConfigEntity> getControls() {
        return controls;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getText() {
        // Example: with name "File" and text null, this returns "File".
        return text == null?getName():text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        // The identity part shows hashCode() in hexadecimal, which depends on the fields and
        // children listed after it.
        buf.append("MenuData").append('@').append(Integer.toString(hashCode(), 16));
        buf.append("{id=").append(id);
        buf.append(",parentId=").append(parentId);
        buf.append(",name=").append(name);
        buf.append(",index=").append(index);
        buf.append(",visible=").append(visible);
        buf.append(",system=").append(system);
        buf.append(",controls=").append(controls);
        buf.append('}');
        return buf.toString();
    }

    /**
     * super.clone already copies every field shallowly; the new controls list keeps the clone from
     * sharing children with the original.
     */
    public Object clone() throws CloneNotSupportedException {
        MenuData data = (MenuData) super.clone();
        try {
            data.id = id;
            data.parentId = parentId;
            data.index = index;
            data.name = name;
            data.text = text;
            data.visible = visible;
            data.controls = new LinkedList<ConfigEntity>();
            // Each child clones itself, so whole subtrees are copied. Any failure is caught below
            // and rethrown as CloneNotSupportedException carrying its message.
            cloneControls(controls, data.controls);
            return data;
        } catch (Exception e) {
            throw new CloneNotSupportedException(e.getMessage());
        }
    }

    protected static void cloneControls(List<ConfigEntity> from, List<ConfigEntity> to) throws CloneNotSupportedException {
        for (Iterator<ConfigEntity> it = from.iterator(); it.hasNext();) {
            ConfigEntity data = it.next();
            to.add((ConfigEntity) data.clone());
        }
    }

    /**
     * parentId and text are ignored, so two nodes differing only in those are equal.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MenuData menuData = (MenuData) o;

        if (id == null ? menuData.id != null : !id.equals(menuData.id)) return false;
        if (name == null ? menuData.name != null : !name.equals(menuData.name)) return false;
        if (index != menuData.index) return false;
        if (system != menuData.system) return false;
        if (visible != menuData.visible) return false;
        if (controls == null ? menuData.controls != null : !this.controlsEquals(menuData)) return false;

        return true;
    }

    protected boolean controlsEquals(ConfigEntity data) {
        // Children must match in count and pairwise in order; the same children in a different
        // order are not equal.
        if (controls.size() != data.getControls().size()) return false;

        for (int i = 0; i < controls.size(); i++) {
            if (!controls.get(i).equals(data.getControls().get(i))) return false;
        }

        return true;
    }

    /**
     * Order-sensitive fold: for two children with hashes h1 and h2, the result is 31*h1 + h2.
     */
    protected static int controlsHash(List<ConfigEntity> controls) {
        int hash = 0;
        for (ConfigEntity control : controls) {
            hash = 31 * hash + control.hashCode();
        }
        return hash;
    }

    /**
     * Hashes the same fields that equals compares, so equal nodes get equal hashes. The children
     * contribute twice, once through List.hashCode and once through controlsHash.
     */
    public int hashCode() {
        int result;
        result = (system ? 1 : 0);
        result = 31 * result + (id == null ? 0 : id.hashCode());
        result = 31 * result + (name == null ? 0 : name.hashCode());
        result = 31 * result + (visible ? 1 : 0);
        result = 31 * result + (controls == null ? 0 : controls.hashCode());
        result = 31 * result + index;
        result = 31 * result + controlsHash(controls);
        return result;
    }
}
