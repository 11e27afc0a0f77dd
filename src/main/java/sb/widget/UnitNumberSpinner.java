/*
 * Shows a non-negative double in a spinner whose step size and number format come from the current
 * Units. convertTo rescales the bounds, the value and, for an OpposedSpinnerNumberModel, the
 * combined maximum by the factor between the old and new units, then re-fires the value so
 * listeners see the change.
 */
package sb.widget;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import sb.model.Units;

public class UnitNumberSpinner extends JSpinner
{

    private Units units = Units.INCH;

    @Override
    public void setValue(Object value) {
        // Any Number is stored as a Double, matching the Double bounds and step of the model; a
        // non-Number argument throws ClassCastException.
        super.setValue(((Number)value).doubleValue());
    }

    public UnitNumberSpinner(Units units) {

        // Starts at 0 with minimum 0 and no maximum.
        super(new SpinnerNumberModel(Double.valueOf(0), // value
                                     Double.valueOf(0), // min
                                     null,               // max
                                     Double.valueOf(units.getStepSize()))); // step size
        // Sets the step again and replaces the editor so the display uses the unit's format
        // pattern.
        setUnits(units);
    }

    public Units getUnits() {
        return units;
    }

    public void setUnits(Units units) {
        this.units = units;
        ((SpinnerNumberModel)getModel()).setStepSize(units.getStepSize());
        this.setEditor(new JSpinner.NumberEditor(this, units.getFormatPattern()));
    }

    public void convertTo(Units toUnits) {

        SpinnerNumberModel model = (SpinnerNumberModel)getModel();

        if (units == toUnits) {
            return;
        }
        double factor = Units.getConversionFactor(units, toUnits);

        // A null bound means unbounded and is left as it is.
        if (model.getMinimum() != null) {
            model.setMinimum(((Number)model.getMinimum()).doubleValue() * factor);
        }
        if (model.getMaximum() != null) {
            model.setMaximum(((Number)model.getMaximum()).doubleValue() * factor);
        }
        setUnits(toUnits);

        // Zero times any factor is still zero, so setting it alone would fire no change; stepping
        // through 1.0 forces an event.
        if (((Number)model.getValue()).doubleValue() == 0) {
            model.setValue(1.0); // fire a change to all listeners
            model.setValue(0.0);
        } else {
            model.setValue(((Number)model.getValue()).doubleValue() * factor);
        }

        if (model instanceof OpposedSpinnerNumberModel) {
            // also convert the combined maximum of the model
            OpposedSpinnerNumberModel oppModel = (OpposedSpinnerNumberModel)model;
            oppModel.setCombinedMaximum(oppModel.getCombinedMaximum() * factor);
        }
    }

    public double getValueAsDouble() {
        return ((Number)getValue()).doubleValue();
    }
}
