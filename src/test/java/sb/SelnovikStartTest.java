package sb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.ui.editor.Editor;
import sb.ui.login.LimitFrame;
import sb.util.InstancesHandler;
import sb.util.Platform;
import sb.util.bundle.LocaleBundle;

/**
 * A first start on an empty database folder: the limit window, then the editor as a reader.
 */
public class SelnovikStartTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void close() {
        hideAll();
        // Closed after each test, as between the two starts below, so no open database carries
        // over.
        DaoManager.close();
    }

    /** Hidden, not disposed: closing the editor would end the program. */
    private static void hideAll() {
        // a running copy's handler would make the next start hand over and exit
        InstancesHandler.interuptAllHandlers();
        for (Frame frame : Frame.getFrames()) {
            frame.setVisible(false);
        }
    }

    /**
     * Polls every 200 ms until a showing frame of the type appears, and returns null once the
     * timeout has passed. Hidden frames from an earlier start stay in Frame.getFrames(), so only
     * showing ones count.
     */
    private static <T> T find(Class<T> type, long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < end) {
            for (Frame frame : Frame.getFrames()) {
                if (type.isInstance(frame) && frame.isShowing()) return type.cast(frame);
            }
            Thread.sleep(200);
        }
        return null;
    }

    /**
     * Depth-first search for a showing button with exactly this text; null if there is none.
     */
    private static AbstractButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())
                    && child.isShowing()) {
                return (AbstractButton) child;
            }
            if (child instanceof Container) {
                AbstractButton b = button((Container) child, text);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** Starts the program and continues as a reader; returns the editor shown. */
    private static Editor startAsReader() throws Exception {
        // no running copy: its handler writes the port anew once it listens
        File port = new File(Platform.getApplicationDataDir(), "instance.port");
        port.delete();
        // main runs on its own thread so this one can wait for the limit window and click it
        // meanwhile.
        Thread start = new Thread(() -> Selnovik.main(new String[0]));
        start.start();
        LimitFrame limit = find(LimitFrame.class, 60000);
        assertNotNull("no limit window", limit);
        // the unregistered copy stays unregistered
        assertTrue(Selnovik.getRegInfo().isFirstTime());
        final AbstractButton reader = button(limit, LocaleBundle.getText("sb.ui.login.LimitDialog.ReaderButton"));
        assertNotNull("no reader button", reader);
        // Clicked on the event dispatch thread, as Swing requires; invokeAndWait returns once the
        // click's handlers have run.
        SwingUtilities.invokeAndWait(reader::doClick);
        Editor editor = find(Editor.class, 60000);
        // Bounded wait: a main that does not return within a minute does not hang the test.
        start.join(60000);
        // Waits up to 10 s (100 × 100 ms) for the handler to write the port file; the editor is
        // returned even if it never does.
        for (int i = 0; i < 100 && !port.exists(); i++) Thread.sleep(100);
        return editor;
    }

    @Test
    public void firstStartShowsTheLimitWindowThenTheEditorAndSoDoesTheNext() throws Exception {
        // A database folder that does not exist yet, so the first start finds it empty.
        System.setProperty("selnovik.db.path", new File(tmp.getRoot(), "data").getAbsolutePath());
        assertNotNull("no editor", startAsReader());
        assertTrue(Selnovik.isFirstTime());
        assertEquals(Selnovik.TRIAL_DAYS, Selnovik.getTrialDaysLeft());
        assertEquals("READERCODE", UserManager.getActiveUser().getUserCode());

        // exit and start again: the same reader comes back, the first run stays recorded
        hideAll();
        // Closed as at program exit, so the second start opens the stored database again.
        DaoManager.close();
        assertNotNull("no editor on the second start", startAsReader());
        assertFalse(Selnovik.isFirstTime());
        assertEquals("READERCODE", UserManager.getActiveUser().getUserCode());
    }
}
