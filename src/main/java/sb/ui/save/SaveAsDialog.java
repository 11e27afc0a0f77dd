/*
 * Shows a modal prompt that asks for a book title, with one text field and OK and Cancel buttons.
 * Both constructors call jbInit, which builds the layout and wires the buttons. Each button
 * records its choice in the inherited modalResult field and disposes the dialog. A caller
 * therefore shows the dialog, then reads modalResult and getBookTitle once it has closed. OK
 * closes the dialog only when the field holds at least one character.
 */
package sb.ui.save;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import sb.util.MaxLengthDocument;
import sb.util.Platform;
import sb.util.bundle.LocaleBundle;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

public class SaveAsDialog extends SDialog
{
    /**
     * The OK listener checks the length of this field, and getBookTitle returns its text after the
     * dialog closes.
     */
    protected JTextField tfdTitle = WidgetManager.getTextField("tfd.Default");
    protected JButton btnOk = WidgetManager.getOkButton();

    /**
     * Creates a new modal dialog.
     */
    public SaveAsDialog(Dialog owner)
    {
        super(owner, "lbl.SaveAsDialog.DialogTitle", true);
        jbInit();
    }

    /**
     * Creates a new modal dialog.
     */
    public SaveAsDialog(Frame owner)
    {
        super(owner, "lbl.SaveAsDialog.DialogTitle", true);
        jbInit();
    }

    private void jbInit()
    {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new GridBagLayout());
        ((JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // The document is replaced before any text is entered, so the field starts empty and is
        // bounded by a MaxLengthDocument built with 200.
        tfdTitle.setDocument(new MaxLengthDocument(200));

        JLabel lblMsg = WidgetManager.getTextLabel("lbl.SaveAsDialog.Msg");
        JLabel lblTitle = WidgetManager.getTextLabel("lbl.SaveDlg.Title");

        JPanel pnlButtons = WidgetManager.getPanel();
        JButton btnCancel = WidgetManager.getCancelButton();
        btnCancel.addActionListener(new ActionListener()
        {
            /**
             * {@inheritDoc}
             */
            public void actionPerformed(ActionEvent e)
            {
                modalResult = JOptionPane.CANCEL_OPTION;
                dispose();
            }
        });
        btnOk.addActionListener(new ActionListener()
        {
            /**
             * Set the title if all is fine and close dialog
             *
             * @param ae Action
             */
            public void actionPerformed(ActionEvent ae)
            {
                // Any non-empty text is accepted, including text made only of spaces; an empty
                // field leaves the dialog open.
                if (tfdTitle.getText().length() > 0)
                {
                    modalResult = JOptionPane.OK_OPTION;
                    dispose();
                }
                else
                {
                    // The warning has a single button and its answer is ignored, so the user
                    // returns to the dialog, which is still open.
                    JOptionPane.showConfirmDialog(SaveAsDialog.this,
                            LocaleBundle.loadText("metadata.MetadataDialog.emptyBookTitleMessage"),
                            LocaleBundle.loadText("metadata.MetadataDialog.emptyBookTitleHeader"),
                            JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
                }
            }
        });

        // On macOS Cancel comes before OK; on every other platform OK comes first.
        if (Platform.isMac())
        {
            pnlButtons.add(btnCancel);
            pnlButtons.add(btnOk);
        }
        else
        {
            pnlButtons.add(btnOk);
            pnlButtons.add(btnCancel);
        }

        // ensure all buttons are the same size
        SDialog.alignSizes(new JComponent[]{btnOk, btnCancel});

        // Rows 0, 1, 2 and 4 are used. The title field takes a weight of 0.4 of the extra height
        // and stretches both ways, while the other rows take 0.2 each.
        getContentPane().add(lblMsg, new GridBagConstraints(0, 0, 1, 1, 0, 0.2,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        getContentPane().add(lblTitle, new GridBagConstraints(0, 1, 1, 1, 0, 0.2,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        getContentPane().add(tfdTitle, new GridBagConstraints(0, 2, 1, 1, 1, 0.4,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
        getContentPane().add(pnlButtons, new GridBagConstraints(0, 4, 1, 1, 1, 0.2,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

        // Pressing Enter runs the OK listener, so the same empty-title check applies.
        getRootPane().setDefaultButton(btnOk);

        setResizable(false);
        pack();
    }

    /**
     * Returns the raw, untrimmed field text. It only matters after OK, since Cancel leaves
     * whatever was typed.
     */
    public String getBookTitle()
    {
        return tfdTitle.getText();
    }
}
