/*
 * Walks every entry of a zip archive and writes it under the given folder, creating folders as
 * needed and overwriting existing files. Any IOException ends the extraction and is passed to
 * ExceptionHandler with the archive's name, so entries written before the failure stay on disk.
 */
package sb.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts a zip file into a folder.
 */
public class Unzip {

    private Unzip() {
    }

    public static void unzip(File zip, File dir) {
        try {
            ZipFile zf = new ZipFile(zip);
            try {
                // The trailing separator stops a sibling such as "out2" from passing the prefix
                // check made for "out".
                String root = dir.getCanonicalPath() + File.separator;
                Enumeration<? extends ZipEntry> entries = zf.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    File target = new File(dir, entry.getName());
                    // entries naming a place outside the folder are skipped
                    if (!target.getCanonicalPath().startsWith(root)) {
                        continue;
                    }
                    if (entry.isDirectory()) {
                        target.mkdirs();
                        continue;
                    }
                    // An archive can list a file without its folder entries, so the parents are
                    // created before writing.
                    target.getParentFile().mkdirs();
                    InputStream in = zf.getInputStream(entry);
                    OutputStream out = new FileOutputStream(target);
                    try {
                        Streams.copy(in, out);
                    } finally {
                        out.close();
                        in.close();
                    }
                }
            } finally {
                zf.close();
            }
        } catch (IOException e) {
            ExceptionHandler.handle("Unable to extract " + zip, e);
        }
    }
}
