package sb.ui.editor.patternview;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

import sb.dao.DaoManager;
import sb.model.BookMetadata;
import sb.model.Selnovik;
import sb.ui.editor.Editor;

/**
 * The Class BookComboBoxListener.
 *
 */
public class BookComboBoxListener implements ActionListener {

	/** The editor. */
	private final Editor editor;

	/** The model. */
	private final PatternViewPanelModel model;

	/**
	 * Instantiates a new book combo box listener.
	 *
	 * @param model
	 *            the model
	 * @param editor
	 *            the editor
	 */
	public BookComboBoxListener(final PatternViewPanelModel model, final Editor editor) {
		super();
		this.editor = editor;
		this.model = model;
	}

	/**
	 * См. {@link ActionListener#actionPerformed(ActionEvent)}.
	 *
	 * @param e
	 *            the e
	 */
	public void actionPerformed(final ActionEvent e) {
		final JComboBox cbx = (JComboBox) e.getSource();
		// Ignores events fired while the combo box is empty or has no selection, which happens
		// while its items are being rebuilt.
		if (cbx.getItemCount() > 0 && cbx.getSelectedIndex() >= 0) {
			final String selectedBookCode = ((BookMetadata) cbx.getSelectedItem()).getBookCode();
			if (model.getBook() != null && selectedBookCode.equals(model.getBook().getBookCode())) {
				return; // no change
			}

			Selnovik selnovik;

			// A book already open in the editor is reused, so the view shows its unsaved state
			// instead of a second copy loaded from the database.
			if (editor.hasOpenBook(selectedBookCode)) {
				selnovik = editor.getOpenBook(selectedBookCode);
			} else {
				// The flag records whether this call began the transaction, so commit only ends a
				// transaction this call opened.
				final boolean trxStarted = DaoManager.startTransaction();
				selnovik = DaoManager.getBookDao().findByBookCodeInitialized(selectedBookCode);
				DaoManager.commitTransaction(trxStarted);
			}

			model.setBook(selnovik);

			model.fireModelChanged();
		}
	}
}
