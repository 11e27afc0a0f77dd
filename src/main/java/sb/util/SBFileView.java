package sb.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.filechooser.FileView;

import sb.model.MimeType;

/**
 * File chooser view that shows the program's icons for its own file types.
 */
public class SBFileView extends FileView {

    private final Map<String, Icon> icons = new HashMap<String, Icon>();

    /** Shows the icon for files of the given types. */
    public void putIcon(Icon icon, MimeType... types) {
        for (MimeType type : types) {
            for (String ext : type.getExtensions()) {
                // A later type with the same extension replaces the earlier icon.
                icons.put(ext, icon);
            }
        }
    }

    public Icon getIcon(File f) {
        String ext = getExtension(f);
        // null makes the chooser use its default icon.
        return ext == null || f.isDirectory() ? null : icons.get(ext);
    }

    /**
     * The lower case extension of a file name, without the dot; null if it has none.
     */
    public static String getExtension(File f) {
        String name = f.getName();
        int i = name.lastIndexOf('.');
        // i > 0 skips names that start with their only dot, such as ".profile". The upper bound
        // skips names ending in a dot. "a.TXT" gives "txt".
        if (i > 0 && i < name.length() - 1) {
            return name.substring(i + 1).toLowerCase();
        }
        return null;
    }
}
