package sb.editor.comp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.View;

import org.junit.Rule;
import org.junit.Test;

import sb.MakerRule;
import sb.biz.UserManager;
import sb.model.BookMetadata;
import sb.model.Booklet;
import sb.model.BookletType;
import sb.model.GraphicsThingy;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.PageType;
import sb.model.Selnovik;
import sb.model.TextThingy;
import sb.ui.Ruler;
import sb.ui.editor.ActionsManager;
import sb.ui.editor.Editor;
import sb.ui.surface.MotifDecoration;
import sb.ui.surface.Surface;
import sb.ui.surface.action.AddGraphicsCommand;
import sb.ui.surface.action.AddImageCommand;
import sb.ui.surface.action.AddMediaCommand;
import sb.ui.surface.action.AddTextCommand;
import sb.ui.text.view.LinkedBlockView;
import sb.ui.textbox.Textbox;
import sb.util.FloatDimension;

/**
 * A text box, a rectangle and a picture put on a book page through the editor's add commands;
 * typing into linked text boxes; the ruler, the page motif and the security actions.
 */
public class SurfaceCommandsTest {

	@Rule
	public MakerRule maker = new MakerRule("TESTCODE");

	@Test
	public void typedTextAndBoxesLandInTheModel() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				check();
			}
		});
	}

	private void check() {
		Editor editor = new Editor();
		Surface surface = newPage(editor);
		Page page = surface.getPage();

		Textbox textbox = (Textbox) click(new AddTextCommand(editor, surface, new Point(20, 30)).execute());
		PageItemComponent rectangle = click(new AddGraphicsCommand(editor, surface, new Point(150, 40), 8).execute());
		ImageBox picture = (ImageBox) click(new AddImageCommand(editor, surface, new Point(60, 200)).execute());
		picture.getImageThingy().setData(ImageBox.imageToBytes(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)));

		// typed as the text pane's key map types each key
		JComponent pane = textbox.getTextPane();
		Action typed = pane.getActionMap().get(DefaultEditorKit.defaultKeyTypedAction);
		for (char c : "Hello page".toCharArray()) {
			typed.actionPerformed(new ActionEvent(pane, ActionEvent.ACTION_PERFORMED, String.valueOf(c)));
		}
		editor.setActiveTextbox(textbox);
		editor.getTextEditsManager().updateContext(false);
		editor.getTextEditsManager().acceptChanges();

		TextThingy text = null;
		for (PageItem item : page.getThingies()) {
			if (item instanceof TextThingy) {
				text = (TextThingy) item;
			}
		}
		assertEquals(textbox.getTextThingy(), text);
		assertTrue(text.getDataAsString(), text.getDataAsString().contains("Hello page"));
		assertTrue(page.getThingies().contains(rectangle.getPageItem()));
		assertTrue(((GraphicsThingy) rectangle.getPageItem()).isRectangle());
		// a new rectangle and oval show their black outline before any line style is set
		PageItemComponent oval = click(new AddGraphicsCommand(editor, surface, new Point(150, 200), GraphicsThingy.OVAL).execute());
		for (PageItemComponent shape : new PageItemComponent[] { rectangle, oval }) {
			BufferedImage image = paint((Component) shape);
			int left = image.getRGB(0, shape.getHeight() / 2);
			assertTrue(Integer.toHexString(left), left >>> 24 > 0xC0 && (left & 0xFFFFFF) == 0);
		}
		assertTrue(page.getThingies().contains(picture.getImageThingy()));
		assertTrue(!picture.isEmpty());

		// a text box selected for typing in enables the font and paragraph dialogs
		editor.getSelectionModel().select(text, page, true);
		editor.getSelectionProcessor().processSelectionChange();
		assertTrue(editor.getActionManager().getOpenFontDialogAction().isEnabled());

		// a line's outline is the line itself, so rubber banding can size it
		PageItemComponent line = click(new AddGraphicsCommand(editor, surface, new Point(40, 300), GraphicsThingy.LINE).execute());
		Rectangle bounds = ((Component) line).getBounds();
		Line2D outline = (Line2D) line.getOutline();
		assertEquals(bounds.getLocation(), outline.getP1());
		assertEquals(new Point(bounds.x + bounds.width, bounds.y + bounds.height), outline.getP2());

		// a box with text of its own does not become the next box of a chain
		Textbox empty = (Textbox) click(new AddTextCommand(editor, surface, new Point(20, 400)).execute());
		textbox.link(empty);
		assertEquals(null, empty.getTextThingy().getLinkChild());

		// the rubber band never sizes a media box, so a new one starts at its default size
		PageItemComponent audio = (PageItemComponent) new AddMediaCommand(editor, surface, new Point(200, 300), 1).execute();
		assertEquals(audio.getDefaultSize().width, audio.getPageItem().getWidth(), 0);

		for (PageItemComponent pic : new PageItemComponent[] { textbox, rectangle, picture }) {
			PageItem item = pic.getPageItem();
			float zoom = (float) surface.getZoomFactor();
			assertEquals(surface, pic.getSurface());
			assertEquals(new Rectangle(Ruler.inchToPixel(item.getX() * zoom), Ruler.inchToPixel(item.getY() * zoom),
					Ruler.inchToPixel(item.getWidth() * zoom), Ruler.inchToPixel(item.getHeight() * zoom)),
					((Component) pic).getBounds());
		}
	}

	/**
	 * Typing on past the first of two linked boxes of different widths: the keys keep going into
	 * the chain's pane, each box shows its own section at its own width, with either box active,
	 * and the text is kept whole.
	 */
	@Test
	public void typingRunsOnFromTheFirstLinkedBoxIntoTheNext() throws Exception {
		// wide and low, then narrow and tall
		final Textbox[] boxes = linkedBoxes(3, 2, 1.2f, 2);
		// more than the two boxes hold
		StringBuilder text = new StringBuilder();
		for (int i = 10; i < 70; i++) {
			text.append('w').append(i).append(' ');
		}
		type(text.toString());
		// the box typed on in shows its section from its own left edge
		SwingUtilities.invokeAndWait(() -> assertEquals(0, boxes[1].getScroll().getViewport().getViewPosition().x));
		// a click on the empty page takes the focus from the text
		CountDownLatch lost = new CountDownLatch(1);
		SwingUtilities.invokeAndWait(() -> {
			boxes[1].getTextPane().addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent e) {
					lost.countDown();
				}
			});
			KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
		});
		lost.await(5, TimeUnit.SECONDS);
		SwingUtilities.invokeAndWait(() -> {
			Textbox second = boxes[1];
			JViewport viewport = second.getScroll().getViewport();
			assertEquals(second.getTextPane(), viewport.getView());
			assertEquals(second.getSectionOffset(), viewport.getViewPosition().y);
			assertEveryWordShown(boxes, text.toString());
			boxes[0].editorClicked(new MouseEvent(boxes[0], MouseEvent.MOUSE_CLICKED, 0, 0, 2, 2, 1, false));
			assertEveryWordShown(boxes, text.toString());
			second.saveTextToThingy();
			assertTrue(boxes[0].getTextThingy().getDataAsString(),
					boxes[0].getTextThingy().getDataAsString().contains(text.toString().trim()));
			((Editor) SwingUtilities.getWindowAncestor(second)).dispose();
		});
	}

	/**
	 * A narrow box linked to a second: once the caret has run on into the second box, that box
	 * shows its own section, not the first box's last line.
	 */
	@Test
	public void theBoxTheCaretRunsOnIntoShowsItsOwnSection() throws Exception {
		final Textbox[] boxes = linkedBoxes(1, 3, 2.5f, 0.8f);
		String text = "One two three four five six seven eight nine ten";
		for (int i = 0; !boxes[1].isActive(); i++) {
			type(text.substring(i, i + 1));
		}
		SwingUtilities.invokeAndWait(() -> {
			assertEquals(boxes[1].getSectionOffset(), boxes[1].getScroll().getViewport().getViewPosition().y);
			((Editor) SwingUtilities.getWindowAncestor(boxes[1])).dispose();
		});
	}

	@Test
	public void movingAnItemWithTheBleedShownKeepsItsPlaceOnThePage() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			Editor editor = new Editor();
			// View > Show Bleed
			editor.setShowBleed(true);
			Surface surface = newPage(editor);
			GraphicsThingy box = new GraphicsThingy("G1");
			box.setX(1f);
			box.setY(2f);
			box.setWidth(1f);
			box.setHeight(1f);
			surface.getPage().addThingy(box);
			editor.getRenderer().renderPage(surface.getPage(), surface);
			PageItemComponent comp = surface.getPageItemComponent(box);
			// dropped back where it is shown
			comp.setPosition(((Component) comp).getX(), ((Component) comp).getY());
			float pixel = Ruler.pixelToInch(1) / (float) surface.getZoomFactor();
			assertEquals(1f, box.getX(), pixel);
			assertEquals(2f, box.getY(), pixel);
			editor.dispose();
		});
	}

	@Test
	public void aRulerShownAgainDrawsTheTicksOfTheZoomSetWhileItWasHidden() {
		JPanel parent = new JPanel();
		Ruler shown = ruler(parent, 1);
		parent.setVisible(false);
		shown.setZoomFactor(2);
		parent.setVisible(true);
		BufferedImage expected = paint(ruler(new JPanel(), 2));
		BufferedImage actual = paint(shown);
		for (int x = 0; x < expected.getWidth(); x++)
			for (int y = 0; y < expected.getHeight(); y++)
				assertEquals("pixel " + x + "," + y, expected.getRGB(x, y), actual.getRGB(x, y));
	}

	private static Ruler ruler(JPanel parent, double zoom) {
		Ruler ruler = new Ruler(false, false);
		parent.add(ruler);
		ruler.setBounds(0, 0, 400, Ruler.SIZE);
		ruler.setEnds(0, 400, 0);
		ruler.setZoomFactor(zoom);
		return ruler;
	}

	private static BufferedImage paint(Component component) {
		BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.getGraphics();
		component.paint(g);
		g.dispose();
		return image;
	}

	@Test(timeout = 20000)
	public void aMotifWithoutPicturesPaintsPlain() {
		// a book's motif that this copy has no pictures for
		MotifDecoration.setMotifName("navy");
		try {
			MotifDecoration east = new MotifDecoration(MotifDecoration.MOTIF_BOOK, MotifDecoration.EAST);
			east.setSize(30, 200);
			assertEquals(0xffffffff, paint(east).getRGB(10, 100));
		} finally {
			MotifDecoration.setMotifName(null);
		}
	}

	@Test
	public void eachSecurityActionIsFoundUnderItsOwnId() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			ActionsManager actions = new Editor().getActionManager();
			assertEquals(actions.getSecurityMustUse(), actions.getAction("mit.RightClickMenu.SecurityMustUse"));
			assertEquals(actions.getSecurityCannotUse(), actions.getAction("mit.RightClickMenu.SecurityCannotUse"));
			assertEquals("Public", actions.getSecurityPublic().getValue(Action.NAME));
		});
	}

	/**
	 * Two boxes, the second linked to the first, clicked into the first; the first is as many lines
	 * high as given, so its last line ends just where its section ends.
	 */
	private static Textbox[] linkedBoxes(float w0, int lines, float w1, float h1) throws Exception {
		final Textbox[] boxes = new Textbox[2];
		SwingUtilities.invokeAndWait(() -> {
			Editor editor = new Editor();
			editor.displayEditor();
			Surface surface = newPage(editor);
			boxes[0] = textbox(editor, surface, 30, w0, 1);
			boxes[1] = textbox(editor, surface, 200, w1, h1);
			boxes[1].link(boxes[0]);
			boxes[0].editorClicked(new MouseEvent(boxes[0], MouseEvent.MOUSE_CLICKED, 0, 0, 2, 2, 1, false));
		});
		// the click's focus request is granted once the window has the focus
		for (int i = 0; i < 50 && !boxes[0].getTextPane().isFocusOwner(); i++) {
			Thread.sleep(100);
		}
		SwingUtilities.invokeAndWait(() -> {
			ChainEditorPane pane = boxes[0].getChain().getEditorPane();
			// the empty text's paragraph is one line high; a section is the box's height in points less 8
			View line = pane.getUI().getRootView(pane).getView(0).getView(0);
			boxes[0].getPageItem().setHeight((lines * line.getPreferredSpan(View.Y_AXIS) + 8) / 72);
			boxes[0].setBounds(boxes[0].getX(), boxes[0].getY(), boxes[0].getWidth(), boxes[0].getHeight());
			boxes[0].getChain().init();
		});
		return boxes;
	}

	/** Each key goes where the keyboard focus is, as the user's typing does. */
	private static void type(String text) throws Exception {
		for (char c : text.toCharArray()) {
			SwingUtilities.invokeAndWait(() -> {
				Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
				owner.dispatchEvent(new KeyEvent(owner, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
			});
		}
		// the caret's own scrolling, queued after each key, has run
		SwingUtilities.invokeAndWait(() -> { });
	}

	/**
	 * Every word of the chain's text is painted in the box whose section holds it; only what
	 * overflows the last box may stay hidden.
	 */
	private static void assertEveryWordShown(Textbox[] boxes, String text) {
		ChainEditorPane pane = boxes[0].getChain().getEditorPane();
		LinkedBlockView view = (LinkedBlockView) pane.getUI().getRootView(pane).getView(0);
		BufferedImage[] images = new BufferedImage[boxes.length];
		for (int i = 0; i < boxes.length; i++) {
			images[i] = paint(boxes[i]);
		}
		for (int pos = 0; pos < text.length(); pos += 4) {
			Rectangle word;
			try {
				word = pane.modelToView2D(pos).getBounds().union(pane.modelToView2D(pos + 3).getBounds());
			} catch (BadLocationException e) {
				throw new AssertionError(e);
			}
			int order = view.getOrder((int) ((word.y + word.height / 2) / view.getZoom()));
			Textbox box = boxes[order];
			Rectangle inner = box.getBorder().getInnerRectangle();
			word.translate(inner.x, inner.y - box.getSectionOffset());
			if (order == boxes.length - 1 && word.y + word.height > inner.y + inner.height) {
				break;
			}
			boolean inked = false;
			for (int x = word.x; x < word.x + word.width && x < images[order].getWidth(); x++) {
				for (int y = Math.max(0, word.y); y < word.y + word.height && y < images[order].getHeight(); y++) {
					inked |= images[order].getRGB(x, y) >>> 24 > 0x80;
				}
			}
			assertTrue(text.substring(pos, pos + 3) + " in box " + order, inked);
		}
	}

	/** A text box of the given size in inches, drawn with the text tool. */
	private static Textbox textbox(Editor editor, Surface surface, int y, float width, float height) {
		Textbox box = (Textbox) new AddTextCommand(editor, surface, new Point(20, y)).execute();
		box.getPageItem().setWidth(width);
		box.getPageItem().setHeight(height);
		box.setBounds(box.getX(), box.getY(), box.getWidth(), box.getHeight());
		return box;
	}

	/** A page of the user's own book, shown on the editor's right page surface. */
	private static Surface newPage(Editor editor) {
		Selnovik book = new Selnovik(new BookMetadata("B1"));
		// the user's own book, as BookCreator makes it
		book.getBookMetadata().setOwner(UserManager.getActiveUser());
		book.getBookMetadata().setPrimeBookMetadata(book.getBookMetadata());
		Booklet content = new Booklet(book, BookletType.BOOK);
		Page page = new Page("P1", PageType.CONTENT_PAGE, 1);
		content.addPage(page);
		book.setContent(content);
		Surface surface = editor.getSurfaceManager().getEastBookPageSurface();
		editor.getRenderer().renderPage(page, surface);
		return surface;
	}

	/**
	 * Gives the added component its default size, as a plain click with an insert tool does.
	 */
	private static PageItemComponent click(Object added) {
		PageItemComponent pic = (PageItemComponent) added;
		FloatDimension size = pic.getDefaultSize();
		pic.getPageItem().setWidth(size.width);
		pic.getPageItem().setHeight(size.height);
		((Component) pic).setBounds(pic.getX(), pic.getY(), pic.getWidth(), pic.getHeight());
		return pic;
	}
}
