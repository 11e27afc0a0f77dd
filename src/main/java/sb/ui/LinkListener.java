/*
 * Mouse listener for JEditorPane sources that finds the character under the pointer and checks it
 * for a "sbwl" attribute. mouseMoved picks the cursor from that check, and mouseClicked passes the
 * attribute's string value to Browser.openURL. The needToOpen flag is shared by clicks: it is
 * cleared while a click is handled and set again by a task queued on the event thread.
 */
package sb.ui;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.text.AttributeSet;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyledDocument;

import sb.util.Browser;

/**
 * The <code>LinkListener</code> handles opening a weblink for both
 * JTextPane and JEditorPane components.  It displays the hand cursor
 * over hypertext and notifies the default browser to open when the
 * hypertext has been clicked on.
 */
public class LinkListener extends MouseInputAdapter
{
    /**
     * Indicates that the link needs to be opened.
     */
    protected boolean needToOpen = true;

    /** {@inheritDoc} */
    @Override
    public void mouseMoved(MouseEvent e)
    {
        // Only JEditorPane sources are handled, and the pane's document is cast to StyledDocument,
        // so it must hold one.
        if (e.getSource() instanceof JEditorPane)
        {
            JTextComponent               edit = (JTextComponent)e.getSource();
            int                          pos = edit.getUI().viewToModel(edit, 
                                                       e.getPoint());
            StyledDocument               doc = 
                    (StyledDocument)edit.getDocument();
            AttributeSet                 attrs = 
                    doc.getCharacterElement(pos).getAttributes();

            // A "sbwl" character attribute marks link text; elsewhere, editable panes get the text
            // cursor and read-only ones get a null cursor, which makes them use the parent's
            // cursor.
            if (attrs.isDefined("sbwl"))
                edit.setCursor(Cursor.getPredefinedCursor(
                        Cursor.HAND_CURSOR));
            else if (edit.isEditable())
                edit.setCursor(Cursor.getPredefinedCursor(
                        Cursor.TEXT_CURSOR));
            else edit.setCursor(null);
        }
    }


    /** {@inheritDoc} */
    @Override
    public void mouseClicked(MouseEvent e)
    {
        if (e.getSource() instanceof JEditorPane && needToOpen)
        {
            // Cleared before opening, so a click that arrives before the queued reset runs is
            // ignored.
            needToOpen = false;

            JTextComponent               edit = 
                    (JTextComponent)e.getSource();
            int                          pos = edit.getUI().viewToModel(edit, 
                                                       e.getPoint());
            StyledDocument               doc = 
                    (StyledDocument)edit.getDocument();
            AttributeSet                 attrs = 
                    doc.getCharacterElement(pos).getAttributes();
            String                       url = (String)attrs.getAttribute(
                    "sbwl");

            // A click on text without the attribute opens nothing, but the flag is still reset
            // below.
            if (url != null)
            {
                Browser.openURL(url);
            }
            
            // The flag is reset through the event queue rather than at once, so it stays false
            // until events already queued have been handled.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    needToOpen = true;
                }
            });
        }
    }
}
