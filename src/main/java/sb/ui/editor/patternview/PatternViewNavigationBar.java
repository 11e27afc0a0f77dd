package sb.ui.editor.patternview;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JPanel;

import sb.biz.Permissions;
import sb.model.Idea;
import sb.ui.editor.Editor;
import sb.ui.editor.zoom.ZoomComboBox;
import sb.util.bundle.LocaleBundle;
import sb.widget.WidgetManager;

/**
 * Navigation toolbar for pattern view
 */
public class PatternViewNavigationBar extends JPanel {
    /** Left combobox and buttons panel. */
    private PatternViewNavigationPanel pnlLeftControl;

    /** Right combobox and buttons panel. */
    private PatternViewNavigationPanel pnlRightControl;

    /** Zoom combobox to zoom both of the pages. */
    protected ZoomComboBox cbxZoom;

    /**
     * initialize the bar from left to right.
     *
     * @param pvModel model of pattern view
     */
    public PatternViewNavigationBar(PatternViewModel pvModel, final Editor editor) {
        // GridBagLayout lets the zoom box keep its natural size while both navigation panels share
        // the spare width equally (weightx 1.0 each).
        super(new GridBagLayout());
        WidgetManager.localize(this);

        // Only the left panel is locked to its book; the right panel still lets the user pick a
        // book to compare against.
        pnlLeftControl = new PatternViewNavigationPanel(this, pvModel.getLeftPanel(), editor);
        pnlLeftControl.setAllowBookSelection(false);
        pnlRightControl = new PatternViewNavigationPanel(this, pvModel.getRightPanel(), editor);

        // The switch button occupies column 0 only when allowed; without it, column 0 stays empty
        // and the zoom box becomes the first visible cell.
        if(Permissions.isPatternViewAllowed()) {
            JButton btnSwitchView = WidgetManager.getButton(editor.getActionManager().getPatternViewAction());
            btnSwitchView.setMargin(new Insets(3, 3, 3, 3));
            btnSwitchView.setText(null);
            btnSwitchView.setToolTipText(LocaleBundle.getText("tooltip.navigationToolbar.LayoutView"));

            add(btnSwitchView, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 10), 0, 0));
        }

        cbxZoom = new ZoomComboBox(editor, editor.getTabletopZoomCommand());
        add(cbxZoom, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
        // Each navigation panel spans two rows because it stacks a book row over an idea row.
        add(pnlLeftControl, new GridBagConstraints(2, 0, 1, 2, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(pnlRightControl, new GridBagConstraints(3, 0, 1, 2, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Sync actual idea in idea combobox
     *
     * @param idea idea to sync
     */
    public void syncIdeaComboBoxes(Idea idea) {
        pnlLeftControl.syncIdeaComboBox(idea);
        pnlRightControl.syncIdeaComboBox(idea);
    }

    /**
     * @return left nav panel
     */
    public PatternViewNavigationPanel getLeftNavPanel() {
        return pnlLeftControl;
    }

    /**
     * @return right nav panel
     */
    public PatternViewNavigationPanel getRightNavPanel() {
        return pnlRightControl;
    }

    /**
     * Refresh page. Reload names to idea and book combobox
     */
    public void refresh() {
        // The left panel is loaded first because its book is then passed to the right panel so
        // that book is left out of the right-hand choices.
        getLeftNavPanel().refresh(false, null);

        // Passing true with the left book is required: refresh dereferences the book whenever
        // refreshBooks is true, so a null book here would throw.
        getRightNavPanel().refresh(true, getLeftNavPanel().getPanelModel().getBook());
    }
}
