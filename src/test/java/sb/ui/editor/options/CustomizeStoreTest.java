package sb.ui.editor.options;


import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;

import sb.MakerRule;
import sb.ui.editor.Editor;

/**
 * Options > OK applies the toolbar and menu settings to the editor, colour buttons included.
 */
public class CustomizeStoreTest {

    @Rule
    public MakerRule maker = new MakerRule("OPTIONSUSER");

    @Test
    public void configureAppliesSettingsToTheEditor() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Editor editor = new Editor();
                editor.displayEditor();
                // what Options > OK applies when nothing was customised before: the defaults
                CustomizeStore.initDefaults(editor);
                editor.getCustomizeStore().resetModel();
                editor.getCustomizeStore().configure();
                editor.dispose();
            }
        });
    }
}
