/*
 * Moves the browser's history forward one result list, which exists only after going back. It
 * loads that list without recording it again and updates the enabled actions.
 */
package sb.ui.lb;

import java.awt.event.ActionEvent;

import sb.ui.action.SBAction;

/**
 * Shows the next result list, after going back.
 */
class ForwardAction extends SBAction {
    private final LibraryBrowser browser;

    ForwardAction(LibraryBrowser browser) {
        this.browser = browser;
    }

    public void actionPerformed(ActionEvent e) {
        // Without this guard, forward() would index past the last entry and throw.
        if (browser.getHistory().canGoForward()) {
            browser.getResultPane().getResultPaneModel().load(browser.getHistory().forward());
            browser.updateActions();
        }
    }

    @Override
    public String getActionKey() {
        return "sb.ui.LibraryBrowser.ForwardAction";
    }

    @Override
    public String getIconKey() {
        return "forward";
    }
}
