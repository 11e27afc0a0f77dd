/*
 * Serves one layout insert script from a LayoutsServer on the port of url.layouts. It checks that
 * updateLayouts adds the Postcard layout to a fresh database in the temporary folder, and that
 * updateLayoutsFromFile afterwards still leaves the standard Booklet layout. standard looks a
 * layout up by label in its own committed transaction, and the first assertion expects null when
 * no layout has that label.
 */
package sb.util.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sb.dao.DaoManager;
import sb.model.Layout;
import sb.util.SelnovikConstants;
import standin.LayoutsServer;

public class LayoutsManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LayoutsServer server;

    @After
    public void close() {
        // server is null if the test failed before starting it.
        if (server != null) server.stop();
        DaoManager.close();
    }

    private static Layout standard(String label) {
        DaoManager.startTransaction();
        Layout layout = DaoManager.getLayoutDao().getStandard(label);
        DaoManager.commitTransaction();
        return layout;
    }

    @Test
    public void layoutsFromTheServerAreAddedAndTheStandardOnesKept() throws Exception {
        // Must be set before the first DaoManager call so the database is created in the temporary
        // folder.
        System.setProperty("selnovik.db.path", new File(tmp.getRoot(), "data").getAbsolutePath());
        File folder = tmp.newFolder("layouts");
        // The script inserts one layout labelled Postcard with width 4.0, which is the value
        // checked after updateLayouts.
        Files.write(new File(folder, "layouts.sql").toPath(), ("INSERT INTO layout (layout_id, book_size_label, type,"
                + " binding, width, height, metric, default_top_margin, default_left_margin, default_bottom_margin,"
                + " default_right_margin)\nVALUES (100, 'Postcard', 'STANDARD', 'SADDLE', 4.0, 6.0, FALSE, 0.25,"
                + " 0.25, 0.25, 0.25);\n").getBytes("UTF-8"));
        server = new LayoutsServer(folder);
        server.start(new URL(SelnovikConstants.SETTINGS.getString("url.layouts")).getPort());
        // Postcard must be absent before the update, so finding it afterwards shows it came from
        // the server.
        assertNull(standard("Postcard"));

        LayoutsManager.updateLayouts();
        assertEquals(4.0, standard("Postcard").getWidth(), 0.001);

        // the file refresh brings the program's own standard layouts back
        LayoutsManager.updateLayoutsFromFile();
        assertNotNull(standard("Booklet"));
    }
}
