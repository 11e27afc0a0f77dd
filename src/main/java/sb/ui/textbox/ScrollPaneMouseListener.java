/*
 * Forwards every mouse and mouse-motion event a scroll pane receives to the Textbox that contains
 * it. Each handler calls dispatchToTextbox, which re-targets and redispatches the event.
 */
package sb.ui.textbox;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * This is used to intercept mousevents on the textbox's scrollpane (which
 * covers the whole page) and dispatch them to the underlying textbox.
 */
public class ScrollPaneMouseListener implements MouseListener, MouseMotionListener
{
    public void mouseClicked(MouseEvent e)
    {
        dispatchToTextbox(e);
    }

    public void mousePressed(MouseEvent e)
    {
        dispatchToTextbox(e);
    }

    public void mouseReleased(MouseEvent e)
    {
        dispatchToTextbox(e);
    }

    public void mouseEntered(MouseEvent e)
    {
        dispatchToTextbox(e);
    }

    public void mouseExited(MouseEvent e)
    {
        dispatchToTextbox(e);
    }

    public void mouseDragged(MouseEvent e)
    {
        dispatchToTextbox(e);
    }

    public void mouseMoved(MouseEvent e)
    {
        dispatchToTextbox(e);
    }

    private void dispatchToTextbox(MouseEvent me)
    {
        // The listener must be attached to a JScrollPane whose direct parent is a Textbox;
        // otherwise this cast throws ClassCastException.
        Textbox textBox = (Textbox)((JScrollPane)me.getSource()).getParent();
        // The point is translated into textbox coordinates: a press at (10,5) on a scroll pane
        // placed at (20,30) inside the textbox arrives at (30,35).
        MouseEvent event = SwingUtilities.convertMouseEvent(me.getComponent(),me,textBox);
        textBox.dispatchEvent(event);
    }
}
