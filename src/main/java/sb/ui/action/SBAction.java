package sb.ui.action;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import sb.util.bundle.LocaleBundle;

/**
 * SBAction is an abstract subclass of javax.swing.AbstractAction.
 * It fills in name, tooltip, icon, accelerator and mnemonic key from the locale bundle.
 */
public abstract class SBAction extends AbstractAction {

    /**
     * Action property for Id value.
     */
    public static final String ID = "id";
    private ImageIcon icon;
    private ImageIcon bigIcon;
    private boolean big;
    private boolean inTheme = false;

    /**
     * Same as SBAction(false, false): properties are filled in at once and no themed big icon is
     * loaded.
     */
    protected SBAction() {
        this(false, false);
    }

    /**
     * When skipInit is true, subclasses must call setProperties or refreshLocale themselves, or
     * the action has no name, tooltip or icon.
     */
    protected SBAction(boolean skipInit, boolean inTheme) {
        this.inTheme = inTheme;
        if (!skipInit) {
            setProperties();
        }
    }

    /**
     * Reloads every bundle-derived property, so a locale change shows up on buttons and menu items
     * bound to this action.
     */
    public void refreshLocale() {
        setProperties();
    }

    /**
     * Returns
     *
     * @return null if action name key was not defined.
     */
    public String getNameKey() {
        return null;
    }

    /**
     * Returns
     *
     * @return null if action accelerator key was not defined.
     */
    public String getAcceleratorKey() {
        return null;
    }

    /**
     * Returns
     *
     * @return null if action mnemonic key was not defined.
     */
    public String getMnemonicKey() {
        return null;
    }

    /**
     * Returns
     *
     * @return null if action icon key as not defined.
     */
    public String getIconKey() {
        return null;
    }


    /**
     * Returns
     *
     * @return null if action short Description key was not defined.
     */
    public String getShortDescriptionKey() {
        // The tooltip text is looked up under the action key unless a subclass overrides this.
        return getActionKey();
    }

    /**
     * Returns
     *
     * @return null if action key was not defined.
     */
    public String getActionKey() {
        return null;
    }


    /**
     * Sets action properties.
     */
    @SuppressWarnings({"UnboxingImmediatelyAfterAutoboxing"})
    protected void setProperties() {
        // Abstract methods overridden in subclasses are called here; when this runs from the
        // constructor, subclass fields are not yet set.
        String actionKey = getActionKey();

        Character mnemonic_key = null;
        String name = null;
        KeyStroke accelerator = null;
        String shortDescription = null;

        // The action key supplies defaults only for properties that have no dedicated key of their
        // own.
        if (actionKey != null) {
            putValue(ID, actionKey);

            if (getMnemonicKey() == null) {
                mnemonic_key = LocaleBundle.getHotKey(actionKey);
            }

            if (getNameKey() == null) {
                name = LocaleBundle.getText(actionKey);
            }

            if (getAcceleratorKey() == null) {
                accelerator = LocaleBundle.getAccelerator(actionKey);
            }

            if (getIconKey() == null) {
                // Themed actions load both a small and a big icon so setBig can switch between
                // them.
                if (inTheme) {
                    icon = LocaleBundle.getImageIcon(actionKey, false);
                    bigIcon = LocaleBundle.getImageIcon(actionKey, true);
                } else {
                    icon = LocaleBundle.getImageIcon(actionKey);
                }
            }
        } else {
            // Without an action key the class name serves as the ID, so each action still has a
            // non-null identifier.
            putValue(ID, getClass().getName());
        }

        // Dedicated keys are applied after the action-key defaults, so they always win.
        if (getNameKey() != null) {
            name = LocaleBundle.loadText(getNameKey());
        }

        if (getAcceleratorKey() != null) {
            accelerator = LocaleBundle.loadAccelerator(getAcceleratorKey());
        }

        if (getShortDescriptionKey() != null) {
            shortDescription = LocaleBundle.loadText(getShortDescriptionKey());
        }

        if (getIconKey() != null) {
            if (inTheme) {
                icon = LocaleBundle.loadImageIcon(getIconKey(), false);
                bigIcon = LocaleBundle.loadImageIcon(getIconKey(), true);
            } else {
                icon = LocaleBundle.loadImageIcon(getIconKey());
            }
        }

        // An empty name is not stored, which leaves any name set earlier in place.
        if (name != null && name.length() != 0) {
            putValue(NAME, name);
        }

        if (mnemonic_key != null) {
            putValue(MNEMONIC_KEY, (int) mnemonic_key);
        }

        // A key code of 0 is treated as no accelerator.
        if (accelerator != null && accelerator.getKeyCode() != 0) {
            putValue(ACCELERATOR_KEY, accelerator);
        }

        if (shortDescription != null) {
            putValue(SHORT_DESCRIPTION, shortDescription);
        }

        if (icon != null) {
            putValue(SMALL_ICON, icon);
        }
    }

    /**
     * Sets whether or not to use larger icon.
     *
     * @param big true if so, false otherwise.
     */
    public void setBig(boolean big) {
        this.big = big;
        updateIcon();
    }

    /**
     * Internal method to set either big or small toolbar icon.
     */
    protected void updateIcon() {
        // When the icon for the requested size is missing, the current icon is left as it is.
        if (big) {
            if (bigIcon != null) {
                putValue(SMALL_ICON, bigIcon);
            }
        } else {
            if (icon != null) {
                putValue(SMALL_ICON, icon);
            }
        }
    }

    /**
     * Sets the same ImageIcon as both small and big icon.
     *
     * @param icon ImageIcon.
     */
    public void setIcons(ImageIcon icon) {
        // Only the fields change; the displayed icon changes on the next updateIcon or
        // setProperties.
        this.bigIcon = icon;
        this.icon = icon;
    }

}
