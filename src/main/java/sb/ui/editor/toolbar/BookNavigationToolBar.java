/*
 * Extends the book-page navigation toolbar by putting a pattern-view button and a separator in
 * front of the inherited controls when pattern view is permitted. It also overrides enabling so
 * that it touches only the four navigation buttons and the goto field.
 */
package sb.ui.editor.toolbar;

import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import sb.biz.Permissions;
import sb.ui.editor.Editor;
import sb.widget.WidgetManager;

/**
 * Toolbar that allows to navigate through pages in the book view.
 *
 */
public class BookNavigationToolBar extends BookPageNavigationToolBar {

    /**
     * Default constructor
     *
     * @param editor parent editor
     */
    public BookNavigationToolBar(Editor editor) {
        super(editor);
        if (Permissions.isPatternViewAllowed()) {
            JButton btnPatternView = WidgetManager.getToolbarButton(editor.getActionManager().getPatternViewAction());
            Dimension dim = btnPatternView.getPreferredSize();
            // Only the height is taken from the first-page button, so the extra button lines up
            // with the navigation row while keeping its own preferred width.
            dim.height = btnFirst.getPreferredSize().height;
            setCompSize(btnPatternView, dim);
            // Indexes 0 and 1 place the button, then the separator, ahead of every inherited
            // component.
            add(btnPatternView, 0);
            add(new JToolBar.Separator(), 1);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEnabled(boolean enabled) {
        btnFirst.setEnabled(enabled);
        btnLast.setEnabled(enabled);
        btnPrevious.setEnabled(enabled);
        btnNext.setEnabled(enabled);
        txtGoto.setEnabled(enabled);
        if (enabled) {
            // A new JTextField supplies the default background colour for re-enabled state;
            // disabling leaves the background untouched.
            txtGoto.setBackground(new JTextField().getBackground());
        }
    }

}
