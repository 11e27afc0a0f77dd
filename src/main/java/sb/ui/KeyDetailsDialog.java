package sb.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import sb.dao.DaoManager;
import sb.model.Key;
import sb.ui.editor.Editor;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

/**
 * Shows a stored key's details and its text, which can be copied from here.
 */
public class KeyDetailsDialog extends SDialog {

	private KeyDetailsPanel pnlDetails = new KeyDetailsPanel();
	private JTextArea taSignature = new JTextArea(4, 40);

	public KeyDetailsDialog(Editor editor, KeyChainDialog parent) {
		super(parent, "sb.ui.KeyDetailsDialog.Title", true);
		taSignature.setEditable(false);
		taSignature.setLineWrap(true);
		JButton btnClose = WidgetManager.getTextButton("btn.Default.Close");
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		pnlButtons.add(btnClose);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(pnlDetails, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(taSignature), BorderLayout.CENTER);
		getContentPane().add(pnlButtons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(parent);
	}

	public void setKey(String signature) {
		boolean started = DaoManager.startTransaction();
		Key key = DaoManager.getKeyDao().findBySignature(signature);
		DaoManager.commitTransaction(started);
		pnlDetails.setKey(key);
		taSignature.setText(signature);
		pack();
	}
}
