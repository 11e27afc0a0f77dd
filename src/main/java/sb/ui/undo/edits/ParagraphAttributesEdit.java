/*
 * Undoable change of paragraph formatting in a textbox, held as two whole serialized texts, one
 * from before the change and one from after it. Undo and redo both go through applyProperties. It
 * turns to the text thingy's page, replaces the rendered textbox's document with a fresh one
 * filled from the stored text, saves that back to the thingy and reselects the affected
 * paragraphs. Linked and repeating text is then refreshed, and presentation names use the thingy's
 * name.
 */
package sb.ui.undo.edits;

import java.io.StringReader;
import java.text.MessageFormat;

import javax.swing.SwingUtilities;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.StyledDocument;

import sb.model.TextThingy;
import sb.ui.editor.Editor;
import sb.ui.textbox.Textbox;
import sb.ui.undo.TextEditsManager;
import sb.util.ExceptionHandler;
import sb.util.bundle.LocaleBundle;

public class ParagraphAttributesEdit extends SBAbstractEdit {

    // **************************************************************************
    // FIELDS
    // **************************************************************************

	protected final Editor editor;
    protected TextThingy content;
    protected String oldXMLContent;
    protected String newXMLContent;
    /**
     * offset and length span whole paragraphs, not the exact selection, so the reselection after
     * undo or redo covers every paragraph the change touched.
     */
    protected int offset;
    protected int length;

    // **************************************************************************
    // CONSTRUCTORS
    // **************************************************************************

    /**
     * @param newXMLContent new XML content.
     * @param oldXMLContent old XML content.
     */
    public ParagraphAttributesEdit(Editor editor,
                                    Textbox textBox,
                                    String newXMLContent,
                                    String oldXMLContent) {
		this.editor = editor;
		this.content = textBox.getTextThingy();
        this.oldXMLContent = oldXMLContent;
        this.newXMLContent = newXMLContent;

        DefaultStyledDocument doc = textBox.getDocument();
        // Example: with paragraphs covering 0–10 and 10–25 and a selection from 4 to 12, offset
        // becomes 0 and length 25 - 0 = 25.
        Element par = doc.getParagraphElement(textBox.getSelectionStart());
        offset = par.getStartOffset();
        par = doc.getParagraphElement(textBox.getSelectionEnd());
        length = par.getEndOffset() - offset;
    }

    // **************************************************************************
    // SUPERCLASS METHODS
    // **************************************************************************

    /**
     * @see javax.swing.undo.UndoableEdit#undo()
     */
    public void undo() {
		// The stored text is applied before the base class updates its undo and redo state.
		applyProperties(oldXMLContent);
		super.undo();
	}

    /**
     * @see javax.swing.undo.UndoableEdit#redo()
     */
    public void redo() {
		applyProperties(newXMLContent);
		super.redo();
	}
    
    protected void applyProperties(String text) {
        editor.getPagesHandler().turn(content);
		Textbox textbox = (Textbox) editor.getSurfaceManager()
                                          .getRenderedComponent(content);
		// When the thingy still isn't rendered after the page turn, nothing is applied.
		if (textbox != null) {
            // Allocate new document.
			DefaultEditorKit kit = (DefaultEditorKit) textbox.getEditorKit();
            // A new document from the editor kit replaces the old one, so the read below starts
            // from empty text instead of merging into the existing content.
            StyledDocument doc = (StyledDocument) kit.createDefaultDocument();
            textbox.getTextPane().setDocument(doc);

            try {
                // These static flags are set while the document is filled and saved to the thingy.
                // The finally block then clears the manager's content whether or not the read
                // fails.
                TextEditsManager.ignoreTextEdits = true;
                TextEditsManager.ignoreComplexTextEdits = true;
                TextEditsManager.ignoreDeleteEdits = true;

                kit.read(new StringReader(text), doc, 0);
    			// The thingy is saved only after the full text has been read, so it receives the
    			// reloaded content.
    			textbox.saveTextToThingy();
                textbox.setSelectionStart(offset);
                textbox.setSelectionEnd(offset + length);

                // Linked and repeating text is rebuilt from the reloaded textbox, which is why
                // these steps come after the save and the reselection.
                if (content.isLinked())
                    textbox.getSurface()
                            .getSurfaceLinkManager()
                            .buildChain(textbox);

                if (content.isRepeating())
                    textbox.updateRepeating();

                // Focus is requested on the event thread after the current event finishes, once
                // the document swap and reselection are done.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        textbox.getTextPane().requestFocus();
                    }
                });                
            } catch (Exception e) {
                // Failures are reported and not rethrown, so undo and redo still go on to update
                // the base state.
                ExceptionHandler.handle(e);
    		} finally {
                editor.getTextEditsManager().clearContent();
            }
		}
    }

//-----< SBAbstractEdit >-------------------------------------------------------

    public String getPresentationName() {
        super.getPresentationName();
        buffer.delete(0, buffer.length());
        nameParams[0] = content.getName();
        nameFormatter.format(nameParams, buffer, position);
        return buffer.toString();
    }

    protected void initPresentation() {
        super.initPresentation();
        // The formatter is built once, on first use, with one parameter for the thingy's name.
        if (nameFormatter == null) {
            nameParams = new Object[1];
            nameFormatter = new MessageFormat
                (LocaleBundle.loadText("sb.ui.undo.edits." +
                                        "ParagraphAttributesEdit.PresentName"));
        }
    }
}
