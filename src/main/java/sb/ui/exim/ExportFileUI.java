/*
 * Runs the export dialog. It proposes a file name from the first book's metadata, shows the shared
 * export chooser, and on approval starts a LoadAndExportBooksTask with the chosen file and the
 * partial-export choice. Helpers build the default title, replace or remove characters in it, and
 * detect characters that Windows forbids in file names.
 */
package sb.ui.exim;

import java.awt.Component;
import java.io.File;
import java.util.Collection;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import sb.dao.DaoManager;
import sb.model.BookMetadata;
import sb.model.Selnovik;
import sb.task.LoadAndExportBooksTask;
import sb.util.Platform;
import sb.util.ProgressIndicator;
import sb.util.bundle.LocaleBundle;

public class ExportFileUI
{
    /**
     * One chooser shared by every call, so its last selection and attached listener carry over
     * between dialogs.
     */
    private static final EximFileChooser efc = new EximFileChooser(EximFileChooser.EXPORT_FILECHOOSER);

    public static void export(Component parent, Collection<String> bookCodes,
                              ProgressIndicator indicator)
    {
        Logger.getLogger(ExportFileUI.class).debug("ExportFileUI.export");

        String defaultFileName = getDefaultFileTitleFromBookCodes(bookCodes);

        efc.setSelectedFile(new File(defaultFileName));

        int response = efc.showDialog(parent, LocaleBundle.loadText("mit.Default.Export"));
        if(response == JFileChooser.APPROVE_OPTION)
        {
            // Applies prepFile again so the task's file always ends in ".sef".
            File destFile = EximFileChooser.prepFile(efc.getSelectedFile());

            // Only a yes answer continues, because OK_OPTION and YES_OPTION share a value; any
            // other answer abandons the export.
            if(containsOSSpecificWrongChars(destFile.getName()))
            {
                int res = JOptionPane.showConfirmDialog(
                    parent,
                    LocaleBundle.loadText("sb.ui.exim.ExportTask.OSSpecificWrongChars"),
                    "",
                    JOptionPane.YES_NO_OPTION);
                if(res != JOptionPane.OK_OPTION) return;
            } // if ..

            Logger.getLogger(ExportFileUI.class).debug("ExportFileUI.export starting thread");

            LoadAndExportBooksTask exportTask = new LoadAndExportBooksTask(destFile, bookCodes, indicator);

            // Read after showDialog returns, so it reflects the checkbox at approval.
            exportTask.setExcludeExistingData(efc.isPartialExport());

            exportTask.start();
        } // if ..

        Logger.getLogger(ExportFileUI.class).debug("ExportFileUI.export end");
    } // export()

    public static String getDefaultFileTitleFromBookCodes(Collection<String> metadataCodes)
    {
        // The collection must be non-empty, since next() throws on an empty one; with several
        // codes the first book's prime metadata supplies the title.
        String id = metadataCodes.iterator().next();
        DaoManager.startTransaction();

        BookMetadata bm = DaoManager.getBookMetadataDao().findByBookCode(id);

        String title = getDefaultFileTitle(bm, metadataCodes.size() > 1);

        DaoManager.commitTransaction();
        return title;
    } // getDefaultFileTitleFromBookCodes()

    public static String getDefaultFileTitleFromBooks(Collection<Selnovik> shellbooks)
    {
        Selnovik selnovik = shellbooks.iterator().next();
        BookMetadata bm = selnovik.getBookMetadata();
        return getDefaultFileTitle(bm, shellbooks.size() > 1);
    } // getDefaultFileTitleFromBooks()

    public static File displayFileChooser(String defaultTitle, Component parent)
    { return displayFileChooser(defaultTitle == null ? new File("") : new File(defaultTitle), parent); }

    public static File displayFileChooser(File file, Component parent)
    {
        efc.setSelectedFile(file);
        // Restores the export title and button text before showing.
        efc.setText("mit.Default.Export");
        String labelText = LocaleBundle.loadText("mit.Default.Export");
        int response = efc.showDialog(parent, labelText);
        // Returns null when the user cancels.
        return response == JFileChooser.APPROVE_OPTION ?
            EximFileChooser.prepFile(efc.getSelectedFile()) : null;
    } // displayFileChooser()

    /**
     * With fromPrime the prime metadata's title is used. ".sef" is appended before the
     * replacement, e.g. "My Book?" becomes "My-Book-.sef".
     */
    public static String getDefaultFileTitle(BookMetadata bookMetadata, boolean fromPrime)
    {
        StringBuffer buf = new StringBuffer();
        BookMetadata bm = fromPrime ? bookMetadata.getPrimeBookMetadata() : bookMetadata;
        buf.append(bm.getTitle());
        buf.append(".sef");
        replaceInvalidChars(buf);
        return buf.toString();
    } // getDefaultFileTitle()

    public static void replaceInvalidChars(StringBuffer buf)
    {
        int i = 0;
        // Deleting an apostrophe shifts the next character into position i, so the loop continues
        // without advancing, e.g. "it's a" becomes "its-a".
        while(i < buf.length())
        {
            if(buf.charAt(i) == '?' || buf.charAt(i) == ' ') buf.replace(i, i + 1, "-");
            else if(buf.charAt(i) == '\'')
            {
                buf.delete(i, i + 1);
                continue;
            } // if ..

            i++;
        } // while ..
    } // replaceInvalidChars()

    public static boolean containsOSSpecificWrongChars(String s)
    {
        // Checks only on Windows; elsewhere every name passes.
        if(Platform.isWin())
        {
            return (s.contains(":") || s.contains("\\") || s.contains("/") ||
                    s.contains("*") || s.contains("?") || s.contains("\"") ||
                    s.contains("<") || s.contains(">") || s.contains("|"));
        }
        else return false;
    } // containsOSSpecificWrongChars()
} // class ExportFileUI
// EOF
