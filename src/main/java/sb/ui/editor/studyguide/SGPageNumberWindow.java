/*
 * Page-number popup for the study guide. It builds the list of page labels, preselects the active
 * page, and turns to the chosen entry when the user picks one. The labels depend on the layout:
 * double-sided uses the superclass labelling, while single-sided names the four covers with
 * abbreviations and numbers the inner pages from 1. In full screen the full-screen window's pages
 * are also refreshed after a turn.
 */
package sb.ui.editor.studyguide;

import sb.ui.PageNumberWindow;
import sb.ui.editor.Editor;
import sb.ui.surface.StudyGuideSurface;
import sb.util.bundle.LocaleBundle;

public class SGPageNumberWindow extends PageNumberWindow {

    public SGPageNumberWindow(final Editor editor, boolean fullScreen) {
        super(editor, fullScreen);
    }

    //----------- Overrides of superclass PageNumberWindow    
    protected void setSelectedPage(String[] pages) {
        if (editor.getActiveBook() != null) {
            // first select my page in the selection list
            int index = editor.getBookState().getStudyGuideState().getActivePageIndex();
            // The active page index is used directly as the list position.
            lstPageNumbers.setSelectedIndex(index);
            lstPageNumbers.ensureIndexIsVisible(index);

        }
    }

    public String[] getPageNumbers() {
        if (editor.getSurfaceManager().isSGDoubleSided()) {
            int pages = editor.getActiveBook().getStudyGuide().getPages().size();
            return getPageNumbers(pages);
        } else {
            int pages = editor.getActiveBook().getStudyGuide().getPages().size();
            // Example with 8 pages: indices 0 and 1 are the front and inside-front covers, 2 to 5
            // are labelled 1 to 4, and 6 and 7 are the inside-back and back covers. This layout
            // needs at least four pages.
            String[] lbl = new String[pages];
            lbl[0] = LocaleBundle.loadText("sb.Publisher.FrontCoverAbbr");
            lbl[1] = LocaleBundle.loadText("sb.Publisher.InsideFrontCoverAbbr");
            for (int i=2; i<=(pages-3); i++) {
                lbl[i] =  String.valueOf(i-1);
            }
            lbl[pages-2] = LocaleBundle.loadText("sb.Publisher.InsideBackCoverAbbr");;
            lbl[pages-1] = LocaleBundle.loadText("sb.Publisher.BackCoverAbbr");;
            return lbl;
        }
    }

    protected void gotoPage() {
        // The popup is hidden before the turn happens.
        setVisible(false);
        int pgIndex = getPageNumberList().getSelectedIndex();
        if (editor.getSurfaceManager().isSGDoubleSided()) {
            int i = getPageNumberList().getSelectedIndex();
            // In double-sided mode a list entry stands for a spread and maps to page 2i-1: entry 2
            // gives page 3 and entry 3 gives page 5.
            pgIndex = i +(i-1);
        }
        editor.getPagesHandler().turn(pgIndex, StudyGuideSurface.class);
        // In full screen the full-screen window shows the pages separately, so it is refreshed
        // after the turn.
        if (fullScreen){
            editor.getFullScreenWindow().refreshPages();
        }
    }
    //--------------------------------------------------------------
}
