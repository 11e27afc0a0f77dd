/*
 * Shows a book's catalogue details in a two-column label and field grid, in which only collection,
 * series and audience location can be edited. setMetadata copies values from a BookMetadata into
 * the fields and substitutes display text where values are missing. The getters hand back whatever
 * the user typed. setEditable toggles just those three fields, so the rest stay locked whatever is
 * passed.
 */
package sb.ui.metadata;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DateFormat;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import sb.model.BookMetadata;
import sb.util.MaxLengthDocument;
import sb.util.bundle.LocaleBundle;
import sb.widget.WidgetManager;

public class BookCatalogPanel extends JPanel {
    protected JLabel lblCollection = WidgetManager.getTextLabel("sb.ui.metadata.Collection");
    protected JTextField tfdCollection = WidgetManager.getTextField("");
    protected JLabel lblSeries = WidgetManager.getTextLabel("sb.ui.metadata.Series");
    protected JTextField tfdSeries = WidgetManager.getTextField("");
    protected JLabel lblBookCode = WidgetManager.getTextLabel("sb.ui.metadata.lbl.BookId");
    protected JTextField tfdBookCode = WidgetManager.getTextField("");
    protected JLabel lblShellId = WidgetManager.getTextLabel("sb.ui.metadata.lbl.ShellId");
    protected JTextField tfdShellId = WidgetManager.getTextField("");
    protected JLabel lblVersion = WidgetManager.getTextLabel("sb.ui.metadata.lbl.Version");
    protected JTextField tfdVersion = WidgetManager.getTextField("");
    protected JLabel lblPublished = WidgetManager.getTextLabel("sb.ui.metadata.lbl.Published");
    protected JTextField tfdPublished = WidgetManager.getTextField("");
    protected JLabel lblPaperSize = WidgetManager.getTextLabel("sb.ui.metadata.lbl.PaperSize");
    protected JTextField tfdPaperSize = WidgetManager.getTextField("");
    protected JLabel lblAudienceLocation = WidgetManager.getTextLabel("sb.ui.metadata.lbl.AudienceLocation");
    protected JTextField tfdAudienceLocation = WidgetManager.getTextField("");

    protected String strAudienceLocationError = LocaleBundle.getText("sb.ui.metadata.lbl.AudienceLocationError");

    /**
     * Labels sit in column 0 with no horizontal weight and fields in column 1 with weight 1. Only
     * the fields widen when the panel grows.
     */
    public BookCatalogPanel(){
        setLayout(new GridBagLayout());
        // setDocument replaces the field's model, so any text set before it would be dropped. The
        // limit must therefore be installed before setMetadata fills the field.
        tfdCollection.setDocument(new MaxLengthDocument(1000));
        lblCollection.setLabelFor(tfdCollection);
        tfdSeries.setDocument(new MaxLengthDocument(1000));
        lblSeries.setLabelFor(tfdSeries);
        add(lblCollection, new GridBagConstraints(0, 0, 1, 1, 0.00, 0.00, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        add(tfdCollection, new GridBagConstraints(1, 0, 1, 1, 1.00, 0.00, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        add(lblSeries, new GridBagConstraints(0, 1, 1, 1, 0.00, 0.00, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        add(tfdSeries, new GridBagConstraints(1, 1, 1, 1, 1.00, 0.00, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        add(lblBookCode, new GridBagConstraints(0, 2, 1, 1, 0.00, 0.00, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        add(tfdBookCode, new GridBagConstraints(1, 2, 1, 1, 1.00, 0.00, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        // Code, shell id, version, published date and paper size come only from metadata and are
        // made read-only here.
        tfdBookCode.setEditable(false);
        add(lblShellId, new GridBagConstraints(0, 3, 1, 1, 0.00, 0.00, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        add(tfdShellId, new GridBagConstraints(1, 3, 1, 1, 1.00, 0.00, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        tfdShellId.setEditable(false);
        add(lblVersion, new GridBagConstraints(0, 4, 1, 1, 0.00, 0.00, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        add(tfdVersion, new GridBagConstraints(1, 4, 1, 1, 1.00, 0.00, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        tfdVersion.setEditable(false);
        add(lblPublished, new GridBagConstraints(0, 5, 1, 1, 0.00, 0.00, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        add(tfdPublished, new GridBagConstraints(1, 5, 1, 1, 1.00, 0.00, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        tfdPublished.setEditable(false);
        add(lblPaperSize, new GridBagConstraints(0, 6, 1, 1, 0.00, 0.00, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        add(tfdPaperSize, new GridBagConstraints(1, 6, 1, 1, 1.00, 0.00, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        tfdPaperSize.setEditable(false);
        add(lblAudienceLocation, new GridBagConstraints(0, 7, 1, 1, 0.00, 0.00, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        add(tfdAudienceLocation, new GridBagConstraints(1, 7, 1, 1, 1.00, 0.00, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        // Glue in row 8 spans both columns and takes all spare height, keeping rows 0 to 7 packed
        // at the top.
        add(Box.createGlue(), new GridBagConstraints(0,8, 2,1, 1,1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0,0));
    }

    /**
     * A null argument is ignored and every field keeps its previous text. Only collection and
     * audience location have null replaced by an empty string. A missing published date shows the
     * localized btn.Default.No text. Otherwise the date is formatted in the default locale's long
     * style.
     */
    public void setMetadata(BookMetadata bm){
        if (bm != null) {
            tfdCollection.setText(bm.getCollection() == null ? "" : bm.getCollection());
            tfdSeries.setText(bm.getSeries());
            tfdBookCode.setText(bm.getBookCode());
            tfdShellId.setText(bm.getShellCode());
            tfdVersion.setText(bm.getSoftwareVersion());
            String pub = bm.getPublishedDate() == null ? LocaleBundle.loadText("btn.Default.No") : DateFormat.getDateInstance(DateFormat.LONG).format(bm.getPublishedDate());
            tfdPublished.setText(pub);
            // Paper size is shown as the layout's long presentation name, not as raw dimensions.
            tfdPaperSize.setText(bm.getLayout().getLongPresentationName());
            tfdAudienceLocation.setText(bm.getAudienceLocation() == null ? "" : bm.getAudienceLocation());
        }
    }

    /**
     * Getters return the raw field text, untrimmed. A field the user never touched gives back what
     * setMetadata put there.
     */
    public String getSeries() {
        return tfdSeries.getText();
    }

    public String getCollection() {
        return tfdCollection.getText();
    }

    public String getAudienceLocation(){
        return tfdAudienceLocation.getText();
    }

    /**
     * Hands out the component itself rather than its text, so callers can act on the field
     * directly.
     */
    public JTextField getAudienceLocationField(){
        return tfdAudienceLocation;
    }

    /**
     * Only the three user-owned fields are toggled. Code, shell id, version, date and paper size
     * stay read-only whatever is passed.
     */
    public void setEditable(boolean enable){
        tfdCollection.setEditable(enable);
        tfdSeries.setEditable(enable);
        tfdAudienceLocation.setEditable(enable);
    }
}
