/*
 * Shows a popup of start numbers for a numbered list: a "None" entry, the numbers 1 to 9, and a
 * "More..." entry that asks for any number. Picking a number stores it on the formatting toolbar,
 * turns the numbering button on and runs the editor's numbering action. "None" turns the button
 * off and runs the same action. A 250 ms Swing timer, started when the popup hides, keeps the
 * isActive flag set briefly, so the click that closes the popup does not reopen it at once.
 */
package sb.ui.action;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import sb.ui.editor.Editor;
import sb.ui.editor.toolbar.FormattingToolBar;
import sb.util.bundle.LocaleBundle;

/**
 * A ActionListener sets start number for numbering list.
 */
public class ChangeStartNumberAction implements ActionListener {

    protected final Editor editor;
    protected final FormattingToolBar parentTb;
    protected final JPopupMenu popup = new JPopupMenu();
    protected final ActionListener timerListener;
    protected final Timer timer;
    /**
     * True from the moment the popup is shown until the timer fires after it hides; while true,
     * actionPerformed ignores clicks.
     */
    protected boolean isActive;

    public ChangeStartNumberAction(Editor editor, FormattingToolBar tb) {
        this.editor = editor;
        this.parentTb = tb;

        // change popup menu colours
        UIManager.put("MenuItem.selectionForeground", Color.white);
        // These UIManager defaults are shared by the whole look and feel, so the selection colours
        // also reach other menu items whose UI is installed after this call.
        UIManager.put("MenuItem.selectionBackground", Color.blue.darker());

        // "None" entry
        JMenuItem mi = new JMenuItem(LocaleBundle.loadText("action.ChangeStartNumberAction.None"));
        mi.addActionListener(new NoNumberingHandler());
        popup.add(mi);

        // 1 to 9 items
        StartNumberSelectionProcessor lst = new StartNumberSelectionProcessor();
        // Items are added in a fixed order, so popup component index i holds the number i for i
        // from 1 to 9; actionPerformed relies on this.
        for (int i = 1; i < 10; i++) {
            mi = new JMenuItem(Integer.toString(i));
            mi.addActionListener(lst);
            popup.add(mi);
        }

        // "More..." item
        mi = new JMenuItem(LocaleBundle.loadText("action.ChangeStartNumberAction.More"));
        mi.addActionListener(new MoreNumberingHandler());
        popup.add(mi);

        timerListener = new ActionListener() {
            // A Swing timer repeats by default, so it is stopped on its first tick before the flag
            // is cleared.
            public void actionPerformed(ActionEvent e) {
                ((Timer) e.getSource()).stop();
                isActive = false;
            }
        };
        timer = new Timer(250, timerListener);
        popup.addPopupMenuListener(new PopupMenuListener() {

            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {

            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // lock the button for a little while
                timer.start();
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
    }

    public void actionPerformed(ActionEvent e) {
        if (isActive) {
            return;
        }
        if (e.getSource() instanceof JComponent) {
            JComponent c = (JComponent) e.getSource();

            // item 0 is "None", items 1 to 9 are the numbers
            for (int i = 1; i < 10; i++) {
                JMenuItem mi = (JMenuItem) popup.getComponent(i);
                // Marks only the item that matches the toolbar's current start number; a start
                // number above 9 leaves no item marked.
                mi.setSelected(i == parentTb.getStartNumber());
            }

            isActive = true;
            // The y offset adds the button's own y in its parent to its height; for a button at y
            // 4 and 24 pixels high, the popup opens 28 pixels below the button's top.
            popup.show(c, 0, c.getY() + c.getHeight());
        }
    }

    protected void applyNumbering(ActionEvent e) {
        JMenuItem mi = (JMenuItem) e.getSource();
        int n;
        try {
            // Only the digit items reach here, so the text parses; the fallback of 1 covers any
            // other text.
            n = Integer.parseInt(mi.getText());
        } catch (NumberFormatException ex) {
            n = 1;
        }
        parentTb.setStartNumber(n);
        parentTb.getNumberingButton().setSelected(true);
        editor.getActionManager().getNumbering().actionPerformed(e);
        // clear attributes state
        editor.getTextEditsManager().setAttrsState(null);
        // Resets the start number to 1 after the numbering action has used the chosen value, so
        // the next plain numbering starts at 1.
        parentTb.setStartNumber(1);
    }

    protected void removeNumbering(ActionEvent e) {
        parentTb.getNumberingButton().setSelected(false);
        editor.getActionManager().getNumbering().actionPerformed(e);
    }

    protected void handleMoreNumbering(ActionEvent e) {
        JMenuItem mi = (JMenuItem) e.getSource();
        // Ignores events from items whose text is not the localized "More..." label.
        if (!mi.getText().equals(LocaleBundle.loadText("action.ChangeStartNumberAction.More"))) {
            return;
        }

        int n;
        try {
            String numberText = JOptionPane.showInputDialog(parentTb.getRootPane(),
                    LocaleBundle.loadText("action.ChangeStartNumberAction.Message"),
                    LocaleBundle.loadText("action.ChangeStartNumberAction.Title"),
                    JOptionPane.QUESTION_MESSAGE);
            // A null result means the dialog was cancelled, so nothing changes; text that is not
            // an integer falls back to 1.
            if (numberText == null) {
                return;
            }
            n = Integer.parseInt(numberText);
        } catch (NumberFormatException ex) {
            n = 1;
        }
        parentTb.setStartNumber(n);
        parentTb.getNumberingButton().setSelected(true);
        editor.getActionManager().getNumbering().actionPerformed(e);
        // clear attributes state
        editor.getTextEditsManager().setAttrsState(null);
    }

    private class NoNumberingHandler implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            removeNumbering(e);
        }
    }

    private class StartNumberSelectionProcessor implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            applyNumbering(e);
        }
    }

    private class MoreNumberingHandler implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            handleMoreNumbering(e);
        }
    }
}
