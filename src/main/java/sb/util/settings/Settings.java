/*
 * Moves user preferences between the running program and a zip archive whose settings.xml entry
 * holds groups of options, optionally followed by toolbars.xml and menus.xml copied from the
 * active user's config directory. exportSettings gathers values from the user and the options
 * dialog, fills the chosen groups through fillGroupsWithOptions and writes them with saveSettings.
 * importSettings parses an archive through getSettingsFromFile, lets the user pick groups, applies
 * them to the user in a DAO transaction through loadSettings, then refreshes the options dialog
 * and editor. All these paths share one cached import/export dialog, one SAX parser, one
 * transformer and one SettingsBuilder, which holds the result of the most recent parse. The cached
 * dialog must exist before getOptionsDlg or getEditor is called, so only importSettings and
 * exportSettings create it.
 */
package sb.util.settings;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.model.Binding;
import sb.model.ColumnSetting;
import sb.model.SelnovikUser;
import sb.ui.editor.Editor;
import sb.ui.editor.options.ImportExportPrefsDialog;
import sb.ui.editor.options.OptionsDialog;
import sb.util.LocaleManager;
import sb.util.Platform;
import sb.util.SettingsLoader;
import sb.util.Streams;
import sb.util.bundle.LocaleBundle;

/**
 * Utility class for handling user settings saving and loading.
 * 
 */
public class Settings {
    
    /**
     * Zip entry name read by getSettingsFromFile and written by saveSettings; if the two ever
     * differ, exported archives can no longer be imported.
     */
    private static final String SETTINGS_FILE = "settings.xml";
    
    /**
     * Each prefix below is matched case-sensitively by getParameters against parameter keys to
     * decide which keys go into a group.
     */
    private static final String PREFIX_PRINT_DLG = "PrintDlg";
    private static final String PREFIX_SPELLCHECK = "SPELLCHECK";
    private static final String PREFIX_TOOLBAR = "toolbar";
    private static final String PREFIX_UPDATE = "update";
    private static final String PREFIX_COPYRIGHT = "copyright";

    private static final String LANDSCAPE = "L";
    
    /**
     * Option names written by fillGroupsWithOptions for the Language group; on import, any option
     * other than LANG is taken as the country.
     */
    private static final String LANG = "lang";
    
    private static final String COUNTRY = "country";
    
    /**
     * Keys under which the user's parameters and the options dialog report the language and
     * country that the Language group exports.
     */
    public static final String KEY_LANG = "language_lang";
    
    public static final String KEY_COUNTRY = "language_country";
    
    /**
     * Written as the DOCTYPE system id of each exported settings.xml, which the validating parser
     * later resolves through xmlHandler.
     */
    public static final String DTD_URL = "http://www.preferences.example/dtd/preferences_1_0.dtd";
    
    /**
     * Resolved once at class load, so these names stay in the locale active at that moment even if
     * the locale changes later.
     */
    public static final String BINDING_NAME_SADDLE = LocaleBundle.getText("sb.model.Binding.lblSaddleName");

    public static final String BINDING_NAME_PERFECT = LocaleBundle.getText("sb.model.Binding.lblPerfectName");
    
    /**
     * Created lazily by the first import or export and reused afterwards, so its owner stays the
     * first parent window passed in.
     */
    private static ImportExportPrefsDialog dialog;
    
    private static SAXParser parser;
    
    private static Transformer transformer;
    
    /**
     * An object which builds settings from XML file
     * and settigns can be serialized to XML document
     * by this object.
     */
    private static final SettingsBuilder xmlHandler = new SettingsBuilder();
    
    /**
     * Default settings.
     */
    public static final List<Group> defaults = new LinkedList<>();
    
    static {
        
        // One group per settings category, each created with the flag true.
        defaults.add(new Group(SettingsGroup.Language, true));
        defaults.add(new Group(SettingsGroup.Dialogs, true));
        defaults.add(new Group(SettingsGroup.Toolbars, true));
        defaults.add(new Group(SettingsGroup.Menus, true));
        defaults.add(new Group(SettingsGroup.UserOptions, true));
        defaults.add(new Group(SettingsGroup.Updates, true));
        defaults.add(new Group(SettingsGroup.Printing, true));
        defaults.add(new Group(SettingsGroup.Spellcheck, true));
        defaults.add(new Group(SettingsGroup.LBColumns, true));
        
        // If any setup step fails, the error is only logged and parser or transformer stays null,
        // so later parsing or saving will fail.
        try {
            
            transformer = TransformerFactory.newInstance().newTransformer();
            
            // The doctype lets the validating parser check an exported file against the DTD when
            // it is imported again.
            transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, DTD_URL);
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            
            SAXParserFactory factory = SAXParserFactory.newInstance();
            
            // Validation errors are passed to xmlHandler through the error handler registered
            // below.
            factory.setValidating(true);
            
            parser = factory.newSAXParser();
            // Routes DTD resolution and parse errors through the same builder that collects the
            // parsed groups.
            parser.getXMLReader().setEntityResolver(xmlHandler);
            parser.getXMLReader().setErrorHandler(xmlHandler);
            
        } catch (ParserConfigurationException e) {
            Logger.getRootLogger().error("", e);
        } catch (SAXException e) {
            Logger.getRootLogger().error("", e);
        } catch (TransformerConfigurationException e) {
            Logger.getRootLogger().error("", e);
        }
        
    }
    
    /**
     * Import settings from file to the program.
     * @param parent Parent dialog.
     * @return <code>true</code> if settings was imported.
     */
    public static boolean importSettings(Window parent) {
        
        // A parent that is not a Frame is cast to Dialog, so any other Window type fails here with
        // a ClassCastException.
        if (dialog == null) {
            
            if (parent instanceof Frame) {

                dialog = new ImportExportPrefsDialog((Frame)parent);

            } else {

                dialog = new ImportExportPrefsDialog((Dialog)parent);

            }
        }
        
        dialog.setMode(ImportExportPrefsDialog.DialogMode.Import);
        
        // The user picks an archive first; validateData then decides whether a usable file was
        // chosen.
        dialog.showFileChooser();
        
        if (dialog.validateData()) {

            try {
                
                // The archive is parsed before the dialog is shown, so the dialog lists the groups
                // found in the file; any parse or I/O failure is rethrown as a RuntimeException
                // with a localized message.
                dialog.setGroups(Settings.getSettingsFromFile(dialog.getSelectedFile()));
                
            }
            catch (Exception e) {
                
                throw new RuntimeException(LocaleBundle
                                .getText("sb.util.settings.Settings.WrongFile"), e);                
            }
            
            dialog.pack();
            dialog.setLocationRelativeTo(parent);
            dialog.setVisible(true);
            // Nothing is applied unless the user confirms with OK.
            if (dialog.getModalResult() == JOptionPane.OK_OPTION) {
                
                OptionsDialog optionsDialog = getOptionsDlg();
                
                try {
                    
                    // The same archive is handed to the options dialog's customize store as well,
                    // so both the store and the settings groups read from it.
                    optionsDialog.getCustomizeStore().loadFromSettings(dialog.getSelectedFile());
                    
                }
                catch (Exception e) {
                    
                    throw new RuntimeException(LocaleBundle
                                    .getText("sb.util.settings.Settings.WrongFile"), e);                    
                }
                
                try {
                    
                    // The active user is made persistent inside the transaction before its
                    // parameters and columns are changed, so the commit stores the imported
                    // values.
                    SelnovikUser user = UserManager.getActiveUser();
                    
                    DaoManager.startTransaction();
                    
                    DaoManager.getUserDao().makePersistent(user);
                    
                    List<Group> settings = dialog.getGroups();
                    Settings.loadSettings(settings, user);

                    DaoManager.commitTransaction();
                    
                    // Stays null unless a Language group is met before the loop ends.
                    Locale newLocale = null;
                    
                    for (Group group : settings) {
                        
                        // The loop stops at the first Updates group, after handing it to the
                        // shared SettingsLoader.
                        if (group.getValue().equals(SettingsGroup.Updates)) {
                            
                            SettingsLoader.loader.load(group);
                            
                            break;
                        }
                        
                        if (group.getValue().equals(SettingsGroup.Language)) {
                            
                            // Options missing from the file keep the current locale's parts; for
                            // example, with current locale en_US and a group holding only lang=de,
                            // the result is Locale("de", "US").
                            Locale currLocale = LocaleManager.getLocale();
                            String lang = currLocale.getLanguage();
                            String country = currLocale.getCountry();
                            Iterator options = group.getOptions().iterator();
                            while (options.hasNext()) {
                                                                
                                Option option = (Option)options.next();
                                if (option.getName().equals(LANG)) {
                                    
                                    lang = option.getValue();
                                }
                                else {
                                    
                                    country = option.getValue();
                                }
                            }
                            newLocale = new Locale(lang, country);
                        }
                    }
                    
                    // The selected tab is saved and restored because init rebuilds the dialog's
                    // contents.
                    int tab = optionsDialog.getSelectedTab();
                    
                    optionsDialog.init(false, false);
                    
                    optionsDialog.setLocalization(newLocale);
                    
                    optionsDialog.setSelectedTab(tab);
                    
                    Editor editor = getEditor();
                    editor.getLibraryBrowser().refreshColumns();
                    // New-book defaults are rebuilt from the user's freshly imported parameters.
                    Map<String, Object> defs = new HashMap<String, Object>();
                    defs.put("metric",
                            user.getParameter("metric"));
                    // Integer.parseInt throws if number_of_pages is missing or not numeric; the
                    // catch below then logs it and skips the remaining refresh steps.
                    defs.put("number_of_pages",
                            Integer.parseInt(user.getParameter("number_of_pages")));
                    editor.getEditorDialogManager().getNewBookDialog().setDefaults(defs);
                    editor.getEditorDialogManager().getBookSetupDialog().restoreDefault();
                    
                }
                catch (Exception e) {
                    
                    // Failures after the dialog was confirmed are only logged, and the method
                    // still reports success.
                    Logger.getRootLogger().error("", e);
                }
                
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Export settings from program to file.
     * @param parent Parent dialog.
     * @return <code>true</code> if settings was exported.
     */
    public static boolean exportSettings(Window parent) throws TransformerException, IOException {
                
        // The same lazy creation as in importSettings: the dialog is reused, and a non-Frame
        // parent must be a Dialog.
        if (dialog == null) {
            
            if (parent instanceof Frame) {

                dialog = new ImportExportPrefsDialog((Frame)parent);

            } else {

                dialog = new ImportExportPrefsDialog((Dialog)parent);

            }
        }

        dialog.setMode(ImportExportPrefsDialog.DialogMode.Export);
        
        dialog.validateData();
        
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
        
        if (dialog.getModalResult() == JOptionPane.OK_OPTION) {

            // An existing file is overwritten only after the user answers Yes to the confirmation.
            File target = dialog.getSelectedFile();
            
            if (target.exists()) {

                String message = MessageFormat.format(LocaleBundle.getText("sb.util.settings.Settings.FileExists"), target.getAbsolutePath());
                int result = JOptionPane.showConfirmDialog(parent, message, dialog.getTitle(), JOptionPane.YES_NO_OPTION);
                
                if (result != JOptionPane.YES_OPTION) {

                    return false;                    
                }

            }
            
            SelnovikUser user = UserManager.getActiveUser();
            
            List<Group> groups = dialog.getGroups();
            
            // The user's stored parameters come first and the dialog's current values are put over
            // them, so when both hold a key the dialog's value is exported; for example, a stored
            // value a and a dialog value b for the same key give b.
            Map<String, String> options = new HashMap<String, String>(user.getUserParameters());
            options.putAll(Settings.getOptionsFromDialog());
            
            // Groups are cleared and refilled from the merged map before they are written.
            Settings.fillGroupsWithOptions(groups, options, user);

            saveSettings(target, groups);
            
            return true;
        }
        return false;
    }

    /**
     * Applies only groups marked selected: plain options become user parameters and column
     * settings update matching existing columns.
     */
    public static void loadSettings(List<Group> settings, SelnovikUser user) {
        
        for (Group group : settings) {
            
            if (group.isSelected()) {
                
                for (Object data : group.getOptions()) {
                    
                    if (data instanceof Option) {
                        
                        Option option = (Option)data;                    
                        // An imported option replaces a parameter of the same name, and a name not
                        // yet present is added.
                        user.setParameter(option.getName(), option.getValue());

                    } else if (data instanceof ColumnSetting) {
                        
                        ColumnSetting columnSetting = (ColumnSetting)data;
                        
                        // Columns are matched by name; an imported column with no match in the
                        // user's settings is ignored, and only its width and position are copied.
                        ColumnSetting column = Settings.findColumn(user, columnSetting);
                        
                        if (column != null) {
                            
                            column.setWidth(columnSetting.getWidth());
                            column.setPosition(columnSetting.getPosition());
                        }
                        
                    }
                    
                }
                
            }
            
        }
        
    }
    
    /**
     * Writes a zip archive with settings.xml first, then toolbars.xml and menus.xml when the files
     * exist and the matching group is in the list.
     */
    public static void saveSettings(File file, List<Group> settings) throws IOException, TransformerException {
        
        ZipOutputStream stream = null;
        
        FileInputStream fis = null;
        
        try {
            
            // The document is built before the output file is opened, so a failure here leaves an
            // existing target file untouched.
            Document document = xmlHandler.createSettingsDoc(settings);
            
            stream = new ZipOutputStream(new FileOutputStream(file));
            
            ZipEntry settingsEntry = new ZipEntry(SETTINGS_FILE);
            
            stream.putNextEntry(settingsEntry);

            // The transformer writes straight into the open zip entry; closeEntry must follow
            // before the next entry is started.
            transformer.transform(new DOMSource(document), new StreamResult(stream));
            
            stream.closeEntry();

            // Customization files are read from the active user's folder under the application
            // data directory, so the active user decides what is exported.
            String path = Platform.getApplicationDataDir().getAbsolutePath() + "/config/" + UserManager.getActiveUser().getUserCode();
            
            File toolbars = new File(path, "toolbars.xml");
            
            // The group only has to be present in the list; its selected flag is not checked here.
            if (toolbars.exists() && isExportToolbars(settings)) {

                ZipEntry customizationEntry = new ZipEntry("toolbars.xml");
                
                stream.putNextEntry(customizationEntry);

                fis = new FileInputStream(toolbars);
                
                Streams.copy(fis, stream);
                
                // Closed right away because fis is reassigned for menus.xml, and the finally block
                // closes only the last stream held.
                fis.close();
                
                stream.closeEntry();
            }
            
            File menus = new File(path, "menus.xml");

            if (menus.exists() && isExportMenus(settings)) {
            
                ZipEntry customizationEntry = new ZipEntry("menus.xml");

                stream.putNextEntry(customizationEntry);

                fis = new FileInputStream(menus);

                Streams.copy(fis, stream);

                stream.closeEntry();
            }
        }
        finally {
            
            // Closing the zip stream writes the archive's central directory, so a failure here is
            // logged rather than thrown.
            if (stream != null) {
                
                try {
                
                    stream.close();
                
                }
                catch (IOException e) {
                    
                    Logger.getRootLogger().error("", e);                    
                }
            }
            
            if (fis != null) {
                
                try {
                
                    fis.close();
                
                }
                catch (IOException e) {
                    
                    Logger.getRootLogger().error("", e);                    
                }
            }
        }
    }

    /**
     * True when any group in the list has the Menus value.
     */
    protected static boolean isExportMenus(List<Group> settings) {
        
        for (Group group : settings) {
            
            if (group.getValue().equals(SettingsGroup.Menus)) {
                
                return true;
            }
        }
        
        return false;
    }

    /**
     * True when any group in the list has the Toolbars value.
     */
    protected static boolean isExportToolbars(List<Group> settings) {

        for (Group group : settings) {
            
            if (group.getValue().equals(SettingsGroup.Toolbars)) {
                
                return true;
            }
        }
        
        return false;
    }

    /**
     * Reads settings.xml from the given archive and returns the groups the shared builder
     * collected.
     */
    public static List<Group> getSettingsFromFile(File file) throws IOException, SAXException {
        
        InputStream inputStream = null;
        
        ZipFile zipFile = null;
        
        try {
            
            zipFile = new ZipFile(file);

            ZipEntry entry = zipFile.getEntry(SETTINGS_FILE);
            
            // A zip without a settings.xml entry is rejected with FileNotFoundException.
            if (entry == null) {
                
                throw new FileNotFoundException("Can't load " + SETTINGS_FILE + " from " + file.getAbsolutePath());
            }
            
            inputStream = zipFile.getInputStream(entry);
            
            // Parsing fills xmlHandler as a side effect; the parser is validating, so DTD errors
            // reach the same handler.
            parser.parse(inputStream, Settings.xmlHandler);
        }
        finally {
            
            if (inputStream != null) {
                
                inputStream.close();
            }
            
            if (zipFile != null) {
                
                zipFile.close();
            }
        }
        
        // Reads the builder after both streams are closed; the list reflects this most recent
        // parse, since the builder is shared by every call.
        return Settings.xmlHandler.getSettings();
    }
    
    /**
     * Fill {@link Group}s with {@link Option}s.
     * @param settings list of {@link Group}s.
     * @param options settings parameters.
     * @param user user whose column settings are exported.
     */
    public static void fillGroupsWithOptions(List<Group> settings, final Map<String, String> options, SelnovikUser user) {
        
        // Each group is cleared before filling, so repeated exports do not pile up options;
        // Toolbars and Menus have no case below and stay empty, since their data travels as
        // separate zip entries.
        for (Group group : settings) {
            
            group.getOptions().clear();
            Option option;
            Map<String, String> params;
            
            switch (group.getValue()) {
                
                case Dialogs:
                    
                    // A key missing from the map yields an option with a null value rather than
                    // being skipped.
                    option = new Option("do_not_show_again_flags",
                            options.get("do_not_show_again_flags"));
                    group.getOptions().add(option);

                    break;

                case Language:
                    
                    group.getOptions().add(new Option(LANG, options.get(KEY_LANG)));
                    group.getOptions().add(new Option(COUNTRY, options.get(KEY_COUNTRY)));
                    break;
                    
                case Printing:
                    
                    // Takes every key starting with the prefix; for example, with prefix "update",
                    // a key "updateCheck" is kept and "metric" is not.
                    params = Settings.getParameters(options, PREFIX_PRINT_DLG);
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        
                        option = new Option(entry.getKey(), entry.getValue());
                        group.getOptions().add(option);
                    }
                    break;
                    
                case Spellcheck:
                    params = Settings.getParameters(options, PREFIX_SPELLCHECK);
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        
                        Option option1 = new Option(entry.getKey(), entry.getValue());
                        group.getOptions().add(option1);
                    }
                    break;
                    
                case Updates:
                    params = Settings.getParameters(options, PREFIX_UPDATE);
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        
                        Option option1 = new Option(entry.getKey(), entry.getValue());
                        group.getOptions().add(option1);
                    }
                    break;
                    
                case UserOptions:
                    params = Settings.getParameters(options, PREFIX_COPYRIGHT);
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        
                        Option option1 = new Option(entry.getKey(), entry.getValue());
                        group.getOptions().add(option1);
                    }
                    String value = options.get("NO_OF_ROB");
                    
                    group.getOptions().add(new Option("NO_OF_ROB", value));
                    
                    value = options.get("common_margin");
                    
                    group.getOptions().add(new Option("common_margin", value));

                    value = options.get("top_margin");
                    
                    group.getOptions().add(new Option("top_margin", value));

                    value = options.get("bottom_margin");
                    
                    group.getOptions().add(new Option("bottom_margin", value));

                    value = options.get("inside_margin");
                    
                    group.getOptions().add(new Option("inside_margin", value));

                    value = options.get("outside_margin");
                    
                    group.getOptions().add(new Option("outside_margin", value));

                    value = options.get("metric");
                    
                    group.getOptions().add(new Option("metric", value));
                    
                    value = options.get("number_of_pages");
                    
                    group.getOptions().add(new Option("number_of_pages", value));
                    
                    break;
                   
                case LBColumns:
                    
                    // Column settings are added as ColumnSetting objects rather than Options,
                    // which is the distinction loadSettings relies on when importing.
                    Map<String, ColumnSetting> columns = user.getColumnSettings();
                    group.getOptions().addAll(columns.values());
                    
                    break;
            }
        }
    }
    
    /**
     * Merges user, update and language parameters from the options dialog; later putAll calls win
     * on duplicate keys, and the educational flags are stored under do_not_show_again_flags.
     */
    protected static Map<String, String> getOptionsFromDialog() {
        
        OptionsDialog optionsDialog = getOptionsDlg();

        Map<String, String> params = new HashMap<String, String>();
        
        params.putAll(optionsDialog.getUserParams());
        params.putAll(optionsDialog.getUpdateParams());
        params.putAll(optionsDialog.getLanguageParams());
        
        params.put("do_not_show_again_flags", optionsDialog.getEducationalParams());
        
        return params;
    }
    
    /**
     * Returns a new map holding only the entries whose key starts with prefix; an empty prefix
     * would match every key.
     */
    protected static Map<String, String> getParameters(Map<String, String> params, String prefix) {
        
        Map<String, String> result = new HashMap<String, String>();
        
        for (String key : params.keySet()) {
            
            if (key.startsWith(prefix)) {
                
                result.put(key, params.get(key));
            }
        }
        
        return result;
    }
    
    /**
     * Returns the user's existing column whose map key equals the given column's name, or null
     * when none matches.
     */
    protected static ColumnSetting findColumn(SelnovikUser user, ColumnSetting column) {
        
        Map<String, ColumnSetting> columns = user.getColumnSettings();
        
        for (String currCol : columns.keySet()) {
            
            if (column.getName().equals(currCol)) {
                
                return columns.get(currCol);
            }
        }
        
        return null;
    }

    /**
     * Depends on the cached dialog existing; its owner is either the Editor, whose dialog manager
     * supplies the options dialog, or the options dialog itself.
     */
    protected static OptionsDialog getOptionsDlg() {
        OptionsDialog optionsDialog;
        if (dialog.getOwner() instanceof Editor) {

            optionsDialog = ((Editor)dialog.getOwner()).getEditorDialogManager().getOptionsDialog();

        } else {

            // Any owner that is neither an Editor nor an OptionsDialog fails here with a
            // ClassCastException.
            optionsDialog = (OptionsDialog)dialog.getOwner();

        }
        return optionsDialog;
    }
    
    /**
     * Mirrors getOptionsDlg: when the dialog's owner is not the Editor, the owner's own owner must
     * be the Editor.
     */
    protected static Editor getEditor() {
        Editor editor;
        if (dialog.getOwner() instanceof Editor) {

            editor = (Editor)dialog.getOwner();

        } else {

            editor = (Editor)dialog.getOwner().getOwner();
        }
        return editor;
    }
    
    /**
     * Gets localized name of given library binding.
     * @param binding library binding.
     * @return binding's name.
     */
    public static String getBindingName(Binding binding) {
        
        // Compared with Binding.equals, so a null binding, or any binding other than these two,
        // gets null.
        if (Binding.SADDLE.equals(binding)) {
            
            return BINDING_NAME_SADDLE;
        }
        if (Binding.PERFECT.equals(binding)) {
            
            return BINDING_NAME_PERFECT;
        }
        
        return null;
    }
}
