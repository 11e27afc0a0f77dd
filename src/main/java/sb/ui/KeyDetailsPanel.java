package sb.ui;

import com.selnovik.key.KeyManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

import sb.model.Key;
import sb.util.SelnovikConstants;
import sb.widget.WidgetManager;

/**
 * The details of one key of the key chain: type, level, target, user, period and depth.
 */
public class KeyDetailsPanel extends JPanel {

	private static final String[] LABELS = { "sb.ui.KeyDetailsPanel.lblType", "sb.ui.KeyDetailsPanel.lblLevel",
			"sb.ui.KeyDetailsPanel.lblTarget", "sb.ui.KeyDetailsPanel.lblUser", "sb.ui.KeyDetailsPanel.lblStartDate",
			"sb.ui.KeyDetailsPanel.lblEndDate", "sb.ui.KeyDetailsPanel.lblDepth" };

	private JLabel[] values = new JLabel[LABELS.length];

	public KeyDetailsPanel() {
		super(new GridBagLayout());
		for (int i = 0; i < LABELS.length; i++) {
			values[i] = new JLabel(" ");
			add(WidgetManager.getTextLabel(LABELS[i]), new GridBagConstraints(0, i, 1, 1, 0, 0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));
			add(values[i], new GridBagConstraints(1, i, 1, 1, 1.0, 0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));
		}
	}

	/**
	 * Shows the key, or blanks for null.
	 */
	public void setKey(Key key) {
		String[] texts = new String[LABELS.length];
		if (key != null) {
			texts[0] = key.getType().toString();
			texts[1] = KeyChainDialog.getKeyLevelName(key.getLevel());
			texts[2] = key.getTargetCode();
			String email = key.getSignature() == null ? null : KeyManager.getEmail(key.getSignature());
			if (email != null) {
				texts[3] = email + " (" + KeyManager.getFirstName(key.getSignature()) + ' '
						+ KeyManager.getLastName(key.getSignature()) + ')';
			} else if (key.getUser() != null) {
				texts[3] = key.getUser().getFirstName() + ' ' + key.getUser().getLastName();
			}
			texts[4] = key.getStartDate() == null ? null : SelnovikConstants.DATE_FORMAT.format(key.getStartDate());
			texts[5] = key.getEndDate() == null ? null : SelnovikConstants.DATE_FORMAT.format(key.getEndDate());
			texts[6] = key.getDepth() == -1 ? null : String.valueOf(key.getDepth());
		}
		for (int i = 0; i < LABELS.length; i++) {
			values[i].setText(texts[i] == null ? " " : texts[i]);
		}
	}
}
