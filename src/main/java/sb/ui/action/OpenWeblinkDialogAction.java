/*
 * Opens the weblink dialog for the active textbox after it checks edit rights and works out which
 * span of text the weblink should cover. actionPerformed starts from the caret and the selection.
 * It widens them to a whole "sbkw" or "sbwl" character element when the caret sits on one. It
 * rejects spans that hold a page number, a BN item, several text items or a bad overlap with an
 * existing item, then snaps the selection to a detected word. The final text either loads an
 * existing weblink of the active Selnovik into the dialog or goes to the dialog as a new weblink
 * word. openDialog skips all text checks and opens a weblink by its text.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;

import sb.biz.DrmManager;
import sb.biz.UserManager;
import sb.model.Selnovik;
import sb.ui.WeblinkDialog;
import sb.ui.editor.Editor;
import sb.ui.editor.toolbar.ThingyToolBar;
import sb.ui.textbox.Textbox;
import sb.util.ExceptionHandler;
import sb.util.SBDocument;
import sb.util.WordsProcessor;
import sb.util.bundle.LocaleBundle;

public class OpenWeblinkDialogAction extends SBAction {
    private final Editor editor;

    public OpenWeblinkDialogAction(final Editor editor) {
        this.editor = editor;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        final Selnovik selnovik = editor.getActiveBook();
		final Textbox textBox	= editor.getActiveTextbox();

        // checkSecurity returns true when the action must stop, so a true result ends the action
        // here.
        if (checkSecurity(selnovik, textBox)) return;

        final WeblinkDialog dlg = editor.getEditorDialogManager().getWeblinkDialog();
        dlg.setTextbox(textBox);
        final SBDocument doc = textBox.getDocument();
        int pos = textBox.getTextPane().getCaretPosition();
        // At the end of the document there is no character after the caret, so the position steps
        // back one to inspect the element the caret just left. For example, caret 10 in a
        // 10-character document looks at offset 9.
        if ((pos > 0) & (pos == doc.getLength()))
            pos--;
        Element positionElem = doc.getCharacterElement(pos);
        final Element selectionElem = doc.getCharacterElement(textBox.getSelectionStart());
        int wlStart = textBox.getSelectionStart();
        int wlEnd = textBox.getSelectionEnd();

        // The span is widened only when the caret and the selection start lie in the same
        // character element and that element carries sbkw or sbwl. The end is clipped so it never
        // passes doc.getLength().
        if (selectionElem.equals(positionElem)) {
            if (positionElem.getAttributes().isDefined("sbkw") || positionElem.getAttributes().isDefined("sbwl")) {
                wlStart = positionElem.getStartOffset();
                wlEnd = Math.min(positionElem.getEndOffset(), doc.getLength());
            }
        }

        // An empty span skips every check and goes straight to the toolbar reset and the dialog,
        // with no word set. A bare caret outside any sbkw or sbwl element is one such case.
        String selected = doc.sbGetText(wlStart, wlEnd - wlStart);
        if (selected.length() > 0) {

            // check if text contains pageNumber or bulletPoint
            if (checkForInsert(doc, wlStart, wlEnd)) return;

            String word = selected;
            // Text items are gathered from the raw pane selection, not from the possibly widened
            // wlStart..wlEnd span.
            List<Element> textItems = doc.getTextItemsInSelection(textBox.getSelectionStart(), textBox.getSelectionEnd() - textBox.getSelectionStart());
            final int[] newSelection;
            if (textItems.size() > 0)
                if (textItems.size() > 1) return;
                else {						// just one weblink or keyword item
                    Element textElem = textItems.get(0);
                    // An item with either attribute is accepted only when the whole span lies
                    // inside it and it has no sbkw attribute. Both refusals show the same
                    // WeblinkInWeblink warning with the word filled in.
                    if (textElem.getAttributes().isDefined("sbwl") || textElem.getAttributes().isDefined("sbkw")) {
                        if (!(wlStart >= textElem.getStartOffset() && wlEnd <= textElem.getEndOffset())) {
                            editor.getThingyToolBar().reset();
                            String title = LocaleBundle.loadText(Editor.getEditorId());
                            String message = LocaleBundle.loadText("action.OpenWeblinkDialogAction.WeblinkInWeblink");
                            message = MessageFormat.format(message, new Object[]{word});
                            JOptionPane.showMessageDialog(editor, message, title, JOptionPane.WARNING_MESSAGE);
                            return;
                        } else if (textElem.getAttributes().isDefined("sbkw")) {
                            editor.getThingyToolBar().reset();
                            String title = LocaleBundle.loadText(Editor.getEditorId());
                            String message = LocaleBundle.loadText("action.OpenWeblinkDialogAction.WeblinkInWeblink");
                            message = MessageFormat.format(message, new Object[]{word});
                            JOptionPane.showMessageDialog(editor, message, title, JOptionPane.WARNING_MESSAGE);
                            return;
                        }
                    }
                    // For a single text item, the new selection becomes that item's full range,
                    // whatever part of it was selected.
                    newSelection = new int[2];
                    newSelection[0] = textElem.getStartOffset();
                    newSelection[1] = textElem.getEndOffset();
                }
            else {
                // With no text item, the pane's selection end is trimmed to the current paragraph
                // before word detection. wlEnd keeps its earlier value.
                Element currParagraph = doc.getParagraphElement(wlStart);
                if (wlEnd > currParagraph.getEndOffset())
                    textBox.setSelectionEnd(currParagraph.getEndOffset());

                // detectWord returns a two-element array used as the start and end offsets of the
                // word around the span.
                newSelection = WordsProcessor.detectWord(doc, word, wlStart, wlEnd);

                // If the detected range would take in a page number or an existing text item, it
                // falls back to the original wlStart..wlEnd span.
                if (doc.hasPageNumber(newSelection[0], newSelection[1] - newSelection[0]) || doc.hasTextItem(newSelection[0], newSelection[1] - newSelection[0])) {
                    newSelection[0] = wlStart;
                    newSelection[1] = wlEnd;
                }
            }

            // The validity check runs on the text of the widened span, not on the snapped range
            // read below.
            if (!WordsProcessor.isValidTextItemText(word)) {
                final String message = LocaleBundle.loadText("action.OpenKeywordDialogAction.WrongWeblink");
                final String title = LocaleBundle.loadText(Editor.getEditorId());
                JOptionPane.showMessageDialog(editor, message, title, JOptionPane.WARNING_MESSAGE);
                return;
            }

            textBox.getTextPane().select(newSelection[0], newSelection[1]);

            try {
                // If reading the text fails, the exception is handed to ExceptionHandler and word
                // keeps the earlier span text.
                word = textBox.getDocument().getText(newSelection[0], newSelection[1] - newSelection[0]);
            } catch (BadLocationException e1) {
                ExceptionHandler.handle(e1);
            }

            // Words longer than 255 characters are refused; exactly 255 is accepted.
            if (word.length() > 255) {
                final String title = LocaleBundle.loadText(Editor.getEditorId());
                final String message = LocaleBundle.loadText("action.OpenKeywordDialogAction.TooLongText");
                JOptionPane.showMessageDialog(editor, message, title, JOptionPane.WARNING_MESSAGE);
                editor.getThingyToolBar().reset();
                return;
            }

            // When the book already has a weblink with this text, checkAlreadyDefined may ask the
            // user to confirm. A "no" ends the action; otherwise the existing weblink is loaded.
            if (selnovik.isWeblink(word)) {
                boolean insFlag = checkAlreadyDefined(doc, newSelection);
                if (!insFlag) {
                    editor.getThingyToolBar().reset();
                    return;
                }
                dlg.setWeblink(selnovik.getWeblinkByText(word));
            } else {
                dlg.setWeblinkWord(word);
            }
        }
        // The weblink toolbar button is updated before the dialog is shown, on every path that
        // reaches here.
        resetToolbar();
        dlg.setVisible(true);
    }

    /**
     * Returns true without asking when the range start already lies inside a text item. Otherwise
     * it shows a yes/no warning. A "no" disables the keyword and weblink dialog actions and clears
     * the toolbar selection before returning false.
     */
    protected boolean checkAlreadyDefined(final SBDocument doc, final int[] newSelection) {
        final boolean insFlag;
        if (doc.isInsideTextItem(newSelection[0])) {
            insFlag = true;
        } else {
            final String message = LocaleBundle.loadText("action.InsertWeblinkAction.DefinedWeblink");
            final String title = LocaleBundle.loadText(Editor.getEditorId());
            final int result = JOptionPane.showConfirmDialog(
                    editor, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (result == JOptionPane.YES_OPTION) {
                insFlag = true;
            } else {
                editor.getActionManager().getOpenKeywordDialog().setEnabled(false);
                editor.getActionManager().getOpenWeblinkDialog().setEnabled(false);
                insFlag = false;
                editor.getThingyToolBar().setSelectedButton(null);
            }
        }
        return insFlag;
    }

    /**
     * Does nothing while the weblink button is disabled. If that button is already selected it is
     * deselected. Otherwise both toolbars are reset and the weblink button selected, so repeated
     * calls alternate between these two states.
     */
    protected void resetToolbar() {
        if (editor.getThingyToolBar().getWeblinkButton().isEnabled()) {
            final ThingyToolBar toolBar = editor.getThingyToolBar();
            if ((toolBar.getSelectedButton() != null) &&
                    toolBar.getSelectedButton().equals(toolBar.getWeblinkButton())) {
                toolBar.setSelectedButton(null);
            } else {
                editor.getDrawingToolBar().reset();
                toolBar.reset();
                toolBar.setSelectedButton(toolBar.getWeblinkButton());
            }
        }
    }

    /**
     * Returns true, after a warning and a toolbar reset, when the span contains a page number or
     * its start lies inside a BN item. The page-number test runs first, so a span with both shows
     * only that warning.
     */
    protected boolean checkForInsert(final SBDocument doc, final int wlStart, final int wlEnd) {
        if (doc.hasPageNumber(wlStart, wlEnd - wlStart)) {
            final String title = LocaleBundle.loadText(Editor.getEditorId());
            final String message = LocaleBundle.loadText("action.OpenWeblinkDialogAction.PageNumberInWeblink");
            JOptionPane.showMessageDialog(editor, message, title, JOptionPane.WARNING_MESSAGE);
            editor.getThingyToolBar().reset();
            return true;
        }
        if (doc.isInsideBN(wlStart)) {
            final String title = LocaleBundle.loadText(Editor.getEditorId());
            final String message = LocaleBundle.loadText("action.OpenWeblinkDialogAction.BulletInWeblink");
            JOptionPane.showMessageDialog(editor, message, title, JOptionPane.WARNING_MESSAGE);
            editor.getThingyToolBar().reset();
            return true;
        }
        return false;
    }

    /**
     * Two cases stop the action: no active book or a book DrmManager reports as not editable, or
     * no active textbox or a thingy restricted for the active user. Only the second case also
     * disables the keyword and weblink dialog actions.
     */
    protected boolean checkSecurity(final Selnovik selnovik, final Textbox textBox) {
        if (selnovik == null || !DrmManager.isEditable(selnovik)) {
            editor.getThingyToolBar().reset();
            return true;
        }
        if ((textBox == null) || textBox.getThingy().isRestricted(UserManager.getActiveUser())) {
            editor.getActionManager().getOpenKeywordDialog().setEnabled(false);
            editor.getActionManager().getOpenWeblinkDialog().setEnabled(false);
            editor.getThingyToolBar().reset();
            return true;
        }
        return false;
    }


    /**
     * Opens an existing weblink by its text without touching the selection or the toolbar. The
     * checkSecurity guard also ensures selnovik is non-null before getWeblinkByText.
     */
    public void openDialog(final String word) {
        final Selnovik selnovik = editor.getActiveBook();
        final Textbox textBox = editor.getActiveTextbox();
        if (checkSecurity(selnovik, textBox)) return;
        final WeblinkDialog dlg = editor.getEditorDialogManager().getWeblinkDialog();
        dlg.setTextbox(textBox);
        dlg.setWeblink(selnovik.getWeblinkByText(word));
        dlg.setVisible(true);
    }

    @Override
    public String getActionKey() {
        return "action.OpenWeblinkDialogAction";
    }

    @Override
    public String getIconKey() {
        return "weblink34";
    }
}
