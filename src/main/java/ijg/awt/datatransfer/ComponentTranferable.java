/*
 * Wraps one Swing component so that a drag or paste hands over that very component under a single
 * flavor.
 */
package ijg.awt.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

import javax.swing.JComponent;

/**
 * Transferable carrying a component itself, for moves between toolbars inside this JVM.
 */
public class ComponentTranferable implements Transferable {
    /**
     * Built from a class, so equality compares the MIME type and representation class, not the
     * "Component" name.
     */
    public static final DataFlavor componentFlavor =
        new DataFlavor(JComponent.class, "Component");

    protected JComponent component;

    public ComponentTranferable(JComponent component) {
        this.component = component;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {componentFlavor};
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return componentFlavor.equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        // Returns the held reference itself, so the receiver gets the wrapped component and not a
        // copy.
        return component;
    }
}
