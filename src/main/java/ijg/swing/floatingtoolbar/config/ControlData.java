/*
 * Holds the editable description of one toolbar button or menu item: its id, labels, tooltip,
 * visibility, checkability and an icon together with the path it came from. It can be filled from
 * a live component, where the display name falls back from the button text to the tooltip and then
 * to the id. The icon and the image path are kept in step: setting an ImageIcon adopts its
 * description as the path, and a new path drops an icon whose description no longer matches it.
 * getIcon then loads from the path as a URL and caches the result.
 */
package ijg.swing.floatingtoolbar.config;

import java.awt.Component;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JSeparator;

/**
 * ControlData describes one control of a toolbar (a button) or of a menu (an item).
 */
public class ControlData implements ConfigEntity {

    public enum Type { Button, Item }

    protected String id;
    protected String name;
    protected String text;
    protected String tooltip;
    protected String description;
    protected String imagePath;
    protected Icon icon;
    /**
     * New entries count as shown until the component constructor copies the component's own
     * visibility.
     */
    protected boolean visible = true;
    protected boolean checkable;
    protected Type type;

    public ControlData(String id, Type type) {
        this.id = id;
        this.type = type;
    }

    /**
     * Describes an existing component: its name is the id, its text the name and its icon the icon.
     */
    public ControlData(Component component, Type type) {
        // The component's name becomes the id, so an unnamed component gives a null id, and
        // toString then prints "null" unless a name is found below.
        this(component.getName(), type);
        visible = component.isVisible();
        if (component instanceof JComponent) {
            tooltip = ((JComponent) component).getToolTipText();
        }
        if (component instanceof AbstractButton) {
            AbstractButton button = (AbstractButton) component;
            name = button.getText();
            text = button.getText();
            icon = button.getIcon();
            if (icon instanceof ImageIcon) {
                // The icon's description is taken as the path; setImagePath compares against it to
                // decide whether the icon still matches.
                imagePath = ((ImageIcon) icon).getDescription();
            }
        }
        if (component instanceof JSeparator) {
            // Separators have no text, so they get a fixed line of dashes as their display name.
            name = "--------------";
        }
        if (name == null || name.length() == 0) {
            // For example, an icon-only button with tooltip "Save" and component name "save" gets
            // the name "Save"; without a tooltip it gets "save".
            name = tooltip != null ? tooltip : id;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImagePath() {
        return imagePath;
    }

    /**
     * A new path drops the icon loaded before, so getIcon reads the image from the path again.
     */
    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
        // A null path keeps the icon, and an icon that is not an ImageIcon is never dropped, so
        // getIcon keeps returning it.
        if (icon instanceof ImageIcon && imagePath != null
                && !imagePath.equals(((ImageIcon) icon).getDescription())) {
            icon = null;
        }
    }

    /**
     * The icon set, else the image the path names (a URL), else null.
     */
    public Icon getIcon() {
        if (icon == null && imagePath != null && imagePath.length() > 0) {
            try {
                // A path with no URL scheme, such as a plain file path, throws here and gives null
                // with icon still unset, so the load is tried again on every call.
                ImageIcon image = new ImageIcon(new URL(imagePath));
                // The description records the path so that setImagePath can later tell whether
                // this icon still matches it.
                image.setDescription(imagePath);
                icon = image;
            } catch (Exception e) {
                return null;
            }
        }
        return icon;
    }

    public void setIcon(ImageIcon icon) {
        this.icon = icon;
        // An icon without a description keeps the old path, and setIcon(null) keeps it too, so the
        // next getIcon reloads from that path.
        if (icon != null && icon.getDescription() != null) {
            imagePath = icon.getDescription();
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isCheckable() {
        return checkable;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * A control holds no children.
     */
    public List<ConfigEntity> getControls() {
        // A fresh empty list is returned on each call, so anything added to it is not kept.
        return new ArrayList<ConfigEntity>(0);
    }

    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies the fields shallowly, so the clone shares the same Icon object.
        return super.clone();
    }

    public String toString() {
        return name == null ? String.valueOf(id) : name;
    }
}
