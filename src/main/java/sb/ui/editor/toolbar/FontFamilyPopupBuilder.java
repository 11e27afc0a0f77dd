package sb.ui.editor.toolbar;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import sb.biz.font.FontListManager;
import sb.ui.editor.Editor;
import sb.util.bundle.LocaleBundle;

/**
 * Builds font popup menu
 *
 */
class FontFamilyPopupBuilder implements ActionListener {

    /**
     * Parent editor
     */
    protected final Editor editor;
    /**
     * Listener of the font substitution
     */
    private SubstitutionFontFamilyListener listener = new SubstitutionFontFamilyListener();

    /**
     * Default constructor
     *
     * @param editor parent editor
     */
    FontFamilyPopupBuilder(Editor editor) {
        this.editor = editor;
    }

    /**
     * Event handler for the button
     *
     * @param e event
     */
    public void actionPerformed(ActionEvent e) {
        JPopupMenu menu = createMenu();
        // The popup's size is measured before it is shown so that it can be placed to the left of
        // the button.
        Dimension size = menu.getPreferredSize();
        Point point = new Point();
        JButton source = (JButton) e.getSource();
        // Converting the source origin to editor coordinates gives the button's position in the editor.
        point = SwingUtilities.convertPoint(source, point, editor);
        // The point is relative to the editor, as the popup expects.
        menu.show(editor, point.x - size.width, point.y);
    }

    /**
     * Builds the menu
     *
     * @return popup menu
     */
    protected JPopupMenu createMenu() {

        // A new list of font names is built each time the menu opens.
        final List<String> names = FontListManager.buildFontList(null);

        final JPopupMenu result = new JPopupMenu();

        MenuElement currMenu = result;
        
        int counter = 0;

        // Each level holds 21 fonts and then a "More" submenu, so 50 fonts give 21 at the top, 21
        // in the first "More" and 8 in the second.
        for (final String name : names) {
            // after 21 entries further fonts go into a nested "More" submenu
            if (counter > 20 ) {
                final JMenu subMenu = new JMenu(LocaleBundle.getText("sb.ui.metadata.MetadataDialog.More"));
                ((Container) currMenu).add(subMenu);
                currMenu = subMenu;
                counter = 0;
            }
            counter++;
            final JMenuItem item = new JMenuItem(name);
            item.addActionListener(listener);
            // Each item is drawn in its own font at size 14 to preview it.
            item.setFont(new Font(name, Font.PLAIN, 14));
            ((Container) currMenu).add(item);
        }

        return result;
    }

    /**
     * Handler for font menu items
     *
     */
    private class SubstitutionFontFamilyListener implements ActionListener {

        /**
         * Handles menu item action
         *
         * @param e menu item event
         */
        public void actionPerformed(ActionEvent e) {
            // Choosing an item only selects the font name in the formatting combo, and the combo's
            // own handling applies it.
            editor.getFormattingToolBar().getFontNameCombo().setSelectedItem(((AbstractButton) e.getSource()).getText());
        }

    }

}
