/*
 * Editor task for setting up a book. It reports zero length and does no work in doTask, so all of
 * its effect comes when it finishes. At that point it queues a UI reset on the Swing event thread:
 * selection cleared, book zoom on tabletop and study guide, ruler units, and the outline editor.
 * Keyword and weblink panes are redrawn as well when tocChanged is set.
 */
package sb.ui.editor;

import javax.swing.SwingUtilities;

import sb.model.Selnovik;
import sb.task.AbstractTask;
import sb.util.bundle.LocaleBundle;

public class BookSetupTask extends AbstractTask {

    private final Editor editor;
    protected Selnovik selnovik;
    /**
     * Starts false and nothing in this class sets it, so the keyword and weblink panes are redrawn
     * only when other code sets it.
     */
    protected boolean tocChanged;

    public BookSetupTask(Editor editor, Selnovik selnovik) {
        super("BookSetupTask", editor.getSystemIndicator());
        this.editor = editor;
        this.selnovik = selnovik;

        // The fields are assigned before calculateTaskLength is called, so an override can already
        // read selnovik.
        indicator.setMaximum(calculateTaskLength());
        indicator.setTitle(LocaleBundle.loadText("sb.ui.editor.BookSetupTask.Title"));
    }

    @Override
    protected int calculateTaskLength() {
        return 0;
    }

    @Override
    protected Object doTask() {
        return null;
    }

    @Override
    protected void finished() {
        updateEditor();
    }

    private void updateEditor() {
        // The component updates are queued with invokeLater, so they run on the Swing event
        // thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                editor.getSelectionModel().deselectAll();
                editor.getTabletopZoomCommand().executeBookZoom();
                editor.getStudyGuidePanel().getZoomCommand().executeBookZoom();
                // All four rulers, tabletop and study guide alike, follow the content booklet's
                // metric flag.
                editor.getHorizontalRuler().setMetric(selnovik.getContent().isMetric());
                editor.getVerticalRuler().setMetric(selnovik.getContent().isMetric());
                editor.getStudyGuidePanel().getHorizontalRuler().setMetric(selnovik.getContent().isMetric());
                editor.getStudyGuidePanel().getVerticalRuler().setMetric(selnovik.getContent().isMetric());

                editor.refreshOutlineEditor();

                if (tocChanged) {
                    editor.getEditorTabPane().getKeywordPane().showKeywords();
                    editor.getEditorTabPane().getWeblinkPane().showWeblinks();
                }
            }
        });
    }
}
