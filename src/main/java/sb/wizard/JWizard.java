/*
 * Shows a step-by-step wizard: pages are kept in order in a list, and one page at a time is placed
 * in the centre panel above a row of Help, Exit, Previous, Next and Finish buttons. Each button
 * action calls an overridable on*Click method, which either moves the current page through
 * setCurrentPage and setPage or notifies the registered WizardListeners. Every page change is
 * first offered to the listeners, any of which can veto it. Then the buttons are adjusted, the
 * component is swapped, and the listeners are told about the move. Page additions and removals are
 * mirrored into a list model and reported to the listeners.
 */
package sb.wizard;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import sb.util.LocaleManager;
import sb.widget.ComponentLocalizer;
import sb.widget.WidgetManager;

public class JWizard extends JPanel
{
    // -------------------------------------------------------------------------
    // Protected members
    // -------------------------------------------------------------------------
    protected ArrayList pages = new ArrayList();
    /**
     * Index into pages of the page shown; it starts at 0 before any page exists, and insertPage
     * and removePage leave it unchanged, so afterwards it refers to whichever page then sits at
     * that index.
     */
    protected int currentPageIndex = 0; // 0 based -> 0 = first page is selected
    /**
     * Its model holds one text per page in the same order as pages; addPage, insertPage and
     * removePage update both together.
     */
    protected JList textsList = new JList(new DefaultListModel());

    /**
     * Only recorded by setListEnabled.
     */
    protected boolean listEnabled = false;
    protected JPanel pnlButtons = new JPanel(new GridBagLayout());
    protected JPanel pnlPageContainer;
    public static int SHOW_LIST = 0;
    public static int SHOW_IMAGE = 1;
    protected int leftPartContent = SHOW_LIST;

    protected JTextArea helpText = new JTextArea();
    protected JButton nextButton = WidgetManager.getTextButton("sb.wizard.JWizard.NextBtn");
    protected JButton previousButton = WidgetManager.getTextButton("sb.wizard.JWizard.PreviousBtn");
    protected JButton finishButton = WidgetManager.getTextButton("sb.wizard.JWizard.FinishBtn");
    protected JButton exitButton = WidgetManager.getTextButton("sb.wizard.JWizard.ExitBtn");
    protected JButton helpButton = WidgetManager.getTextButton("sb.wizard.JWizard.Help");
    /**
     * Read during field initialization, before the constructor runs the localizer; setPage
     * restores this label after showing Finish's text on the last page.
     */
    protected String nextButtonText = nextButton.getText();

    /**
     * WizardListeners in registration order; add does not check for duplicates, so a listener
     * added twice is called twice.
     */
    protected ArrayList listenerList = new ArrayList();
    protected Window owner;

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------
    public JWizard(Window owner) {
        // Kept only so getOwner can return it.
        this.owner = owner;
        init();
        // update the translations
        ComponentLocalizer.localize(this, LocaleManager.getLocale());
    }
    // -------------------------------------------------------------------------
    // init
    // -------------------------------------------------------------------------
    protected void init() {

        setLayout(new BorderLayout());

        // Each button calls a protected on*Click method, so a subclass can change the behaviour by
        // overriding that method without rewiring buttons.
        nextButton.addActionListener(nextAction());

        previousButton.addActionListener(previousAction());
        // Previous starts disabled because the wizard starts on page 0.
        previousButton.setEnabled(false);

        finishButton.addActionListener(finishAction());
        // While Finish stays hidden, setPage turns Next into the finish control on the last page;
        // a caller can show Finish through getFinishButton.
        finishButton.setEnabled(false);
        finishButton.setVisible(false);

        exitButton.addActionListener(cancelAction());
        exitButton.setEnabled(false);
        exitButton.setVisible(false);

        helpButton.addActionListener(helpAction());

        pnlButtons.setOpaque(false);

        // Columns 0 to 5 hold Help, Exit, a strut, Previous, Next and Finish; only the strut has
        // weightx 1, so it takes the spare width and pushes the last three buttons to the right
        // edge.
        pnlButtons.add(helpButton,
                       new GridBagConstraints(0,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,5,5,5),0,0));
        pnlButtons.add(exitButton,
                       new GridBagConstraints(1,0,1,1,0.0,0.0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,5,5,5),0,0));
        pnlButtons.add(Box.createHorizontalStrut(20),
                       new GridBagConstraints(2,0,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0,5,5,5),0,0));
        pnlButtons.add(previousButton,
                       new GridBagConstraints(3,0,1,1,0.0,0.0,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(0,5,5,0),0,0));
        pnlButtons.add(nextButton,
                       new GridBagConstraints(4,0,1,1,0.0,0.0,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(0,5,5,5),0,0));
        pnlButtons.add(finishButton,
                       new GridBagConstraints(5,0,1,1,0.0,0.0,GridBagConstraints.EAST,GridBagConstraints.NONE,new Insets(0,0,5,5),0,0));

        add(pnlButtons,BorderLayout.SOUTH);

        textsList.setEnabled(false);
        textsList.setBorder(null);

        helpText.setBorder(null);
        helpText.setOpaque(false);

        // Holds exactly one page component at a time, swapped by setPage.
        pnlPageContainer = new JPanel(new BorderLayout());
        pnlPageContainer.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        pnlPageContainer.setOpaque(false);

        add(pnlPageContainer,BorderLayout.CENTER);
    }
    // -------------------------------------------------------------------------
    // addWizardListener
    // -------------------------------------------------------------------------
    public void addWizardListener(WizardListener lst) {
        listenerList.add(lst);
    }
    // -------------------------------------------------------------------------
    // removeWizardListener
    // -------------------------------------------------------------------------
    public void removeWizardListener(WizardListener lst) {
        listenerList.remove(lst);
    }
    // -------------------------------------------------------------------------
    // fireFinish
    // -------------------------------------------------------------------------
    public void fireFinish() {
        // Listeners are called in registration order; the wizard itself does not close or change
        // page here.
        int cnt = listenerList.size();
        for (int i=0;i<cnt;i++) {
            WizardListener lst = (WizardListener)listenerList.get(i);
            lst.finish();
        }
    }
    // -------------------------------------------------------------------------
    // fireCancel
    // -------------------------------------------------------------------------
    public void fireCancel() {
        int cnt = listenerList.size();
        for (int i=0;i<cnt;i++) {
            WizardListener lst = (WizardListener)listenerList.get(i);
            lst.cancel();
        }
    }
    // -------------------------------------------------------------------------
    // fireHelp
    // -------------------------------------------------------------------------
    public void fireHelp() {
        int cnt = listenerList.size();
        for (int i=0;i<cnt;i++) {
            WizardListener lst = (WizardListener)listenerList.get(i);
            // Passes the index of the page shown when Help was pressed.
            lst.helpPage(this,getCurrentPageIndex());
        }
    }

    // -------------------------------------------------------------------------
    // firePageAdded
    // -------------------------------------------------------------------------
    public void firePageAdded(int pageIndex,PageInfo page) {
        int cnt = listenerList.size();
        for (int i=0;i<cnt;i++) {
            WizardListener lst = (WizardListener)listenerList.get(i);
            lst.pageAdded(this,pageIndex,page);
        }
    }

    // -------------------------------------------------------------------------
    // firePageRemoved
    // -------------------------------------------------------------------------
    public void firePageRemoved(int pageIndex,PageInfo page) {
        int cnt = listenerList.size();
        for (int i=0;i<cnt;i++) {
            WizardListener lst = (WizardListener)listenerList.get(i);
            lst.pageRemoved(this,pageIndex,page);
        }
    }

    // -------------------------------------------------------------------------
    // fireCanMoveToPage
    // -------------------------------------------------------------------------
    public boolean fireCanMoveToPage(int sourcePageIndex,int destPageIndex) {
        // With no listeners the move is allowed.
        boolean result = true;
        int cnt = listenerList.size();
        for (int i=0;i<cnt;i++) {
            WizardListener lst = (WizardListener)listenerList.get(i);
            // The first veto returns at once, so the listeners after it are not asked.
            if (lst.canMoveToPage(this,sourcePageIndex,destPageIndex) == false) {
                return false;
            }
        }
        return result;
    }

    // -------------------------------------------------------------------------
    // fireMoveToPage
    // -------------------------------------------------------------------------
    public void fireMoveToPage(int sourcePageIndex,int destPageIndex)  {
        int cnt = listenerList.size();
        for (int i=0;i<cnt;i++) {
            WizardListener lst = (WizardListener)listenerList.get(i);
            lst.moveToPage(this,sourcePageIndex,destPageIndex);
        }
    }
    // -------------------------------------------------------------------------
    // addPage
    // -------------------------------------------------------------------------
    public void addPage(JComponent c,String text) {
        // The page gets a null image and empty help text, so setPage clears the help area when it
        // shows this page.
        addPage(new PageInfo(c,text,null,""));
    }
    // -------------------------------------------------------------------------
    // addPage
    // -------------------------------------------------------------------------
    public void addPage(JComponent c) {
        addPage(c,"");
    }

    // -------------------------------------------------------------------------
    // addPage
    // -------------------------------------------------------------------------
    public void addPage(PageInfo page) {
        // Appending does not change the current page or the buttons; nothing is shown until
        // setCurrentPage is called.
        pages.add(page);
        // Listeners are told before the list model is updated, so during the callback the page is
        // already in pages but its text is not yet in the list.
        firePageAdded(pages.size()-1, page);
        DefaultListModel listModel = (DefaultListModel)this.textsList.getModel();
        listModel.add(pages.size()-1,page.text);
    }

    // -------------------------------------------------------------------------
    // insertPage
    // -------------------------------------------------------------------------
    public void insertPage(JComponent c,String text,int index) {
        insertPage(new PageInfo(c,text,null,""),index);
    }

    // -------------------------------------------------------------------------
    // insertPage
    // -------------------------------------------------------------------------
    public void insertPage(JComponent c,int index) {
        insertPage(new PageInfo(c,"",null,""),index);
    }

    // -------------------------------------------------------------------------
    // insertPage
    // -------------------------------------------------------------------------
    public void insertPage(PageInfo page,int index) {
        // index must be between 0 and the page count, otherwise ArrayList throws
        // IndexOutOfBoundsException.
        pages.add(index,page);
        firePageAdded(index, page);
        DefaultListModel listModel = (DefaultListModel)this.textsList.getModel();
        listModel.add(index,page.text);
    }

    // -------------------------------------------------------------------------
    // removePage
    // -------------------------------------------------------------------------
    public void removePage(int pageIndex) {
        // Listeners are told first, so during the callback the page is still at pageIndex.
        firePageRemoved(pageIndex, (PageInfo)pages.get(pageIndex));
        pages.remove(pageIndex);
        DefaultListModel listModel = (DefaultListModel)this.textsList.getModel();
        listModel.remove(pageIndex);
    }

    // -------------------------------------------------------------------------
    // getPageCount
    // -------------------------------------------------------------------------
    public int getPageCount() {
        return pages.size();
    }

    // -------------------------------------------------------------------------
    // setCurrentPage
    // -------------------------------------------------------------------------
    public void setCurrentPage(int pageIndex) {
        // The index is clamped to the valid range: with 3 pages, -1 becomes 0 and 5 becomes 2. At
        // least one page must exist, because with none the clamp yields -1 and pages.get(-1) in
        // setPage throws.
        int index = Math.max(0, pageIndex);
        index = Math.min(index,getPageCount()-1);
        setPage(index);
    }
    // -------------------------------------------------------------------------
    // getCurrentPageIndex
    // -------------------------------------------------------------------------
    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    // -------------------------------------------------------------------------
    // setPage
    // -------------------------------------------------------------------------
    protected void setPage(int index) {

        // A veto returns before any button, field or component changes, so the wizard stays
        // exactly as it was.
        if (fireCanMoveToPage(currentPageIndex, index) == false) {
            return;
        }

        // Focus goes to Next on the first page; only the enabled state of Previous changes
        // elsewhere.
        if (index == 0) {
            previousButton.setEnabled(false);
            nextButton.requestFocus();
        } else {
            previousButton.setEnabled(true);

        }
        // On the last page a visible Finish takes over from Next. With Finish hidden, Next stays
        // enabled and borrows Finish's text, and onNextClick treats that click as finish; for
        // example, with 3 pages and index 2 Next shows the Finish label.
        if (index == getPageCount() -1) {
            if (finishButton.isVisible()) {
                nextButton.setEnabled(false);
                finishButton.setEnabled(true);
            } else {
                nextButton.setEnabled(true);
                nextButton.setText(finishButton.getText());
            }
        } else {
            // On any other page, Next is enabled again and gets its own label back, undoing the
            // last-page change.
            if (finishButton.isVisible()) {
                nextButton.setEnabled(true);
                finishButton.setEnabled(false);
            } else {
                nextButton.setEnabled(true);
                nextButton.setText(nextButtonText);
            }
        }

        // The old index is saved before the update so moveToPage receives both ends of the move.
        int previousPageIndex = currentPageIndex;
        currentPageIndex = index;

        PageInfo page = (PageInfo)pages.get(index);

        // The old page is removed before the new one is added. revalidate lays out the new
        // component, and repaint redraws it.
        pnlPageContainer.removeAll();
        pnlPageContainer.add(page.component);
        pnlPageContainer.setOpaque(false);
        pnlPageContainer.invalidate();
        pnlPageContainer.revalidate();
        pnlPageContainer.repaint();

        helpText.setText(page.help);
        // Keeps the page list selection in step with the page shown.
        textsList.setSelectedIndex(index);

        // Fired last, so listeners see the new page in place and getCurrentPageIndex already
        // returns index.
        fireMoveToPage(previousPageIndex, index);
    }


    // -------------------------------------------------------------------------
    // nextAction
    // -------------------------------------------------------------------------
    protected Action nextAction() {
        Action action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                onNextClick();
            }
        };
        return action;
    }
    // -------------------------------------------------------------------------
    // onNextClick
    // -------------------------------------------------------------------------
    protected void onNextClick() {
        // On the last page Next acts as Finish; otherwise it moves one page forward, and listeners
        // can still veto the move.
        if (getCurrentPageIndex() == (pages.size()-1)) {
            onFinishClick();
        } else {
            setCurrentPage(getCurrentPageIndex() + 1);
        }
    }
    // -------------------------------------------------------------------------
    // previousAction
    // -------------------------------------------------------------------------
    protected Action previousAction() {
        Action action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                onPreviousClick();
            }
        };
        return action;
    }
    // -------------------------------------------------------------------------
    // onPreviousClick
    // -------------------------------------------------------------------------
    protected void onPreviousClick() {
        // On page 0 this clamps back to 0, so page 0 is set again and listeners get a 0 to 0 move.
        setCurrentPage(getCurrentPageIndex() - 1);
    }
    // -------------------------------------------------------------------------
    // finishAction
    // -------------------------------------------------------------------------
    protected Action finishAction() {
        Action action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                onFinishClick();
            }
        };
        return action;
    }
    // -------------------------------------------------------------------------
    // onFinishClick
    // -------------------------------------------------------------------------
    protected void onFinishClick() {
        // Only notifies listeners; closing the window or checking the input is left to them.
        fireFinish();
    }

    // -------------------------------------------------------------------------
    // cancelAction
    // -------------------------------------------------------------------------
    protected Action cancelAction() {
        Action action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                onExitClick();
            }
        };
        return action;
    }
    // -------------------------------------------------------------------------
    // onExitClick
    // -------------------------------------------------------------------------
    protected void onExitClick() {
        // Only notifies listeners; the wizard does not close itself.
        fireCancel();
    }

    // -------------------------------------------------------------------------
    // helpAction
    // -------------------------------------------------------------------------
    protected Action helpAction() {
        Action action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                onHelpClick();
            }
        };
        return action;
    }

    // -------------------------------------------------------------------------
    // onHelpClick
    // -------------------------------------------------------------------------
    protected void onHelpClick() {
        fireHelp();
    }
    // -------------------------------------------------------------------------
    // setListEnabled
    // -------------------------------------------------------------------------
    public void setListEnabled(boolean enable) {
        // Only the enabled state of the page list changes, not the current page.
        listEnabled = enable;
        textsList.setEnabled(enable);
    }
    // -------------------------------------------------------------------------
    // getPage
    // -------------------------------------------------------------------------
    public PageInfo getPage(int index)  {
        // Throws IndexOutOfBoundsException for an index outside 0 to getPageCount()-1.
        return (PageInfo)pages.get(index);
    }
    // -------------------------------------------------------------------------
    // getExitButton
    // -------------------------------------------------------------------------
    public JButton getExitButton() {
        return exitButton;
    }

    // -------------------------------------------------------------------------
    // getFinishButton
    // -------------------------------------------------------------------------
    public JButton getFinishButton() {
        return finishButton;
    }
    // -------------------------------------------------------------------------
    // getHelpButton
    // -------------------------------------------------------------------------
    public JButton getHelpButton() {
        return helpButton;
    }
    // -------------------------------------------------------------------------
    // getNextButton
    // -------------------------------------------------------------------------
    public JButton getNextButton() {
        return nextButton;
    }
    // -------------------------------------------------------------------------
    // getPreviousButton
    // -------------------------------------------------------------------------
    public JButton getPreviousButton() {
        return previousButton;
    }
    // -------------------------------------------------------------------------
    // getOwner
    // -------------------------------------------------------------------------
    public Window getOwner() {
        return owner;
    }
    // -------------------------------------------------------------------------
    // applyWizardSizeFromPanels
    // -------------------------------------------------------------------------
    protected void applyWizardSizeFromPanels() {
        // calculate the combined width and height of all components.
        Rectangle pageSize = new Rectangle(this.pnlButtons.getPreferredSize());
        // The extra 10 pixels leave room below the button panel.
        int buttonsHeight = (pageSize.height + 10);

        Point p = new Point();
        // Each page's preferred size is added as a rectangle at the origin, so the union takes the
        // largest width and height among the buttons and all pages.
        for(int i=0;i<getPageCount();i++) {
            PageInfo currPage = getPage(i);
            Dimension currSize = currPage.component.getPreferredSize();
            pageSize.add(new Rectangle(p,currSize));
        }
        // For example, with buttons of 400x30 and pages of 300x200 and 500x150, the union is
        // 500x200; adding buttonsHeight 40 gives 500x240.
        Dimension result = pageSize.getSize();
        result.height += buttonsHeight;
        this.setPreferredSize(result);
        // Sets both preferred and actual size, so the result applies even without a new layout
        // pass.
        this.setSize(result);
    }
}
