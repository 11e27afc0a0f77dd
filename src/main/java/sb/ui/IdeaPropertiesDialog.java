/*
 * Modal dialog that shows and edits an Idea's name, description and table-of-contents flag.
 * setIdea fills the fields and makes them read-only when DrmManager reports the idea's book as not
 * editable. Ok rejects a blank title, writes the fields into the idea, hides the dialog, and
 * registers an IdeaChangeEdit holding the old values with the owning editor's active undo manager.
 * Cancel goes through DisposeListener. Ok dereferences the idea directly, so setIdea must have
 * been given a non-null idea first.
 */
package sb.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.undo.UndoableEdit;

import sb.biz.DrmManager;
import sb.fullscr.FullScreenWindow;
import sb.model.Idea;
import sb.model.Selnovik;
import sb.ui.action.DisposeListener;
import sb.ui.editor.Editor;
import sb.ui.undo.edits.IdeaChangeEdit;
import sb.util.LocaleManager;
import sb.util.MaxLengthDocument;
import sb.util.Platform;
import sb.util.bundle.LocaleBundle;
import sb.widget.ComponentLocalizer;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

/**
 * 
 * Title and description.
 * 
 */
public class IdeaPropertiesDialog extends SDialog {

    private JPanel pnlBase = WidgetManager.getPanel();
    private JPanel pnlBaseForComps = WidgetManager.getPanel();
    private JPanel pnlBaseForButtons = WidgetManager.getPanel();
    private JButton btnOk = WidgetManager.getOkButton();
    private JButton btnCancel = WidgetManager.getCancelButton();
    private JLabel lblTitle = WidgetManager.getTextLabel("lbl.IdeaProperties.Title");
    private JTextField tfdTitle = WidgetManager.getTextField("tfd.Default");
    private JLabel lblDescription = WidgetManager.getTextLabel("lbl.IdeaProperties.Description");
    private JTextArea tarDescription = WidgetManager.getTextArea();
    private JScrollPane spnDescription = WidgetManager.getScrollPane(tarDescription);
    private JCheckBox chbIncludeInTOC = WidgetManager.getCheckBox("chb.IdeaProperties.IncludeInToc");

    private Idea idea;

    public IdeaPropertiesDialog(Frame owner) {
        // The owner frame matters later: Ok casts getOwner() to Editor or FullScreenWindow to
        // reach the undo manager.
        super(owner, "dlg.InsertIdeaWindow.Title", true);
        ComponentLocalizer.localize(this, LocaleManager.getLocale());

        pnlBase.setLayout(new BorderLayout());
        pnlBase.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
        pnlBaseForComps.setLayout(new GridBagLayout());
        pnlBaseForButtons.setLayout(new FlowLayout(FlowLayout.RIGHT));
        // Ok is the default button, so Enter in the title field runs the same validation and save.
        this.getRootPane().setDefaultButton(btnOk);
        // Title and description text, including text set by setIdea, goes into MaxLengthDocument
        // instances built with 100 and 400.
        tfdTitle.setDocument(new MaxLengthDocument(100));
        tarDescription.setLineWrap(true);
        tarDescription.setDocument(new MaxLengthDocument(400));
        spnDescription.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        spnDescription.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        getContentPane().add(pnlBase);
        pnlBase.add(pnlBaseForComps, BorderLayout.CENTER);
        pnlBaseForComps.add(lblTitle, new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
        pnlBaseForComps.add(tfdTitle, new GridBagConstraints(0, 1, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
        pnlBaseForComps.add(lblDescription, new GridBagConstraints(0, 2, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
        // The description pane has vertical weight 1 and fills both ways, so it takes the height
        // left over in the fixed 350 by 300 dialog.
        pnlBaseForComps.add(spnDescription, new GridBagConstraints(1, 3, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 3, 0), 0, 0));
        // The checkbox is hidden but still added and read: setIdea fills it and Ok writes its
        // value back, so the flag passes through unchanged unless set in code.
        chbIncludeInTOC.setVisible(false);
        pnlBaseForComps.add(chbIncludeInTOC, new GridBagConstraints(1, 4, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 0), 0, 0));
        btnOk.addActionListener(new OkButtonListener());
        pnlBase.add(pnlBaseForButtons, BorderLayout.SOUTH);
        // On Mac, Cancel comes before Ok; elsewhere, Ok comes first.
        if (Platform.isMac()) {
        	pnlBaseForButtons.add(btnCancel);
        	pnlBaseForButtons.add(btnOk);
        }
        else {
        	pnlBaseForButtons.add(btnOk);
        	pnlBaseForButtons.add(btnCancel);
        }
        btnCancel.addActionListener(new DisposeListener(this));
        SDialog.alignSizes(new JComponent[] { btnOk, btnCancel });
        setHotKeys(lblTitle, "lbl.IdeaProperties.Title", tfdTitle);
        setHotKeys(lblDescription, "lbl.IdeaProperties.Description", tarDescription);

        setResizable(false);
        setSize(350, 300);
    }

    /**
     * setIdea only ever calls this with false, so a reused dialog stays read-only until a caller
     * passes true.
     */
    public void setEditable(boolean anEditable) {
        tfdTitle.setEditable(anEditable);
        tarDescription.setEditable(anEditable);
        chbIncludeInTOC.setEnabled(anEditable);
    }

    public Idea getIdea() {
        return idea;
    }

    public void setIdea(Idea anIdea) {
        idea = anIdea;

        // A null idea clears the fields and unchecks the box without touching editability.
        if (anIdea != null) {
            Selnovik selnovik = anIdea.getBook();
            if (!DrmManager.isEditable(selnovik)) {
                setEditable(false);
            }
        }
        tfdTitle.setText(anIdea == null ? "" : anIdea.getName());
        tarDescription.setText(anIdea == null ? "" : anIdea.getDescription());
        chbIncludeInTOC.setSelected(anIdea == null ? false : anIdea.isShowInToc());
    }

    public String getIdeaTitle() {
        return tfdTitle.getText();
    }

    public String getDesc() {
        return tarDescription.getText();
    }

    public boolean getIncludeInTOC() {
        return chbIncludeInTOC.isSelected();
    }

    /*
     * Handles Ok button clicks.
     */
    private class OkButtonListener implements ActionListener {
        public void actionPerformed(ActionEvent ae) {

            // A blank title, such as three spaces, shows an error and keeps the dialog open with
            // nothing changed. A title that passes is stored untrimmed.
            if (getIdeaTitle() == null || getIdeaTitle().trim().length() == 0) {
                String title = LocaleBundle.getText("sb.ui.IdeaPropertiesDialog.emptyNameErrorTitle");
                String message = LocaleBundle.getText("sb.ui.IdeaPropertiesDialog.emptyNameErrorMessage");
                JOptionPane.showMessageDialog(IdeaPropertiesDialog.this,
                                              message, title, JOptionPane.ERROR_MESSAGE);
                return;
            }
                
            // The idea's old values are kept for the edit, which reads the new ones from the idea
            // once it is changed.
            String oldName = idea.getName();
            String oldDescription = idea.getDescription();
            boolean oldTOC = idea.isShowInToc();

            // Update the idea in the model to reflect the new name and description
            idea.setName(getIdeaTitle());
            idea.setDescription(getDesc());
            idea.setShowInToc(getIncludeInTOC());
            UndoableEdit edit = new IdeaChangeEdit(idea, oldName, oldDescription, oldTOC);

            // Hide the dialog
            IdeaPropertiesDialog.this.setVisible(false);

            // Register the change with the editor's undo manager
            Editor editor = getEditor(IdeaPropertiesDialog.this.getOwner());
            editor.getEditorUndoManager().getActiveManager().addEdit(edit);
        }
        
        /**
         * In full-screen mode the dialog belongs to the window, and the editor is reached through
         * it. Any owner that is neither an Editor nor a FullScreenWindow fails the cast with a
         * ClassCastException.
         */
        private Editor getEditor(Window owner) {
            if (owner instanceof Editor) {
                return (Editor)owner;
            }
            else {
                return ((FullScreenWindow)owner).getEditor();
            }
        }
    }

}
