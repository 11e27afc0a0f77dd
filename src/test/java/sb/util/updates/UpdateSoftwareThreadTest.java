/*
 * Runs software update checks against an UpdateServer that serves a folder holding
 * update.properties and a module zip. check runs an UpdateSoftwareThread with a module filter and
 * returns, in order, the events its listener received; last gives the type of the final event. One
 * test covers three cases in turn: a newer build whose filtered module is offered and downloaded,
 * a build that is already current, and no server. After each test the server is stopped and
 * downloaded files are wiped.
 */
package sb.util.updates;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sb.util.SelnovikConstants;
import sb.util.updates.UpdateEvent.EventType;
import standin.UpdateServer;

public class UpdateSoftwareThreadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private UpdateServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
        SoftwareUpdateManager.wipeDownloaded();
    }

    private List<UpdateEvent> check(String filter) {
        final List<UpdateEvent> events = new ArrayList<UpdateEvent>();
        UpdateSoftwareThread thread = new UpdateSoftwareThread(0);
        thread.setFilter(filter);
        thread.addListener(new UpdateListener() {
            public void updated(UpdateEvent evt) {
                events.add(evt);
            }
        });
        // run is called directly rather than start, so every event has arrived by the time check
        // returns.
        thread.run();
        return events;
    }

    private static EventType last(List<UpdateEvent> events) {
        return events.get(events.size() - 1).getType();
    }

    @Test
    public void newerBuildIsOfferedAndItsModulesDownloaded() throws Exception {
        File folder = tmp.newFolder("server");
        File zip = new File(folder, "lib-9999.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("lib/new.txt"));
        out.write("new build".getBytes("UTF-8"));
        out.close();
        // Each module line is name=file:size. The lib size is the zip's real length, read after
        // the stream was closed. help is listed, but the filter below does not ask for it.
        Files.write(new File(folder, "update.properties").toPath(), ("build=9999\nversion=2.0 (build 9999)\n"
                + "lib=lib-9999.zip:" + zip.length() + "\nhelp=help-9999.zip:10\n").getBytes("UTF-8"));
        server = new UpdateServer(folder);
        server.start(new URL(SelnovikConstants.SETTINGS.getString("url.updates")).getPort());

        // The filter asks for lib and fonts. fonts is not on the server and help is not asked for,
        // so only lib is expected.
        List<UpdateEvent> events = check("lib;fonts");
        UpdateEvent confirm = null;
        // Keeps the last CONFIRM event. If none came, confirm stays null and the next assertion
        // throws a NullPointerException.
        for (UpdateEvent evt : events) {
            if (evt.getType() == EventType.CONFIRM) confirm = evt;
        }
        // only the module the filter asks for is offered and fetched
        assertEquals("lib:" + zip.length(), confirm.getValue());
        assertEquals(EventType.COMPLETED, last(events));
        assertEquals("2.0 (build 9999)", events.get(events.size() - 1).getValue());
        // The downloaded copy in DIR_UPDATES must match the served zip byte for byte.
        assertArrayEquals(Files.readAllBytes(zip.toPath()),
                Files.readAllBytes(new File(SoftwareUpdateManager.DIR_UPDATES, "lib-9999.zip").toPath()));

        // the installed build is current: nothing is offered
        Files.write(new File(folder, "update.properties").toPath(), "build=1\nlib=lib-1.zip:5\n".getBytes("UTF-8"));
        // build=1 is expected to be no newer than the running build, so the check ends with
        // UP_TO_DATE.
        assertEquals(EventType.UP_TO_DATE, last(check(null)));

        // no server: the thread says so instead of failing
        server.stop();
        // Cleared so the After method does not stop the server a second time.
        server = null;
        assertEquals(EventType.NO_SERVER, last(check(null)));
    }
}
