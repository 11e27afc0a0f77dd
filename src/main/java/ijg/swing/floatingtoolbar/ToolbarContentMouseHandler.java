/*
 * Mouse listener for components inside toolbars. A press records the start point and finds the
 * owning toolbar through DockableLayout.getToolbarFor. Both press and release are checked for the
 * popup trigger, because platforms differ on which event carries it. The popup offers "Lock
 * toolbar" and "Customize...". A left-button drag longer than 10 pixels starts a MOVE export
 * through the supplied TransferHandler, but only while the toolbar is unlocked and the customize
 * dialog is visible. The drag relies on the start point and toolbar that the preceding press
 * stored.
 */
package ijg.swing.floatingtoolbar;

import ijg.awt.DockableLayout;
import ijg.swing.ContainerConfigDlg;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.MouseInputAdapter;

/**
 * Handles mouse-events from toolbar children components
 */
public class ToolbarContentMouseHandler extends MouseInputAdapter {
    /**
     * Start point in the pressed component's coordinates, replaced on every press.
     */
    protected Point startPoint;
    protected JToolBar activeToolBar;
    protected TransferHandler transferHandler;

    protected JPopupMenu pmiOptions;
    protected JCheckBoxMenuItem miLockToolbar;
    protected JMenuItem miCustomize;
    protected ContainerConfigDlg configDlg;

    public ToolbarContentMouseHandler(TransferHandler transferHandler) {
        this.transferHandler = transferHandler;
        initPopupMenu();
    }

    @Override
    public void mousePressed(MouseEvent e) {
        startPoint = e.getPoint();
        // May be null when the component is not inside a toolbar; handleRightClick then shows
        // nothing.
        activeToolBar = DockableLayout.getToolbarFor(e.getComponent());
        if (e.isPopupTrigger()) {
            handleRightClick(e);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if ( e.isPopupTrigger() ) {
            handleRightClick(e);
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        // Toolbars that are not FloatingToolbar are treated as unlocked.
        boolean locked = false;
        if ( activeToolBar instanceof FloatingToolbar ) {
            locked = ((FloatingToolbar)activeToolBar).isLocked();
        }
        boolean restricted = isRestricted();
        // The export happens only for a left-button drag on a child JComponent (not the toolbar
        // itself), with the toolbar unlocked and the configuration dialog open.
        if (!(e.getSource() instanceof JComponent) ||
                e.getSource() instanceof JToolBar ||
                !SwingUtilities.isLeftMouseButton(e) ||
                locked ||
                restricted ) {
            return;
        }

        // at least is able to drag 10 pixels from initial position
        if (Math.abs(startPoint.x - e.getX()) > 10 ||
                Math.abs(startPoint.y - e.getY()) > 10) {
            // create a transferable representative
            JComponent comp = (JComponent) e.getSource();
            transferHandler.exportAsDrag(comp, e, TransferHandler.MOVE);
        }
    }

    /**
     * True until a dialog has been opened and while it is hidden, so rearranging by drag works
     * only while the customize dialog is on screen.
     */
    protected boolean isRestricted() {
        return configDlg == null || !configDlg.isVisible();
    }

    protected void initPopupMenu() {
        // Each action supplies its item's label and its handler.
        miLockToolbar = new JCheckBoxMenuItem(new LockToolbarAction());
        miCustomize = new JMenuItem(new CustomizeAction());
        pmiOptions = new JPopupMenu();
        pmiOptions.add(miLockToolbar);
        pmiOptions.add(miCustomize);
    }

    /**
     * For a FloatingToolbar, Customize is enabled only when the toolbar is unlocked, and the check
     * box shows the lock state. For any other toolbar, locking is disabled and Customize stays
     * enabled.
     */
    protected void handleRightClick(MouseEvent e) {
        if ( activeToolBar != null ) {
            if ( activeToolBar instanceof FloatingToolbar ) {
                FloatingToolbar toolbar = (FloatingToolbar)activeToolBar;
                miCustomize.setEnabled(!toolbar.isLocked());
                miLockToolbar.setEnabled(true);
                miLockToolbar.setSelected(toolbar.isLocked());
            } else {
                miLockToolbar.setSelected(false);
                miLockToolbar.setEnabled(false);
                miCustomize.setEnabled(true);
            }
            pmiOptions.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    protected void showToolbarConfig() {
        // A new dialog is created on each request and replaces the old reference, so isRestricted
        // follows the latest one.
        configDlg = new ContainerConfigDlg(activeToolBar);
        configDlg.setVisible(true);
    }

    /**
     * A check-box menu item toggles its selection before firing its action, so isSelected already
     * holds the state the user chose.
     */
    protected void lockToolbar() {
        if ( activeToolBar instanceof FloatingToolbar ) {
           ((FloatingToolbar)activeToolBar).setLocked(miLockToolbar.isSelected());
        }
    }

    protected class CustomizeAction extends AbstractAction {
        protected CustomizeAction() {
            super("Customize...");    
        }
        public void actionPerformed(ActionEvent e) {
            showToolbarConfig();
        }
    }
    protected class LockToolbarAction extends AbstractAction {
        protected LockToolbarAction() {
            super("Lock toolbar");
        }
        public void actionPerformed(ActionEvent e) {
            lockToolbar();
        }
    }

}
