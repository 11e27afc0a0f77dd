package sb.widget;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * Combo box whose editable field selects the first item that begins with the typed text.
 */
public class SComboBox extends JComboBox {

	/**
	 * The editor's text field. No initializer: setEditor runs from the JComboBox constructor,
	 * before the field initializers of this class.
	 */
	protected JTextField tf;

	public SComboBox() {
		super();
	}

	public SComboBox(Object[] items) {
		super(items);
	}

	@Override
	public void setEditor(ComboBoxEditor editor) {
		super.setEditor(editor);
		// Only a JTextField editor gets the completion listener; with any other editor, tf keeps
		// its previous value.
		if (editor != null && editor.getEditorComponent() instanceof JTextField) {
			tf = (JTextField) editor.getEditorComponent();
			tf.addKeyListener(new KeyAdapter() {
				@Override
				public void keyReleased(KeyEvent e) {
					// On release the field already holds the typed character; control keys such as
					// backspace are skipped, so deleting does not complete again.
					if (isEditable() && e.getKeyChar() != KeyEvent.CHAR_UNDEFINED
							&& !Character.isISOControl(e.getKeyChar())) {
						handleEditorChange(e);
					}
				}
			});
		}
	}

	/**
	 * Completes the typed text with the first matching item and selects the completed part.
	 */
	protected void handleEditorChange(KeyEvent event) {
		JTextField field = (JTextField) event.getSource();
		String typed = field.getText();
		if (typed.length() == 0) {
			return;
		}
		for (int i = 0; i < getItemCount(); i++) {
			String item = String.valueOf(getItemAt(i));
			// Case-insensitive prefix match: "ge" matches "Germany", and the field then takes the
			// item's case.
			if (item.regionMatches(true, 0, typed, 0, typed.length())) {
				setSelectedIndex(i);
				field.setText(item);
				// Selecting the completed tail means the next typed character replaces it.
				field.select(typed.length(), item.length());
				return;
			}
		}
	}
}
