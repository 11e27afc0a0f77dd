/*
 * Paints a viewport's background on behalf of the Quaqua viewport UI. It reads the viewport field
 * of the Quaqua viewport UI and looks up the UI of that viewport's view. If that UI is a
 * ViewportPainter, the UI does the painting; otherwise an opaque view's background colour fills
 * the component. Any exception is printed and painting stops there.
 */
package sb.ui.textbox;

import ch.randelshofer.quaqua.QuaquaUtilities;
import ch.randelshofer.quaqua.QuaquaViewportUI;
import ch.randelshofer.quaqua.util.ViewportPainter;

import java.awt.Component;
import java.awt.Graphics;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.JViewport;

@SuppressWarnings("serial")
public class QuaquaFixedViewportUI extends QuaquaViewportUI
{
    public void paint(Graphics g, JComponent c)
    {
        try
        {
            // the viewport and the UI lookup are private in Quaqua, so they are reached by reflection
            Field field = QuaquaViewportUI.class.getDeclaredField("viewport");
            
            // Without this, field.get would throw IllegalAccessException on the private field.
            field.setAccessible(true);
            
            JViewport viewport = (JViewport) field.get(this);
            
            Method m = QuaquaUtilities.class.getDeclaredMethod("getUI", new Class[]{Component.class});
            m.setAccessible(true);
            
            // The UI looked up belongs to the viewport's view, not to the viewport.
            Object ui = m.invoke(this, new Object[]{viewport.getView()});
            
            if (ui instanceof ViewportPainter)
            {
                ((ViewportPainter) ui).paintViewport(g, viewport);
            }
            else
            {
                // A null or transparent view leaves the viewport unpainted.
                if (viewport.getView() != null && viewport.getView().isOpaque())
                {
                    g.setColor(viewport.getView().getBackground());
                    // Fills the whole component area, not just the view's bounds.
                    g.fillRect(0, 0, c.getWidth(), c.getHeight());
                }
            }
        }
        catch (Exception e)
        {
            // Failures are printed and not rethrown, so the paint call ends without painting.
            e.printStackTrace();
        }
    }     
}
