/*
 * Lets the user pick the numbering style (arabic, roman or alphanumeric) for a page number in a
 * text box. setTextbox must be called first. It stores the text box and preselects the combo entry
 * from the PageNumber held under the "sbpgnm" attribute at the caret. OK writes a new PageNumber
 * with the chosen type back into the document's character attributes, asks the text box to
 * reprocess page numbers, and then hides the dialog. Cancel only hides it, and a list renderer
 * shows localized names in place of the enum constants.
 */
package sb.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;

import sb.ui.textbox.Textbox;
import sb.util.PageNumber;
import sb.util.PageNumberType;
import sb.util.Platform;
import sb.util.SBDocument;
import sb.util.bundle.LocaleBundle;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

public class PageNumberPropertiesDialog extends SDialog {
    /**
     * Holds PageNumberType values directly; the renderer below supplies the text shown for each.
     */
    protected JComboBox cbxTypes = WidgetManager.getComboBox();
    protected JButton btnOk = WidgetManager.getOkButton();
    protected JButton btnCancel = WidgetManager.getCancelButton();
    /**
     * Set by setTextbox and dereferenced by applyProperties, so OK must not be pressed before
     * setTextbox has run.
     */
    protected Textbox textbox;

    public PageNumberPropertiesDialog(Frame editor) {
        super(editor, "sb.ui.PageNumberPropertiesDialog.Title", true);
        JLabel lProperties = WidgetManager.getTextLabel("sb.ui.PageNumberPropertiesDialog.lblType");
        cbxTypes.setRenderer(new PageNumberTypeRenderer());
        cbxTypes.addItem(PageNumberType.arabic);
        cbxTypes.addItem(PageNumberType.roman);
        cbxTypes.addItem(PageNumberType.alphanumeric);

        Container pnlButtons = new JPanel();
        pnlButtons.setLayout(new FlowLayout(FlowLayout.TRAILING));
        // On macOS the confirming button goes last, so Cancel is added before OK; elsewhere OK
        // comes first, and both sit at the trailing edge.
        if (Platform.isMac()) {
    	    pnlButtons.add(btnCancel);
    	    pnlButtons.add(btnOk);
        } else {
    	    pnlButtons.add(btnOk);
    	    pnlButtons.add(btnCancel);
        }

        btnOk.addActionListener(new ActionListener() {
    	    public void actionPerformed(ActionEvent e) {
		// Writes the choice into the document before hiding; Cancel skips this step and leaves the
		// document untouched.
		applyProperties();
    		setVisible(false);
    	    }
        });
        
        btnCancel.addActionListener(new ActionListener() {
    	    public void actionPerformed(ActionEvent e) {
    		setVisible(false);
    	    }
        });

        // Single column: label in row 0, combo in row 1, buttons in row 2, each stretched
        // horizontally; only the label has a top inset, so the rows sit close together.
        getContentPane().setLayout(new GridBagLayout());
        getContentPane().add(lProperties, 
    	            new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                               new Insets(5, 5, 5, 5), 0, 0));

        getContentPane().add(cbxTypes, 
    	            new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 5, 5, 5), 0, 0));

        getContentPane().add(pnlButtons, 
    	            new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 5, 5, 5), 0, 0));

	// The size is fixed at what pack() computes from the three rows.
	setResizable(false);
        pack();
    }


    public void setTextbox(Textbox textbox) {
	this.textbox = textbox;
	// set page number type
	SBDocument doc = textbox.getDocument();
	// Expects the element at the caret to carry a PageNumber under "sbpgnm"; if the attribute is
	// absent, pn is null and the next line throws NullPointerException.
	Element pnElem = doc.getPageNumberingElement(textbox.getCaretPosition());
	PageNumber pn = (PageNumber) pnElem.getAttributes().getAttribute("sbpgnm");
	 // Matches by equals against the three items added in the constructor; on a non-editable combo
	 // box, a value not in the list leaves the selection as it was.
	 cbxTypes.setSelectedItem(pn.getType());
    }

    protected void applyProperties() {
	// set page number type
	int pos = textbox.getSelectionStart();
	SBDocument doc = (SBDocument) textbox.getTextPane().getDocument();
	Element pnElem = doc.getCharacterElement(pos);
	// Acts only when a page number sits at the first character of the run that holds pos (a length
	// of 1 is checked); otherwise OK closes the dialog without any change.
	if (doc.hasPageNumber(pnElem.getStartOffset(), 1)) {
    	    // Copies the run's attributes so every other attribute is kept and only "sbpgnm" is
    	    // replaced.
    	    MutableAttributeSet newAttrs = new SimpleAttributeSet(pnElem.getAttributes());
    	    // Builds a fresh PageNumber from the chosen type and the current time in milliseconds
    	    // instead of editing the old object.
    	    Object value = new PageNumber((PageNumberType) cbxTypes.getSelectedItem(), System.currentTimeMillis());
    	    newAttrs.addAttribute("sbpgnm", value);
    	    // With replace set to false, newAttrs is merged over the whole run from its start to
    	    // its end offset; for example, a run at 40..43 gets a length of 3.
    	    doc.setCharacterAttributes(pnElem.getStartOffset(), pnElem.getEndOffset() - pnElem.getStartOffset(), newAttrs, false);
    	    // Runs after the attribute change so that the text box works from the new type.
    	    textbox.processPageNumber();
    	}
    }

    static class PageNumberTypeRenderer extends DefaultListCellRenderer {
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    	    Component res = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    	    // The superclass call has already set colours, font and default text; identity checks
    	    // swap in the localized name, and any other value keeps the default text.
    	    if (value == PageNumberType.arabic)
    		setText(LocaleBundle.getText("sb.ui.PageNumberPropertiesDialog.arabic"));
    	    else if (value == PageNumberType.roman)
    		setText(LocaleBundle.getText("sb.ui.PageNumberPropertiesDialog.roman"));
    	    else if (value == PageNumberType.alphanumeric)
    		setText(LocaleBundle.getText("sb.ui.PageNumberPropertiesDialog.alphanumeric"));
    	    return res;
	}
    }
}
