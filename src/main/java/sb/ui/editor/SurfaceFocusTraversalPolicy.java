package sb.ui.editor;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;

import javax.swing.LayoutFocusTraversalPolicy;

import sb.editor.comp.PageItemComponent;
import sb.editor.comp.SurfaceComponent;

/**
 * A layout focus traversal policy implementation. Rules are in an accept
 * method.
 */
public class SurfaceFocusTraversalPolicy extends LayoutFocusTraversalPolicy
{
    /**
     * True if reordering is currently being performed. When it is, components
     * should not be considered for focus traversal.
     */
    protected boolean reordering;

    /**
     * @see #reordering
     */
    public boolean isReordering()
    {
        return reordering;
    }


	/**
     * @see #reordering
     */
    public void setReordering(boolean _reordering)
    {
        this.reordering = _reordering;
    }

    /**
     * If the current focus owner is a page item component, its surface
     * is returned as the default component; otherwise the default
     * policy is used.
     */
    @Override
    public Component getDefaultComponent(Container focusCycleRoot) {
        // When a page item component has focus, its surface becomes the default so focus stays on
        // the page being edited.
        Component newc = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            if( newc != null && newc instanceof PageItemComponent  ) {
               // This cast assumes every PageItemComponent also implements SurfaceComponent; any
               // other kind throws ClassCastException.
               return (Component)((sb.editor.comp.SurfaceComponent)newc).getSurface();
               } 
          
        return super.getDefaultComponent(focusCycleRoot);
    }
    
    
	/**
	 * No component is accepted while reordering is in progress.
	 */
	@Override
	protected boolean accept(Component aComponent) {
		// While reordering is in progress, every component is rejected, so traversal finds no
		// focus target.
		return !reordering && super.accept(aComponent);
	}
}
