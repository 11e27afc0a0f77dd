/*
 * Keeps the editor's toolbar and menu layout as a list of menu and toolbar entries in the
 * inherited model, and moves that layout between the list, XML files and the live Swing
 * components. Default entries are built once into static lists by reading the editor's own
 * toolbars and menus, and resetModel and applyToolbarsConfig fill the model from clones of them.
 * load and loadFromSettings parse toolbars.xml and then menus.xml with one shared validating SAX
 * parser and handler, appending each result to the model, while store writes both files back
 * through one shared transformer. store first calls applyToolbarsConfig so the saved entries carry
 * the positions the dockable layout currently shows, and it writes only when an edit or setChanged
 * has set the changed flag. The configButton, configMenu and configItem overrides hook into the
 * base configurator's component building to attach editor actions, icons, fonts and localized
 * text.
 */
package sb.ui.editor.options;

import ijg.awt.DockableLayout;
import ijg.swing.floatingtoolbar.config.ConfigEntity;
import ijg.swing.floatingtoolbar.config.ControlData;
import ijg.swing.floatingtoolbar.config.MenuData;
import ijg.swing.floatingtoolbar.config.ToolbarConfigurator;
import ijg.swing.floatingtoolbar.config.ToolbarData;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JToolBar;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import sb.Selnovik;
import sb.biz.Permissions;
import sb.biz.UserManager;
import sb.ui.action.SBAction;
import sb.ui.editor.Editor;
import sb.ui.editor.toolbar.DrawingToolBar;
import sb.ui.editor.toolbar.FormattingToolBar;
import sb.ui.editor.toolbar.StandardToolbar;
import sb.ui.editor.toolbar.ThingyToolBar;
import sb.util.LocaleManager;
import sb.util.Platform;
import sb.widget.AbstractButtonLocalizer;

/**
 * This class implements storage for customization data. It provides facilities
 * of loading data as well as saving data to storage.
 */
public class CustomizeStore extends ToolbarConfigurator {

    /**
     * Name of zip entry storing toolbars configuration.
     */
    public static final String TOOLBARS_XML = "toolbars.xml";

    /**
     * Name of zip entry storing menus configuration.
     */
    public static final String MENUS_XML = "menus.xml";

    /**
     * DTD url.
     */
    public static final String DTD_URL = "http://dtd.example/dtd/customization_1_0.dtd";

    /**
     * Relative path to configuration directory.
     */
    public static final String CONFIG_PATH = "/config/";

    /**
     * List of default toolbars.
     */
    public static List<ToolbarData> defaultToolbars =
            new LinkedList<ToolbarData>();

    /**
     * List of default menus.
     */
    protected static List<MenuData> defaultMenus = new LinkedList<MenuData>();

    /**
     * Divider separating the action id from the rest of a control id.
     */
    protected static final String DEVIDER = "#";

    /**
     * Submenu separator string
     */
    public static final String SUBMENU_SEP = " | ";

    /**
     * Standard customization data.
     */
    public static final ToolbarData STANDARD_TOOLBAR = new ToolbarData();

    /**
     * Formatting toolbar customization data.
     */
    public static final ToolbarData FORMATTING_TOOLBAR = new ToolbarData();

    /**
     * Drawing toolbar customization data.
     */
    public static final ToolbarData DRAWING_TOOLBAR = new ToolbarData();

    /**
     * Thingy toolbar customization data.
     */
    public static final ToolbarData THINGY_TOOLBAR = new ToolbarData();

    /**
     * Full screen mode toolbar configuration data.
     */
    public static final ToolbarData FULLSCREEN_TOOLBAR = new ToolbarData();

    static {
        // The full-screen toolbar sits alone at the South edge. Like the four toolbars set up
        // below, it is locked, visible and marked as a system toolbar.
        FULLSCREEN_TOOLBAR.setId("FullScreeen");
        FULLSCREEN_TOOLBAR.setName("FullScreeen");
        FULLSCREEN_TOOLBAR.setPlace("South");
        FULLSCREEN_TOOLBAR.setIndex(0);
        FULLSCREEN_TOOLBAR.setRow(0);
        FULLSCREEN_TOOLBAR.setLocked(true);
        FULLSCREEN_TOOLBAR.setVisible(true);
        FULLSCREEN_TOOLBAR.setSystem(true);

        // Standard and Drawing share row 0 of the North edge at indexes 0 and 1, so Drawing
        // follows Standard on that row. Formatting takes index 0 of row 1 below them, and Thingies
        // is alone on the West edge.
        STANDARD_TOOLBAR.setId("Standard");
        STANDARD_TOOLBAR.setName("Standard");
        STANDARD_TOOLBAR.setPlace("North");
        STANDARD_TOOLBAR.setIndex(0);
        STANDARD_TOOLBAR.setRow(0);
        STANDARD_TOOLBAR.setLocked(true);
        STANDARD_TOOLBAR.setVisible(true);
        STANDARD_TOOLBAR.setSystem(true);

        DRAWING_TOOLBAR.setId("Drawing");
        DRAWING_TOOLBAR.setName("Drawing");
        DRAWING_TOOLBAR.setPlace("North");
        DRAWING_TOOLBAR.setIndex(1);
        DRAWING_TOOLBAR.setRow(0);
        DRAWING_TOOLBAR.setLocked(true);
        DRAWING_TOOLBAR.setVisible(true);
        DRAWING_TOOLBAR.setSystem(true);

        FORMATTING_TOOLBAR.setId("Formatting");
        FORMATTING_TOOLBAR.setName("Formatting");
        FORMATTING_TOOLBAR.setPlace("North");
        FORMATTING_TOOLBAR.setIndex(0);
        FORMATTING_TOOLBAR.setRow(1);
        FORMATTING_TOOLBAR.setLocked(true);
        FORMATTING_TOOLBAR.setVisible(true);
        FORMATTING_TOOLBAR.setSystem(true);

        THINGY_TOOLBAR.setId("Thingies");
        THINGY_TOOLBAR.setName("Thingies");
        THINGY_TOOLBAR.setPlace("West");
        THINGY_TOOLBAR.setIndex(0);
        THINGY_TOOLBAR.setRow(0);
        THINGY_TOOLBAR.setLocked(true);
        THINGY_TOOLBAR.setVisible(true);
        THINGY_TOOLBAR.setSystem(true);
    }

    /**
     * Shared XML parser instance, used for loading.
     */
    private static SAXParser parser;

    /**
     * Shared transformer instance, used for storing.
     */
    private static Transformer transformer;

    /**
     * XML specification handler.
     */
    private static final CustomizationBuilder xmlHandler =
            new CustomizationBuilder();

    static {
        try {
            // The transformer and the parser are created once for all instances. A failure is only
            // logged, so any field not yet assigned when it happens stays null.
            transformer = TransformerFactory.newInstance().newTransformer();
            // Written files are indented and carry a DOCTYPE naming DTD_URL, so the validating
            // parser below can check them when they are read back.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, DTD_URL);

            SAXParserFactory factory = SAXParserFactory.newInstance();
            // With validation on, the parser checks each document against its declared DTD and
            // reports problems to xmlHandler through the error handler set below.
            factory.setValidating(true);
            // external general entities are never needed by the customization files
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);

            parser = factory.newSAXParser();
            // The same CustomizationBuilder resolves entities, receives errors and collects the
            // parsed entries, so one object serves every parse and its result must be read right
            // after each parse.
            parser.getXMLReader().setEntityResolver(xmlHandler);
            parser.getXMLReader().setErrorHandler(xmlHandler);
        } catch (ParserConfigurationException pce) {
            Logger.getRootLogger().error("", pce);
        } catch (SAXException sax) {
            Logger.getRootLogger().error("", sax);
        } catch (TransformerConfigurationException e) {
            Logger.getRootLogger().error("", e);
        }
    }

    /**
     * Default flag.
     */
    private boolean defaults;

    /**
     * Set by each edit of the model (copyFrom, setDefaults, addContainer, remove) and by
     * setChanged. It is cleared only after store has written both files, and store does nothing
     * while it is false.
     */
    private boolean changed;

    /**
     * Building a store also builds the shared default toolbars and menus from the editor's
     * components the first time. The model stays as the base class leaves it until load,
     * loadFromSettings, resetModel or copyFrom fills it.
     */
    public CustomizeStore(Editor tool) {
        super(tool, "SelnovikCustomization");

        initDefaults(tool);
    }

    /**
     * Loads toolbar configuration from zip file.
     *
     * @param file the file that contains toolbar configuration files.
     * @throws java.io.IOException if an I/O error occurs.
     */
    public void loadFromSettings(File file) throws IOException {
        // The model is emptied before the archive is opened, so it stays empty if opening fails or
        // if both entries are missing.
        model.clear();

        // ZipFile throws IOException for an unreadable archive, and that exception propagates to
        // the caller, unlike the errors caught below.
        ZipFile zipFile = new ZipFile(file);
        InputStream in = null;

        try {
            in = getStream(zipFile, TOOLBARS_XML);
            // getStream returns null for a missing entry, and a missing entry is skipped rather
            // than treated as an error.
            if (in != null) {
                // Parsing fills xmlHandler, whose result is read straight after and appended, so
                // toolbar entries come before menu entries in the model.
                parser.parse(in, xmlHandler);
                model.addAll(xmlHandler.getResult());
                in.close();
            }
        } catch (IOException e) {
            // Any I/O or SAX failure becomes an unchecked IllegalStateException and ends the load.
            // Other exceptions are only logged, and loading continues with menus.xml.
            throw new IllegalStateException(TOOLBARS_XML + " file not found", e);
        } catch (SAXException saxe) {
            throw new IllegalStateException(TOOLBARS_XML + " file is corrupted", saxe);
        } catch (Exception e) {
            Logger.getRootLogger().error("", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.getRootLogger().warn("", e);
                }
            }
        }

        // The same stream variable is reused for the second entry. The finally block of the first
        // part has already closed the first stream.
        try {
            in = getStream(zipFile, MENUS_XML);
            if (in != null) {
                parser.parse(in, xmlHandler);
                model.addAll(xmlHandler.getResult());
            }
        } catch (IOException e) {
            throw new IllegalStateException(MENUS_XML + " file not found", e);
        } catch (SAXException saxe) {
            throw new IllegalStateException(MENUS_XML + " file is corrupted", saxe);
        } catch (Exception e) {
            Logger.getRootLogger().error("", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.getRootLogger().warn("", e);
                }
            }
        }

        zipFile.close();
    }

    /**
     * This method loads the tool configuration from storage. Storage location
     * is resolved automatically by implementation.
     */
    public void load() {
        // The model is cleared first, so a user with neither file on disk ends with an empty
        // model, which equals treats as matching a store flagged as defaults.
        model.clear();

        // Files are kept per user: with data directory D and user code U, both files are read from
        // D/config/U.
        String path = Platform.getApplicationDataDir().getAbsolutePath() + CONFIG_PATH +
                UserManager.getActiveUser().getUserCode();

        InputStream in = null;

        try {
            File toolbars = new File(path, TOOLBARS_XML);
            // A missing file is skipped without error. Because of this check, the
            // FileNotFoundException branch fires only if the file cannot be opened after the check
            // has passed.
            if (toolbars.exists()) {
                in = new FileInputStream(toolbars);
                parser.parse(in, xmlHandler);
                model.addAll(xmlHandler.getResult());
            }
        } catch (FileNotFoundException e) {
            // Only a FileNotFoundException or a SAXParseException is rethrown, as
            // IllegalArgumentException. Any other failure lands in the generic branch and is
            // logged, and the menus file is still read.
            throw new IllegalArgumentException(TOOLBARS_XML + " file not found", e);
        } catch (SAXParseException saxe) {
            throw new IllegalArgumentException(TOOLBARS_XML + " file is corrupted", saxe);
        } catch (Exception e) {
            Logger.getRootLogger().error("", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.getRootLogger().warn("", e);
                }
            }
        }

        try {
            File menus = new File(path, MENUS_XML);
            if (menus.exists()) {
                in = new FileInputStream(menus);
                parser.parse(in, xmlHandler);
                model.addAll(xmlHandler.getResult());
            }
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException(MENUS_XML + " file not found", e);
        } catch (SAXParseException saxe) {
            throw new IllegalArgumentException(MENUS_XML + " file is corrupted", saxe);
        } catch (Exception e) {
            Logger.getRootLogger().error("", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.getRootLogger().warn("", e);
                }
            }
        }
    }

    /**
     * This method configures the target tool (make it reflect configuration
     * data).
     */
    public void configure() {
        // The base class builds the components from the model first. The editor's menu bar is then
        // asked to load its toolbars, once those components exist.
        super.configure();

        ((Editor) target).getEditorMenuBar().loadToolbars();
    }

    /**
     * This method stores tool configuration to storage. Storage location is
     * resolved automatically by implementation.
     */
    public void store() {
        // Nothing is written unless something has marked the store changed since the last
        // successful store.
        if (!changed) return;

        // This fills an empty model from the defaults and copies the positions the dockable layout
        // currently shows into the toolbar entries, before anything is serialized.
        applyToolbarsConfig(); // get toolbars coordinates

        OutputStream out = null;

        try {
            String path = Platform.getApplicationDataDir().getAbsolutePath()
                    + CONFIG_PATH + UserManager.getActiveUser().getUserCode();
            File toolbars = new File(path, TOOLBARS_XML);

            // mkdirs creates the per-user directory, and any missing parents, on the first save.
            if (!toolbars.getParentFile().exists()) {
                toolbars.getParentFile().mkdirs();  // make directories recursively
            }

            out = new FileOutputStream(toolbars);

            // createToolbars and createMenus each build a DOM from the whole model. The split into
            // two files matches the two files that load reads.
            Document document = xmlHandler.createToolbars(model);

            transformer.transform(new DOMSource(document),
                    new StreamResult(out));
            // The first stream is closed before out is reassigned, so the finally block only has
            // to close the menus stream.
            out.close();

            File menus = new File(path, MENUS_XML);

            out = new FileOutputStream(menus);

            document = xmlHandler.createMenus(model);

            transformer.transform(new DOMSource(document),
                    new StreamResult(out));

            // Cleared only after both files are written. If any step throws, the exception is
            // logged and changed stays true, so the next store tries again.
            changed = false;
        } catch (Exception e) {
            Logger.getRootLogger().warn("", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.getRootLogger().error("", e);
                }
            }
        }
    }

    protected JComponent configButton(List toolbars, ControlData config, JToolBar toolbar) {
        // Looked up before the base call to record whether a component for this entry already
        // existed. Only a newly built button gets the editor action, the configured icon and an
        // empty text; a button that was already there is not touched again here.
        JComponent currComp = (JComponent) findControl(toolbars, config);
        JComponent newComp = super.configButton(toolbars, config, toolbar);

        if (currComp == null && newComp instanceof AbstractButton) {
            AbstractButton button = (AbstractButton) newComp;

            // The action goes on first because assignIcon passes the configured icon on to that
            // action. Clearing the text last leaves an icon-only button, whatever text the action
            // or the config supplied.
            assignAction(config, button);
            assignIcon(config, button);
            button.setText("");
        }

        return newComp;
    }

    protected JMenu configMenu(List menus, MenuData config, Container parent) {
        JMenu menu = super.configMenu(menus, config, parent);

        // Menus and menu items all get the same plain 11-point SansSerif font and are made
        // non-focusable, so they cannot take keyboard focus.
        menu.setFont(new Font("SansSerif", Font.PLAIN, 11));
        menu.setFocusable(false);

        // The menu text is localized for the current locale after the base class has set it.
        AbstractButtonLocalizer.localizeText(menu, LocaleManager.getLocale(),
                null);

        return menu;
    }

    protected Component configItem(List menus, ConfigEntity config, JMenu menu) {
        Component component = super.configItem(menus, config, menu);

        component.setFont(new Font("SansSerif", Font.PLAIN, 11));
        component.setFocusable(false);

        if (component instanceof AbstractButton) {
            AbstractButtonLocalizer.localizeText((AbstractButton) component, LocaleManager.getLocale(), null);

            // Only ControlData entries carry an action id. Any other entry that reaches here gets
            // no action and keeps what the base class built.
            if (config instanceof ControlData) {
                assignAction((ControlData) config, (AbstractButton) component);
            }
        }

        return component;
    }

    /**
     * This method resets configuration model to default. All custom models are
     * lost.
     */
    public void resetModel() {
        // Entries are cloned so that later edits to the model never change the shared static
        // defaults. Menus are added before toolbars.
        model.clear();

        try {
            for (MenuData data : defaultMenus) {
                model.add((MenuData) data.clone());
            }

            for (MenuData data: defaultToolbars) {
                model.add((MenuData) data.clone());
            }
        } catch (CloneNotSupportedException e) {
            // A clone failure is logged, and the model keeps the entries cloned up to that point.
            Logger.getLogger(getClass()).error("", e);
        }

        // The changed flag is not set here, so a reset on its own is not written by store.
        defaults = true;
    }

    /**
     * Compares two customization datas.
     *
     * @param o customization to compare.
     * @return true if the given customization is identical to
     *         current.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CustomizeStore that = (CustomizeStore) o;

        // An empty store and a store flagged as defaults count as equal in either order, because
        // an empty model is filled from the defaults when applyToolbarsConfig runs. For example,
        // an empty store compared with a freshly reset one is equal.
        if (isEmpty() && that.isDefaults()
                || isDefaults() && that.isEmpty()) return true;

        if (model.size() != that.model.size()) return false;

        // Otherwise the entries must match one by one in the same order, so the same entries in a
        // different order compare unequal.
        for (int i = 0; i < model.size(); i++) {
            if (!model.get(i).equals(that.model.get(i)))
                return false;
        }

        return true;
    }

    /**
     * The source's entries are cloned, so the two stores can be edited independently afterwards.
     * The defaults flag is not copied and keeps its own value.
     */
    public void copyFrom(CustomizeStore store) {
        if (store == null) {
            throw new IllegalArgumentException("store is null");
        }

        model.clear();

        try {
            for (MenuData data : store.model) {
                model.add((MenuData) data.clone());
            }

            // changed is set only after every entry has been cloned.
            changed = true;
        } catch (CloneNotSupportedException e) {
            Logger.getLogger(getClass()).error("", e);
        }
    }

    /**
     * Returns default flag.
     *
     * @return true if configuration model is default.
     */
    public boolean isDefaults() {
        return defaults;
    }

    /**
     * Changes default flag.
     *
     * @param defaults the flag to be set.
     */
    public void setDefaults(boolean defaults) {
        // Changing the flag counts as an edit, so the next store writes the files.
        this.defaults = defaults;

        changed = true;
    }

    /**
     * Returns a new list holding the model's own entry objects. Changing an entry changes the
     * model, but adding to or removing from the list does not.
     */
    public List<MenuData> getMenus() {
        List<MenuData> menus = new LinkedList<MenuData>();

        for (MenuData data: model) {
            // Any entry that is not a toolbar counts as a menu.
            if (!(data instanceof ToolbarData)) {
                menus.add(data);
            }
        }

        return menus;
    }

    public List<ToolbarData> getToolbars() {
        List<ToolbarData> toolbars = new LinkedList<ToolbarData>();

        for (MenuData data: model) {
            if (data instanceof ToolbarData) {
                toolbars.add((ToolbarData) data);
            }
        }

        return toolbars;
    }

    public void addContainer(MenuData data) {
        // The new container's index is the number of toolbars already in the model, so with the
        // four default toolbars present it gets index 4. Menus added here are numbered the same
        // way.
        data.setIndex(getToolbars().size());

        model.add(data);
        // After any addition the model no longer counts as the defaults, which also turns off the
        // empty-equals-defaults rule in equals.
        defaults = false;

        changed = true;
    }

    public void remove(ControlData data) {
        // The control must belong to an entry that findMenuForControl finds. That method matches
        // with equals and returns the first entry holding the control.
        MenuData menuData = findMenuForControl(data);
        menuData.getControls().remove(data);

        defaults = false;

        changed = true;
    }

    public void applyToolbarsConfig() {
        // The target's content pane must use a DockableLayout, which holds the live place, row,
        // index, locked and visible state of each toolbar.
        DockableLayout layout = (DockableLayout) target.getContentPane().getLayout();
        List<Component> toolbars =
                Arrays.asList(target.getContentPane().getComponents());
        List<ToolbarData> toolbarDatas = getToolbars();
        // An empty toolbar or menu section is filled with clones of the defaults first, so storing
        // an untouched configuration still has entries to write.
        if (toolbarDatas.isEmpty()) {
            try {
                for (MenuData data : defaultToolbars) {
                    toolbarDatas.add((ToolbarData) data.clone());
                }
            } catch (CloneNotSupportedException ignore) {
            }

            model.addAll(toolbarDatas);
        }

        List<MenuData> menuDatas = getMenus();
        if (menuDatas.isEmpty()) {
            try {
                for (MenuData data : defaultMenus) {
                    menuDatas.add((MenuData) data.clone());
                }
            } catch (CloneNotSupportedException ignore) {
            }

            model.addAll(menuDatas);
        }

        // toolbarDatas holds the same objects as the model, so the setters below update the model
        // directly. A toolbar entry with no matching component keeps its stored values.
        for (ToolbarData data : toolbarDatas) {
            JToolBar toolBar = (JToolBar) findContainer(toolbars, data);
            if (toolBar != null) {
                ToolbarData toolbarData = layout.getToolbarData(toolBar);

                data.setLocked(toolbarData.isLocked());
                data.setVisible(toolbarData.isVisible());
                data.setPlace(toolbarData.getPlace());
                data.setRow(toolbarData.getRow());
                data.setIndex(toolbarData.getIndex());
            }
        }
    }

    /**
     * Returns the component's position among the container's children, matched by identity. A
     * component that is not a child also returns 0, the same as the first position.
     */
    protected static int getComponentIndex(Container container, Component component) {
        Component[] comps = container.getComponents();

        for (int i = 0; i < comps.length; i++) {
            if (comps[i] == component) {
                return i;
            }
        }

        return 0;
    }

    public MenuData findMenuForControl(ControlData data) {
        // Only the direct controls of entries held in the model are searched, in model order, and
        // the first entry with an equal control wins. null means no entry holds the control.
        for (MenuData menuData: model) {
            for (ConfigEntity control: menuData.getControls()) {
                if (control.equals(data)) {
                    return menuData;
                }
            }
        }

        return null;
    }

    protected static InputStream getStream(ZipFile zipFile, String fileName) throws IOException {
        // A null return means the archive has no such entry, which both loaders treat as nothing
        // to load.
        ZipEntry entry = zipFile.getEntry(fileName);
        if (entry != null) {
            return zipFile.getInputStream(entry);
        } else {
            return null;
        }
    }

    protected void assignAction(ControlData config, AbstractButton button) {
        // The action id is the part of the control id before the first DEVIDER, so a control id
        // such as bold#2 looks up the action bold. An id without the divider is used whole.
        String id = config.getId();
        int sep = id.indexOf(DEVIDER);
        if (sep > -1) {
            id = id.substring(0, sep);
        }

        // setAction replaces the button text with the action's name. The configured text is saved
        // here and put back afterwards.
        // An item with no action of that id (a plain item with its own listeners) keeps its state.
        String text = button.getText();
        Action action = ((Editor) target).getActionManager().getAction(id);
        if (action != null)
            button.setAction(action);
        button.setText(text);
    }

    protected boolean assignIcon(ControlData config, JComponent control) {
        // When the base class assigned an icon, that icon is also given to the button's SBAction,
        // so the action and the button carry the same configured icon. The config icon must be an
        // ImageIcon for the cast to succeed.
        boolean assigned = super.assignIcon(config, control);
        if (assigned && control instanceof AbstractButton) {
            if (((AbstractButton) control).getAction() instanceof SBAction) {
                SBAction action = (SBAction) ((AbstractButton) control).getAction();
                action.setIcons((ImageIcon) config.getIcon());
            }
        }

        return assigned;
    }

    public static void initDefaults(Editor editor) {
        // Returns early only when both static lists already hold entries. Otherwise the four
        // toolbars are filled and every top-level menu is read from the editor.
        if (defaultMenus.size() > 0 && defaultToolbars.size() > 0) return;
        // Each fill call reads the editor's live toolbar components, so the editor must have built
        // its toolbars and menu bar before the first store is created.
        fillStandardToolbar(editor, STANDARD_TOOLBAR);
        fillDrawingToolbar(editor, DRAWING_TOOLBAR);
        fillFormattingToolbar(editor, FORMATTING_TOOLBAR);
        fillThingyToolbar(editor, THINGY_TOOLBAR);

        // A null parent marks a top-level menu, which createMenuData adds to defaultMenus. The
        // order of these seven calls sets the default menu order.
        createMenuData(editor.getEditorMenuBar().getFileMenu(), null);
        createMenuData(editor.getEditorMenuBar().getEditMenu(), null);
        createMenuData(editor.getEditorMenuBar().getViewMenu(), null);
        createMenuData(editor.getEditorMenuBar().getInsertMenu(), null);
        createMenuData(editor.getEditorMenuBar().getFormatMenu(), null);
        createMenuData(editor.getEditorMenuBar().getToolsMenu(), null);
        createMenuData(editor.getEditorMenuBar().getSelnovikHelpMenu(), null);
    }

    /**
     * Builds an entry from a live menu and, recursively, from its submenus. The entry id comes
     * from the component name and its name from the visible text.
     */
    private static MenuData createMenuData(JMenu menu, MenuData parentMenu) {
        MenuData menuData = new MenuData();
        menuData.setId(menu.getName());
        menuData.setName(menu.getText());
        menuData.setSystem(true);

        // Only top-level menus go into defaultMenus; a submenu is reached through its parent's
        // controls instead. A submenu gets its parent's id and a text joining the parent's text
        // and its own name, e.g. Format | Align for a submenu Align under a parent whose text is
        // Format.
        if (parentMenu == null) {
            defaultMenus.add(menuData);
        } else {
            menuData.setParentId(parentMenu.getId());
            menuData.setText(parentMenu.getText() + SUBMENU_SEP + menuData.getName());
        }

        ConfigEntity data;
        for (Component comp: menu.getMenuComponents()) {
            if (comp instanceof JMenu) {
                data = createMenuData((JMenu) comp, menuData);
            } else {
                // Plain items become item controls, and check-box items are also marked checkable.
                data = new ControlData(comp, ControlData.Type.Item);
                if (comp instanceof JCheckBoxMenuItem) {
                    ((ControlData) data).setCheckable(true);
                }
                // Items for which ControlData yields no id are left out of the defaults.
                if (data.getId() == null) continue;
            }

            menuData.getControls().add(data);
        }

        return menuData;
    }

    private static void fillStandardToolbar(Editor editor, ToolbarData toolbarData) {
        StandardToolbar standardToolbar = editor.getStandardToolBar();

        ControlData data;
        // The buttons for creating and saving books are recorded only when the current permissions
        // allow those operations. The defaults therefore depend on the user who is active when
        // they are first built.
        if (Permissions.isBookCreationAllowed()) {
            data = new ControlData(standardToolbar.getNewBookButton(), ControlData.Type.Button);
            data.setText("");
            toolbarData.getControls().add(data);
        }

        data = new ControlData(standardToolbar.getLibraryBrowserButton(), ControlData.Type.Button);
        data.setText("");
        toolbarData.getControls().add(data);

        if (Permissions.isBookEditingAllowed()) {
            data = new ControlData(standardToolbar.getSaveButton(), ControlData.Type.Button);
            data.setText("");
            toolbarData.getControls().add(data);
        }

        // Separators are plain control entries with an id of their own and a row of dashes as
        // name. The setText call after the add still affects this entry, because the list holds
        // the same object.
        data = new ControlData("standard_sep1", ControlData.Type.Button);
        data.setName("--------------");
        toolbarData.getControls().add(data);

        data.setText("");

        data = new ControlData(standardToolbar.getPrintButton(), ControlData.Type.Button);
        toolbarData.getControls().add(data);

        data = new ControlData("standard_sep2", ControlData.Type.Button);
        data.setName("--------------");
        toolbarData.getControls().add(data);

        data = new ControlData(standardToolbar.getCutButton(), ControlData.Type.Button);
        data.setText("");
        toolbarData.getControls().add(data);

        data = new ControlData(standardToolbar.getCopyButton(), ControlData.Type.Button);
        data.setText("");
        toolbarData.getControls().add(data);

        data = new ControlData(standardToolbar.getPasteButton(), ControlData.Type.Button);
        data.setText("");
        toolbarData.getControls().add(data);

        data = new ControlData("standard_sep3", ControlData.Type.Button);
        data.setName("--------------");
        toolbarData.getControls().add(data);

        data = new ControlData(standardToolbar.getUndoButton(), ControlData.Type.Button);
        data.setText("");
        toolbarData.getControls().add(data);

        data = new ControlData(standardToolbar.getRedoButton(), ControlData.Type.Button);
        data.setText("");
        toolbarData.getControls().add(data);

        data = new ControlData("standard_sep4", ControlData.Type.Button);
        data.setName("--------------");
        toolbarData.getControls().add(data);

        data = new ControlData(standardToolbar.getHelpButton(), ControlData.Type.Button);
        data.setText("");
        toolbarData.getControls().add(data);

        defaultToolbars.add(toolbarData);
    }

    private static void fillDrawingToolbar(Editor editor, ToolbarData toolbarData) {
        DrawingToolBar drawingToolBar = editor.getDrawingToolBar();
        ControlData data;

        // This toolbar's defaults begin with a separator entry, placed ahead of the line button.
        data = new ControlData("drawing_sep1", ControlData.Type.Button);
        data.setName("--------------");
        toolbarData.getControls().add(data);

        data = new ControlData(drawingToolBar.getLineButton(), ControlData.Type.Button);
        data.setText("");
        toolbarData.getControls().add(data);

        data = new ControlData(drawingToolBar.getRectangleButton(), ControlData.Type.Button);
        data.setText("");
        toolbarData.getControls().add(data);

        data = new ControlData(drawingToolBar.getOvalButton(), ControlData.Type.Button);
        data.setText("");
        toolbarData.getControls().add(data);

        data = new ControlData(drawingToolBar.getLineColorButton(), ControlData.Type.Button);
        data.setText("");
        toolbarData.getControls().add(data);

        data = new ControlData(drawingToolBar.getColoringButton(), ControlData.Type.Button);
        data.setText("");
        toolbarData.getControls().add(data);

        data = new ControlData(drawingToolBar.getLineStyleButton(), ControlData.Type.Button);
        data.setText("");
        toolbarData.getControls().add(data);

        defaultToolbars.add(toolbarData);
    }

    private static void fillFormattingToolbar(Editor editor, ToolbarData toolbarData) {
        FormattingToolBar formattingToolBar = editor.getFormattingToolBar();
        ControlData data;

        // Formatting controls take their entry name from the component's tooltip text at the time
        // the defaults are built.
        data = new ControlData(formattingToolBar.getFontNameCombo(), ControlData.Type.Button);
        data.setName(formattingToolBar.getFontNameCombo().getToolTipText());
        data.setText("");
        toolbarData.getControls().add(data);

        data = new ControlData(formattingToolBar.getFontSizeCombo(), ControlData.Type.Button);
        data.setName(formattingToolBar.getFontSizeCombo().getToolTipText());
        data.setText("");
        toolbarData.getControls().add(data);

        data = new ControlData("formatting_sep1", ControlData.Type.Button);
        data.setName("--------------");
        toolbarData.getControls().add(data);

        data = new ControlData(formattingToolBar.getBoldButton(), ControlData.Type.Button);
        data.setName(formattingToolBar.getBoldButton().getToolTipText());
        data.setText("");
        toolbarData.getControls().add(data);

        data = new ControlData(formattingToolBar.getItalicButton(), ControlData.Type.Button);
        data.setName(formattingToolBar.getItalicButton().getToolTipText());
        data.setText("");
        toolbarData.getControls().add(data);

        data = new ControlData(formattingToolBar.getUnderlineButton(), ControlData.Type.Button);
        data.setName(formattingToolBar.getUnderlineButton().getToolTipText());
        data.setText("");
        toolbarData.getControls().add(data);

        data = new ControlData("formatting_sep2", ControlData.Type.Button);
        data.setName("--------------");
        toolbarData.getControls().add(data);

        data = new ControlData(formattingToolBar.getLeftAlignButton(), ControlData.Type.Button);
        data.setName(formattingToolBar.getLeftAlignButton().getToolTipText());
        data.setText("");
        toolbarData.getControls().add(data);

        data = new ControlData(formattingToolBar.getCenterAlignButton(), ControlData.Type.Button);
        data.setName(formattingToolBar.getCenterAlignButton().getToolTipText());
        data.setText("");
        toolbarData.getControls().add(data);

        data = new ControlData(formattingToolBar.getRightAlignButton(), ControlData.Type.Button);
        data.setName(formattingToolBar.getRightAlignButton().getToolTipText());
        data.setText("");
        toolbarData.getControls().add(data);

        data = new ControlData(formattingToolBar.getJustifyButton(), ControlData.Type.Button);
        data.setName(formattingToolBar.getJustifyButton().getToolTipText());
        data.setText("");
        toolbarData.getControls().add(data);

        data = new ControlData("formatting_sep3", ControlData.Type.Button);
        data.setName("--------------");
        toolbarData.getControls().add(data);

        data = new ControlData(formattingToolBar.getNumberingButton(), ControlData.Type.Button);
        data.setName(formattingToolBar.getNumberingButton().getToolTipText());
        data.setText("");
        toolbarData.getControls().add(data);

        data = new ControlData(formattingToolBar.getBulletsButton(), ControlData.Type.Button);
        data.setName(formattingToolBar.getBulletsButton().getToolTipText());
        data.setText("");
        toolbarData.getControls().add(data);

        data = new ControlData(formattingToolBar.getLeftIndent(), ControlData.Type.Button);
        data.setName(formattingToolBar.getLeftIndent().getToolTipText());
        data.setText("");
        toolbarData.getControls().add(data);

        data = new ControlData(formattingToolBar.getRightIndent(), ControlData.Type.Button);
        data.setName(formattingToolBar.getRightIndent().getToolTipText());
        data.setText("");
        toolbarData.getControls().add(data);

        data = new ControlData("formatting_sep4", ControlData.Type.Button);
        data.setName("--------------");
        toolbarData.getControls().add(data);

        data = new ControlData(formattingToolBar.getHighlightButton(), ControlData.Type.Button);
        data.setName(formattingToolBar.getHighlightButton().getToolTipText());
        data.setText("");
        toolbarData.getControls().add(data);

        data = new ControlData(formattingToolBar.getFontColorButton(), ControlData.Type.Button);
        data.setName(formattingToolBar.getFontColorButton().getToolTipText());
        data.setText("");
        toolbarData.getControls().add(data);

        // The link and unlink text box buttons are recorded only when linked text boxes are
        // enabled at build time. That choice then holds for the rest of the run, because the
        // defaults are built once.
        if (Selnovik.useLinkedTextboxes()) {
            data = new ControlData(formattingToolBar.getLinkTextboxButton(), ControlData.Type.Button);
            data.setName(formattingToolBar.getLinkTextboxButton().getToolTipText());
            data.setText("");
            toolbarData.getControls().add(data);

            data = new ControlData(formattingToolBar.getUnlinkTextboxButton(), ControlData.Type.Button);
            data.setName(formattingToolBar.getUnlinkTextboxButton().getToolTipText());
            data.setText("");
            toolbarData.getControls().add(data);
        }

        defaultToolbars.add(toolbarData);
    }

    private static void fillThingyToolbar(Editor editor, ToolbarData toolbarData) {
        ThingyToolBar thingyToolBar = editor.getThingyToolBar();
        ControlData data;

        // Thingy entries copy the button's current icon, which must be an ImageIcon for the cast
        // to succeed, and set an empty text.
        data = new ControlData(thingyToolBar.getPageButton(), ControlData.Type.Button);
        data.setIcon((ImageIcon) thingyToolBar.getPageButton().getIcon());
        data.setText("");
        data.setName(thingyToolBar.getPageButton().getToolTipText());
        toolbarData.getControls().add(data);

        data = new ControlData("thingy_sep1", ControlData.Type.Button);
        data.setName("--------------");
        toolbarData.getControls().add(data);

        data = new ControlData(thingyToolBar.getIdeaButton(), ControlData.Type.Button);
        data.setIcon((ImageIcon) thingyToolBar.getIdeaButton().getIcon());
        data.setText("");
        data.setName(thingyToolBar.getIdeaButton().getToolTipText());
        toolbarData.getControls().add(data);

        data = new ControlData("thingy_sep2", ControlData.Type.Button);
        data.setName("--------------");
        toolbarData.getControls().add(data);

        data = new ControlData(thingyToolBar.getTextboxButton(), ControlData.Type.Button);
        data.setIcon((ImageIcon) thingyToolBar.getTextboxButton().getIcon());
        data.setText("");
        toolbarData.getControls().add(data);

        data = new ControlData(thingyToolBar.getPictureboxButton(), ControlData.Type.Button);
        data.setIcon((ImageIcon) thingyToolBar.getPictureboxButton().getIcon());
        data.setText("");
        toolbarData.getControls().add(data);

        // The audio and video buttons are included only when media is enabled, and they come
        // before the third separator.
        if (Selnovik.enableMedia()) {
            data = new ControlData(thingyToolBar.getAudioButton(), ControlData.Type.Button);
            data.setIcon((ImageIcon) thingyToolBar.getAudioButton().getIcon());
            data.setText("");
            toolbarData.getControls().add(data);

            data = new ControlData(thingyToolBar.getVideoButton(), ControlData.Type.Button);
            data.setIcon((ImageIcon) thingyToolBar.getVideoButton().getIcon());
            data.setText("");
            toolbarData.getControls().add(data);
        }

        data = new ControlData("thingy_sep3", ControlData.Type.Button);
        data.setName("--------------");
        toolbarData.getControls().add(data);

        data = new ControlData(thingyToolBar.getKeywordButton(), ControlData.Type.Button);
        data.setIcon((ImageIcon) thingyToolBar.getKeywordButton().getIcon());
        data.setText("");
        toolbarData.getControls().add(data);

        data = new ControlData(thingyToolBar.getWeblinkButton(), ControlData.Type.Button);
        data.setIcon((ImageIcon) thingyToolBar.getWeblinkButton().getIcon());
        data.setText("");
        toolbarData.getControls().add(data);

        defaultToolbars.add(toolbarData);
    }

    /**
     * Marks the store dirty or clean without touching the model, which decides whether the next
     * store writes anything.
     */
    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * Used by equals, where an empty model counts as equal to a store flagged as defaults.
     */
    public boolean isEmpty() {
        return model.isEmpty();
    }
}
