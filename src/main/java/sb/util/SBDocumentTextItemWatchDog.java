/*
 * Refreshes the active book's text items and then the editor's link and keyword panes, steered by
 * flags set through the setters before the object is run. run() picks the TextItemHandler call
 * from the content and studyguide flags, and a non-null textItem limits the update to that one
 * item. Once the items are updated, the tab pane refresh is queued on the event dispatch thread,
 * and it re-shows weblinks and keywords according to their own flags. Nothing happens when the
 * editor has no active book.
 */
package sb.util;

import javax.swing.SwingUtilities;

import sb.model.Selnovik;
import sb.model.TextItem;
import sb.ui.editor.Editor;

/**
 * Updates the content and/or studyguide {@link TextItem}s of the active book and then
 * refreshes the editor's weblink and keyword panes on the event dispatch thread.
 */
public class SBDocumentTextItemWatchDog implements Runnable {

    protected Editor editor;
    protected boolean updateContent,  updateStudyguide,  updateKeywords,  updateWeblinks;
    protected TextItem textItem;
    protected Runnable tabPaneUpdater = new EditorTabPaneUpdater();

    public Editor getEditor() {
        return editor;
    }

    public void setEditor(Editor editor) {
        this.editor = editor;
    }

    public boolean isUpdateContent() {
        return updateContent;
    }

    public void setUpdateContent(boolean updateContent) {
        this.updateContent = updateContent;
    }

    public boolean isUpdateStudyguide() {
        return updateStudyguide;
    }

    public void setUpdateStudyguide(boolean updateStudyguide) {
        this.updateStudyguide = updateStudyguide;
    }

    public boolean isUpdateKeywords() {
        return updateKeywords;
    }

    public void setUpdateKeywords(boolean updateKeywords) {
        this.updateKeywords = updateKeywords;
    }

    public boolean isUpdateWeblinks() {
        return updateWeblinks;
    }

    public void setUpdateWeblinks(boolean updateWeblinks) {
        this.updateWeblinks = updateWeblinks;
    }

    public TextItem getTextItem() {
        return textItem;
    }

    public void setTextItem(TextItem textItem) {
        this.textItem = textItem;
    }

    /**
     * Every Throwable is passed to ExceptionHandler, so a failure while this runs on another
     * thread is reported rather than lost.
     */
    public void run() {
        try {
            doWork();
        } catch (Throwable e) {
            ExceptionHandler.handle(e);
        }
    }

    private void doWork() {

        Selnovik selnovik = editor.getActiveBook();
        if (selnovik != null) {
            // Both flags set selects the combined update; otherwise only the set flag's update
            // runs, and with neither set no text item is touched, although the tab panes are still
            // refreshed.
            if (updateContent && updateStudyguide) {
                if (textItem != null) {
                    selnovik.getTextItemHandler().updateTextItems(textItem, true);
                } else {
                    selnovik.getTextItemHandler().updateTextItems(true);
                }
            } else if (updateContent) {
                if (textItem != null) {
                    selnovik.getTextItemHandler().updateContentTextItem(textItem, true);
                } else {
                    selnovik.getTextItemHandler().updateContentTextItems(true);
                }
            } else if (updateStudyguide) {
                if (textItem != null) {
                    selnovik.getTextItemHandler().updateStudyguideTextItem(textItem, true);
                } else {
                    selnovik.getTextItemHandler().updateStudyguideTextItems(true);
                }
            }
            // The pane refresh touches Swing components, so it is queued for the event dispatch
            // thread instead of running on the current one.
            SwingUtilities.invokeLater(tabPaneUpdater);
        }
    }

    public class EditorTabPaneUpdater implements Runnable {

        /**
         * The flags are read when this runs, not when it was queued, so a setter called in between
         * changes what gets refreshed.
         */
        public void run() {
            if (updateWeblinks) {
                editor.getEditorTabPane().getWeblinkPane().showWeblinks();
            }
            if (updateKeywords) {
                editor.getEditorTabPane().getKeywordPane().showKeywords();
            }

        }
    }
}
