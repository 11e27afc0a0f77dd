package sb.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

import sb.model.MimeType;

/**
 * File chooser filter that shows folders and the files of the given types.
 */
public class SBFileFilter extends FileFilter {

    private final String description;
    private final List<String> extensions = new ArrayList<String>();

    public SBFileFilter(MimeType... types) {
        this(null, types);
    }

    /**
     * @param description shown in the chooser; null for the types' own descriptions
     */
    public SBFileFilter(String description, MimeType... types) {
        StringBuilder descr = new StringBuilder();
        StringBuilder exts = new StringBuilder();
        for (MimeType type : types) {
            if (descr.length() > 0) {
                descr.append(", ");
            }
            descr.append(type.getDescription());
            for (String ext : type.getExtensions()) {
                extensions.add(ext);
                // A type described as Book with extensions a and b gives "Book (*.a, *.b)".
                exts.append(exts.length() > 0 ? ", *." : "*.").append(ext);
            }
        }
        // A given description replaces the joined type descriptions, but the extension list is
        // always appended.
        this.description = (description != null ? description : descr) + " (" + exts + ")";
    }

    /** True for a file (not a folder) with one of the filter's extensions. */
    public boolean isValidFile(File f) {
        String ext = SBFileView.getExtension(f);
        // getExtension lower-cases the extension, so only lower-case extensions from the types can
        // ever match.
        return f.isFile() && ext != null && extensions.contains(ext);
    }

    public boolean accept(File f) {
        // Folders always pass, so the user can move through them.
        return f.isDirectory() || isValidFile(f);
    }

    public String getDescription() {
        return description;
    }
}
