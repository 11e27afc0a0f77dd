/*
 * A spinner number model that couples itself to a second spinner. It refuses any new value whose
 * sum with that spinner's current value exceeds a shared combined maximum. The opposing spinner's
 * model value must be a Number.
 */
package sb.widget;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class OpposedSpinnerNumberModel extends SpinnerNumberModel
{
	private JSpinner opposingSpinner;
	private double combinedMaximum;
	
	public OpposedSpinnerNumberModel(JSpinner opposingSpinner)
	{
		this(opposingSpinner, 0.0, Double.MAX_VALUE);
	}
	
	public OpposedSpinnerNumberModel(JSpinner opposingSpinner,
											Comparable minimum,
											Comparable maximum)
	{
		// The model starts at 0.0 with a step of 0.01. The combined maximum starts unbounded until
		// setCombinedMaximum lowers it.
		super(0.0, minimum, maximum, 0.01);
		if (opposingSpinner == null)
		{
			throw new IllegalArgumentException("Must define an opposing margin spinner");
		}
		this.combinedMaximum = Double.MAX_VALUE;
		this.opposingSpinner = opposingSpinner;
	}
	
	@Override
	public void setValue(Object value)
	{
		Number number = (Number) value;
		Number opposingValue = (Number) opposingSpinner.getModel().getValue();
		
		// accept the value only if both spinners together stay within the combined maximum
		if (number.doubleValue() + opposingValue.doubleValue() <= combinedMaximum) 
		{
		    super.setValue(number.doubleValue());
		}
	}
	
	public double getCombinedMaximum()
	{
		return this.combinedMaximum;
	}
	
	public JSpinner getOpposingSpinner()
	{
		return this.opposingSpinner;
	}
	
	public void setCombinedMaximum(double maximum)
	{
		this.combinedMaximum = maximum;
		// Listeners are notified so that bound editors can react to the new limit.
		this.fireStateChanged();
	}
}
