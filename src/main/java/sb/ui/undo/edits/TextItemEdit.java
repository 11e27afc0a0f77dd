/*
 * Records one insertion, removal or replacement of a keyword or weblink in a selnovik so that it
 * can be undone and redone. The constructor stores the thingy's XML from before and after the
 * change in HashCache and remembers the selection. Undo and redo both go through handle, which
 * turns to the thingy's page and raises the TextEditsManager ignore flags. It then dispatches on
 * which of the old and new items is null and on whether the thingy has a rendered textbox. When a
 * list of all-occurrence sub-edits has been supplied, those are replayed instead of rebuilding
 * markup through the action listeners. The allOccurrences and removeCurrent flags, set after
 * construction, choose between marking every occurrence, only the stored bounds, or only the
 * current textbox.
 */
package sb.ui.undo.edits;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

import javax.swing.undo.UndoableEdit;

import sb.model.Keyword;
import sb.model.Selnovik;
import sb.model.TextItem;
import sb.model.TextThingy;
import sb.model.Weblink;
import sb.ui.editor.Editor;
import sb.ui.textbox.Textbox;
import sb.ui.undo.TextEditsManager;
import sb.util.HashCache;
import sb.util.bundle.LocaleBundle;

/**
 * Either item may be null but not both: a null old item means an insertion, a null new item a
 * removal, and two items a replacement.
 */
public class TextItemEdit extends SBAbstractEdit {
    
    protected final Editor editor;
    protected TextThingy thingy;
    /**
     * Selection start and length taken from the textbox at construction; setOffset and setLength
     * can change them, and updateBounds copies them into the first stored range.
     */
    protected int offset;
    protected int length;
    protected TextItem newTextItem;
    protected TextItem oldTextItem;
    /**
     * HashCache keys for the thingy XML before the change (the originalXML argument) and after it
     * (the thingy's data at construction); updateTextBox loads one of them back.
     */
    protected String originalHash;
    protected String newHash; 
    protected boolean allOccurrences;
    protected boolean removeCurrent;
    protected boolean keyword;
    
    /**
     * Ranges handed to makeKeyword when not all occurrences are marked; filled here only for an
     * insertion or removal made with a textbox, or through setRemovedItemDatas.
     */
    private List<TextItemEditData> removedItemDatas;
    /**
     * When non-null, these sub-edits are replayed by runEdits in place of the listener calls.
     */
    private List<UndoableEdit> deeds;   
    
    /** Creates a new instance of TextItemEdit */
    public TextItemEdit(Editor editor, Textbox textBox, TextItem oldTextItem, 
            TextItem newTextItem, String originalXML) {
        this.editor = editor;
        if( oldTextItem == null && newTextItem == null )
            throw new IllegalArgumentException( "new or old textitems should be specified" );
        
        // Without a textbox, none of thingy, offset, length, the hashes or removedItemDatas are
        // set here.
        if( textBox != null ) {
            thingy = textBox.getTextThingy();
            offset = textBox.getSelectionStart();
            // Example: a selection from 10 to 15 gives offset 10, length 5 and the stored range
            // {10, 15}.
            length = textBox.getSelectionEnd() - offset;
            
            originalHash = HashCache.saveData( HashCache.stringToBytes( originalXML ) );
            newHash = HashCache.saveData( HashCache.stringToBytes( thingy.getDataAsString() ) );
            
            // Only an insertion or a removal records a range; a replacement leaves
            // removedItemDatas null unless it is set later.
            if( oldTextItem == null || newTextItem == null ) {
                TextItemEditData itemEditData = new TextItemEditData( thingy );
                itemEditData.addBounds( new int[] { offset, offset + length } );
                
                removedItemDatas = new LinkedList<TextItemEditData>();
                removedItemDatas.add( itemEditData );
            }
        }
        this.newTextItem = newTextItem;
        this.oldTextItem = oldTextItem;
        
        // The keyword flag picks which casts, selnovik lists and panes are used below. Any item
        // that is not a keyword is cast to Weblink.
        keyword = newTextItem instanceof Keyword || oldTextItem instanceof Keyword;
    }    

    public boolean isAllOccurrences() {
        return allOccurrences;
    }

    public void setAllOccurrences(boolean allOccurrences) {
        this.allOccurrences = allOccurrences;
    }

    public boolean isRemoveCurrent() {
        return removeCurrent;
    }

    public void setRemoveCurrent(boolean removeCurrent) {
        this.removeCurrent = removeCurrent;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setLength(int length) {
        this.length = length;
    }    
    
    public TextThingy getThingy() {
        return thingy;
    }
    
    public void redo( ) {
        handle(false);
        super.redo();
    }
 
    public void undo() {
        handle(true);
        super.undo();
    }

    /**
     * Without an active book this returns at once, but undo and redo still call their superclass
     * methods afterwards.
     */
    protected void handle( boolean undo ) {
        Selnovik selnovik = editor.getActiveBook();
        if( selnovik == null )
            return;
        
        //turn to page that contains changed textbox
        editor.getPagesHandler().turn( thingy );
        
        // This may be null when the thingy is not rendered. The selnovik-only paths then handle
        // the item.
        Textbox textbox = (Textbox)editor.getSurfaceManager().getRenderedComponent( thingy );
        
        // While these static flags are true, TextEditsManager is told to ignore delete and complex
        // text edits caused by the work below; both are cleared before the panes are refreshed.
        TextEditsManager.ignoreDeleteEdits = true;
        TextEditsManager.ignoreComplexTextEdits = true;
        
        if( undo ) {
            //roll back changes that were happened to textbox
            handleUndo( textbox, selnovik );
        } else {
            //restore changes that were happened to textbox
            handleRedo( textbox, selnovik );
        }
        
        TextEditsManager.ignoreComplexTextEdits = false;
        TextEditsManager.ignoreDeleteEdits = false;
        
        refreshDisplay();
    }
    
    /**
     * Reverses the recorded change: an insertion is removed, a removal is reinserted, and a
     * replacement swaps the new item back to the old one; with a textbox, the replacement also
     * reloads the original XML.
     */
    protected void handleUndo( Textbox textbox, Selnovik selnovik ) {
        if( textbox != null ) {
            if( oldTextItem == null )
                removeTextItem( textbox, newTextItem, true );
            else if( newTextItem == null )
                insertTextItem( textbox, oldTextItem, true );
            else { //that means that new textItem replaced the old one
                updateTextItem( selnovik, textbox, newTextItem, oldTextItem, true );
                updateTextBox( textbox, true );
            }
        } else {
            // With no rendered textbox, only the selnovik lists and its text item handler change,
            // and no XML snapshot is loaded.
            if( oldTextItem == null )
                removeTextItem( selnovik, newTextItem );
            else if( newTextItem == null )
                insertTextItem( selnovik, oldTextItem );
            else //that means that new textItem replaced the old one
                updateTextItem( selnovik, textbox, newTextItem, oldTextItem, true );
        }
    }
    
    /**
     * Mirror of handleUndo with old and new swapped; with a textbox, a replacement reloads the new
     * XML.
     */
    protected void handleRedo( Textbox textbox, Selnovik selnovik ) {
        if( textbox != null ) {
            if( oldTextItem == null )
                insertTextItem( textbox, newTextItem, false );
            else if( newTextItem == null )
                removeTextItem( textbox, oldTextItem, false );
            else { //that means that new textItem replaced the old one
                updateTextItem( selnovik, textbox, oldTextItem, newTextItem, false );
                updateTextBox( textbox, false );
            }
        } else {
            if( oldTextItem == null )
                insertTextItem( selnovik, newTextItem );
            else if( newTextItem == null )
                removeTextItem( selnovik, oldTextItem );
            else //that means that new textItem replaced the old one
                updateTextItem( selnovik, textbox, oldTextItem, newTextItem, false );
        }
    }
    
    /**
     * A keyword is also marked through the insert-keyword listener, either on every occurrence of
     * its name or only on the stored ranges; weblinks are only added to the list.
     */
    protected void insertTextItem( Selnovik selnovik, TextItem textItem ) {
        if( textItem == null )
            throw new IllegalArgumentException( "textItem should has value, but it is null" );
        
        if( keyword ) {
            selnovik.addKeyword( (Keyword)textItem );
            if( allOccurrences )
                editor.getActionManager().getInsertKeywordListener().makeKeyword( textItem.getName() );
            else
                editor.getActionManager().getInsertKeywordListener().makeKeyword( 
                        textItem.getName(), removedItemDatas, false );
        } else
            selnovik.addWeblink( (Weblink)textItem );
        
        // Passed false here and true in the removal paths.
        selnovik.getTextItemHandler().updateTextItems( textItem, false );
    }
    
    protected void insertTextItem( Textbox textbox, TextItem textItem, boolean undo ) {
        if( textItem == null )
            throw new IllegalArgumentException( "textItem should has value, but it is null" );
        
        // The book comes from the textbox's thingy, not from the active book that handle looked
        // up.
        Selnovik book = textbox.getTextThingy().getBook();
        if( keyword ) {
            book.addKeyword( (Keyword)textItem );
            // Without recorded sub-edits the markup is rebuilt; with them, runEdits replays them
            // instead.
            if( deeds == null ) {
                if( allOccurrences )
                    editor.getActionManager().getInsertKeywordListener().makeKeyword( textItem.getName() );
                else
                    editor.getActionManager().getInsertKeywordListener().makeKeyword( 
                            textItem.getName(), removedItemDatas, false );
            } else
                runEdits(undo);
        } else {
            // A weblink is marked only at the stored offset, by its text.
            book.addWeblink( (Weblink)textItem );
            if( deeds == null )
                textbox.markWeblink( textItem.getText(), offset );
            else
                runEdits(undo);
        }
        // The snapshot for this direction (original on undo, new on redo) is then loaded over
        // whatever the marking left in the thingy.
        updateTextBox(textbox, undo);
        
        // The booklet type picks whether the content or the study-guide text item list is updated.
        if( textbox.getThingy().getBooklet().isBook() )
            book.getTextItemHandler().updateContentTextItem( textItem, false );
        else
            book.getTextItemHandler().updateStudyguideTextItem( textItem, false );
    }
    
    protected void removeTextItem( Selnovik selnovik, TextItem textItem ) {
        if( keyword ) {
            selnovik.removeKeyword( (Keyword)textItem );
            // Keyword markup is removed by name for the "sbkw" tag, without any textbox offset.
            editor.getActionManager().getDeleteKeyword().deleteTextItemMarkup( textItem.getName(), "sbkw" );
        } else
            selnovik.removeWeblink( (Weblink)textItem );
        
        selnovik.getTextItemHandler().updateTextItems( textItem, true );
    }
    
    protected void removeTextItem( Textbox textbox, TextItem textItem, boolean undo ) {
        Selnovik book = textbox.getTextThingy().getBook();
        if( keyword ) {
            // With removeCurrent, the keyword stays in the book and only this textbox's snapshot
            // is reloaded.
            if( removeCurrent) //just one textbox need be updated, current textbox 
                updateTextBox( textbox, undo );
            else {
                book.removeKeyword( (Keyword)textItem );
                if( deeds == null )
                    editor.getActionManager().getDeleteKeyword().deleteTextItemMarkup( textItem.getName(), "sbkw" );
                else
                    runEdits(undo);
            }
        } else {
            book.removeWeblink( (Weblink)textItem );
            if( deeds == null )
                textbox.unmarkTextItem( textItem.getText(), offset );
            else
                runEdits(undo);
        }
        
        // Writes the textbox's present text back into the thingy after the markup or snapshot
        // change above.
        textbox.saveTextToThingy();
        textbox.updateRepeating();
        
        if( textbox.getThingy().getBooklet().isBook() )
            book.getTextItemHandler().updateContentTextItem( textItem, true );
        else
            book.getTextItemHandler().updateStudyguideTextItem( textItem, true );
    }
    
    /**
     * Sub-edits run in list order for both undo and redo.
     */
    protected void runEdits( boolean undo  ) {
        for( UndoableEdit edit : deeds )
            if( undo )
                edit.undo();
            else
                edit.redo();
    }
    
    //substitute old item with new one
    protected void updateTextItem( Selnovik selnovik, Textbox textbox, 
            TextItem oldItem, TextItem newItem, boolean undo ) {
        // For a keyword without sub-edits, markup follows newItem: every occurrence if its
        // identify-all flag is set, only this textbox at offset when removeCurrent, otherwise all
        // "sbkw" markup for the name is removed and just the name's length at offset is marked.
        if( keyword ) {
            Keyword newKeyword = (Keyword)newItem;
            // Looked up by the new keyword's name before the swap, so the entry with that name is
            // the one replaced by newKeyword.
            Keyword currKeyword = selnovik.getKeywordByName( newKeyword.getName() );
            if( deeds == null ) {
                if( newKeyword.isIdentifyAllOccurrences() )
                    editor.getActionManager().getInsertKeywordListener().makeKeyword( 
                            newKeyword.getName() );
                else if( removeCurrent ) {
                    if( textbox != null )
                        textbox.unmarkTextItem( newKeyword.getName(), offset );
                } else {
                    editor.getActionManager().getDeleteKeyword().deleteTextItemMarkup( 
                            newKeyword.getName(), "sbkw" );
                    if( textbox != null )
                        textbox.getDocument().markKeyword( offset, newKeyword.getName().length() );
                }
            } else
                runEdits(undo);
            
            selnovik.removeKeyword( currKeyword );
            selnovik.addKeyword( newKeyword );
        } else {
            // A weblink replacement only swaps list entries, looked up by the old item's name; any
            // textbox text is restored by the caller's updateTextBox.
            Weblink newWeblink = (Weblink)newItem;
            Weblink currWeblink = selnovik.getWeblinkByName( oldItem.getName() );
            selnovik.removeWeblink( currWeblink );
            selnovik.addWeblink( newWeblink );
        }
    }
    
    /**
     * Replaces the thingy's data with the whole snapshot for this direction, then redraws the text
     * and updates repeating from it.
     */
    protected void updateTextBox( Textbox textbox, boolean undo ) {
        textbox.getTextThingy().setData( undo ? getOriginalXML() : getNewXML() );
        
        textbox.refreshText();
        textbox.updateRepeating();
    }
    
    protected void refreshDisplay() {
        if( keyword ) 
            editor.getEditorTabPane().getKeywordPane().showKeywords();
        else
            editor.getEditorTabPane().getWeblinkPane().showWeblinks();
    }

    /**
     * The superclass result is discarded; the text is rebuilt in the shared buffer from
     * nameFormatter and nameParams, which initPresentation fills.
     */
    public String getPresentationName() {
        super.getPresentationName();
        
        buffer.delete( 0, buffer.length() );
        nameFormatter.format( nameParams, buffer, position );
        return buffer.toString();
    }

    /**
     * Fills the formatter only once: the pattern is picked by item type, nameParams[0] names the
     * action and nameParams[1] the item, and a replacement is named after its old item.
     */
    protected void initPresentation() {
        super.initPresentation();
        
        if( nameFormatter == null ) {
            if( ( oldTextItem instanceof Keyword ) || ( newTextItem instanceof Keyword ) )
                nameFormatter = new MessageFormat( 
                        LocaleBundle.loadText( "sb.ui.undo.edits.KeywordWeblinkEdit.KWName" ) );
            else
                nameFormatter = new MessageFormat( 
                        LocaleBundle.loadText( "sb.ui.undo.edits.KeywordWeblinkEdit.WLName" ) );
            
            nameParams = new Object[2];
            if( oldTextItem == null ) {
                nameParams[0] = LocaleBundle.loadText( "sb.ui.undo.edits.KeywordWeblinkEdit.insertion" );
                initNameParam(newTextItem);
            } else if( newTextItem == null ) {
                nameParams[0] = LocaleBundle.loadText( "sb.ui.undo.edits.KeywordWeblinkEdit.deletion" );
                initNameParam(oldTextItem);
            } else {
                nameParams[0] = LocaleBundle.loadText( "sb.ui.undo.edits.KeywordWeblinkEdit.change" );
                initNameParam(oldTextItem);
            }
        }
    }
 
    /**
     * Keywords are shown by name, weblinks by text.
     */
    protected void initNameParam( TextItem textItem ) {
        if( keyword )
            nameParams[1] = textItem.getName();
        else
            nameParams[1] = textItem.getText();
    }
    
    protected String getOriginalXML() {
        return HashCache.bytesToString( HashCache.getData( originalHash ) );
    }
    
    protected String getNewXML() {
        return HashCache.bytesToString( HashCache.getData( newHash ) );
    }
    
    /**
     * The given entries are copied into this edit's own list, replacing any earlier contents, so
     * later changes to the caller's list do not reach this edit.
     */
    public void setRemovedItemDatas(List<TextItemEditData> itemEditDatas) {
        if(removedItemDatas == null)
            this.removedItemDatas = new LinkedList<TextItemEditData>();
        else
            removedItemDatas.clear();
        
        removedItemDatas.addAll(itemEditDatas);
    }

    public List<TextItemEditData> getRemovedItemDatas() {
        return removedItemDatas;
    }    

    /**
     * Needs removedItemDatas to exist. Only the first range of the first entry is rewritten; for
     * example offset 4 and length 3 give {4, 7}, and other ranges stay as they were.
     */
    public void updateBounds() {
        if( removedItemDatas.size() > 0 ) {
            TextItemEditData data = removedItemDatas.get(0);
            data.getBounds().set(0, new int[]{ offset, offset + length });
        }
    }    

    /**
     * Once set, updateTextItem and the textbox insert and remove paths replay these edits instead
     * of calling the action listeners.
     */
    public void setAllOccurrencesEdits(List<UndoableEdit> deeds) {
        this.deeds  = deeds;        
    }    
}
