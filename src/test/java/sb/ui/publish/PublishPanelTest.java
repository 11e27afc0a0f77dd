/*
 * Drives the publish panel's final step for a stored book while nothing answers at the publishing
 * address, then collects the texts of the labels the panel shows. The password prompt answer is
 * set beforehand through BookPublisherTest. The panel is built and finished on the event thread.
 * The test expects the failure text to appear and the Message_4 text not to.
 */
package sb.ui.publish;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sb.biz.publish.BookPublisherTest;
import sb.dao.DaoManager;
import sb.model.Selnovik;
import sb.ui.editor.Editor;
import sb.util.bundle.LocaleBundle;

public class PublishPanelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void close() {
        // Runs after each test, whether it passed or failed.
        DaoManager.close();
    }

    @Test
    public void publishWithNoServerEndsInTheError() throws Exception {
        // nothing listens at url.publish
        final Selnovik book = BookPublisherTest.storedBook(tmp.getRoot(), "No Server");
        final List<String> shown = new ArrayList<String>();
        BookPublisherTest.answerPasswordPrompt(true);
        SwingUtilities.invokeAndWait(() -> {
            JDialog owner = new JDialog();
            PublishPanel panel = new PublishPanel(new Editor(), owner);
            panel.setBook(book);
            // what Complete on the Ready page does
            panel.createFinalPane();
            // Only the panel's direct children are read, so labels inside nested containers are
            // not collected.
            for (Component c : panel.getComponents()) {
                if (c instanceof JLabel) shown.add(((JLabel) c).getText());
            }
            // Disposes the owner dialog so it does not outlive the test.
            owner.dispose();
        });
        assertTrue(shown.toString(), shown.contains(LocaleBundle.getText("sb.ui.publish.PublishListener.FailedToPublish")));
        assertTrue(!shown.contains(LocaleBundle.loadText("sb.ui.publish.PublishPanel.Message_4")));
    }
}
