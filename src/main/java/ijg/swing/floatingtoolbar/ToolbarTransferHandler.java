/*
 * TransferHandler that moves toolbar components by drag and drop. Dragged components are wrapped
 * in a ComponentTranferable, and only MOVE is offered. A drop is accepted on a component whose
 * toolbar is not a locked FloatingToolbar, when the transfer offers the component flavor.
 * importData finds the target toolbar from the drop component and resets a button's pressed state.
 * It then picks the pair member matching the target's orientation and inserts it at the drop
 * component's index. When no toolbar is found, the component is hidden and a removal event is sent
 * to its old parent.
 */
package ijg.swing.floatingtoolbar;

import ijg.awt.DockableLayout;
import ijg.awt.datatransfer.ComponentTranferable;

import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ContainerEvent;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.TransferHandler;

/**
 * Class, that manages transfers between toolbars
 */
public class ToolbarTransferHandler extends TransferHandler {
    public int getSourceActions(JComponent c) {
        return MOVE;
    }

    /**
     * The lock check comes first: a locked FloatingToolbar refuses outright, while a plain
     * JToolBar or no toolbar falls through to the flavor check.
     */
    public boolean canImport(JComponent comp, DataFlavor[] transferFlavors) {
        JToolBar toolBar = DockableLayout.getToolbarFor(comp);
        if ( toolBar instanceof FloatingToolbar ) {
            if ( ((FloatingToolbar)toolBar).isLocked() ) {
                return false;
            }
        }
        boolean importable = false;
        // Accepts when any offered flavor equals the component flavor.
        for (int i = 0; i < transferFlavors.length; i++) {
            DataFlavor dataFlavor = transferFlavors[i];
            if ( dataFlavor.equals(ComponentTranferable.componentFlavor)) {
                importable = true;
                break;
            }
        }
        return importable;
    }

    protected Transferable createTransferable(JComponent c) {
        return new ComponentTranferable(c);
    }

    public boolean importData(JComponent comp, Transferable t) {
        boolean imported = false;
        if (t.isDataFlavorSupported(ComponentTranferable.componentFlavor)) {
            try {
                JToolBar toolbar = DockableLayout.getToolbarFor(comp);
                JComponent component = (JComponent)t.getTransferData(ComponentTranferable.componentFlavor);
                if ( component instanceof AbstractButton ) {
                    // so button state is not modified...
                    ((AbstractButton)component).getModel().setArmed(false);
                    ((AbstractButton)component).getModel().setPressed(false);
                }

                // The old parent is kept before add, because adding to the toolbar re-parents the
                // component.
                Container parent = component.getParent();
                if ( toolbar != null ) {
                    // handle replaceable components
                    if ( toolbar.getOrientation() == JToolBar.VERTICAL) {
                        JComponent substitution = (JComponent) component.getClientProperty(FloatingToolbar.VERTICAL_SUBSTITUTION);
                        if ( substitution != null ) {
                            parent.remove(component); // when component replaced, it can't remain parent-ed to first container
                            component = substitution;
                        }
                    } else {
                        JComponent substitution = (JComponent) component.getClientProperty(FloatingToolbar.HORIZONTAL_SUBSTITUTION);
                        if ( substitution != null ) {
                            parent.remove(component); // when component replaced, it can't remain parent-ed to first container
                            component = substitution;
                        }
                    }
                    // Inserted at the drop component's index, in front of the component it was
                    // dropped on.
                    toolbar.add(component, getDropPosition(comp));
                    toolbar.revalidate();
                } else {
                    // toolbar not recognized, than drop operation treated as remove
                    component.setVisible(false);
                    // The event names the hidden component as the child.
                    ContainerEvent e = new ContainerEvent(parent, ContainerEvent.COMPONENT_REMOVED, component);
                    parent.dispatchEvent(e);
                }
                imported = true;
            } catch (Exception e) {
                imported = false;
            }
        }
        return imported;
    }

    /**
     * Returns the drop component's index in its JToolBar parent. When the parent is not a
     * JToolBar, for example a drop on the toolbar itself, it returns 0 and the component goes to
     * the front. Example: dropping on C in [A, B, C] gives 2.
     */
    protected static int getDropPosition(JComponent comp) {
        int pos = 0;
        if (comp.getParent() instanceof JToolBar ) {
            JToolBar tt = (JToolBar) comp.getParent();
            pos = tt.getComponentIndex(comp);
            return pos;
        }
        return pos;
    }
 }
