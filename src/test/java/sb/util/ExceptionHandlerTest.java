/*
 * Starts a CommentServer on the port of the url.errors setting and sends an error report through
 * ExceptionHandler. It then checks the server's reply and the comments.log file the server writes
 * into the temporary folder. That log must hold the message, the exception line and a stack frame
 * from this test class.
 */
package sb.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.CommentServer;

public class ExceptionHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CommentServer server;

    @After
    public void close() {
        // server stays null if its constructor threw, so the check avoids a second failure.
        if (server != null) server.stop();
    }

    @Test
    public void errorReportArrivesWithItsTrace() throws Exception {
        server = new CommentServer(tmp.getRoot());
        // Uses the port of the configured URL so the report reaches this server. URL.getPort gives
        // -1 when the URL names no port.
        server.start(new URL(SelnovikConstants.SETTINGS.getString("url.errors")).getPort());

        String answer = ExceptionHandler.sendReport("Testing Error Reporter", new RuntimeException("broken page"));

        assertTrue(answer, answer.startsWith("Received"));
        String log = new String(Files.readAllBytes(new File(tmp.getRoot(), "comments.log").toPath()), "UTF-8");
        assertTrue(log, log.contains("message: Testing Error Reporter"));
        assertTrue(log, log.contains("java.lang.RuntimeException: broken page"));
        // The exception is created in this test, so its trace contains frames of this class.
        assertTrue(log, log.contains("at sb.util.ExceptionHandlerTest"));
    }
}
