/*
 * Reacts to caret moves in textbox editor panes. It commits pending text edits, refreshes
 * selection state, and updates which editor actions and formatting-toolbar values are enabled. One
 * shared instance is created on the first getInstance call and stays bound to that call's editor.
 * caretUpdate removes itself from the pane while working and re-adds itself in finally, so caret
 * changes made by the handlers do not re-enter it. It processes the selection, then handles
 * cut/paste, then queues the toolbar update; the book-font and keyword/weblink steps run only when
 * the pane has a textbox.
 */
package sb.ui.textbox;

import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

import sb.biz.DrmManager;
import sb.biz.font.FontListManager;
import sb.editor.comp.BaseTextboxEditorPane;
import sb.editor.comp.ThingyComponent;
import sb.model.PageItem;
import sb.model.Selnovik;
import sb.model.TextThingy;
import sb.ui.editor.Editor;
import sb.ui.editor.toolbar.FormattingToolBar;
import sb.ui.surface.TableTopSurface;
import sb.ui.undo.TextEditsManager;
import sb.util.SBDocument;

public class TextboxCaretListener implements CaretListener
{
    
    /**
     * Editor passed to the first getInstance call; every later caller shares it.
     */
    private final Editor editor;
    
    private static TextboxCaretListener instance;
    
    /**
     * The editor argument is used only when no instance exists yet; later calls return the
     * existing instance unchanged.
     */
    public static TextboxCaretListener getInstance(Editor editor)
    {
        if (instance == null)
        {
            instance = new TextboxCaretListener(editor);
        }
        return instance;
    }
    
    private TextboxCaretListener(Editor editor)
    {
        this.editor = editor;
    }
    
    // CaretListener
    public void caretUpdate(CaretEvent e)
    {
        // Caret events from any other text component are ignored entirely.
        if (!(e.getSource() instanceof BaseTextboxEditorPane)) return;
            
        // Pending edits are committed only when neither static ignore flag is set.
        if (!TextEditsManager.ignoreTextEdits && !TextEditsManager.ignoreDeleteEdits)
        {
            editor.getTextEditsManager().acceptChanges();
        }
    
        final BaseTextboxEditorPane textPane = (BaseTextboxEditorPane) e.getSource();
        
        // Input attributes are taken before the handlers run, and the same object is passed to
        // both the toolbar and the font handlers.
        final MutableAttributeSet inpAttrs = ((StyledEditorKit)textPane.getEditorKit()).getInputAttributes();
        
        final BaseTextboxEditorPane selectedTextPane = textPane;
        textPane.removeCaretListener(this);
        try
        {
            editor.getSelectionProcessor().processSelectionChange();
            editor.getSelectionProcessor().configurePageNumbers();
    
            handleCutPasteActions(selectedTextPane);

            handleFormattingAttrs(selectedTextPane, inpAttrs);
            
            final Selnovik selnovik = editor.getActiveBook();
    
            final Textbox textBox = selectedTextPane.getTextbox();
            // Without a textbox the remaining handlers would dereference null; the toolbar update
            // queued above is still scheduled.
            if (textBox == null)
            {
                return;
    
            }
            
            handleBookFonts(selnovik, selectedTextPane, inpAttrs);

            handleTextItemsActions(selectedTextPane, selnovik, textBox);
        }
        finally
        {
            textPane.addCaretListener(this);
        }
    }

    protected void handleFormattingAttrs(final BaseTextboxEditorPane textPane,final AttributeSet inpAttrs)
    {
        // The formatting toolbar is only updated for editable content.
        
        if (textPane.getTextbox() == null || !DrmManager.isEditable(textPane.getTextbox().getTextThingy())) return;
        
        // Deferred to the event queue, so the toolbar changes happen after this caret event has
        // finished.
        SwingUtilities.invokeLater(new Runnable()
        {
            @SuppressWarnings("synthetic-access")
            public void run()
            {
                FormattingToolBar ftb = editor.getFormattingToolBar();
                // The static flag is cleared for the duration of these programmatic toolbar
                // updates and set back to true afterwards.
                FormattingToolBar.userAction = false;
                
                // Character attributes are shown only while text is selected or the pane has
                // focus, and cleared with null otherwise; paragraph and list attributes are always
                // refreshed.
                if (isEditable(textPane))
                {
                    ftb.setCharacterAttributes(inpAttrs);
                }
                else
                {
                    ftb.setCharacterAttributes(null);
                }

                ftb.setParagraphAttributes(inpAttrs);
                ftb.setListAttributes();

                FormattingToolBar.userAction = true;
            }
        });
    }

    protected void handleCutPasteActions(JTextComponent selectedTextPane)
    {
        boolean pageNumEnabled = editor.getActionManager().getInsertPageNumber().isEnabled();
        
        boolean copyCutEnabled;
        
        // With one selected item, cut and paste need the insert-page-number action enabled and an
        // editable selected range. With several items, DRM editability of all selections decides.
        if (editor.getSelectionModel().size() == 1)
        {
            copyCutEnabled = pageNumEnabled && isCutTextItemAllowed(selectedTextPane);
        }
        else
        {
            copyCutEnabled = DrmManager.isEditable(editor.getSelectionModel().getSelections());
        }
        
        editor.getActionManager().getInsertPageNumber().setEnabled(pageNumEnabled);
        
        editor.getActionManager().getCut().setEnabled(copyCutEnabled);
        // Paste follows the same flag as cut; copy is not changed here.
        editor.getActionManager().getPaste().setEnabled(copyCutEnabled);
    }

    /**
     * Registers the caret's font family as a book font. This happens only when the caret is past
     * offset 0, the item belongs to a booklet, an active book exists, the item is editable and the
     * book has no fonts yet.
     */
    protected void handleBookFonts(Selnovik selnovik, final BaseTextboxEditorPane selectedTextPane, AttributeSet inpAttrs)
    {
        TextThingy pageItem = selectedTextPane.getTextbox().getTextThingy();
        
        int pos = selectedTextPane.getCaretPosition();
        
        // check if book fonts checking is needed
        if (pos > 0 && pageItem != null && pageItem.getBooklet() != null
                    && selnovik != null && DrmManager.isEditable(pageItem) && selnovik.getBookFonts().isEmpty())
        {
            String fontName = StyleConstants.getFontFamily(inpAttrs);
            selnovik.setDirtyChecking(false); // as we're going to change the selnovik fonts during read.
            
            if (selnovik.addBookFont(fontName))
            {
                FormattingToolBar.userAction = false;

                // The font list is rebuilt from the book so the combo contains the new font before
                // it is selected.
                List<String> modelSource = FontListManager.buildFontList(selnovik);
                
                editor.getFormattingToolBar().setFontNamesList(modelSource);
                editor.getFormattingToolBar().getFontNameCombo().setSelectedItem(fontName);

                FormattingToolBar.userAction = true;
            }
            // Dirty checking is turned back on whether or not a font was added.
            selnovik.setDirtyChecking(true);
        }
    }

    /**
     * Keyword and weblink dialog actions are disabled and the method returns early in three cases:
     * a table-top surface, a published book, or a blank selection or multi-item selection.
     */
    protected void handleTextItemsActions(final BaseTextboxEditorPane textPane, final Selnovik selnovik, final ThingyComponent textBox)
    {
        
        // disable keyword/weblink actions on the table top or when the document is published
        
        if (textBox.getSurface() instanceof TableTopSurface)
        {
            editor.getActionManager().getOpenKeywordDialog().setEnabled(false);
            editor.getActionManager().getOpenWeblinkDialog().setEnabled(false);
            return;
        }
        
        if (selnovik != null && selnovik.isPublished())
        {
            editor.getActionManager().getOpenKeywordDialog().setEnabled(false);
            editor.getActionManager().getOpenWeblinkDialog().setEnabled(false);
            
            return;
        }
        
        
        // disable when no text is selected or several items are selected
        
        if (textPane.getSelectedText() == null || textPane.getSelectedText().trim().length() == 0 || editor.getSelectionModel().size()>1)
        {    
            editor.getActionManager().getOpenKeywordDialog().setEnabled(false);
            editor.getActionManager().getOpenWeblinkDialog().setEnabled(false);
            return;
        }
    
        boolean status = false;
        
        if (textPane.getSelectedText() != null && textPane.getSelectedText().trim().length() > 0)
        {
            
            // Enabling also requires this textbox's item to be the sole selection and the selected
            // range to be replaceable in the SBDocument.
            if (isValidSelection(textBox.getThingy())
                    && ((SBDocument) textPane.getDocument()).isReplaceable(textPane.getSelectionStart(), textPane.getSelectionEnd() - textPane.getSelectionStart()))
            {
                // see if the textbox have ownership to the content
                status = DrmManager.hasOwnership(textPane.getTextbox().getTextThingy());
                
                // Without ownership of the content, the markup permission for the item decides
                // instead.
                if (!status)
                {
                    status = DrmManager.isTextboxMarkupAllowed(textBox.getThingy());
                }
            }
        }
        
        editor.getActionManager().getOpenKeywordDialog().setEnabled(status);
        editor.getActionManager().getOpenWeblinkDialog().setEnabled(status);
    }

	/**
	 * The selection length is end minus start, so an empty selection checks a zero-length range at
	 * the caret.
	 */
	protected static boolean isCutTextItemAllowed(JTextComponent textPane)
	{
	    SBDocument doc = (SBDocument) textPane.getDocument();
	    int start = textPane.getSelectionStart();
	    int len = textPane.getSelectionEnd() - start;
	
	    return doc.isRangeEditable(start, len);
	}
	
	/**
	 * Because && binds tighter than ||, this is true for any non-empty selection, or whenever the
	 * pane has focus even with nothing selected.
	 */
	protected static boolean isEditable(JTextComponent selectedTextPane)
	{
	    String text = selectedTextPane.getSelectedText();
	    return text != null && text.length() > 0 || selectedTextPane.hasFocus();
	}
	
    /**
     * Expects a non-null item; true only when exactly one item is selected and it is this item on
     * its own page.
     */
    protected boolean isValidSelection(PageItem thingy)
    {
        return editor.getSelectionModel().size() == 1 && editor.getSelectionModel().isSelected(thingy,thingy.getPage());
    }

}
