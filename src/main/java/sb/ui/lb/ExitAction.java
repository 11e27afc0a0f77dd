/*
 * Saves the result table's column order and widths to the active user's settings, then hides the
 * browser rather than disposing it, so display() can show it again.
 */
package sb.ui.lb;

import java.awt.event.ActionEvent;

import sb.ui.action.SBAction;

/**
 * Closes the library browser, keeping its column layout for the user.
 */
public class ExitAction extends SBAction {
    private final LibraryBrowser browser;

    ExitAction(LibraryBrowser browser) {
        this.browser = browser;
    }

    public void actionPerformed(ActionEvent e) {
        // A second call while the browser is already hidden saves nothing.
        if (browser.isVisible()) {
            browser.getResultPane().saveColumns();
            browser.setVisible(false);
        }
    }

    @Override
    public String getActionKey() {
        return "sb.ui.LibraryBrowser.ExitAction";
    }
}
