package sb.ui.action;

import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import sb.ui.BookSetupDialog;

/**
 * Keeps the margin spinners of a BookSetupDialog from adding up to more than the paper size: top
 * plus bottom is checked against paper height, and inside plus outside against paper width. A
 * spinner that breaks the limit is set back, and the preview is refreshed after each accepted user
 * change. One oldValue is shared by every spinner this listener watches.
 */
public class SpinnerChangeListener implements ChangeListener {
    /**
     * NEGATIVE_INFINITY marks a value that has not been set yet.
     */
    private double paperHeight = Double.NEGATIVE_INFINITY;

    private double paperWidth = Double.NEGATIVE_INFINITY;

    private double oldValue = Double.NEGATIVE_INFINITY;

    private double currentValue = Double.NEGATIVE_INFINITY;

    private JSpinner spinner;

    private BookSetupDialog bookSetupDialog;

    public SpinnerChangeListener(BookSetupDialog dialog) {
        bookSetupDialog = dialog;
    }

    public void stateChanged(ChangeEvent changeEvent) {

        // Changes that the dialog does not report as user actions are ignored and leave oldValue
        // as it was.
        if (bookSetupDialog.isUserAction()) {

            spinner = (JSpinner) changeEvent.getSource();

            currentValue = (Double) spinner.getValue();
            // On the first user change oldValue takes the current value, so that event ends at the
            // equality check below, with no margin check and no preview.
            if (Double.compare(oldValue, Double.NEGATIVE_INFINITY) == 0) {
                // init
                oldValue = currentValue;
            }
            // oldValue may come from a different spinner, since all of them share it.
            if (Double.compare(oldValue, currentValue) == 0) {
                return;
            }

            paperHeight = bookSetupDialog.getPaperHeight();
            paperWidth = bookSetupDialog.getPaperWidth();

            setBookMargins();

            oldValue = currentValue;

            //Preview
            bookSetupDialog.updatePreview();
        }
    }

    private void setBookMargins() {
        if (spinner.equals(bookSetupDialog.getTopSpn()) ||
                spinner.equals(bookSetupDialog.getBottomSpn())) {
            setHeightBookMargins();
        } else if (spinner.equals(bookSetupDialog.getInsideSpn()) ||
                spinner.equals(bookSetupDialog.getOutsideSpn())) {
            // Spinners other than the four margin ones skip the check but still update oldValue
            // and the preview.
            setWidthBookMargins();
        }
    }

    private void setHeightBookMargins() {
        double top = (Double) (bookSetupDialog.getTopSpn().getValue());
        double bottom = (Double) (bookSetupDialog.getBottomSpn().getValue());

        setMargins(top, bottom, paperHeight);
    }

    private void setWidthBookMargins() {
        Double inside = (Double) (bookSetupDialog.getInsideSpn().getValue());
        Double outside = (Double) (bookSetupDialog.getOutsideSpn().getValue());

        setMargins(inside, outside, paperWidth);
    }

    private void setMargins(double margin1, double margin2, double paperSize) {
        double total = margin1 + margin2;

        // With paper height 11, top 6 and bottom 5.5, the total of 11.5 is too large, so the
        // spinner that changed is set back to oldValue.
        if (total > paperSize) {
            if (Double.compare(currentValue, oldValue) == 0) {
                spinner.setValue(0f);
            } else {
                spinner.setValue(oldValue);
            }
        }
    }
}
