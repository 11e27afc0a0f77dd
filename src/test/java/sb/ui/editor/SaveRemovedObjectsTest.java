/*
 * Each test builds a fresh booklet through newBook, opens it in a new Editor and drives the
 * editor's actions, dialogs and surface key bindings inside SwingUtilities.invokeAndWait, so all
 * Swing work runs on the event thread. Afterwards the tests check the model objects directly, or
 * reload the book through DaoManager to see what was stored. The MakerRule supplies the user that
 * newBook gives the layout to. After every test, settle drains the event queue, because the editor
 * may still have work queued when a test ends.
 */
package sb.ui.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import sb.MakerRule;
import sb.biz.BookCreator;
import sb.dao.DaoManager;
import sb.model.GraphicsThingy;
import sb.model.GroupThingy;
import sb.model.Idea;
import sb.model.Layout;
import sb.model.Page;
import sb.model.Selnovik;
import sb.model.SelnovikUser;
import sb.model.TextThingy;
import sb.model.Thingy;
import sb.ui.IdeaPropertiesDialog;
import sb.ui.surface.Surface;
import sb.util.IdGen;

/**
 * A saved page with a text box and two rectangles: the box deleted and the rectangles grouped
 * through the editor's actions, saved and loaded again; items nudged with the arrow keys, and an
 * idea's properties changed, undone and redone.
 */
public class SaveRemovedObjectsTest {

    /**
     * The rule's user is the owner newBook passes to BookCreator, so each test works on a book of
     * that user.
     */
    @Rule
    public MakerRule maker = new MakerRule("TESTCODE");

    @After
    public void settle() throws Exception {
        // the editor's queued work checks the user's key, so it runs out while the key is still set
        EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
        // An empty invokeAndWait returns only once every event queued before it has run, and those
        // events can post more, so the loop repeats until peekEvent finds the queue empty.
        do {
            SwingUtilities.invokeAndWait(() -> { });
        } while (queue.peekEvent() != null);
    }

    @Test
    public void deletedAndGroupedObjectsAreSavedAsLeft() throws Exception {
        final Selnovik book = newBook();
        final Page page = book.getContent().getContentTypePage(1);
        final TextThingy alpha = new TextThingy(IdGen.thingy());
        alpha.setData("Alpha apple one");
        final TextThingy beta = new TextThingy(IdGen.thingy());
        final GraphicsThingy r1 = new GraphicsThingy(IdGen.thingy());
        final GraphicsThingy r2 = new GraphicsThingy(IdGen.thingy());
        r2.setX(2f);
        alpha.setY(2f);
        // All four items are 1 by 1 and are added before the editor opens the book, so the first
        // save stores all four.
        for (Thingy thingy : new Thingy[] { alpha, beta, r1, r2 }) {
            thingy.setWidth(1f);
            thingy.setHeight(1f);
            page.addThingy(thingy);
        }
        final Editor editor = new Editor();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                editor.openBook(book);
                // Saving now stores the page with all four items, so the later save has to record
                // a deletion and a new group on an already stored page.
                new EditorSaveBookTask(editor, book).doWork();
                Surface surface = editor.getPagesHandler().turn(page);

                ActionEvent event = new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, "");
                // Delete, undo, redo leaves beta deleted, and the assertion checks that the
                // surface also dropped its component after the redo.
                editor.getSelectionModel().select(beta, page);
                editor.getActionManager().getDeleteSelected().actionPerformed(event);
                editor.getActionManager().getUndo().actionPerformed(event);
                editor.getActionManager().getRedo().actionPerformed(event);
                assertNull(surface.getPageItemComponent(beta));

                editor.getSelectionModel().select(r1, page);
                // The final check expects both rectangles in one group, so this second select has
                // to add to the selection and not replace it.
                editor.getSelectionModel().select(r2, page);
                editor.getActionManager().getGroup().actionPerformed(event);
                new EditorSaveBookTask(editor, book).doWork();
                // File > Close writes the boxes' text back before it asks to save
                editor.saveText();
                assertFalse(book.isDirty());
            }
        });
        DaoManager.startTransaction();
        Selnovik reopened = DaoManager.getBookDao().findByBookCodeInitialized(book.getBookCode());
        DaoManager.commitTransaction();
        Page saved = reopened.getContent().getContentTypePage(1);
        // Four items, minus the deleted beta, with r1 and r2 merged into one group, leaves 2
        // top-level items: alpha and the group.
        assertEquals(2, saved.getThingies().size());
        // This relies on the reloaded copy of alpha being equal to the in-memory alpha, so that
        // the group is the only item left.
        saved.getThingies().remove(alpha);
        GroupThingy group = (GroupThingy) saved.getThingies().iterator().next();
        assertEquals(2, group.getGroupMembers().size());
    }

    @Test
    public void closingTheSavePromptWithItsCloseButtonCancelsClosing() throws Exception {
        final Selnovik book = newBook();
        final Editor editor = new Editor();
        SwingUtilities.invokeAndWait(() -> editor.openBook(book));
        // The title change makes the book hold unsaved changes, so closing it asks whether to
        // save.
        SwingUtilities.invokeAndWait(() -> book.setTitle("Changed title"));
        // the prompt's window is closed with its close button
        EditorCloseBooksThread closing = new EditorCloseBooksThread(editor, book) {
            // The override returns CLOSED_OPTION in place of showing a dialog, as if the prompt's
            // window were closed.
            @Override
            int promptForSave(Selnovik selnovik) {
                return JOptionPane.CLOSED_OPTION;
            }
        };
        // run is called on the test thread, not started as a new thread, so it finishes before the
        // next line.
        closing.run();
        SwingUtilities.invokeAndWait(() -> { });
        // A closed prompt counts as Cancel, so the book stays open.
        assertEquals(JOptionPane.CANCEL_OPTION, closing.getUserChoice());
        assertTrue(editor.hasOpenBook(book.getBookCode()));
    }

    @Test
    public void arrowKeysSnapToTheGridAndStopAtThePageTop() throws Exception {
        final Selnovik book = newBook();
        final Page page = book.getContent().getContentTypePage(1);
        final GraphicsThingy box = new GraphicsThingy(IdGen.thingy());
        box.setX(1.04f);
        box.setY(2f);
        box.setWidth(1f);
        box.setHeight(1f);
        page.addThingy(box);
        final Idea idea = new Idea(IdGen.thingy());
        page.addIdea(idea);
        final Editor editor = new Editor();
        SwingUtilities.invokeAndWait(() -> {
            editor.openBook(book);
            JComponent surface = (JComponent) editor.getPagesHandler().turn(page);
            ActionEvent event = new ActionEvent(surface, ActionEvent.ACTION_PERFORMED, "");
            editor.getSelectionModel().select(box, page);
            // past the middle of a 1/16 inch cell: on to the next line, back to the one before
            surface.getActionMap().get("MoveRight").actionPerformed(event);
            assertEquals(1.0625f, box.getX(), 1e-4f);
            box.setX(1.18f);
            surface.getActionMap().get("MoveLeft").actionPerformed(event);
            assertEquals(1.125f, box.getX(), 1e-4f);

            // Deselecting first means only the idea moves.
            editor.getSelectionModel().deselectAll();
            editor.getSelectionModel().select(idea, page);
            surface.getActionMap().get("MoveUp").actionPerformed(event);
            assertEquals(0f, idea.getY(), 0f);
        });
    }

    @Test
    public void ideaPropertiesAreUndoneAndRedone() throws Exception {
        final Selnovik book = newBook();
        final Page page = book.getContent().getContentTypePage(1);
        final Idea idea = new Idea(IdGen.thingy());
        idea.setName("Idea");
        idea.setShowInToc(true);
        page.addIdea(idea);
        final Editor editor = new Editor();
        SwingUtilities.invokeAndWait(() -> {
            editor.openBook(book);
            editor.getPagesHandler().turn(page);
            // The dialog edits the idea, its first text field gets the new name, and the default
            // button applies the change as one undoable edit.
            IdeaPropertiesDialog dialog = editor.getEditorDialogManager().getIdeaPropertiesDialog();
            dialog.setIdea(idea);
            textField(dialog.getContentPane()).setText("Plants");
            dialog.getRootPane().getDefaultButton().doClick();
            ActionEvent event = new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, "");
            editor.getActionManager().getUndo().actionPerformed(event);
            assertEquals("Idea", idea.getName());
            editor.getActionManager().getRedo().actionPerformed(event);
            assertEquals("Plants", idea.getName());
            // This checks that applying the dialog and redoing it leave the table-of-contents flag
            // set.
            assertTrue(idea.isShowInToc());
        });
    }

    /**
     * Searches depth first in component order and returns the first JTextField, or null if there
     * is none; the caller assumes the first one is the name field.
     */
    private static JTextField textField(Container container) {
        for (Component child : container.getComponents()) {
            JTextField found = child instanceof JTextField ? (JTextField) child
                    : child instanceof Container ? textField((Container) child) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    /** A new two-page booklet of the user's, made as File > New makes it. */
    private Selnovik newBook() throws Exception {
        DaoManager.startTransaction();
        // The standard layout is looked up in its own transaction, and the user is given it before
        // the book is created.
        Layout layout = DaoManager.getLayoutDao().getStandard("Booklet");
        DaoManager.commitTransaction();
        SelnovikUser user = maker.getUser();
        user.setLayout(layout);
        // The page count of 2 gives the booklet's two pages; the tests work on page 1, fetched
        // through getContentTypePage(1).
        return new BookCreator(user, "1.5").create(Locale.US, 2, null, layout);
    }
}
