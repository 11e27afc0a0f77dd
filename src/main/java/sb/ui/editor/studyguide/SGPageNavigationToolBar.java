/*
 * Navigation toolbar specialized for the study guide. Its overridden hooks give the superclass the
 * first, previous, next and last study guide actions from the editor's action manager, a
 * page-number click listener, the study guide page count and no zoom command. After a separator it
 * adds a toggle button that switches the editor between double-sided and single-sided study guide
 * layout. setDoubleSided lets other code set the toggle and the layout in one call, and
 * isDoubleSided reports the toggle's selection, so the toggle is the toolbar's record of the
 * layout. The status bar refresh is redirected to the editor's status bar with the study guide
 * flag set.
 */
package sb.ui.editor.studyguide;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.JToggleButton;

import sb.ui.action.DisplaySGPageNumbersListener;
import sb.ui.editor.Editor;
import sb.ui.editor.toolbar.PageNavigationToolBar;
import sb.ui.editor.zoom.ZoomCommand;
import sb.widget.WidgetManager;

public class SGPageNavigationToolBar extends PageNavigationToolBar {

    /**
     * Selected means double-sided. isDoubleSided reads only this button, so every layout change
     * must also set its selection.
     */
    protected JToggleButton btnDoubleSideSwitch;

    public SGPageNavigationToolBar(final Editor editor) {
        super(editor);

        btnDoubleSideSwitch = WidgetManager.getToggleButton("sb.ui.editor.studyguide.SGPageNavigationToolBar.ToggleDoubleSide"); // NON-NLS

        this.addSeparator();

        // The toggle keeps its own preferred width but takes the height of the first-page button,
        // which super(editor) has already set up, so it lines up with the navigation buttons.
        Dimension size = btnDoubleSideSwitch.getPreferredSize();
        Dimension pref = btnFirst.getPreferredSize();
        size.height = pref.height;
        setCompSize(btnDoubleSideSwitch, size);
        this.add(btnDoubleSideSwitch);

        btnDoubleSideSwitch.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The listener runs after the click has already flipped the selection, so
                // isSelected returns the new state.
                if (btnDoubleSideSwitch.isSelected())
                    editor.switchSGLayoutDoubleSide();
                else
                    editor.switchSGLayoutSingleSide();
            }
        });
    }

    //========================================================================
    //---------- Overrides of superclass methods --------------
        protected Action getFirstPageAction() {
            return editor.getActionManager().getFirstStudyGuidePage();
        }

        protected Action getPrevPageAction() {
            return editor.getActionManager().getPrevStudyGuidePage();
        }

        protected Action getNextPageAction() {
            return editor.getActionManager().getNextStudyGuidePage();
        }

        protected Action getLastPageAction() {
            return editor.getActionManager().getLastStudyGuidePage();
        }

        protected ZoomCommand getZoomCommand() {
            // The study guide toolbar supplies no zoom command.
            return null;
        }

        protected MouseListener getPageNumberListener() {
            // A new listener is created on each call.
            return new DisplaySGPageNumbersListener(editor, false);
        }

        protected int getPageCount() {
            // Reads the active book directly, so a book must be open when the superclass asks for
            // the count.
            return editor.getActiveBook().getStudyGuide().getPages().size();
        }

    //-----------------------------------------------------------------------------------
     /**
      * Method for external method to call for setting the study guide layout state
      * If true  - double-sided
      * If false - single-sided
      * @param value true for double-sided, false for single-sided
      */
    public void setDoubleSided(boolean value) {
        // JToggleButton.setSelected does not fire action events, so the listener above does not
        // run. The layout switch is therefore repeated here, otherwise the button would change but
        // the layout would not.
        btnDoubleSideSwitch.setSelected(value);
         if (value)
                editor.switchSGLayoutDoubleSide();
            else
                editor.switchSGLayoutSingleSide();
    }

    /**
     * Method for checking if study guide layout is double sided
     * @return true if the double-sided toggle is selected
     */
    public boolean isDoubleSided() {
        return btnDoubleSideSwitch.isSelected();
    }

    protected void refreshStatusBar (int currentPageIndex) {
        // Passes the page index together with true to the editor's status bar.
        editor.getStatusBar().setPages(currentPageIndex, true);
    }
}
