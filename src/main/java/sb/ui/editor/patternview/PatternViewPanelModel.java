/*
 * Model for one side of the pattern view: it holds that side's book (a Selnovik), its own
 * listeners and the shared PatternViewModel. getPage builds a new page on every call from the
 * shared active idea. It uses the matching idea in this book if there is one, and the book's
 * booklet content otherwise. fireModelChanged notifies a snapshot of the listeners.
 */
package sb.ui.editor.patternview;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import sb.model.Booklet;
import sb.model.Idea;
import sb.model.Selnovik;

public class PatternViewPanelModel {

    private final List<PatternViewListener> listeners = new LinkedList<PatternViewListener>();

    private final PatternViewModel pvModel;

    private Selnovik selnovik;

    public PatternViewPanelModel(PatternViewModel pvModel) {
        this.pvModel = pvModel;
    }

    public Selnovik getBook() {
        return selnovik;
    }

    public void setBook(Selnovik newSelnovik) {
        // Both null, or the same instance, leaves the book unchanged; this setter fires no
        // listeners.
        if (selnovik == null && newSelnovik == null) {
            return;
        }
        if (selnovik != null && selnovik == newSelnovik) {
            return;
        }
        this.selnovik = newSelnovik;
    }

    private static PatternViewPage getPageForIdea(Idea idea) {
        return new PatternViewPage(idea);
    }

    private static PatternViewPage getPageForBooklet(Booklet booklet) {
        return new PatternViewPage(booklet);
    }

    /** @return The idea to pair with, or <code>null</code> if none */
    public static Idea getMatchingIdea(Idea ideaToMatch, Selnovik newSelnovik) {
        // Without a prime page item code there is nothing to match against, so the result is null.
        if (ideaToMatch == null || ideaToMatch.getPrimePageItemCode() == null) {
            return null;
        }
        if (newSelnovik == null) {
            return null;
        }

        String parentPageItemCode = ideaToMatch.getPrimePageItemCode();
        // Returns the first idea in book order that fits any of three rules. If ideaToMatch has
        // prime code "A" and code "B", an idea matches if its code is "A", its prime code is "A",
        // or its prime code is "B".
        for (Idea idea : newSelnovik.getContent().getIdeas()) {
            if (parentPageItemCode.equals(idea.getPageItemCode()) ||
                    parentPageItemCode.equals(idea.getPrimePageItemCode()) ||
                    ideaToMatch.getPageItemCode().equals(idea.getPrimePageItemCode())) {
                return idea;
            }
        }
        return null;
    }

    public PatternViewModel getPvModel() {
        return pvModel;
    }

    public void addListener(PatternViewListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PatternViewListener listener) {
        listeners.remove(listener);
    }

    public void fireModelChanged() {
        // Listeners are iterated over a copy, so a listener may add or remove listeners during
        // notification without breaking the loop.
        Collection<PatternViewListener> copy = new LinkedList<PatternViewListener>(listeners);
        for (PatternViewListener patternViewListener : copy) {
            patternViewListener.modelChanged();
        }
    }

    public PatternViewPage getPage() {
        PatternViewPage page;
        // A book must be set first: every branch ends by dereferencing selnovik, either directly
        // or through a matched idea that only exists when selnovik is non-null.
        if (pvModel.getActiveIdea() == null) {
            page = getPageForBooklet(selnovik.getContent());
        }
        else {
            Idea idea = getMatchingIdea(pvModel.getActiveIdea(), selnovik);
            // With no matching idea in this book, the whole booklet is shown instead.
            if (idea == null) {
                page = getPageForBooklet(selnovik.getContent());
            }
            else {
                page = getPageForIdea(idea);
            }
        }
        return page;
    }

}
