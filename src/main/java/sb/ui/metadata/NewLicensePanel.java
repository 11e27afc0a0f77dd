/*
 * Editable form for a book's own license: free text, a URL and a type, in one titled group.
 * setMetadata builds the layout and copies the three values in; fillMetadata writes the fields
 * back into a BookMetadata, and setEditable switches all three fields together. The constructor
 * only sets the layout, so the panel has no components until setMetadata is first called.
 */
package sb.ui.metadata;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import sb.model.BookMetadata;
import sb.util.bundle.LocaleBundle;
import sb.widget.WidgetManager;

public class NewLicensePanel extends JPanel {
    protected JTextArea txtLicense = WidgetManager.getTextArea();

    protected JTextField tfLicenseURL = WidgetManager.getTextField();

    protected JLabel lblLicense = WidgetManager.getTextLabel("sb.ui.metadata.MetadataDialog.licenseLabel");

    protected JLabel lblURL = WidgetManager.getTextLabel("sb.ui.metadata.MetadataDialog.URL");

    protected JLabel lblURLMessage = WidgetManager.getTextLabel("sb.ui.metadata.MetadataDialog.UrlInfoMessage");

    protected JLabel lblLicenseType = WidgetManager.getTextLabel("sb.ui.metadata.MetadataDialog.Type");

    protected JTextField tfLicenseType = WidgetManager.getTextField();

    public NewLicensePanel() {
        super(new GridBagLayout());
    }

    /**
     * Clears and re-adds every component, so repeated setMetadata calls don't duplicate them. The
     * scroll pane gets vertical weight 2.0 and takes the spare height. The URL and type rows pair
     * a label that keeps its size in column 0 with a stretching field in column 1.
     */
    private void init(BookMetadata metadata) {
        this.removeAll();

        JComponent scrollPane = new JScrollPane(txtLicense);
        Border border = scrollPane.getBorder();
        scrollPane.setBorder(new CompoundBorder(new EmptyBorder(5, 5, 5, 5), border));
        scrollPane.setPreferredSize(new Dimension(600, 200));

        JComponent pnlLicense = new JPanel(new GridBagLayout());
        pnlLicense.setBorder(new TitledBorder(LocaleBundle.loadText("sb.ui.metadata.MetadataDialog.currentLicenseTitle")));
        pnlLicense.add(lblLicense,
                new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 5, 0, 0), 0, 0));
        pnlLicense.add(scrollPane,
                new GridBagConstraints(0, 1, 2, 1, 1.0, 2.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        pnlLicense.add(lblURLMessage,
                new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                                       new Insets(0, 5, 0, 0), 0, 0));

        pnlLicense.add(lblURL,
                new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 0), 0, 0));
        pnlLicense.add(tfLicenseURL,
                new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5), 0, 0));
        pnlLicense.add(lblLicenseType,
                new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE,
                new Insets(5, 5, 5, 0), 0, 0));
        pnlLicense.add(tfLicenseType,
                new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
                new Insets(5, 5, 5, 5), 0, 0));
        this.add(pnlLicense,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0));
    }

    public void setMetadata(BookMetadata metadata) {
        init(metadata);
        txtLicense.setText(metadata.getLicense());
        tfLicenseURL.setText(metadata.getLicenseUrl());
        tfLicenseType.setText(metadata.getLicenseType());
        // Moves the caret to the start so a long license is shown from its first line.
        txtLicense.setCaretPosition(0);
    }

    public void fillMetadata(BookMetadata metadata) {
        metadata.setLicense(txtLicense.getText());
        metadata.setLicenseUrl(tfLicenseURL.getText());
        String s = tfLicenseType.getText();
        // The type is cut to its first 255 characters; for example, a 300-character entry keeps
        // characters 0 to 254. The license text and URL are stored uncut.
        if (s.length() > 255) s = s.substring(0, 255);
        metadata.setLicenseType(s);
    }

    /**
     * Returns the field itself, not its text, so callers can read it or attach listeners directly.
     */
    public JTextField getLicenseUrl() {
        return tfLicenseURL;
    }

    /**
     * Turns editing of the license text, URL and type fields on or off together.
     */
    public void setEditable(boolean enable) {
        txtLicense.setEditable(enable);
        tfLicenseURL.setEditable(enable);
        tfLicenseType.setEditable(enable);
    }
}
