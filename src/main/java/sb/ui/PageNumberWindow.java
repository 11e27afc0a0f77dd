/*
 * Undecorated, non-modal pop-up that lists page-number labels next to a text field and lets the
 * user jump to one. Subclasses supply the labels (getPageNumbers), the initial selection
 * (setSelectedPage) and the jump itself (gotoPage). refresh(target) must run before
 * setVisible(true): it records the anchoring field, refills the list model and selects the current
 * page. setVisible sizes the window to at most twelve rows and places it above the field, or below
 * it when there is no room above. The window listens to its own list: a click or Enter calls
 * gotoPage, and loss of focus disposes the window.
 */
package sb.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import sb.ui.editor.Editor;
import sb.util.bundle.LocaleBundle;
import sb.widget.WidgetManager;

/**
 * Pop-up list of page numbers for conjugated pairs.
 */
abstract public class PageNumberWindow extends JDialog implements FocusListener, MouseListener, KeyListener {

    /**
     * The owning editor; its full-screen window becomes the dialog's owner when fullScreen is set.
     */
    protected final Editor editor;

    /**
     * The anchoring field from the last refresh; setVisible reads its width and screen location,
     * so it must be set first.
     */
    private JTextField gotoField;
    protected JList lstPageNumbers = new JList();
    protected DefaultListModel model = new DefaultListModel();
    protected boolean fullScreen;

    protected PageNumberWindow(Editor editor, boolean fullScreen) {
        // Owned by the editor's full-screen window when fullScreen is true and by the editor
        // otherwise; the false argument makes the dialog non-modal.
        super(fullScreen ? editor.getFullScreenWindow() : editor, false);
        this.editor = editor;
        this.fullScreen = fullScreen;
        setUndecorated(true);

        lstPageNumbers.setModel(model);
        // The prototype value gives the list a fixed cell height, measured through the renderer,
        // which setVisible multiplies by the row count.
        lstPageNumbers.setPrototypeCellValue("XXX - XXX");
        lstPageNumbers.setCellRenderer(new PageNumbersRenderer());
        lstPageNumbers.setVisibleRowCount(12);
        lstPageNumbers.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        lstPageNumbers.addFocusListener(this);
        lstPageNumbers.addMouseListener(this);
        // The window acts as the list's own listener, which wires up the click, Enter and
        // focus-loss handlers below.
        lstPageNumbers.addKeyListener(this);

        JScrollPane scr = WidgetManager.getScrollPane(lstPageNumbers);
        scr.setBorder(BorderFactory.createLineBorder(Color.black));
        getContentPane().add(scr);
    }

    /**
     * Updates page numbers list and selected page number
     *
     * @param target a text field for which shows list.
     */
    public void refresh(JTextField target) {
        gotoField = target;
        String[] pages = getPageNumbers();
        // The same array feeds both steps, so the selection is chosen from exactly the labels now
        // in the model.
        initPageNumbers(pages);
        setSelectedPage(pages);
    }

    private void initPageNumbers(String[] pages) {
        // Clearing first makes a refresh replace the labels instead of appending to them; an empty
        // array leaves the list empty.
        model.removeAllElements();
        for (int i = 0; i < pages.length; i++) {
            model.add(i, pages[i]);
        }
    }

    public void setVisible(boolean b) {
        if (b) {
            // With 12 visible rows and 5 labels, rowCount is 5, so the height is 5 cell heights
            // plus 2 pixels for the one-pixel line border at top and bottom; the width copies the
            // field's width.
            int rowCount = Math.min(lstPageNumbers.getVisibleRowCount(), model.getSize());
            setSize(gotoField.getWidth(), lstPageNumbers.getFixedCellHeight() * rowCount + 2);
            // The list needs focus because focusLost disposes the window.
            lstPageNumbers.requestFocus();
            // find position
            int x = gotoField.getLocationOnScreen().x;
            Rectangle screenSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            // If the pop-up would cross the right edge of the usable screen, it is right-aligned
            // with the field instead. For example, a field at x 900 that is 100 wide, a pop-up 150
            // wide and a screen 1000 wide give x = 850.
            if (x + getWidth() > screenSize.width) {
                x = x + gotoField.getWidth() - getWidth();
            }
            // By default the pop-up's bottom edge meets the field's top edge.
            int y = gotoField.getLocationOnScreen().y - getHeight();
            // no room above the text field, show below it
            if (y < 0) {
                y = gotoField.getLocationOnScreen().y + gotoField.getHeight();
            }
            setLocation(x, y);
        }
        super.setVisible(b);
    }


    /**
     * Sets current displayed page
     *
     * @param pages pages to show
     */
    protected abstract void setSelectedPage(String[] pages);


    /**
     * Invoked by window to retrieve page numbers.
     *
     * @return page numbers to show
     */
    protected abstract String[] getPageNumbers();


    /**
     * Moves selected page
     */
    protected abstract void gotoPage();

    /**
     * Returns page list pane
     *
     * @return page list pane
     */
    public JList getPageNumberList() {
        return lstPageNumbers;
    }

    /**
     * Builds pages / 2 + 1 spread labels: front cover, inside front cover paired with page 1,
     * pairs of facing pages with the last pair ending on the inside back cover, then back cover.
     * For pages = 8 the array has length 5: [0] front cover, [1] inside front cover - 1, i = 3
     * gives "2 - 3", and i = 5 equals pages - 3, so it gives "4 - " plus the inside back cover;
     * [4] is the back cover. A pages value below 2 leaves no slot 1 and throws
     * ArrayIndexOutOfBoundsException.
     */
    protected static String[] getPageNumbers(int pages) {

        java.lang.String[] lbl;

        int i;
        /*
        * Build page number labels
        */
        lbl = new java.lang.String[pages / 2 + 1];
        lbl[0] = (java.lang.String)LocaleBundle.loadText("sb.Publisher.FrontCoverAbbr");
        lbl[1] = (java.lang.String) (LocaleBundle.loadText("sb.Publisher.InsideFrontCoverAbbr") + " - 1");
        int j = 2;
        // j tracks the array slot while i steps through odd page numbers, each labelling the
        // spread (i - 1, i).
        for (i = 3; i < pages - 1; i += 2) {
            java.lang.String str;
            if (i == pages - 3) {
                str = (i - 1) + " - " + LocaleBundle.loadText("sb.Publisher.InsideBackCoverAbbr");

            } else {
                str = (i - 1) + " - " + i;
            }
            lbl[j] = str;
            j++;
        }
        // Written last into the final slot; for pages = 2 this overwrites the inside-front-cover
        // label.
        lbl[pages / 2] = (java.lang.String)LocaleBundle.loadText("sb.Publisher.BackCoverAbbr");
                    
        return lbl;
    }

    /**
     * Any click on the list, not only a double click, triggers the jump for the current selection.
     */
    public void mouseClicked(MouseEvent me) {
        gotoPage();
    }

    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            gotoPage();
        }
    }

    public void focusLost(FocusEvent fe) {
        // Closes the pop-up once focus leaves the list; dispose releases the native window, and a
        // later refresh followed by setVisible can show it again.
        dispose();
    }

    public void focusGained(FocusEvent fe) {
        // do nothing
    }

    public void mouseExited(MouseEvent me) {
        // do nothing
    }

    public void mouseEntered(MouseEvent me) {
        // do nothing
    }

    public void mouseReleased(MouseEvent me) {
        // do nothing
    }

    public void mousePressed(MouseEvent me) {
        // do nothing
    }

    public void keyReleased(KeyEvent e) {
        // do nothing
    }

    public void keyTyped(KeyEvent e) {
        // do nothing
    }

    /**
     * Renders cells for page number list
     */
    protected static class PageNumbersRenderer extends JLabel implements ListCellRenderer {

        /**
         * Colours are read from the look and feel once, when the renderer is created.
         */
        private Color fg = UIManager.getColor("List.foreground");
        private Color bg = UIManager.getColor("List.background");
        private Color selectionForeground =
                UIManager.getColor("List.selectionForeground");
        private Color selectionBackground =
                UIManager.getColor("List.selectionBackground");

        PageNumbersRenderer() {
            super();
            // Opaque, so the background colour set for each cell is actually painted.
            setOpaque(true);
            setHorizontalAlignment(SwingConstants.CENTER);
        }

        public Component getListCellRendererComponent(JList list, Object value,
                                                      int index, boolean isSelected, boolean cellHasFocus) {
            // A null model element would throw here; the model holds the label strings built by
            // refresh.
            setText(value.toString());
            setBackground(isSelected ? selectionBackground : bg);
            setForeground(isSelected ? selectionForeground : fg);
            return this;
        }
    }
}
