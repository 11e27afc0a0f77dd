/*
 * Steps the browser's history back one result list, loads it into the result pane without adding a
 * new history entry, and updates which actions are enabled.
 */
package sb.ui.lb;

import java.awt.event.ActionEvent;

import sb.ui.action.SBAction;

/**
 * Shows the previous result list.
 */
class BackAction extends SBAction {
    private final LibraryBrowser browser;

    BackAction(LibraryBrowser browser) {
        this.browser = browser;
    }

    public void actionPerformed(ActionEvent e) {
        // Without this guard, back() would decrement past the first entry and get(-1) would throw.
        if (browser.getHistory().canGoBack()) {
            browser.getResultPane().getResultPaneModel().load(browser.getHistory().back());
            browser.updateActions();
        }
    }

    @Override
    public String getActionKey() {
        return "sb.ui.LibraryBrowser.BackAction";
    }

    @Override
    public String getIconKey() {
        return "back";
    }
}
