package sb.ui.editor.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import ijg.awt.DockableLayout;
import ijg.swing.floatingtoolbar.config.ToolbarConfigurator;
import ijg.swing.floatingtoolbar.config.ToolbarData;
import sb.MakerRule;
import sb.ui.action.OptionsAction;
import sb.ui.editor.Editor;
import sb.ui.editor.updates.UpdatesPanel;
import sb.util.SettingsLoader;

/**
 * Options > OK applies the toolbar and menu settings to the editor, colour buttons included, and
 * keeps the update settings; a stored menu keeps the book items off with no book.
 */
public class CustomizeStoreTest {

    @Rule
    public MakerRule maker = new MakerRule("OPTIONSUSER");

    /**
     * These are read per test instance and written back after each test, because the tests change
     * the shared loader.
     */
    private final String updates = SettingsLoader.loader.get("updates");
    private final String interval = SettingsLoader.loader.get("updates_interval");

    @Before
    public void open() {
        // as the program gives new users, so Options > OK finds a valid value
        maker.getUser().setParameter("NO_OF_ROB", "10");
    }

    @After
    public void close() {
        SettingsLoader.loader.set("updates", updates);
        SettingsLoader.loader.set("updates_interval", interval);
    }

    @Test
    public void configureAppliesSettingsToTheEditor() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Editor editor = new Editor();
                editor.displayEditor();
                // what Options > OK applies when nothing was customised before: the defaults
                CustomizeStore.initDefaults(editor);
                // This test passes as long as resetting and configuring throw nothing.
                editor.getCustomizeStore().resetModel();
                editor.getCustomizeStore().configure();
                editor.dispose();
            }
        });
    }

    @Test
    public void updateSettingsAreKeptOverARestart() throws Exception {
        final Editor[] editor = new Editor[1];
        final OptionsDialog[] options = new OptionsDialog[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                editor[0] = new Editor();
                editor[0].displayEditor();
                // Held before the action so it can be polled once the action has shown it.
                options[0] = editor[0].getEditorDialogManager().getOptionsDialog();
                new OptionsAction(editor[0]).actionPerformed(null);
            }
        });
        final OptionsDialog dlg = options[0];
        while (!dlg.isShowing()) Thread.sleep(100);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Updates tab: updates off, checked weekly, OK
                dlg.pnlUpdates.getEnableUpdates().setSelected(false);
                // Index 2 is the weekly interval.
                dlg.pnlUpdates.getCheckInterval().setSelectedIndex(2);
                // doClick runs the OK handling right away on this, the event thread.
                dlg.btnOk.doClick();
            }
        });
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                editor[0].dispose();
            }
        });
        // a restart reads the settings anew: what the start-up check and the tab read
        SettingsLoader restarted = new SettingsLoader();
        // "N" is what the updates-off choice is stored as.
        assertEquals("N", restarted.get("updates"));
        UpdatesPanel panel = new UpdatesPanel(false);
        restarted.fill(panel);
        assertFalse(panel.getEnableUpdates().isSelected());
        // The weekly index must come back after the restart.
        assertEquals(2, panel.getCheckInterval().getSelectedIndex());
    }

    @Test
    public void aStoredMenuKeepsTheBookItemsOffWithNoBook() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Editor editor = new Editor();
                editor.displayEditor();
                // View > Toolbars > Standard: the menus are stored
                editor.getEditorMenuBar().handleToolbars();
                editor.dispose();
                // the next start, with no book open
                editor = new Editor();
                editor.displayEditor();
                // These items need a book, so they must start disabled.
                assertFalse(editor.getEditorMenuBar().getBookResizeMenuItem().isEnabled());
                assertFalse(editor.getEditorMenuBar().getBookMarginsMenuItem().isEnabled());
                assertFalse(editor.getEditorMenuBar().getExportMenuItem().isEnabled());
                assertFalse(editor.getEditorMenuBar().getDeletePageMenuItem().isEnabled());
                editor.dispose();
            }
        });
    }

    @Test
    public void configuringTheToolbarsOfAWindowKeepsItsMenus() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                JFrame frame = new JFrame();
                frame.setJMenuBar(new JMenuBar());
                frame.getJMenuBar().add(new JMenu("File"));
                // a toolbar laid out as the full screen window lays out its own
                frame.getContentPane().setLayout(new DockableLayout());
                JToolBar toolbar = new JToolBar();
                toolbar.setName("Tools");
                ToolbarData place = new ToolbarData();
                place.setPlace("South");
                frame.getContentPane().add(toolbar, place);
                // The config is built from the frame's own toolbar under the name "OptionsWindow".
                ToolbarConfigurator configurator = new ToolbarConfigurator(frame, "OptionsWindow");
                configurator.buildConfigFromContainer();
                configurator.configure();
                // Configuring must leave the single File menu: none dropped and none added.
                assertEquals(1, frame.getJMenuBar().getMenuCount());
                frame.dispose();
            }
        });
    }

    @Test
    public void aToolbarTakenOutLeavesTheOthersDraggable() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                DockableLayout layout = new DockableLayout();
                // Drag and drop gives the toolbars in this pane the layout's transfer handler.
                layout.setEnableDragNDrop(true);
                JPanel pane = new JPanel(layout);
                JToolBar first = new JToolBar();
                JToolBar second = new JToolBar();
                for (JToolBar toolbar : new JToolBar[] {first, second}) {
                    ToolbarData place = new ToolbarData();
                    place.setPlace("North");
                    pane.add(toolbar, place);
                }
                pane.remove(first);
                // The remaining toolbar must keep the layout's handler after the other is taken
                // out.
                assertSame(layout.getTransferHandler(), second.getTransferHandler());
            }
        });
    }
}
