/*
 * Keeps a list of toolbar and menu descriptions and moves it between three places: the live window
 * (buildConfigFromContainer reads it), user preferences under the given name plus "/toolbars"
 * (load reads it, store writes it), and the window again (configure applies it). configure
 * collects the content pane's toolbars and the menu bar's menus, then passes each model entry to
 * configToolbar with configButton, or to configMenu with configItem. Existing components are
 * matched to entries by comparing the component name with the entry id through findContainer and
 * findControl. Entries that match nothing get new components named after their id. The model is
 * shared state, so load or buildConfigFromContainer must fill it before configure has anything to
 * apply.
 */
package ijg.swing.floatingtoolbar.config;

import ijg.awt.DockableLayout;
import ijg.swing.ContainerConfigurator;
import ijg.swing.floatingtoolbar.FloatingToolbar;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.MenuElement;
import javax.swing.RootPaneContainer;

/**
 * Постоение конфигурации тулбаров
 */
public class ToolbarConfigurator implements ContainerConfigurator {

    /** Целевой объект */
    protected RootPaneContainer target;
    /** Имя конфигурируемого объекта */
    protected String            configName;
    /** Модель данных */
    protected List<MenuData>    model = new ArrayList<>(0);

    /**
     * The preferences path is relative to the user root, so a name of "main" stores under
     * "main/toolbars".
     */
    public ToolbarConfigurator(RootPaneContainer target, String name) {
        this.target = target;
        configName = name + "/toolbars";
    }

    public void configure() {
        // With an empty model the window is left exactly as it is.
        if(model.size() > 0) {
          // Проверить доступные тулбары
          List toolbars = new ArrayList<>(0);
          Container contentPane = target.getContentPane();
          for(Component component : contentPane.getComponents()) {
            JComponent currComp = (JComponent) component;
            if(currComp instanceof JToolBar) {
              toolbars.add(currComp);
            }
          }

          // Проверить наличие меню
          List menus = new ArrayList<JMenu>(0);
          JMenuBar menuBar = target.getRootPane().getJMenuBar();
          if(menuBar != null) {
            gatherMenus(menuBar, menus);
            // When the model holds menu entries, the menu bar is emptied after its menus are
            // collected, and only the menus that configMenu adds back reappear, in model order.
            boolean hasMenus = false;
            for(MenuData data : model) {
              // Any entry that is not a ToolbarData counts as a menu entry, so one such entry is
              // enough to clear the bar.
              hasMenus |= !(data instanceof ToolbarData);
            }
            if(hasMenus) {
              menuBar.removeAll();
            }
          }

          // Entries are applied in model order, and each toolbar is removed and added again, so
          // the final order of toolbars in the content pane follows the model.
          for(MenuData data : model) {
            if(data instanceof ToolbarData) {
              configToolbar(toolbars, (ToolbarData)data, contentPane);
            }
            else {
              configMenu(menus, data, menuBar);
            }
          }
        }
    }

    /**
     * Поиск меню в предке
     *
     * @param parent - предок
     * @param menus  - список меню
     */
    protected static void gatherMenus(MenuElement parent, List menus) {
      // Depth-first: a JMenu is added before its descendants. A JPopupMenu is not added but is
      // descended into, because a JMenu's sub-element is its popup, and that is how nested
      // submenus are reached.
      if(parent != null) {
        for (MenuElement element : parent.getSubElements()) {
          if (element instanceof JMenu) {
            menus.add(element);
            gatherMenus(element, menus);
          }
          else if (element instanceof JPopupMenu) {
            gatherMenus(element, menus);
          }
        }
      }
    }

    public void load() {
        try {
            // The model is cleared only when the node exists; otherwise whatever the model already
            // holds, such as a build from the container, is kept.
            if(Preferences.userRoot().nodeExists(configName)) {
                model.clear();

                ControlDataSorter controlDataSorter = new ControlDataSorter();
                Preferences root = Preferences.userRoot().node(configName);
                // Toolbars are read in whatever order childrenNames returns; their final order
                // comes from the index sort at the end.
                for(String toolbarName : root.childrenNames()) {
                    Preferences toolbarNode = root.node(toolbarName);
                    ToolbarData toolbarData = new ToolbarData();
                    toolbarData.setId(toolbarNode.get("id", ""));
                    toolbarData.setName(toolbarNode.get("name", ""));
                    toolbarData.setPlace(toolbarNode.get("place", "North"));
                    toolbarData.setIndex(toolbarNode.getInt("index", 0));
                    toolbarData.setVisible(toolbarNode.getBoolean("visible", true));
                    toolbarData.setLocked(toolbarNode.getBoolean("locked", false));

                    // Control nodes are named like "control_3" and are sorted by the number after
                    // '_', so "control_10" follows "control_2" instead of preceding it as plain
                    // string order would.
                    String controlNames[] = toolbarNode.childrenNames();
                    try {
                      Arrays.sort(controlNames, controlDataSorter);
                      for(String controlName : controlNames) {
                        Preferences controlNode = toolbarNode.node(controlName);
                        // Every loaded control is created as Type.Button, whatever type it had
                        // when stored.
                        ControlData controlData = new ControlData(controlNode.get("id", ""), ControlData.Type.Button);
                        controlData.setName(controlNode.get("name", ""));
                        controlData.setDescription(controlNode.get("description", ""));
                        controlData.setTooltip(controlNode.get("tooltip", ""));
                        controlData.setImagePath(controlNode.get("image", ""));
                        controlData.setVisible(controlNode.getBoolean("visible", true));
                        controlData.setCheckable(controlNode.getBoolean("checkable", true));
                        controlData.setText(controlNode.get("text", ""));
                        toolbarData.getControls().add(controlData);
                      }
                      model.add(toolbarData);
                    }
                    catch(NumberFormatException _nfe) {
                      // A control node whose suffix is not numeric fails the sort before any
                      // control is read, so the whole toolbar node is deleted from preferences and
                      // the toolbar is left out of the model.
                      toolbarNode.removeNode();
                    }
                }
                // Collections.sort is stable, so toolbars with equal stored indices keep their
                // childrenNames order.
                Collections.sort(model, new ComparatorByIndex());
            }
          }
          catch (BackingStoreException e) {
            e.printStackTrace();
          }

    }

    public void buildConfigFromContainer() {
        // Проверить доступные тулбары
        Component[] components = target.getContentPane().getComponents();
        // Only direct children of the content pane are taken as toolbars.
        List toolbars = new ArrayList<>(0);
        for(Component component : components) {
            if (component instanceof JToolBar) {
                toolbars.add(component);
            }
        }
        // The model is cleared even when no toolbars are found, which leaves it empty.
        model.clear();
        DockableLayout layout = null;
        if(target.getContentPane().getLayout() instanceof DockableLayout) {
            layout = (DockableLayout) target.getContentPane().getLayout();
        }
        for (int i = 0; i < toolbars.size(); i++) {
            JToolBar toolBar = (JToolBar) toolbars.get(i);
            ToolbarData toolbarData = new ToolbarData();
            toolbarData.setId(toolBar.getName());
            toolbarData.setName(toolBar.getName());
            // Without a DockableLayout every toolbar is recorded as "North"; with one, the
            // layout's own constraint for that toolbar is stored.
            toolbarData.setPlace(layout == null ? "North" : layout.getConstraints(toolBar));
            // The index counts toolbars only, not all children: children [panel, toolbar A,
            // toolbar B] give A index 0 and B index 1.
            toolbarData.setIndex(i);
            toolbarData.setVisible(toolBar.isVisible());
            // Toolbars that are not FloatingToolbars keep the default lock flag of false.
            if (toolBar instanceof FloatingToolbar) {
                toolbarData.setLocked(((FloatingToolbar) toolBar).isLocked());
            }
            components = toolBar.getComponents();
            for (Component component : components) {
                // Every child, whatever its kind, becomes a Button control built from the
                // component itself.
                toolbarData.getControls().add(new ControlData(component, ControlData.Type.Button));
            }
            model.add(toolbarData);
        }
    }

    public void store() {
        try {
            Preferences root = Preferences.userRoot().node(configName);
            // Old children are removed first, so a smaller model leaves no leftovers: with three
            // toolbars stored and two in the model, "toolbar2" would otherwise remain and be
            // loaded again.
            for(String name : root.childrenNames()) {
                root.node(name).removeNode();
            }
            for(int i = 0; i < model.size(); i++) {
                ToolbarData data = (ToolbarData) model.get(i);
                // Toolbar nodes are named "toolbar" plus position and control nodes "control_"
                // plus position; the "_" suffix is what ControlDataSorter parses on load.
                Preferences tb = root.node("toolbar" + i);
                // A null toolbar id is not written, so load reads it back as "", and preferences
                // put throws on a null name.
                if (data.getId() != null) tb.put("id", data.getId());
                tb.put("name", data.getName());
                // The place is stored through toString, and a null place is written as "North",
                // the same default that load uses.
                tb.put("place", data.getPlace() == null ? "North" : data.getPlace().toString());
                tb.putInt("index", data.getIndex());
                tb.putBoolean("visible", data.isVisible());
                tb.putBoolean("locked", data.isLocked());

                for (int j = 0; j < data.getControls().size(); j++) {
                    ControlData controlData = (ControlData) data.getControls().get(j);
                    Preferences control = tb.node("control_" + j);
                    control.put("id", controlData.getId());
                    if (controlData.getName() != null) control.put("name", controlData.getName());
                    if (controlData.getImagePath() != null) control.put("image", controlData.getImagePath());
                    if (controlData.getTooltip() != null) control.put("tooltip", controlData.getTooltip());
                    if (controlData.getDescription() != null) control.put("description", controlData.getDescription());
                    if (controlData.getText() != null) control.put("text", controlData.getText());
                    control.putBoolean("visible", controlData.isVisible());
                    control.putBoolean("checkable", controlData.isCheckable());
                }
            }
            // One flush at the end persists the whole rewritten subtree.
            root.flush();
        }
        catch (BackingStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the stored preferences are removed; the root node itself and the in-memory model stay,
     * so a later store writes the model back.
     */
    public void resetModel() {
        Preferences root = Preferences.userRoot().node(configName);
        try {
            for(String name : root.childrenNames()) {
                root.node(name).removeNode();
            }
            root.flush();
        }
        catch (BackingStoreException e) {
            e.printStackTrace();
        }
     }

    /**
     * Конфигурирование меню со всеми котнролами
     *
     * @param config - конфигурация меню
     * @param container - контейнер, в который добавляем
     */
    protected JMenu configMenu(List menus, MenuData config, Container container) {
        // An existing menu is reused when its name equals the entry id; otherwise a new menu
        // titled with the entry name is created.
        JMenu menu = (JMenu) findContainer(menus, config);
        if(menu == null) {
            menu = new JMenu(config.getName());
        }

        // A hidden menu is not added back, and configure has already emptied the bar, so it
        // disappears from the bar.
        menu.setVisible(config.isVisible());
        if(config.isVisible()) {
            for (int i = 0; i < config.getControls().size(); i++) {
                configItem(menus, (ConfigEntity) config.getControls().get(i), menu);
            }
            container.add(menu);
        }
        return menu;
    }

    /**
     * Конфигурирование конкретного пункта меню
     *
     * @param config - конфигурационная запись
     * @param menu - меню-предок
     */
    protected Component configItem(List menus, ConfigEntity config, JMenu menu) {
        // The lookup searches all collected menus recursively, so an item can be found under any
        // menu and moved into this one.
        Component menuItem = findControl(menus, config);
        if(menuItem == null) {
            // An entry with children becomes a submenu and is registered in the menus list, so
            // later lookups also search inside it.
            if(config.getControls().size() > 0) {
                menuItem = new JMenu(config.getName());
                menus.add(menuItem);
            }
            else {
              // Создать разделитель, чекбокс или обычный пункт
              if (config.getName().equals("--------------")) {
                menuItem = new JPopupMenu.Separator();
              }
              else if (((ControlData) config).isCheckable()) {
                menuItem = new JCheckBoxMenuItem(config.getName());
              }
              else {
                menuItem = new JMenuItem(config.getName());
              }
            }
            // New items take the entry id as their component name, so findControl matches them on
            // the next configure.
            menuItem.setName(config.getId());
        }
        menuItem.setVisible(config.isVisible());
        if(config.isVisible()) {
            // Adding a found item moves it out of its former parent and appends it here, so items
            // end up in configuration order.
            menu.add(menuItem);
            if(menuItem instanceof JMenu) {
                // All current children of a reused submenu are hidden first; only those named by
                // the configuration are made visible again, so any other items stay hidden.
                for (Component comp : ((JMenu) menuItem).getMenuComponents()) {
                    comp.setVisible(false);
                }
                for (int i = 0; i < config.getControls().size(); i++) {
                    configItem(menus, (ConfigEntity) config.getControls().get(i), (JMenu) menuItem);
                }
            }
        }
        return menuItem;
    }

    /**
     * Конфигурирование тулбара со всеми котнролами
     *
     * @param config - конфигурация тулбара
     * @param container - контейнер, в который добавляем
     */
    protected void configToolbar(List toolbars, ToolbarData config, Container container) {
        JToolBar toolBar = null;
        // The toolbar is matched by id against the top-level toolbars collected by configure.
        toolBar = (JToolBar) findContainer(toolbars, config);
        if(toolBar == null) {
            toolBar = new FloatingToolbar(config.getName());
            toolBar.setRollover(true);
            toolbars.add(toolBar);
        }
        else {
            // An existing toolbar is detached so that the add at the end appends it in model
            // order.
            container.remove(toolBar);
        }
        // The buttons are configured before the orientation is set, so configButton sees the
        // orientation the toolbar had before this call. A new JToolBar starts horizontal.
        for(int i = 0;i < config.getControls().size();i++) {
            configButton(toolbars, (ControlData) config.getControls().get(i), toolBar);
        }
        toolBar.setVisible(config.isVisible());
        if(toolBar instanceof FloatingToolbar) {
            ((FloatingToolbar)toolBar).setLocked(config.isLocked());
        }

        // "North" and "South" give a horizontal toolbar; any other place, such as "West", gives a
        // vertical one.
        if (config.getPlace().equals("North") || config.getPlace().equals("South")) {
          toolBar.setOrientation(JToolBar.HORIZONTAL);
        }
        else {
          toolBar.setOrientation(JToolBar.VERTICAL);
        }

        // The whole ToolbarData is passed as the layout constraint, not just its place.
        container.add(toolBar, (Object) config);
    }

    /**
     * Конфигурация кнопки
     *
     * @param config - конфигурационная запись
     * @param toolbar - тулбар
     */
    protected JComponent configButton(List toolbars, ControlData config, JToolBar toolbar) {
        JComponent currComp = null;
        // The search covers every toolbar recursively, so a control can move from one toolbar to
        // another.
        currComp = (JComponent) findControl(toolbars, config);
        if(currComp == null) {
            // Item entries become menu items; every other type becomes a JButton.
            if(config.getType().equals(ControlData.Type.Item)) {
                currComp = new JMenuItem();
            }
            else {
              currComp = new JButton();
            }
            currComp.setName(config.getId());
        }

        currComp.setVisible(config.isVisible());

        // A control may carry an alternative component for each orientation in a client property.
        // When one is present, the original is detached and the alternative is used and given the
        // configured visibility. Newly created components carry no such property.
        if (toolbar.getOrientation() == JToolBar.VERTICAL) {
          JComponent substitution = (JComponent) currComp.getClientProperty("VerticalSubstitution");
          if (substitution != null) {
            currComp.getParent().remove(currComp);
            substitution.setVisible(config.isVisible());
            currComp = substitution;
          }
        }
        else {
          JComponent substitution = (JComponent) currComp.getClientProperty("HorizontalSubstitution");
          if (substitution != null) {
            currComp.getParent().remove(currComp);
            substitution.setVisible(config.isVisible());
            currComp = substitution;
          }
        }

        // Сначала обработать иконку
        assignIcon(config, currComp);

        // Затем обработать тултип
        assignTooltip(config, currComp);

        // Добавить TransferHandler для контролов тулбара, если использован соответствующий LayoutManager
        assignTransferHandler(currComp);

        // Управление основной кнопкой
        toolbar.add(currComp);
        // An "Arrow" client property names a companion component that is added right after the
        // control, with the same visibility.
        Component arrowButton = (Component) currComp.getClientProperty("Arrow");
        if(arrowButton != null) {
          arrowButton.setVisible(currComp.isVisible());
          toolbar.add(arrowButton);
        }

        return currComp;
    }

    /**
     * Добавить TransferHandler тулбара
     * @param control - слот
     */
    protected void assignTransferHandler(JComponent control) {
      // Transfer handling is attached only when the content pane uses a DockableLayout.
      if(target.getContentPane().getLayout() instanceof DockableLayout) {
        DockableLayout layout = (DockableLayout) target.getContentPane().getLayout();
        // The comparison stops the mouse listeners from being added again when configure runs more
        // than once on the same control.
        if(control.getTransferHandler() != layout.getTransferHandler()) {
          control.setTransferHandler(layout.getTransferHandler());
          control.addMouseListener(layout.getContentMouseHandler());
          control.addMouseMotionListener(layout.getContentMouseHandler());
        }
      }
    }

  /**
   * Установить иконку контрола
   *
   * @param config - конфигурационная запись
   * @param control - компонент
   * @return - true (если есть изменения), false если нет изменений
   */
    protected boolean assignIcon(ControlData config, JComponent control) {
        if(control instanceof AbstractButton) {
            AbstractButton comp = (AbstractButton) control;
            ImageIcon original = (ImageIcon) comp.getIcon();
            ImageIcon custom = (ImageIcon) config.getIcon();
            // Both icons null counts as the same; only one null counts as different; both set
            // compares the current icon's description with the configured image path.
            boolean isSame = original == null ? custom == null : custom != null && original.getDescription().equals(config.getImagePath());
            if(!isSame) {
                // A button driven by an Action gets its icon through the action's SMALL_ICON, so
                // the action and the button stay in step.
                if(comp.getAction() == null) {
                    comp.setIcon(custom);
                }
                else {
                    comp.getAction().putValue(Action.SMALL_ICON, custom);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Установить тултип
     *
     * @param config - конфигурационная запись
     * @param control - контрол в тулбаре
     */
    protected void assignTooltip(ControlData config, JComponent control) {
      if(control instanceof AbstractButton) {
        AbstractButton button = (AbstractButton) control;
        // Like icons, tooltips on action-driven buttons go through the action's SHORT_DESCRIPTION.
        if(button.getAction() == null) {
          button.setToolTipText(config.getTooltip());
        }
        else {
          button.getAction().putValue(Action.SHORT_DESCRIPTION, config.getTooltip());
        }
      }
      else {
        control.setToolTipText(config.getTooltip());
      }
    }

  /**
   * Поиск конкретного пункта мена
   *
   * @param components - список компонентов
   * @param data - запись с данными о контроле
   * @return - найденный компонент
   */
    protected static Component findControl(List<Container> components, ConfigEntity data) {
      // The first match wins. Each listed container is checked by its own name, then through its
      // menu components if it is a JMenu, or through its child components otherwise, recursing
      // depth-first into nested containers.
      Component result = null;
      for(Container container : components) {
        if(container.getName() != null && container.getName().equals(data.getId())) {
          result = container;
          break;
        }
        if(container instanceof JMenu) {
          for(Component comp : ((JMenu)container).getMenuComponents()) {
            if(comp.getName() != null && comp.getName().equals(data.getId())) {
              result = comp;
              break;
            }
            // A JMenu is a JMenuItem whose sub-element is its popup, so this recursion reaches
            // submenus; a plain item has no sub-elements and is skipped.
            if(comp instanceof JMenuItem && ((MenuElement)comp).getSubElements().length > 0) {
              Component res = findControl(Arrays.asList((Container) comp), data);
              if(res != null) {
                result = res;
                break;
              }
            }
          }
          if(result != null) {
            break;
          }
        }
        else {
          for(Component comp : container.getComponents()) {
            if(comp.getName() != null && comp.getName().equals(data.getId())) {
              result = comp;
              break;
            }
            if(comp instanceof Container && ((Container)comp).getComponentCount() > 0) {
              Component res = findControl(Arrays.asList((Container) comp), data);
              if(res != null) {
                result = res;
                break;
              }
            }
            if(result != null) {
              break;
            }
          }
        }
     }
     return result;
    }

    /**
     * Найти тулбар в списке
     * @param components - список тулбаров
     * @param data - описание данных
     * @return - найденный объект или null
     */
    protected static Component findContainer(List<Component> components, MenuData data) {
        // Only the listed components themselves are compared, with no recursion, and the first
        // whose name equals the id is returned.
        if(data != null) {
            for (Component comp : components) {
                if (data.getId().equals(comp.getName())) {
                    return comp;
                }
            }
        }
        return null;
    }

    /**
     * Компаратор для сортировки тулбаров по индексу
     */
    public static class ComparatorByIndex implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            int index1 = 0;
            int index2 = 0;

            // An entry that is not a ToolbarData sorts as index 0, so menu entries fall among
            // toolbars indexed 0.
            if(o1 instanceof ToolbarData) index1 = ((MenuData)o1).getIndex();
            if(o2 instanceof ToolbarData) index2 = ((MenuData)o2).getIndex();

            if(index1 == index2) return 0;
            if(index1 < index2) return -1;
            return 1;
        }
    }

    /**
     * Компаратор имён узлов контролов по числовому суффиксу после '_'
     */
    public static class ControlDataSorter implements Comparator {

      @Override
      public int compare(Object o1, Object o2) {
        int index1 = 0;
        int index2 = 0;

        if(o1 instanceof String) {
          String name = (String) o1;
          // The name is parsed after the first '_'. A name without '_' is parsed whole, because
          // indexOf gives -1: "7" gives 7. A name that is not a number throws
          // NumberFormatException, which load handles by dropping the toolbar.
          index1 = Integer.parseInt(name.substring(name.indexOf('_') + 1));
        }
        if(o2 instanceof String) {
          String name = (String) o2;
          index2 = Integer.parseInt(name.substring(name.indexOf('_') + 1));
        }

        if(index1 == index2) return 0;
        if(index1 < index2) return -1;
        return 1;
      }
    }

}
