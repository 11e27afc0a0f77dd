/*
 * Page-number list for the book's content booklet. setSelectedPage highlights the entry matching
 * the west page now shown, getPageNumbers builds the entries from the content page count, and
 * gotoPage turns the booklet surface to the chosen entry and hides the window.
 */
package sb.ui.editor;

import sb.model.PageNumbering;
import sb.ui.PageNumberWindow;
import sb.ui.surface.BookletPageSurface;
import sb.util.PageNumberType;

public class BookPageNumberWindow extends PageNumberWindow {

    public BookPageNumberWindow(Editor editor, boolean fullScreen) {
        super(editor, fullScreen);
    }

    /**
     * Set the selected page for book
     * 
     * @param pages
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void setSelectedPage(String[] pages) {
        if (editor.getActiveBook() != null) {
            // Stays -1 when no entry matches the west page's number.
            int index = -1;
            if (editor.getContentState().getWestPage() != null) {
                // The west page index is lowered by one before it is turned into an arabic page
                // number, and the first list entry whose text begins with that number is chosen.
                Object item = PageNumbering.getPageNumberByType(editor.getContentState().getWestPage().getPageType(),
                        editor.getContentState().getWestPageIndex() - 1, PageNumberType.arabic);
                for (int i = 0; i < pages.length; i++) {
                    if (pages[i].startsWith(item.toString())) {
                        index = i;
                        break;
                    }
                }
            } else {
                // When no west page is shown, the first entry is selected.
                index = 0;
            }

            lstPageNumbers.setSelectedIndex(index);
            lstPageNumbers.ensureIndexIsVisible(index);
        }
    }

    @Override
    public String[] getPageNumbers() {
        // The count covers every page in the content booklet; the inherited getPageNumbers(int)
        // formats the entries.
        int pages = editor.getActiveBook().getContent().getPages().size();
        return getPageNumbers(pages);
    }

    @Override
    protected void gotoPage() {
        setVisible(false);

        int pgIndex;
        int i = this.getPageNumberList().getSelectedIndex();
        // This computes 2i - 1 from the selected entry, so entry 1 turns to index 1, entry 3 to
        // index 5, and entry 0 gives -1.
        pgIndex = i + (i - 1);
        editor.getPagesHandler().turn(pgIndex, BookletPageSurface.class);
        // The full-screen window is refreshed separately so it shows the page just turned to.
        if (fullScreen) {
            editor.getFullScreenWindow().refreshPages();
        }
    }
}
