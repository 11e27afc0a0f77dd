/*
 * Builds a non-floatable navigation strip with first and previous buttons, an optional read-only
 * page field, next and last buttons, a separator, a zoom combo box and a zoom toggle, all forced
 * to the first button's height. Subclasses supply the four page actions, the zoom command, the
 * page-field mouse listener, the page count and the sided mode. The constructor calls these
 * abstract hooks before any subclass field is assigned, so implementations must not depend on
 * their own instance state. Callers pass the current page index to setButtonStatus and
 * refreshGotoField. These enable the buttons, label the page field and update the editor's status
 * bar.
 */
package sb.ui.editor.toolbar;

import ijg.swing.floatingtoolbar.FloatingToolbar;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;

import sb.model.PageNumbering;
import sb.ui.editor.Editor;
import sb.ui.editor.zoom.ZoomComboBox;
import sb.ui.editor.zoom.ZoomCommand;
import sb.util.bundle.LocaleBundle;
import sb.widget.WidgetManager;

/**
 * Superclass for toolbars for navigating the book.
 * 
 */
public abstract class PageNavigationToolBar extends FloatingToolbar {
    /** Zoom combo box */
    protected ZoomComboBox cbxZoom;
    /** Navigates to the first page */
    protected JButton btnFirst;
    /** Navigates to the previous page */
    protected JButton btnPrevious;
    /** Read-only text field showing the current page numbers */
    protected JTextField txtGoto;
    /** Navigates to the next page */    
    protected JButton btnNext;
    /** Navigates to the last page */
    protected JButton btnLast;
    /**
     * Editor this toolbar serves; read for the zoom action, the entire-cover flag and the status
     * bar.
     */
    protected final Editor editor;
    
    /** Button bound to the editor's zoom action */
    JToggleButton btnZoom;
    
    
    /**
     * Shows the page field by default.
     */
    protected PageNavigationToolBar(Editor editor) {
        this(editor, true);
    }
    
    /**
     * Components are added in display order. With showgoto false the page field is left off the
     * toolbar, but it is still created and refreshGotoField still writes to it.
     */
    protected PageNavigationToolBar(Editor editor, boolean showgoto) {
        this.editor = editor;
        
        WidgetManager.localize(this);
        setFloatable(false);
        setRollover(true);
        
        btnFirst = WidgetManager.getToolbarButton(getFirstPageAction());
        btnPrevious = WidgetManager.getToolbarButton(getPrevPageAction());
        btnNext = WidgetManager.getToolbarButton(getNextPageAction());
        btnLast = WidgetManager.getToolbarButton(getLastPageAction());
        txtGoto = WidgetManager.getTextField("tfd.Default");
        // The field is read-only, so this listener is its only way to react to the user, for
        // example on a click.
        txtGoto.addMouseListener(getPageNumberListener());
        txtGoto.setEditable(false);
        
        cbxZoom = new ZoomComboBox(editor, getZoomCommand());
        
        // The first button's natural size becomes the fixed size for every button and sets the
        // height of the other components, so the row lines up.
        Dimension buttonSize = btnFirst.getPreferredSize();
        
        setCompSize(btnFirst, buttonSize);
        add(btnFirst);
        setCompSize(btnPrevious, buttonSize);
        add(btnPrevious);
        if (showgoto) {
            // A fixed 75 pixel width keeps the toolbar from jumping as the label text changes
            // length.
            Dimension size = new Dimension(75, buttonSize.height);
            txtGoto.setHorizontalAlignment(JTextField.CENTER);
            setCompSize(txtGoto, size);
            // Resets the background to the look and feel's normal text-field colour after the
            // field was made non-editable.
            txtGoto.setBackground(UIManager.getColor("TextField.background"));
            add(txtGoto);
        }
        setCompSize(btnNext, buttonSize);
        add(btnNext);
        setCompSize(btnLast, buttonSize);
        add(btnLast);
        
        JToolBar.Separator s = new JToolBar.Separator();
        s.setName("pagenav_sep1");
        add(s);
        
        // The combo keeps its own preferred width but takes the buttons' height.
        Dimension size = cbxZoom.getPreferredSize();
        size.height = buttonSize.height;
        setCompSize(cbxZoom, size);
        add(cbxZoom);
        
        btnZoom = WidgetManager.getToolbarToggleButton(editor.getActionManager().getZoomAction());
        // The 22x22 resource icon is scaled smoothly to 16x16 to fit the small buttons. Its
        // description is carried over to the new icon.
        ImageIcon zoomIcon = LocaleBundle.getImageIcon("btn.Zoom22x22");
        btnZoom.setIcon(new ImageIcon(zoomIcon.getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH), zoomIcon.getDescription()));
        setCompSize(btnZoom, buttonSize);
        add(btnZoom);
    }
    
    /**
     * Sets a maximum, minimum and preferred size.
     */
    protected static void setCompSize(JComponent button, Dimension btnSize) {
        // Setting maximum, minimum and preferred to the same value makes the toolbar layout keep
        // the component at exactly this size, neither stretched nor shrunk.
        button.setMaximumSize(btnSize);
        button.setMinimumSize(btnSize);
        button.setPreferredSize(btnSize);
    }
    
    public JButton getFirstButton() {
        return btnFirst;
    }

    public JButton getPreviousButton() {
        return btnPrevious;
    }

    public JTextField getGotoField() {
        return txtGoto;
    }

    public JButton getNextButton() {
        return btnNext;
    }

    public JButton getLastButton() {
        return btnLast;
    }

    public JToggleButton getZoomButton() {
        return btnZoom;
    }

    /**
     * With 10 pages: index 0 (or below) disables first and previous, index 9 (or above) disables
     * next and last, and index 5 enables all four. With a single page, index 0 takes the first
     * branch, so next and last stay enabled.
     */
    public void setButtonStatus(int index) {
        if (index <= 0) {
            getPreviousButton().setEnabled(false);
            getFirstButton().setEnabled(false);
            getNextButton().setEnabled(true);
            getLastButton().setEnabled(true);
        } else {
            if (index >= getPageCount()-1) {
                getPreviousButton().setEnabled(true);
                getFirstButton().setEnabled(true);
                getNextButton().setEnabled(false);
                getLastButton().setEnabled(false);
            } else {
                getPreviousButton().setEnabled(true);
                getFirstButton().setEnabled(true);
                getNextButton().setEnabled(true);
                getLastButton().setEnabled(true);
            }
        }
    }

    protected abstract Action getFirstPageAction();
    protected abstract Action getPrevPageAction();
    protected abstract Action getNextPageAction();
    protected abstract Action getLastPageAction();
    protected abstract ZoomCommand getZoomCommand();
    protected abstract MouseListener getPageNumberListener();
    protected abstract int getPageCount();
    
    /**
     * Selects the last entry of the zoom combo box.
     */
    public void setToZero() {
        // Does not look at what the last entry holds; it only selects by position.
        cbxZoom.setSelectedIndex(cbxZoom.getItemCount() - 1);
    }
    
    public ZoomComboBox getZoomCombo() {
        return cbxZoom;
    }

    
    
    // ---------------- refresh page-number label and goto-field -------------
    
    public abstract boolean isDoubleSided();
    
    /**
     * Displays the current page/sheet number additionally to the exact page
     * number, which is displayed on the status bar below.
     */
    public void refreshGotoField(int currentPageIndex) {
        // Chooses the label style from the sided mode, then always updates the status bar as well.
        if (isDoubleSided()) {
            refreshGotoFieldDoubleSided(currentPageIndex);
        } else {
            refreshGotoFieldSingleSided(currentPageIndex);
        }
        refreshStatusBar(currentPageIndex);
    }
    
    protected void refreshStatusBar(int currentPageIndex) {
        editor.getStatusBar().setPages(currentPageIndex, false);
    }

    /**
     * Branches are tested in order, so earlier cases win. Traced with 12 pages: index 0 gives the
     * front-cover label, 1 gives "IFC - 1", 9 (12-9=3) gives "8 - IBC", 11 or more gives the
     * back-cover label, and 4 gives "3 - 4".
     */
    private void refreshGotoFieldDoubleSided(int currentPageIndex) {
        // The combined front-to-back label is shown only by the BookNavigationToolBar subclass
        // while the editor reports entire-cover mode. It overrides every index-based case.
        if (editor.isEntireCover() && this instanceof BookNavigationToolBar) {
            getGotoField().setText(PageNumbering.PAGE_TYPE_FC + " - " +
                    PageNumbering.PAGE_TYPE_BC);
        } else {
            int pageCount = getPageCount();
            if (currentPageIndex <= 0) {
                getGotoField().setText(PageNumbering.PAGE_TYPE_FC);
            } else {
                if (currentPageIndex == 1) {
                    // IFC - 1
                    getGotoField().setText(PageNumbering.PAGE_TYPE_IFC + " - 1");
                } else {
                    // Checked before the "<= 1" case; with 12 pages only index 9 reaches it.
                    if (pageCount - currentPageIndex == 3) {
                        // number - IBC
                        getGotoField().setText((pageCount - 4) + " - " +
                        PageNumbering.PAGE_TYPE_IBC);
                    } else {
                        if (pageCount - currentPageIndex <= 1) {
                            // only BC
                            getGotoField().setText(PageNumbering.PAGE_TYPE_BC);
                        } else {
                            // previous number - number
                            getGotoField().setText((currentPageIndex - 1) + " - " +
                                                       currentPageIndex);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Same order as the double-sided case, but with one value per index. With 12 pages: 0 gives
     * the front-cover label, 1 gives the inside-front-cover label, 10 gives the inside-back-cover
     * label, 11 or more gives the back-cover label, and 5 gives "4". With 3 pages, index 1 shows
     * the inside-front-cover label, because that test comes first.
     */
    private void refreshGotoFieldSingleSided(int currentPageIndex) {
        if (editor.isEntireCover() && this instanceof BookNavigationToolBar) {
            getGotoField().setText(PageNumbering.PAGE_TYPE_FC + " - " +
                    PageNumbering.PAGE_TYPE_BC);
        } else {
            int pageCount = getPageCount();
            if (currentPageIndex <= 0) {
                getGotoField().setText(PageNumbering.PAGE_TYPE_FC);
            } else {
                if (currentPageIndex == 1) {
                    // only IFC
                    getGotoField().setText(PageNumbering.PAGE_TYPE_IFC);
                } else {
                    if (pageCount - currentPageIndex == 2) {
                        // only IBC
                        getGotoField().setText(PageNumbering.PAGE_TYPE_IBC);
                    } else {
                        if (pageCount - currentPageIndex <= 1) {
                            // only BC
                            getGotoField().setText(PageNumbering.PAGE_TYPE_BC);
                        } else {
                            // number
                            getGotoField().setText(String.valueOf(
                                    currentPageIndex - 1));
                        }
                    }
                }
            }
        }
    }
}
