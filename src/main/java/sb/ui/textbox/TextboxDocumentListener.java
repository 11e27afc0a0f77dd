package sb.ui.textbox;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.swing.text.AttributeSet;

import sb.model.Selnovik;
import sb.model.TextItem;
import sb.ui.UIException;
import sb.ui.editor.Editor;
import sb.ui.text.TextItemData;
import sb.ui.undo.TextEditsManager;
import sb.util.SBDocument;
import sb.util.SBDocumentListener;
import sb.util.SBDocumentTextItemWatchDog;

/**
 * DocumentListener implementation that is responsible for analyzing textbox's
 * model when changes are made to it.
 */
public class TextboxDocumentListener implements SBDocumentListener
{

    private static final String CARIAGE_RETURN = "\n";

    protected Editor editor;

    protected SBDocumentTextItemWatchDog watchdog = new SBDocumentTextItemWatchDog();

    protected boolean userTyping, cacheNeeded;

    public TextboxDocumentListener(Editor editor)
    {
        super();

        if (editor == null) throw new IllegalArgumentException();

        this.editor = editor;
    }

    /**
     * Saves the edit-ignoring state and commits pending edits before removals
     * are followed by typing or a new paragraph is started.
     *
     * @param offs  The offs of the inserted string.
     * @param str  The input string.
     */
    public boolean preInsertString(int offs, String str, AttributeSet attrs)
    {
        // The incoming ignore flag is saved in userTyping and restored by postInsertString; edits
        // are ignored during the insert.
        userTyping = TextEditsManager.ignoreTextEdits; // save original state
        TextEditsManager.ignoreTextEdits = true;
        
        TextEditsManager textEditsManager = editor.getTextEditsManager();
        
        // Earlier pending removals, or a newline starting a paragraph, are committed before the
        // insert so they undo separately.
        if ((!TextEditsManager.ignoreDeleteEdits && textEditsManager.isRemoveEdits()) || (str != null && str.equals(CARIAGE_RETURN)))
        {
            // RETRIEVE TEXTITEM DATA AND ADD TO UNDOABLEEDIT
            textEditsManager.acceptChanges();
        }
        
        return true;
    }

     public boolean textItemRemoved(List<TextItemData> datas)
     {
         // ensure all changes are flushed to the thingy
         editor.getActiveTextbox().saveTextToThingy();
         
         // The watchdog is given a text item only when exactly one was removed and it still exists
         // in the book.
         watchdog.setTextItem(null);
         
         Collection<TextItem> textItems = new LinkedList<TextItem>();
         
         boolean updateKeywords = false, updateWeblinks = false;

         for (TextItemData data:datas)
         {
             TextItem textItem = getTextItem(data.getWord(),data.isKeyword());
             
             if (datas.size() == 1 && watchdog.getTextItem() == null && textItem != null)
             {
                 watchdog.setTextItem(textItem);
             }

             if (data.isKeyword() && !updateKeywords) updateKeywords = true;

             if (!data.isKeyword() && !updateWeblinks) updateWeblinks = true;
             
             if (textItem != null)
             {
                 textItems.add(textItem);
             }
         }
         
         // Skipped only when both the text-edit and complex-edit ignore flags are set.
         if (! (TextEditsManager.ignoreTextEdits && TextEditsManager.ignoreComplexTextEdits))
         {
             editor.getTextEditsManager().acceptChanges(textItems);
             
             editor.getEditorUndoManager().getActiveManager().clearCache();
         }
         
         boolean updateContent = editor.getActiveTextbox().getTextThingy().isContent();

         watchdog.setEditor(editor);
         watchdog.setUpdateContent(updateContent);
         watchdog.setUpdateStudyguide(!updateContent);
         
         watchdog.setUpdateKeywords(updateKeywords);
         watchdog.setUpdateWeblinks(updateWeblinks);

         // The watchdog runs on its own thread; a new thread is started on every removal, all
         // sharing one watchdog.
         Thread thread = new Thread(watchdog, "TextItemsWatchDog");
         thread.start();
         // Returns false where the other callbacks return true.
         return false;
     }

     private TextItem getTextItem(String text, boolean kwflag)
     {
         Selnovik selnovik = editor.getActiveTextbox().getTextThingy().getBook();
         if (selnovik == null) return null;
         return (kwflag ? selnovik.getKeywordByText(text) : selnovik.getWeblinkByText(text));
     }

    public boolean postInsertString(int offs, String str, AttributeSet attrs)
    {
        TextEditsManager.ignoreTextEdits = userTyping; // restore original state

        // Throws NullPointerException on a null str, unlike preInsertString.
        if (str.equals(CARIAGE_RETURN))
        {
            // RETRIEVE TEXTITEM DATA AND ADD TO UNDOABLEEDIT
            TextEditsManager textEditsManager = editor.getTextEditsManager();
            textEditsManager.acceptChanges();
        }

        return true;
    }
    
    public boolean preRemove(int offs, int len)
    {
        userTyping = TextEditsManager.ignoreTextEdits; // save original state
        
        TextEditsManager textEditsManager = editor.getTextEditsManager();
        
        // Typing that came before this removal is committed so it is not merged with the delete.
        if (!textEditsManager.isRemoveEdits() && !TextEditsManager.ignoreDeleteEdits)
        {    
            textEditsManager.acceptChanges();
        }
        
        TextEditsManager.ignoreTextEdits = false;
        

       // Strategy: If the removal is over range that has a textitemdata or bullet/number or pagenumber
       // we cache the removal. Postremove will then cause the delete edit to be accepted.
       
        cacheNeeded = false;
        
       if (editor.getActiveTextbox() != null)
       {
           if (needCaching(editor.getActiveTextbox().getDocument(), offs, len))
           {
               cacheNeeded = true;
               TextEditsManager.ignoreTextEdits = true;
           }
       }
      
        return true;
    }
    
    public boolean postRemove(int offs, int len)
    {
        // Restores the flag saved in preRemove; the cached delete is then committed as one edit.
        TextEditsManager.ignoreTextEdits = userTyping; // restore original state
        
        if (cacheNeeded)
        {
            TextEditsManager textEditsManager = editor.getTextEditsManager();
            if (!TextEditsManager.ignoreDeleteEdits)
            {
                textEditsManager.acceptChanges();
            }
        }

        return true;
    }
    
    protected static boolean needCaching(SBDocument document, int offs, int len)
    {
        boolean parDeletion = false;
        try
        {
            // One character at offs tells whether a paragraph break is being removed; a read
            // failure counts as no break.
            parDeletion = document.sbGetText(offs, 1).equals(CARIAGE_RETURN);
        }
        catch (UIException e)
        {
        }    
        
        // Backspace checks only whether offs lies inside a text item; forward delete checks the
        // whole range.
        boolean hasTextItem = (document.isBackSpace() ? (document.isInsideTextItem(offs)) : document.hasTextItem(offs, len));
        boolean hasNumbering = document.isInsideBN(offs) || (parDeletion && document.isInsideBN(offs+1));
        
        // joining two numbered paragraphs
        if (document.isInsideBN(offs-1) && document.isInsideBN(offs+len+1))
        {
            hasNumbering = true;    
        }
        
        // Also needed for delete if we delete over page numbers
        boolean hasPageNumber = document.hasPageNumber(offs, len); 
        
        return hasNumbering || hasTextItem || hasPageNumber;
    }
}
