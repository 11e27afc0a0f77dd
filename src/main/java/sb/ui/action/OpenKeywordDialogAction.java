package sb.ui.action;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;

import sb.biz.DrmManager;
import sb.biz.UserManager;
import sb.model.Keyword;
import sb.model.Selnovik;
import sb.model.SelnovikUser;
import sb.ui.KeywordDialog;
import sb.ui.editor.Editor;
import sb.ui.editor.toolbar.ThingyToolBar;
import sb.ui.textbox.Textbox;
import sb.util.ExceptionHandler;
import sb.util.SBDocument;
import sb.util.WordsProcessor;
import sb.util.bundle.LocaleBundle;

/**
 * Keyword dialog opening action.
 *
 */
public class OpenKeywordDialogAction extends SBAction
{
    private final Editor editor;

    /**
     * Default constructor.
     *
     * @param editor - Editor reference.
     */
    public OpenKeywordDialogAction(Editor editor)
    {
        this.editor = editor;
    }

    /**
     * Open Keyword Dialog for current book.
     *
     * @param e - Action event.
     */
    public void actionPerformed(ActionEvent e)
    {

        Selnovik selnovik = editor.getActiveBook();
        Textbox textBox = editor.getActiveTextbox();
        // Returns early when the book is not editable, the text box is missing, or the thingy is
        // restricted for the active user.
        if(checkSecurity(selnovik, textBox))
        {
            return;
        }

        KeywordDialog dlg = editor.getEditorDialogManager().getKeywordDialog();
        dlg.setTextbox(selnovik, textBox);
        SBDocument doc = textBox.getDocument();

        int pos = textBox.getTextPane().getCaretPosition();
        // A caret at the very end of the document has no character after it, so it is moved back
        // one to read the last character's element.
        if (pos > 0 & (pos == doc.getLength()))
            pos--;

        Element positionElem = doc.getCharacterElement(pos);
        Element selectionElem = doc.getCharacterElement(textBox.getSelectionStart());
        int kwStart =  textBox.getSelectionStart();
        int kwEnd = textBox.getSelectionEnd();
        // When the caret and the selection start lie in the same keyword/weblink, take the whole item
        if(
            selectionElem.equals(positionElem) &&
            (
             positionElem.getAttributes().isDefined("sbkw")
             || positionElem.getAttributes().isDefined("sbwl") )
           )
        {
            kwStart = positionElem.getStartOffset();
            // Clamped because the last element ends one past the document length.
            kwEnd = Math.min(positionElem.getEndOffset(), doc.getLength());
        }

        String word = doc.sbGetText(kwStart, kwEnd - kwStart);
        // An empty range skips all checks and opens the dialog with no keyword set.
        if(word.length() > 0)
        {
            if(checkForInsert(doc, kwStart, kwEnd))
            {
                return;
            }
            // Text items are looked up in the actual selection, which can differ from the widened
            // keyword range above.
            List<Element> textItems = doc.getTextItemsInSelection(textBox.getSelectionStart(), textBox.getSelectionEnd() - textBox.getSelectionStart());
            int[] newSelection;
            if(textItems.size() > 0)
            {
                if(textItems.size() > 1)
                {
                    // Selection contains at least two weblinks/keywords
                    return;
                }
                Element textElem = textItems.get(0);
                if(textElem.getAttributes().isDefined("sbwl") || textElem.getAttributes().isDefined("sbkw"))
                {
                    // A range that reaches beyond the item's bounds would overlap it, so the user
                    // is warned and nothing opens.
                    if(kwStart < textElem.getStartOffset() || kwEnd > textElem.getEndOffset())
                    {
                        // Selection intersects a weblink/keyword
                        editor.getThingyToolBar().reset();
                        String title = LocaleBundle.loadText(Editor.getEditorId());
                        String message = LocaleBundle.loadText("action.OpenKeywordDialogAction.KeywordInKeyword");
                        message = MessageFormat.format(message, word);
                        JOptionPane.showMessageDialog(editor, message, title, JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    // A whole weblink cannot be turned into a keyword, so this case is refused
                    // with the same message.
                    if(textElem.getAttributes().isDefined("sbwl"))
                    {
                        // Selection is a weblink
                        editor.getThingyToolBar().reset();
                        String title = LocaleBundle.loadText(Editor.getEditorId());
                        String message = LocaleBundle.loadText("action.OpenKeywordDialogAction.KeywordInKeyword");
                        message = MessageFormat.format(message, word);
                        JOptionPane.showMessageDialog(editor, message, title, JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                }
                // The selection snaps to the existing item's bounds so the dialog edits that item.
                newSelection = new int[2];
                newSelection[0] = textElem.getStartOffset();
                newSelection[1] = textElem.getEndOffset();
            }
            else
            {
                // We need to limit searching area only to current paragraph!
                Element currParagraph = doc.getParagraphElement(kwStart);
                // Limits the selection to the current paragraph so word detection cannot reach
                // into the next one.
                if(kwEnd > currParagraph.getEndOffset())
                {
                    textBox.setSelectionEnd(currParagraph.getEndOffset());
                }
                int startIndex = 0;
                if(word != null)
                {
                    startIndex = kwStart;
                }
                newSelection = WordsProcessor.detectWord(doc, word, startIndex, kwEnd);
                // If the detected word overlaps a page number or text item, the range falls back
                // to the original selection.
                if(doc.hasPageNumber(newSelection[0], newSelection[1] - newSelection[0]) || doc.hasTextItem(newSelection[0], newSelection[1] - newSelection[0]))
                {
                    newSelection[0] = kwStart;
                    newSelection[1] = kwEnd;
                }
            }
            if(word != null && !WordsProcessor.isValidTextItemText(word))
            {
                String message = LocaleBundle.loadText("action.OpenKeywordDialogAction.WrongWord");
                String title = LocaleBundle.loadText(Editor.getEditorId());
                JOptionPane.showMessageDialog(editor, message, title, JOptionPane.WARNING_MESSAGE);
                return;
            }

            textBox.getTextPane().select(newSelection[0], newSelection[1]);
            try
            {
                // The text is read again because the selection may have changed to the detected
                // word or item bounds.
                word = textBox.getDocument().getText(newSelection[0], newSelection[1] - newSelection[0]);
            }
            catch(BadLocationException e1)
            {
                ExceptionHandler.handle(e1);
            }
            // Keyword text over 255 characters is refused.
            if(word.length() > 255)
            {
                String title = LocaleBundle.loadText(Editor.getEditorId());
                String message = LocaleBundle.loadText("action.OpenKeywordDialogAction.TooLongText");
                JOptionPane.showMessageDialog(editor, message, title, JOptionPane.WARNING_MESSAGE);
                editor.getThingyToolBar().reset();
                return;
            }
            if(selnovik.isKeyword(word))
            {
                editor.getThingyToolBar().getKeywordButton().setEnabled(true);
                editor.getThingyToolBar().getKeywordButton().setSelected(true);
                // For a word that is already a keyword, the user confirms first unless the
                // selection is already inside a text item.
                boolean insFlag = ckeckAlreadyDefined(doc, newSelection);
                if(!insFlag)
                {
                    return;
                }
                Keyword vo = selnovik.getKeywordByName(word);
                dlg.setKeyword(vo);
            }
            else
            {
                dlg.setKeyword(word);
            }
        }

        // Reached for empty and valid selections alike, so the toolbar is updated before the
        // dialog opens.
        resetToolbar();

        dlg.setVisible(true);
    }

    /**
     * Ask the user whether an already defined keyword may be applied outside an existing text item.
     *
     * @param doc - Document.
     * @param newSelection - Start and end of the word.
     * @return <code>true</code> if the keyword may be applied.
     */
    protected boolean ckeckAlreadyDefined(SBDocument doc, int[] newSelection)
    {
        boolean insFlag;
        // Inside an existing text item the keyword is edited in place, so no confirmation is
        // needed.
        if(doc.isInsideTextItem(newSelection[0]))
        {
            insFlag = true;
        }
        else
        {
            //word is already defined - ask user if they want to replace it
            String message = LocaleBundle.loadText("action.OpenKeywordDialogAction.DefinedKeyword");
            String title = LocaleBundle.loadText(Editor.getEditorId());
            int result = JOptionPane.showConfirmDialog(editor, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if(result == JOptionPane.YES_OPTION)
            {
                insFlag = true;
            }
            else
            {
                editor.getThingyToolBar().reset();
                // On refusal both the keyword and weblink actions are disabled along with the
                // toolbar reset.
                editor.getActionManager().getOpenKeywordDialog().setEnabled(false);
                editor.getActionManager().getOpenWeblinkDialog().setEnabled(false);
                insFlag = false;
            }
        }
        return insFlag;
    }

    /**
     * Update the thingy toolbar so that the keyword button is the selected one.
     */
    protected void resetToolbar()
    {
        if(editor.getThingyToolBar().getKeywordButton().isEnabled())
        {
            ThingyToolBar toolBar = editor.getThingyToolBar();
            // If the keyword button is already selected, a reset alone is enough; otherwise the
            // drawing toolbar is cleared as well and the keyword button selected.
            if(toolBar.getSelectedButton() != null && toolBar.getSelectedButton().equals(toolBar.getKeywordButton()))
            {
                toolBar.reset();
            }
            else
            {
                editor.getDrawingToolBar().reset();
                toolBar.reset();
                toolBar.setSelectedButton(toolBar.getKeywordButton());
            }
        }
    }

    /**
     * Check whether the book and text box may be edited by the active user.
     *
     * @param selnovik - Active book.
     * @param textBox - Active text box.
     * @return <code>true</code> if editing is not allowed.
     */
    protected boolean checkSecurity(Selnovik selnovik, Textbox textBox)
    {
        SelnovikUser user = UserManager.getActiveUser();
        if(selnovik == null || !DrmManager.isEditable(selnovik))
        {
            editor.getThingyToolBar().reset();
            return true;
        }
        // Both dialog actions are disabled here because a missing or restricted text box blocks
        // keywords and weblinks alike.
        if(textBox == null || textBox.getThingy().isRestricted(user))
        {
            editor.getActionManager().getOpenKeywordDialog().setEnabled(false);
            editor.getActionManager().getOpenWeblinkDialog().setEnabled(false);
            editor.getThingyToolBar().reset();
            return true;
        }
        return false;
    }

    /**
     * Check whether the range contains a page number or starts inside a bullet/numbering.
     *
     * @param doc - Document.
     * @param kwStart - Range start.
     * @param kwEnd - Range end.
     * @return <code>true</code> if a keyword cannot be inserted here.
     */
    protected boolean checkForInsert(SBDocument doc, int kwStart, int kwEnd)
    {
        if(doc.hasPageNumber(kwStart, kwEnd - kwStart))
        {
            String title = LocaleBundle.loadText(Editor.getEditorId());
            String message = LocaleBundle.loadText("action.OpenKeywordDialogAction.PageNumberInKeyword");
            JOptionPane.showMessageDialog(editor, message, title, JOptionPane.WARNING_MESSAGE);
            editor.getThingyToolBar().reset();
            return true;
        }
        // A keyword cannot begin inside bullet or numbering text.
        if(doc.isInsideBN(kwStart))
        {
            String title = LocaleBundle.loadText(Editor.getEditorId());
            String message = LocaleBundle.loadText("action.OpenKeywordDialogAction.BulletInKeyword");
            JOptionPane.showMessageDialog(editor, message, title, JOptionPane.WARNING_MESSAGE);
            editor.getThingyToolBar().reset();
            return true;
        }
        return false;
    }

    /**
     * Open Keyword Dialog with a given word.
     *
     * @param word - Word to define.
     */
    public void openDialog(String word)
    {
        Selnovik selnovik = editor.getActiveBook();
        Textbox textBox = editor.getActiveTextbox();
        if(checkSecurity(selnovik, textBox))
        {
            return;
        }

        KeywordDialog dlg = editor.getEditorDialogManager().getKeywordDialog();
        dlg.setTextbox(selnovik, textBox);
        // The word is looked up as an existing keyword; the dialog receives whatever the lookup
        // returns.
        Keyword vo = selnovik.getKeywordByName(word);
        dlg.setKeyword(vo);
        dlg.setVisible(true);
    }

    /**
     * Check whether the selection holds text or, if it is blank, starts within a text item.
     *
     * @param textBox - Textbox.
     * @return <code>true</code> if the selection holds non-blank text or a blank selection starts within a text item.
     */
    public static boolean isTextItemInSelection(Textbox textBox)
    {
        // No selection at all counts as having no text item.
        if(textBox.getSelectedText() == null)
        {
            return false;
        }
        // A blank selection counts only if it starts inside an existing text item.
        if(textBox.getSelectedText().trim().length() == 0)
        {
            return textBox.getDocument().isInsideTextItem(textBox.getSelectionStart());
        }
        return true;
    }

    /**
     * @see SBAction#getActionKey()
     */
    public String getActionKey()
    {
        return "action.OpenKeywordDialogAction";
    }

    /**
     * @see SBAction#getIconKey()
     */
    public String getIconKey()
    {
        return "tbr.btn.Keyword";
    }
}
