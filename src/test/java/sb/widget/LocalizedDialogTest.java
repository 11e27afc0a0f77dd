/*
 * Checks that the comment dialog and the widget helpers take their texts from the program's
 * resource bundle. STRINGS loads that bundle, so the expected texts are looked up by the same keys
 * as the code under test. Before the tests, activeUser points the database at a temporary
 * directory and activates an en-US user with an email address. The second test checks what a
 * missing key gives: the key itself as text, no mnemonic, no hot key or accelerator, and an icon
 * with no image.
 */
package sb.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import sb.biz.UserManager;
import sb.dialog.CommentFormDialog;
import sb.model.SelnovikUser;
import sb.util.LocaleManager;
import sb.util.bundle.LocaleBundle;

/**
 * Builds the comment dialog under a display and checks that its texts come from the bundle.
 */
public class LocalizedDialogTest {

	/**
	 * Initialised when the class loads, before activeUser runs, with whatever locale LocaleManager
	 * gives at that moment.
	 */
	private static final ResourceBundle STRINGS =
		ResourceBundle.getBundle(LocaleBundle.BUNDLE, LocaleManager.getLocale());

	@BeforeClass
	public static void activeUser() throws Exception {
		// Set before any database use, so the tests get an empty database.
		System.setProperty("selnovik.db.path",
				Files.createTempDirectory("selnovik-db").toString());
		SelnovikUser user = new SelnovikUser("TESTCODE");
		user.setLanguage("en");
		user.setCountry("US");
		user.setEmail("author@example.org");
		UserManager.setActiveUser(user);
	}

	@Test
	public void commentDialogShowsBundleTexts() throws Exception {
		final CommentFormDialog[] dialog = new CommentFormDialog[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// invokeAndWait returns only after the dialog is built on the event thread.
				dialog[0] = new CommentFormDialog((Frame) null);
			}
		});
		assertEquals(STRINGS.getString("sb.ui.CommentFormDialog.Title"), dialog[0].getTitle());
		List<String> texts = new ArrayList<String>();
		collectTexts(dialog[0].getContentPane(), texts);
		assertTrue(texts.toString(), texts.contains(STRINGS.getString("sb.ui.CommentFormDialog.Email")));
		assertTrue(texts.toString(), texts.contains(STRINGS.getString("sb.ui.CommentFormDialog.SendComment")));
		assertTrue(texts.toString(), texts.contains(STRINGS.getString("btn.Default.Cancel")));
		// The dialog is expected to fill in the email of the user made active in activeUser.
		assertEquals("author@example.org", dialog[0].getEmail());
		dialog[0].dispose();
	}

	@Test
	public void missingKeyGivesTheKeyAndNoExtras() {
		String key = "sb.no.such.Key";
		assertEquals(key, LocaleBundle.loadText(key));
		assertEquals(key, WidgetManager.getTextLabel(key).getText());
		// A mnemonic of 0 means the button has none.
		assertEquals(0, WidgetManager.getButton(key).getMnemonic());
		assertNull(LocaleBundle.getHotKey(key));
		assertNull(LocaleBundle.getAccelerator(key));
		assertNull(LocaleBundle.getImageIcon(key));
		// loadImageIcon still returns an icon here; ImageIcon reports a width of -1 when it holds
		// no image.
		assertEquals(-1, LocaleBundle.loadImageIcon(key).getIconWidth());
	}

	/**
	 * Walks the component tree depth first and adds the text of every label and button. Labels and
	 * buttons are Containers too, so their children are searched as well.
	 */
	private static void collectTexts(Container container, List<String> texts) {
		for (Component c : container.getComponents()) {
			if (c instanceof JLabel) {
				texts.add(((JLabel) c).getText());
			} else if (c instanceof AbstractButton) {
				texts.add(((AbstractButton) c).getText());
			}
			if (c instanceof Container) {
				collectTexts((Container) c, texts);
			}
		}
	}
}
