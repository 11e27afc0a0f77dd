/*
 * Base for actions that remove a text item's markup from every text thingy in the active book,
 * repeating ones included. For each thingy it edits the textbox already rendered on the surface,
 * or loads the thingy into one reusable off-screen textbox. It unmarks each matching element,
 * saves the result back and returns a TextEdit per thingy holding the text before and after.
 */
package sb.ui.action;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.event.DocumentEvent;
import javax.swing.text.Element;
import javax.swing.undo.UndoableEdit;

import sb.model.TextThingy;
import sb.ui.editor.Editor;
import sb.ui.textbox.Textbox;
import sb.ui.undo.edits.TextEdit;
import sb.util.SBDocument;
import sb.util.SEditorPane;

@SuppressWarnings("serial")
public abstract class DeleteTextItemAction extends SBAction {
	protected final Editor editor;
	/**
	 * Created when first needed and reused for every thingy that is not rendered on a surface.
	 */
	protected Textbox virtualTextBox;

	protected DeleteTextItemAction(Editor editor) {
		this.editor = editor;
	}

	public List<UndoableEdit> deleteTextItemMarkup(String word, Object type) {
		List<UndoableEdit> editDatas = new LinkedList<UndoableEdit>();

		Set<TextThingy> thingies = editor.getActiveBook().getAllTextThingiesAndRepeatingTextThingies();

		for (TextThingy thingy : thingies) {
			deleteTextItemMarkup(thingy, word, type, editDatas);
		}

		return editDatas;
	}

	private void deleteTextItemMarkup(TextThingy thingy, String word, Object type,
			Collection<UndoableEdit> deeds) {
		if (thingy == null)
			return;

		Textbox textBox = (Textbox) editor.getSurfaceManager().getRenderedComponent(thingy);
		String clobData = thingy.getDataAsString();
		SEditorPane textPane;
		if (textBox != null)// if textBox exists in page
		{
			textPane = textBox.getTextPane();

		}
		else // if only accessible via outline tree
		{
			if (virtualTextBox == null) {
				virtualTextBox = new Textbox(editor);
			}

			textBox = virtualTextBox;
			textPane = textBox.getTextPane();
			textBox.setThingy(thingy); // the shared virtual textBox is reloaded for each thingy
			textPane.setText(clobData);
		}

		SBDocument doc = (SBDocument) textPane.getDocument();

		List<Element> keywordElements = doc.getElementsWithAttr(type);

		if (keywordElements.size() > 0) {
			for (Element keywordElement : keywordElements) {
				int[] bounds = doc.getTextItemBounds(keywordElement.getStartOffset());

				// Bounds of -1 and -1 yield no text item, so the element is skipped.
				if (bounds[0] == -1 && bounds[1] == -1) {
					continue;
				}

				String text = doc.sbGetText(bounds[0], bounds[1] - bounds[0]);

				// When the item ends past the document length, the extra trailing character is
				// dropped before comparing.
				if (bounds[1] > doc.getLength()) {
					text = text.substring(0, text.length() - 1);
				}

				// Matching ignores case, so every casing of the word is unmarked.
				if (text.equalsIgnoreCase(word)) {
					textBox.unmarkTextItem(word, keywordElement.getStartOffset());
				}
			}

			textBox.saveTextToThingy();
			textBox.updateRepeating();
			editor.getTextEditsManager().updateOriginalContent();
		}

		// Added for every non-null thingy, even one where nothing matched.
		deeds.add(new TextEdit(editor, thingy, DocumentEvent.EventType.REMOVE, clobData, thingy.getDataAsString(), 0, 0));
	}
}
