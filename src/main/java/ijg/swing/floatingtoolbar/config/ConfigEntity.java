/*
 * Contract for a configurable node (menu, button or neither) with id, name, display text,
 * visibility and an ordered list of child entities. clone is public so whole trees can be copied
 * through this interface.
 */
package ijg.swing.floatingtoolbar.config;

import java.util.List;

/**
 * ConfigEntity represents menu or button (or none of them).
 */

public interface ConfigEntity extends Cloneable {
    String getId();

    void setId(String id);

    String getName();

    void setName(String name);

    Object clone() throws CloneNotSupportedException;

    List<ConfigEntity> getControls();

    boolean isVisible();

    void setVisible(boolean visible);

    String getText();

    void setText(String text);

}
