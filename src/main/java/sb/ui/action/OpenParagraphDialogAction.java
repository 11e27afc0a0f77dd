/*
 * Shows a shared paragraph-formatting dialog for the active text box and applies the accepted
 * attributes to every whole paragraph touched by the selection. The action defers its work to the
 * event dispatch thread. Around the change it serialises the whole document through the editor kit
 * before and after. When the box belongs to a booklet and an undo manager is active, both
 * snapshots go into an undo edit. It then refreshes the text edit context and, for linked boxes,
 * the chain.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.StringWriter;

import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.StyledEditorKit;

import org.apache.log4j.Logger;

import sb.ui.ParagraphDialog;
import sb.ui.editor.Editor;
import sb.ui.textbox.Textbox;
import sb.ui.undo.BookUndoManager;
import sb.ui.undo.edits.ParagraphAttributesEdit;

public class OpenParagraphDialogAction extends SBAction implements Runnable
{

    private final Editor editor;
    /**
     * Static, so one dialog is shared by all instances; it is built on the first run with that
     * instance's editor and reused afterwards.
     */
    protected static ParagraphDialog dialog = null;

    public String getActionKey()
    {
        return "mit.Editor.Format.Paragraph";
    }

    public OpenParagraphDialogAction(Editor editor)
    {
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent e)
    {
        // The work runs later on the event dispatch thread through run().
        SwingUtilities.invokeLater(this);
    }

    public void run()
    {
        if(dialog == null)
        {
            dialog = new ParagraphDialog(editor);
        }
        int selectionSize = editor.getSelectionModel().size();
        // Only a single selected item is handled; otherwise nothing is shown.
        if(selectionSize == 1)
        {
            Textbox tbx = editor.getActiveTextbox();
            if(tbx != null)
            {
                int caretPos = tbx.getCaretPosition();
                DefaultStyledDocument doc = tbx.getDocument();
                Element par = doc.getParagraphElement(caretPos);
                // The dialog starts from the attributes of the paragraph holding the caret, not of
                // every selected paragraph.
                dialog.setParagraphAttributes(par.getAttributes());
                dialog.setPane(tbx.getTextPane());
                dialog.setModal(true);
                dialog.setVisible(true);

                // A close option of 0 means the user accepted the dialog; any other value leaves
                // the document unchanged.
                if(dialog.getCloseOption() == 0)
                {
                    editor.getTextEditsManager().acceptChanges();
                    int start = tbx.getSelectionStart();
                    int end = tbx.getSelectionEnd();
                    try
                    {
                        // Extend the range to whole paragraphs
                        par = doc.getParagraphElement(start);
                        // Example: a selection from 5 to 12 across paragraphs spanning 0–10 and
                        // 10–20 widens to start 0 and end 20.
                        start = par.getStartOffset();
                        par = doc.getParagraphElement(end);
                        end = par.getEndOffset();

                        StyledEditorKit kit = (StyledEditorKit) tbx.getEditorKit();
                        StringWriter writer = new StringWriter();
                        // The whole document is serialised, not just the changed range, so the
                        // undo edit can restore the full content.
                        kit.write(writer, doc, 0, doc.getLength());
                        String oldXMLContent = writer.toString();

                        AttributeSet newAttrs = dialog.getParagraphAttributes();
                        // Merged into the existing attributes; a tab set or tab interval the
                        // dialog left out is removed.
                        ParagraphDialog.applyParagraphAttributes(doc, start, end, newAttrs);
                        writer = new StringWriter();
                        kit.write(writer, doc, 0, doc.getLength());
                        String newXMLContent = writer.toString();

                        BookUndoManager undoManager = editor.getEditorUndoManager().getActiveManager();
                        boolean undoable = tbx.getTextThingy().getBooklet() != null && undoManager != null;
                        if(undoManager != null && undoable)
                        {
                            ParagraphAttributesEdit edit = new ParagraphAttributesEdit(editor, tbx, newXMLContent, oldXMLContent);
                            undoManager.addEdit(edit);
                        }
                        editor.getTextEditsManager().updateContext(true);

                        if(tbx.isLinked() && tbx.getChain() != null)
                        {
                            tbx.getChain().updateChain();
                        }
                    }
                    catch(IOException e1)
                    {
                        // On either exception the error is logged at info level and the undo edit,
                        // the context update and the chain update are all skipped.
                        Logger.getRootLogger().info("", e1);
                    }
                    catch(BadLocationException e1)
                    {
                        Logger.getRootLogger().info("", e1);
                    }
                }
            }
        }
    }
}
