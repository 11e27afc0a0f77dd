package sb.ui.metadata;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import sb.model.BookMetadata;
import sb.model.ThingyMetadata;
import sb.util.MaxLengthDocument;
import sb.widget.WidgetManager;

public class CopyrightHolderPanel extends JPanel{
    protected JLabel lblName = WidgetManager.getTextLabel("sb.ui.metadata.Name");
    protected JTextField tfdName = WidgetManager.getTextField("tfd.Default");
    protected JLabel lblAddress = WidgetManager.getTextLabel("sb.ui.metadata.Address");
    protected JTextArea tarAddress = WidgetManager.getTextArea();
    protected JLabel lblEmail = WidgetManager.getTextLabel("sb.ui.metadata.Email");
    protected JTextField tfdEmail = WidgetManager.getTextField("tfd.Default");
    protected JLabel lblURL = WidgetManager.getTextLabel("sb.ui.metadata.Url");
    protected JTextField tfdURL = WidgetManager.getTextField("tfd.Default");
    protected JLabel lblYear = WidgetManager.getTextLabel("sb.ui.metadata.Year");
    protected JTextField tfdYear = WidgetManager.getTextField("tfd.Default");

    /**
     * Create a new CopyrightHolderPanel.
     */
    public CopyrightHolderPanel() {
        super(new GridBagLayout());
        // Width 220, with the height taken from the email field's current preferred size. One
        // Dimension is shared by the name, email, URL and year fields so they line up.
        Dimension pSize = new Dimension(220, tfdEmail.getPreferredSize().height);
        // Email and URL are capped by a MaxLengthDocument of 100, and the other limits come from
        // MetadataDialog. Replacing a document discards earlier text, so this must happen before
        // any values are set.
        tfdEmail.setDocument(new MaxLengthDocument(100));
        tfdEmail.setPreferredSize(pSize);
        tfdURL.setDocument(new MaxLengthDocument(100));
        tfdURL.setPreferredSize(pSize);
        tfdYear.setDocument(new MaxLengthDocument(MetadataDialog.YEAR_FIELD_LENGTH));
        tfdYear.setPreferredSize(pSize);
        tarAddress.setDocument(new MaxLengthDocument(MetadataDialog.ADDR_FIELD_LENGTH));
        tfdName.setDocument(new MaxLengthDocument(MetadataDialog.NAME_FIELD_LENGTH));
        tfdName.setPreferredSize(pSize);
        // A JTextArea otherwise takes Tab as text input, so this listener moves focus on to the
        // email field instead.
        tarAddress.addKeyListener(new TabListener());
        JScrollPane spnAddress = WidgetManager.getScrollPane(tarAddress);
        spnAddress.setPreferredSize(new Dimension(100, 70));

        lblAddress.setLabelFor(tarAddress);
        lblEmail.setLabelFor(tfdEmail);
        lblURL.setLabelFor(tfdURL);
        lblYear.setLabelFor(tfdYear);
        lblName.setLabelFor(tfdName);

        // Rows 2 to 6, labels in column 0 and inputs in column 1. Only the address scroll pane has
        // vertical weight, so it takes any extra height.
        add(lblName, new GridBagConstraints(0, 2, 1, 1, 0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        add(tfdName, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        add(lblAddress, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        add(spnAddress, new GridBagConstraints(1, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 5), 0, 0));
        add(lblEmail, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        add(tfdEmail, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        add(lblURL, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        add(tfdURL, new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        add(lblYear, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        add(tfdYear, new GridBagConstraints(1, 6, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
    }

    public String getHolderName() {
        return tfdName.getText();
    }

    /**
     * Each setter except setYear moves the caret back to 0, so a long value shows its start rather
     * than its end.
     */
    public void setHolderName(String name) {
        tfdName.setText(name);
        tfdName.setCaretPosition(0);
    }

    public String getAddress() {
        return tarAddress.getText();
    }

    public void setAddress(String address) {
        tarAddress.setText(address);
        tarAddress.setCaretPosition(0);
    }

    public String getEmail() {
        return tfdEmail.getText();
    }

    public void setEmail(String email) {
        tfdEmail.setText(email);
        tfdEmail.setCaretPosition(0);
    }

    /**
     * Unlike the other getters this one trims. Blanks around the URL therefore never cause a
     * mismatch in the comparison methods.
     */
    public String getURL() {
        return tfdURL.getText().trim();
    }

    public void setURL(String url) {
        tfdURL.setText(url);
        tfdURL.setCaretPosition(0);
    }

    public String getYear() {
        return tfdYear.getText();
    }

    public void setYear(final String year){
        tfdYear.setText(year);
    }

    public void setEditable(boolean b){
        tfdName.setEditable(b);
        tarAddress.setEditable(b);
        tfdEmail.setEditable(b);
        tfdURL.setEditable(b);
        tfdYear.setEditable(b);
    }

    /**
     * Null metadata counts as different. Each metadata value is trimmed and null becomes an empty
     * string, but panel text is compared as typed, except the URL. Example: a metadata holder of
     * "Holder " becomes "Holder", so a panel holding "Holder " returns false.
     */
    public boolean isValuesSameAsBook(BookMetadata bm){
        if (bm == null){
            return false;
        }
        String value = bm.getCopyrightHolder() == null ?  "" : bm.getCopyrightHolder().trim() ;
        if (!getHolderName().equals(value)){
            return false;
        }
        value = bm.getCopyrightAddress() == null ? "" : bm.getCopyrightAddress().trim() ;
        if (!getAddress().equals(value)){
            return false;
        }
        value = bm.getCopyrightEmail() == null ? "" : bm.getCopyrightEmail().trim();
        if (!getEmail().equals(value)){
            return false;
        }
        value = bm.getCopyrightUrl() == null ? "" : bm.getCopyrightUrl().trim();
        if (!getURL().equals(value)){
            return false;
        }
        value = bm.getCopyrightYear() == null ? "" : bm.getCopyrightYear().trim();
        return getYear().equals(value);
    }

    /**
     * Same ordered, field-by-field check as isValuesSameAsBook, applied to ThingyMetadata. Null
     * likewise yields false.
     */
    public boolean isValuesSameAsThingy(final ThingyMetadata meta){
        if (meta != null){
            String value = meta.getCopyrightHolder() == null ? "" : meta.getCopyrightHolder().trim() ;
            if (!getHolderName().equals(value)){
                return false;
            }

            value = meta.getCopyrightAddress() == null ? "" : meta.getCopyrightAddress().trim() ;
            if (!getAddress().equals(value)){
                return false;
            }

            value = meta.getCopyrightEmail() == null ? "" : meta.getCopyrightEmail().trim();
            if (!getEmail().equals(value)){
                return false;
            }

            value = meta.getCopyrightUrl() == null ? "" : meta.getCopyrightUrl().trim();
            if (!getURL().equals(value)){
                return false;
            }
            value = meta.getCopyrightYear() == null ? "" : meta.getCopyrightYear().trim();
            return getYear().equals(value);
        }
        return false;
    }

    /**
     * Acts only on Tab pressed while the address area is the event source. Every other key or
     * source is left alone.
     */
    protected class TabListener extends KeyAdapter {
        public void keyPressed(KeyEvent ke) {
            if (ke.getKeyCode() == KeyEvent.VK_TAB &&
                    ke.getSource() == tarAddress) {
                tfdEmail.requestFocus();
            }
        }
    }

    public void focusToURL(){
        tfdURL.requestFocus();
    }
}
