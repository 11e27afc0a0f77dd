/*
 * Plain public-field holder for one import candidate's file, version, title, identifier, language,
 * layout, shell title and invalid flag, wrapped by CheckableItem for display.
 */
package sb.ui.exim;

import java.io.File;

import sb.model.LanguageInfo;
import sb.model.Layout;

public class ImportItem
{
    public File file;
    public Integer fileVersion;
    public String title;
    public String identifier;
    public LanguageInfo languageInfo;
    public Layout layout;
    public String shellTitle;
    public boolean invalid;
} // class ImportItem
// EOF
