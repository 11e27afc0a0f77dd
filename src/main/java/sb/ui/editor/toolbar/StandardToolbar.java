/*
 * Builds the editor's floatable standard toolbar from the ActionsManager's new, library, save,
 * print, clipboard and undo/redo actions, plus a help button. Every button and both undo/redo
 * windows are created whatever the permissions, so the getters return non-null buttons.
 * Permissions checks made at construction decide which buttons and separators are actually added.
 * Undo and redo each get an arrow button whose listener toggles an UndoRedoWindow, placed just
 * below the toolbar button, that lists the edits.
 */
package sb.ui.editor.toolbar;

import ijg.swing.floatingtoolbar.FloatingToolbar;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import sb.biz.Permissions;
import sb.ui.editor.Editor;
import sb.ui.editor.EditorMenuBar;
import sb.ui.undo.UndoRedoWindow;
import sb.widget.WidgetManager;

/**
 * The standard toolbar of the editor.
 * Contains functions such as new/open/save/print etc.
 * 
 */
public class StandardToolbar extends FloatingToolbar {
    /**
     * Kept so addTooltips can read the menu bar after the buttons exist.
     */
    private final Editor editor;
    
    // buttons of the standard toolbar
    
    private JButton btnNew ;
    private JButton btnLibraryBrowser;
    private JButton btnSave;
    private JButton btnPrint;
    private JButton btnCut;
    private JButton btnCopy;
    private JButton btnPaste;
    private JButton btnUndo;
    private JButton btnUndoLevel;
    private JButton btnRedo;
    private JButton btnRedoLevel;
    private JButton btnHelp;
    
    // windows listing the undo and redo edits
    
    protected UndoRedoWindow undoWindow;
    protected UndoRedoWindow redoWindow;
    
    public StandardToolbar(Editor editor) {
        super("Standard");
        
        this.editor = editor;
        
        WidgetManager.localize(this);
        setRollover(true);
        setFloatable(true);
        setFocusable(false);
        setVisible(true);
        
        btnNew = WidgetManager.getToolbarButton(
                editor.getActionManager().getNewBook());
        btnLibraryBrowser = WidgetManager.getToolbarButton(
                editor.getActionManager().getOpenLibraryBrowser());
        btnSave = WidgetManager.getToolbarButton(
                editor.getActionManager().getSaveBook());
        btnPrint = WidgetManager.getToolbarButton(
                editor.getActionManager().getPrintActiveBook());
        btnCut = WidgetManager.getToolbarButton(
                editor.getActionManager().getCut());
        btnCopy = WidgetManager.getToolbarButton(
                editor.getActionManager().getCopy());
        btnPaste = WidgetManager.getToolbarButton(
                editor.getActionManager().getPaste());
        btnUndo = WidgetManager.getToolbarButton(
                editor.getActionManager().getUndo());
        btnRedo = WidgetManager.getToolbarButton(
                editor.getActionManager().getRedo());
        // Help is built from a resource key rather than an editor action.
        btnHelp = WidgetManager.getToolbarButton("tbr.btn.Help");
        
        // Only these seven buttons are made non-focusable; undo, redo and help keep the default.
        btnNew.setFocusable(false);
        btnSave.setFocusable(false);
        btnLibraryBrowser.setFocusable(false);
        btnPrint.setFocusable(false);
        btnCut.setFocusable(false);
        btnCopy.setFocusable(false);
        btnPaste.setFocusable(false);
        
        // The toolbar's contents are fixed at this point; changing permissions later does not add
        // or remove buttons.
        if (Permissions.isBookCreationAllowed()) {
            add(btnNew);
        }
        add(btnLibraryBrowser);
        // Save and the first separator appear only when book editing is allowed.
        if (Permissions.isBookEditingAllowed()) {
            add(btnSave);
            // first separator
            JToolBar.Separator s = new JToolBar.Separator();
            s.setName("standard_sep1");
            add(s);
        }
        if (Permissions.isPrintAllowed()) {
            add(btnPrint);
        }
        if (Permissions.isBookEditingAllowed()) {
            // second separator
            JToolBar.Separator s = new JToolBar.Separator();
            s.setName("standard_sep2");
            add(s);
        }
        
        // Cut and copy start disabled even when they are shown; paste keeps its action's state.
        btnCut.setEnabled(false);
        if (Permissions.isBookEditingAllowed()) {
            add(btnCut);
        }
        btnCopy.setEnabled(false);
        if (Permissions.isBookEditingAllowed()) {
            add(btnCopy);
        }
        if (Permissions.isBookEditingAllowed()) {
            add(btnPaste);
            JToolBar.Separator s = new JToolBar.Separator();
            s.setName("standard_sep3");
            add(s);
        }
        
        // undo and redo
        if (Permissions.isBookEditingAllowed()) {
            add(btnUndo);
        }
        // Created even when editing is not allowed. The second argument, 0 here and 1 for redo, is
        // the only difference between the two windows.
        undoWindow = new UndoRedoWindow(editor, 0);
        btnUndoLevel = WidgetManager.getToolbarMoreButton(btnUndo);
        btnUndoLevel.addActionListener(new UndoRedoLevelListener(undoWindow));
        if (Permissions.isBookEditingAllowed()) {
            // The "Arrow" client property links the main button to its arrow button, but only when
            // both are shown.
            btnUndo.putClientProperty("Arrow", btnUndoLevel);
            add(btnUndoLevel);
        }
        if (Permissions.isBookEditingAllowed()) {
            add(btnRedo);
        }
        redoWindow = new UndoRedoWindow(editor, 1);
        btnRedoLevel = WidgetManager.getToolbarMoreButton(btnRedo);
        btnRedoLevel.addActionListener(new UndoRedoLevelListener(redoWindow));
        if (Permissions.isBookEditingAllowed()) {
            btnRedo.putClientProperty("Arrow", btnRedoLevel);
            add(btnRedoLevel);
        
            // fourth separator
            JToolBar.Separator s = new JToolBar.Separator();
            s.setName("standard_sep4");
            add(s);
        }
        
        // help button
        add(btnHelp);
        
        // Must run last, after all buttons exist. It needs the editor's menu bar to be built
        // already.
        addTooltips();
    }
    
    
    /**
     * Uses the texts of the matching menu items as tooltips for the new,
     * library browser and help buttons.
     */
    private void addTooltips() {
        EditorMenuBar mnuBar = editor.getEditorMenuBar();
        
        // Replaces whatever tooltip the button took from its action.
        btnNew.setToolTipText(mnuBar.getNewMenuItem().getText());
        btnLibraryBrowser.setToolTipText(mnuBar.getOpenCatalogMenuItem().getText());
        btnHelp.setToolTipText(mnuBar.getHelpMenuItem().getText());
    }

    public JButton getNewBookButton() {
        return btnNew;
    }
    
    public JButton getLibraryBrowserButton() {
        return btnLibraryBrowser;
    }
    
    public JButton getPrintButton() {
        return btnPrint;
    }
    
    public JButton getUndoButton() {
        return this.btnUndo;
    }
    
    public JButton getRedoButton() {
        return this.btnRedo;
    }
    
    public JButton getUndoLevelButton() {
        return this.btnUndoLevel;
    }
    
    public JButton getRedoLevelButton() {
        return this.btnRedoLevel;
    }

    public JButton getSaveButton() {
        return btnSave;
    }
    
    public JButton getCutButton() {
        return btnCut;
    }
    
    public JButton getCopyButton() {
        return btnCopy;
    }

    public JButton getPasteButton() {
        return btnPaste;
    }

    public JButton getHelpButton() {
        return btnHelp;
    }
    
    public UndoRedoWindow getUndoWindow() {
        return this.undoWindow;
    }
    
    public UndoRedoWindow getRedoWindow() {
        return this.redoWindow;
    }
    
    /**
     * Clears the undo and redo lists.
     */
    public void clearUndoRedoLists() {
        // Empties both windows so no stale edits are listed.
        undoWindow.clearEdits();
        redoWindow.clearEdits();
    }
    
    
    // ----------- undo-redo-level button listener ------------
    
    /**
     * Toggles the window listing the modifications which can be
     * undone/redone, placed below the undo or redo button.
     */
    private class UndoRedoLevelListener implements ActionListener {
        /** The UndoRedoWindow where the items are actually displayed. */
        private final UndoRedoWindow window;
        
        
        /**
         * The window passed here decides which button the popup is anchored under.
         */
        UndoRedoLevelListener(UndoRedoWindow _window) {
            this.window = _window;
        }
        
        /**
         * A second click on the arrow hides a visible window, so the arrow works as a toggle.
         */
        public void actionPerformed(ActionEvent e) {
            // display a window where the undo or redo actions are listed
            
            if (window.isVisible()) {
                window.setVisible(false);
            } else {
                Point p;
                // Compared by identity with the toolbar's own undo window to pick the anchor
                // button.
                if (window == undoWindow)
                    p = btnUndo.getLocation();
                else
                    p = btnRedo.getLocation();
                
                // getLocation is relative to this toolbar; the point is converted in place to
                // screen coordinates for the top-level window.
                SwingUtilities.convertPointToScreen(p, StandardToolbar.this);
                // Shifts the point down by the undo button's height so the window opens just below
                // the button row.
                p.y += btnUndo.getHeight();
                
                window.setLocation(p);
                window.setVisible(true);
            }
        }
    }
}
