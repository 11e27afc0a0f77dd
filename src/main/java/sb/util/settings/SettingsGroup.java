package sb.util.settings;

import sb.util.bundle.LocaleBundle;

/**
 * The groups of preferences a user can export and import.
 */
public enum SettingsGroup {
    /**
     * Constant names are written to and read from export files, so renaming one makes older files
     * unreadable.
     */
    Language, Dialogs, Toolbars, Menus, UserOptions, Updates, Printing, Spellcheck, LBColumns;

    /** The localized name shown in the import/export dialog. */
    public String toString() {
        return LocaleBundle.getText("sb.util.settings.SettingsGroup." + name());
    }
}
