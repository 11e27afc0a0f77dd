package sb.biz;

import java.util.LinkedList;
import java.util.List;

import sb.dao.DaoManager;
import sb.model.Selnovik;
import sb.util.ProgressListener;
import sb.util.bundle.LocaleBundle;

/**
 * Deletes books from the library, telling listeners of each step. Runs inside
 * the caller's transaction.
 */
public class BookDeleter {
    /**
     * This list is shared by every deletion. A listener stays registered until it is removed.
     */
    private static final List<ProgressListener> listeners = new LinkedList<ProgressListener>();

    public static void addListener(ProgressListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(ProgressListener listener) {
        listeners.remove(listener);
    }

    /** @return the number of progress steps reported for one book */
    public static int calculateLength() {
        // This must equal the number of progress calls that delete makes, which is one before the
        // removal and one after it.
        return 2;
    }

    /** Removes the book, its pages and objects from the library. */
    public static void delete(Selnovik selnovik) {
        String title = selnovik.getBookMetadata().getTitle();
        progress(LocaleBundle.loadText("sb.biz.BookDeleter.Deleting") + ' ' + title);
        // The DRM cache for the book's metadata is cleared before the book is made transient.
        DrmManager.clearCache(selnovik.getBookMetadata());
        DaoManager.getBookDao().makeTransient(selnovik);
        progress(LocaleBundle.loadText("sb.biz.BookDeleter.Deleted") + ' ' + title);
    }

    private static void progress(String message) {
        // The loop runs over a copy, so a listener may add or remove listeners from inside its
        // callback without a ConcurrentModificationException.
        for (ProgressListener listener : new LinkedList<ProgressListener>(listeners)) {
            listener.progress(message);
        }
    }
}
