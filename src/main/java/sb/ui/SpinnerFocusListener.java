package sb.ui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import sb.util.bundle.LocaleBundle;

/**
 * Listens to a JSpinner whether it loses focus. It will then check the first
 * JTextField contained within that JSpinner for a correct format and reset the value
 * of that JSpinner.
 * the basis for the validation is a regex that tests on the value contained in the
 * JSPinner.
 * TODO extend this with a ChangeListener that automatically resets the JTextfield within this spinner
 * if the value of the dataModel changes.
 */
public class SpinnerFocusListener implements FocusListener {

	/**
	 * Accepts an optional sign, digits with an optional decimal part, and any repeated in, cm or "
	 * suffixes. For example "-1.5cm" and "2in\"" both match.
	 */
	public static final String VALIDATION_PATTERN = "[-]?([0-9]+[\\.]?[0-9]*)(in|cm|\")*";

	private final JSpinner spinner;
    private String unit = LocaleBundle.getText("lbl.StatusBar.Inches");
    private JTextField textfield;

	public SpinnerFocusListener(JSpinner jSpinner) {
		this.spinner = jSpinner;
		textfield = ((JSpinner.DefaultEditor)jSpinner.getEditor()).getTextField();
		textfield.addFocusListener(this);
	}

    public void focusLost(FocusEvent e) {
		if (e.getSource() instanceof JTextField) {
			JTextField tf = (JTextField)e.getSource();
			String str = tf.getText();
            //not a valid representation? return
			if (!str.matches(VALIDATION_PATTERN)) {
				return;
			}

			// These strings are used as regexes, so localized unit labels that contain
			// metacharacters would change what is stripped.
			str = str.replaceAll(LocaleBundle.getText("lbl.StatusBar.Inches"), "");
			str = str.replaceAll(LocaleBundle.getText("lbl.StatusBar.Cms"), "");
			str = str.replaceAll(LocaleBundle.getText("lbl.Measure.Inches"), "");

			str = str.trim();

            final Float floatValue;
            try {
                // Remaining text such as a bare "-" or a leftover suffix lands here and leaves the
                // spinner untouched.
                floatValue = Float.valueOf(str);
            }
            catch (NumberFormatException nfe) {
                return;
            }

		    Float newFloatValue = checkNewValue(floatValue);

			// The unit suffix is the one recorded in focusGained, not the one typed.
			tf.setText(newFloatValue.toString() + unit);
			spinner.setValue(newFloatValue);
		}
	}

	/**
	 * Checks of the value (a Float) lies within the boundaries of the jspinners model.
	 * If this is not the case it will return either the maximum/minimum value of the given model.
	 * @param value the value that should be checked
	 * @return the original input if it lies within the boundaries, otherwise the minimum/maximum value
	 */
	protected Float checkNewValue(Float value) {
		Float newValue = value;
		SpinnerNumberModel numberModel = (SpinnerNumberModel)spinner.getModel();
		Float max = ((Number)numberModel.getMaximum()).floatValue();
        Float min = ((Number)numberModel.getMinimum()).floatValue();

		// Values are clamped to the model bounds. For example, with a max of 10, 12.5 becomes 10.
		// This assumes the model has non-null numeric bounds.
		if (Float.compare(newValue, max) > 0) {
            newValue = max;
	    }
		else if (Float.compare(newValue, min) < 0) {
           newValue = min;
	    }		
		return newValue;
	}

    public void focusGained(FocusEvent e) {
		// The unit is remembered on entry so that the suffix shown before editing is restored.
		unit = textfield.getText().endsWith(LocaleBundle.getText("lbl.StatusBar.Cms")) ?
                                           LocaleBundle.getText("lbl.StatusBar.Cms") :
                                           LocaleBundle.getText("lbl.StatusBar.Inches");
    }
}
