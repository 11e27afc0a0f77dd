/*
 * Lets the user pick one of three usage permissions for an object through a radio-button group,
 * and converts between that choice and ObjectPermission. The constructor builds the layout through
 * init; setUsagePermission selects a button from a permission and getUsagePermission reads the
 * choice back. Whether the buttons are enabled depends both on the caller's flag and on the
 * Permissions checks. When DRM management is not allowed, the panel also shows a notice and
 * disables the buttons.
 */
package sb.ui.metadata;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import sb.biz.Permissions;
import sb.model.ObjectPermission;
import sb.widget.WidgetManager;

public class SecurityPanel extends JPanel {

    private JLabel lblUsageDescription =
        WidgetManager.getTextLabel("sb.ui.metadata.SecurityPanel.UsageDescription");
    private JRadioButton rdbPublic =
        WidgetManager.getRadioButton("rdb.ObjPropDlg.Public");
    private JLabel lblPublicDescription =
        WidgetManager.getTextLabel("sb.ui.metadata.SecurityPanel.PublicDescription");
    private JRadioButton rdbDerivative =
        WidgetManager.getRadioButton("rdb.ObjPropDlg.Derivative");
    private JLabel lblDerivativeDescription =
        WidgetManager.getTextLabel("sb.ui.metadata.SecurityPanel.DerivativeDescription");
    private JRadioButton rdbOmit =
        WidgetManager.getRadioButton("rdb.ObjPropDlg.Omit");
    private JLabel lblOmitDescription =
        WidgetManager.getTextLabel("sb.ui.metadata.SecurityPanel.OmitDescription");


    public SecurityPanel() {
        init();
    }

    public void init() {
        // Create radio buttons group
        ButtonGroup groupUsage = new ButtonGroup();
        groupUsage.add(rdbDerivative);
        groupUsage.add(rdbOmit);
        groupUsage.add(rdbPublic);

        // Build UI
        setLayout(new GridBagLayout());

        add(lblUsageDescription,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(10, 10, 0, 5), 0, 0));

        add(rdbPublic,
                new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 0, 5), 0, 0));
        add(lblPublicDescription,
                new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 25, 0, 5), 0, 0));

        add(rdbDerivative,
                new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 0, 5), 0, 0));
        add(lblDerivativeDescription,
                new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 25, 0, 5), 0, 0));

        add(rdbOmit,
                new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 0, 5), 0, 0));
        add(lblOmitDescription,
                new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 25, 0, 5), 0, 0));

        // The glue row takes all extra width and height, keeping the buttons and descriptions
        // packed at the top.
        add(Box.createGlue(),
                new GridBagConstraints(0, 7, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));

        if (!Permissions.isObjectDrmManagementAllowed()) {
            // Show info about DRM unavailability
            JLabel label = WidgetManager.getTextLabel("sb.ui.metadata.SecurityPanel.disabled");

            // Placed in row 9, below the glue, so the notice sits at the bottom of the panel.
            add(label,
                new GridBagConstraints(0, 9, 1, 1, 0.0, 0.0,
                                       GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                       new Insets(10, 5, 5, 5), 0, 0));
            // In Swing, setEnabled on a JPanel does not disable its children; the
            // setEditable(false) call below is what disables the three buttons.
            setEnabled(false);
            setEditable(false);
        }
    }

    /**
     * Falls through to CANNOT_OMIT whenever neither Public nor Derivative is selected, including
     * when no button has been selected yet.
     */
    public ObjectPermission getUsagePermission() {
        if (rdbPublic.isSelected()) {
            return ObjectPermission.PUBLIC;
        }
        if (rdbDerivative.isSelected()) {
            return ObjectPermission.NO_DERIVATIVE;
        }
        // Otherwise rdbOmit is taken as selected
        return ObjectPermission.CANNOT_OMIT;
    }

    /**
     * The checks run in the order no-derivative, cannot-omit, public; if none matches, the current
     * selection stays as it was. A null permission throws NullPointerException on the first check.
     */
    public void setUsagePermission(ObjectPermission permission) {
        if (permission.isNoDerivative()) {
            rdbDerivative.setSelected(true);
        } else if (permission.isCannotOmit()) {
            rdbOmit.setSelected(true);
        } else if (permission.isPublic()) {
            rdbPublic.setSelected(true);
        }
    }

    public void setEditable(boolean b) {
        rdbPublic.setEnabled(b && Permissions.isObjectCopyrightEditAllowed());
        rdbDerivative.setEnabled(b && Permissions.isObjectCopyrightEditAllowed());
        rdbOmit.setEnabled(b && Permissions.isObjectCopyrightEditAllowed());
    }
}
