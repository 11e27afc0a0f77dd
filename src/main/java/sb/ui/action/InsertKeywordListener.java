/*
 * Handles confirmation of the keyword dialog. It checks the entered name and description, then, on
 * the event thread, adds or updates the keyword in the open book, marks its text in text items and
 * records one undoable edit. Marking happens across every text thingy in the book when the
 * identify-all flag is set, or otherwise only at the current text box selection. The undo edit
 * keeps keyword snapshots from before and after, the text box's original text and the per-thingy
 * text edits. setDlg must be called before any action, since every step reads the dialog.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.undo.UndoableEdit;

import sb.model.Keyword;
import sb.model.Selnovik;
import sb.model.TextThingy;
import sb.ui.KeywordDialog;
import sb.ui.editor.Editor;
import sb.ui.textbox.Textbox;
import sb.ui.undo.edits.TextEdit;
import sb.ui.undo.edits.TextItemEdit;
import sb.ui.undo.edits.TextItemEditData;
import sb.util.SBDocument;
import sb.util.bundle.LocaleBundle;

/**
 * Default Listener class for Insert keyword menu item in Editor context menu. 
 * 
 */
public class InsertKeywordListener implements ActionListener {

    private final Editor editor;
    /**
     * Set through setDlg; actionPerformed and handleKeyword read all their input from it.
     */
    private KeywordDialog keywordDlg;
    private UpdaterRunnable updater;

    public InsertKeywordListener(Editor editor) {
        this.editor = editor;
        updater = new UpdaterRunnable();
    }

    /**
     * Actual processing of the listener code starts from this method.
     * Contained logic reaction on the insert keyword menu item click. 
     */
    public void actionPerformed(ActionEvent e) {
        // The book is captured at click time and handed to the queued update.
        Selnovik selnovik = editor.getActiveBook();
        String msgTitle = LocaleBundle.loadText(Editor.getEditorId());

        // Checks run in the order name, description, then description length. The first failure
        // focuses its field and shows an error while the dialog stays open. An untrimmed
        // description of 1023 characters passes, and one of 1024 fails.
        if (keywordDlg.getKeyword() == null || keywordDlg.getKeyword().trim().length() == 0) {
            keywordDlg.getKeywordTextField().requestFocus();
            String message = LocaleBundle.loadText("dlg.Keyword.Name");

            JOptionPane.showMessageDialog(editor, message, msgTitle, JOptionPane.ERROR_MESSAGE);
        } else if (keywordDlg.getDescriptionText() == null || keywordDlg.getDescriptionText().trim().length() == 0) {
            keywordDlg.getDescriptionTextArea().requestFocus();
            String message = LocaleBundle.loadText("dlg.KeywordWeblink.Descr");

            JOptionPane.showMessageDialog(editor, message, msgTitle, JOptionPane.ERROR_MESSAGE);
        } else if (keywordDlg.getDescriptionText().length() >= 1024) {
            keywordDlg.getDescriptionTextArea().requestFocus();
            String message = LocaleBundle.loadText("dlg.KeywordWeblink.LongDescr");

            JOptionPane.showMessageDialog(editor, message, msgTitle, JOptionPane.ERROR_MESSAGE);
        } else {
            keywordDlg.setVisible(false);

            UpdaterRunnable runner = new UpdaterRunnable();
            runner.selnovik = selnovik;
            // The update is queued on the event thread, since it changes Swing components and the
            // document. Every run uses its own runner, so each confirmation keeps its selnovik.
            SwingUtilities.invokeLater(runner);
        }   

        // The thingy toolbar is reset whether or not the input was accepted.
        editor.getThingyToolBar().reset();
    }

    /*
     * Processes the keyword addition functionality.
     */
    protected void handleKeyword(Selnovik selnovik) {
        // The trimmed name both looks up an existing keyword and becomes the keyword's text.
        String keywordText = keywordDlg.getKeyword().trim();
        String originalXML = null;
        
        Textbox textbox = keywordDlg.getTextBox();
        if(textbox != null) {
            // The text before marking, kept for the undo edit; it stays null when the dialog has
            // no text box.
            originalXML = textbox.getText();
        }
        
        Keyword keyword = selnovik.getKeywordByName(keywordText);
        Keyword oldKeyword = null;
        
        // A new keyword has no prior state, so oldKeyword stays null. An existing one is copied
        // first because that same instance is changed below.
        if (keyword == null) {
            keyword = new Keyword(selnovik, keywordText);
        } else { 
            oldKeyword = new Keyword(selnovik, keywordText);
            keyword.copyTo(oldKeyword);
        }
        
        keyword.setDescription(keywordDlg.getDescription());
        keyword.setText(keywordText);
        keyword.setIdentifyAllOccurrences(keywordDlg.getIdentifyFlag());
        

        List<UndoableEdit> deeds = null;
        
        // Identify-all marks every occurrence in the book. Otherwise only a non-blank selection is
        // marked, and nothing is marked when the current keyword is being deleted; with neither,
        // deeds stays null.
        if (keywordDlg.getIdentifyFlag()) {        
            deeds = makeKeyword(keywordText);
        } else if(textbox != null && textbox.getSelectedText() != null && textbox.getSelectedText().trim().length() > 0 && !keywordDlg.isDeletedCurrent()){ 
            deeds = makeKeyword(keywordText, textbox);
        }

        editor.getTextEditsManager().updateOriginalContent();
        
        // in some cases there is no need to add keyword
        // when it is removing of empty keyword from the thingy in different color
        // or it was removing of the only remaining keyword this type
        // in the book
        if ( keywordDlg.isDeletedCurrent()
                && (keywordDlg.getTextBox().isRepeating() || !keyword.isReferenced())) {
            keywordDlg.setVisible(false);
            return;
        }
            
        // An existing keyword replaces its stored entry; a new one is added.
        if (selnovik.getKeywords().contains(keyword)) {
            selnovik.replaceKeyword(keyword);
        } else {
            selnovik.addKeyword(keyword);
        }
        
        keyword.refreshPages();
        selnovik.keywordsChanged();
        // Snapshot of the final state for the undo edit, paired with oldKeyword.
        Keyword newKeyword = new Keyword(selnovik, keyword.getName());
        keyword.copyTo(newKeyword);
        
        TextItemEdit kwwlEdit = new TextItemEdit(editor, textbox, oldKeyword, newKeyword, originalXML);        
        kwwlEdit.setAllOccurrences(keywordDlg.getIdentifyFlag());
        
        // Remove-current is recorded only when the keyword existed before.
        if(oldKeyword != null) { 
            kwwlEdit.setRemoveCurrent(keywordDlg.isDeletedCurrent());    
        }
        
        if(deeds != null) { 
            kwwlEdit.setAllOccurrencesEdits(deeds);
        }
        
        editor.getEditorUndoManager().getActiveManager().addEdit(kwwlEdit);
        keywordDlg.setVisible(false);
    }

    /*
     * Marks in the given selnovik the current keyword, known as one the current page item. 
     * Returns the corresponding keyword insertion edit record.
     */
    protected List<UndoableEdit> makeKeyword(CharSequence keywordText, final Textbox textbox) {
        // Marks the keyword at the selection start for the keyword's length: a selection starting
        // at 10 with the name "cat" marks offsets 10 to 12. The thingy's data before and after the
        // change become one text edit, with focus and selection handling turned off.
        SBDocument doc = textbox.getDocument();

        TextThingy thingy = textbox.getTextThingy();
        String original = thingy.getDataAsString();
        
        doc.markKeyword(textbox.getSelectionStart(), keywordText.length());

        textbox.saveTextToThingy();
        textbox.updateRepeating();

        TextEdit edit = new TextEdit(
                editor, 
                thingy,
                DocumentEvent.EventType.INSERT, 
                original, 
                thingy.getDataAsString(),
                0,
                0);
        
        edit.setFocusManagementEnabled(false);
        edit.setSelectionManagement(false);
                
        // A fixed-size list holding only that edit.
        List<UndoableEdit> deeds = Arrays.asList(
            new UndoableEdit[]{
                 edit
            });
        
        // Focus goes back to the text pane after the current event finishes.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                textbox.getTextPane().requestFocus();
            }
        });    

        return deeds;
    }

    /*
     * Marks in the given selnovik the requested keyword. 
     * Returns the corresponding keyword insertion edit record.
     */
    public List<UndoableEdit> makeKeyword(String keyword) { 
        return makeKeyword(keyword, null, true);
    }
    
    /**
     * When all is true, marks the keyword in every text thingy of the active book, including
     * repeating ones. Otherwise it marks only thingies that have an entry in itemDatasToRestore,
     * using that entry's bounds. Returns one text edit per marked thingy, or an empty list when
     * there is none.
     */
    public List<UndoableEdit> makeKeyword(String keyword, List<TextItemEditData> itemDatasToRestore, boolean all) {
        List<UndoableEdit> deeds = new ArrayList<UndoableEdit>();
        // One unrendered text box is reused for every thingy without a rendered component, and is
        // loaded with that thingy and its text before marking.
        Textbox nonRenderedTextbox = new Textbox(editor);
        
        Set<TextThingy> textThingies = editor.getActiveBook().getAllTextThingiesAndRepeatingTextThingies();
        
        for(TextThingy thingy : textThingies) {
            Textbox textBox = (Textbox)editor.getSurfaceManager().getRenderedComponent(thingy);

            TextItemEditData data = findTextItemDataFor(itemDatasToRestore, thingy); 
            
            if(all || data != null) { 
                String original = thingy.getDataAsString();

                if(textBox == null) { 
                    textBox = nonRenderedTextbox;
                    textBox.setThingy(thingy);
                    textBox.setText(original);
                }
                
                // Null bounds are passed when the thingy has no restore entry.
                textBox.getDocument().markKeywords(keyword, (data == null ? null : data.getBounds()));
                textBox.saveTextToThingy();
                textBox.updateRepeating();
                
                TextEdit edit = new TextEdit(
                    editor, 
                    thingy,
                    DocumentEvent.EventType.INSERT, 
                    original, 
                    thingy.getDataAsString(),
                    0,
                    0);

                edit.setFocusManagementEnabled(false);
                edit.setSelectionManagement(false);

                deeds.add(edit);
            }
        }
        
        return deeds;
    }

    /**
     * Returns the first entry whose thingy equals the given one, or null when the list is null or
     * has no match.
     */
    private static TextItemEditData findTextItemDataFor(
            List<TextItemEditData> itemEditDatas, 
            TextThingy thingy) {
        
        if(itemEditDatas != null) { 
            for(TextItemEditData data : itemEditDatas) {    
                if(data.getThingy().equals(thingy)) {
                    return data;
                }
            }
        }
        
        return null;
    }
    
    
    /**
     * Sets corresponding reference on the keyword insertion dialog.
     * 
     * @param dlg the insertion keyword dialog.
     */
    public void setDlg(KeywordDialog dlg) {
        this.keywordDlg = dlg;
    }

    /**
     * Carries the book into handleKeyword when run on the event thread.
     */
    private class UpdaterRunnable implements Runnable {

        private Selnovik selnovik;
        public void run() {
            handleKeyword(selnovik);
        }
    }

}
