/*
 * Pastes through the editor's paste handler and keeps the action's enabled state in step with the
 * shared clipboard. actionPerformed decides whether the paste counts as a popup paste, sets that
 * flag on the paste handler, then pastes. The constructor registers the action as a clipboard
 * listener. When clipboard ownership is lost, the action re-enables or disables itself on the
 * event thread depending on whether the clipboard is empty.
 */
package sb.ui.action;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sb.datatransfer.SBClipboard;
import sb.datatransfer.event.ClipboardListener;
import sb.editor.comp.BaseTextboxEditorPane;
import sb.ui.editor.Editor;
import sb.ui.textbox.Textbox;
import sb.util.Platform;

public class PasteAction extends SBAction implements ClipboardListener {
    private final Editor editor;

    public PasteAction(final Editor editor) {
        super(false, false);
        this.editor = editor;

        SBClipboard.getInstance().addClipboardListener(this);
    }

    @Override
    public String getActionKey() {
        return "mit.Editor.Edit.Paste";
    }

    @Override
    public String getIconKey() {
        return "tbr.btn.Paste";
    }

    @Override
    public String getShortDescriptionKey() {
        return getActionKey();
    }

    @Override
    public String getAcceleratorKey() {
        return getActionKey();
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        boolean fromPopup;
        // An event without the platform shortcut modifier (Meta on macOS, Ctrl elsewhere) starts
        // out as a popup paste.
        if (Platform.isMac()) {
            fromPopup = (e.getModifiers() & InputEvent.META_MASK) == 0;
        } else {
            fromPopup = (e.getModifiers() & InputEvent.CTRL_MASK) == 0;
        }

        // The cast requires a menu item's parent to be a JPopupMenu. A popup invoked by a Textbox,
        // a BaseTextboxEditorPane or a JMenu does not count as a popup paste, and a toolbar button
        // never does.
        if (e.getSource() instanceof JMenuItem) {
            final Component invoker = ((JPopupMenu) ((Component) e.getSource()).getParent()).getInvoker();
            if (fromPopup &&
                    (invoker instanceof Textbox ||
                            invoker instanceof BaseTextboxEditorPane ||
                            invoker instanceof JMenu))
                fromPopup = false;
        } else if (e.getSource() instanceof JButton)
            fromPopup = false;

        // The flag is set on the shared paste handler on every call, so a value from an earlier
        // paste is always overwritten.
        editor.getPasteHandler().setFromPopup(fromPopup);

        editor.getPasteHandler().paste();
    }

    @Override
    public void clipboardOwned() {
    }

    @Override
    public void clipboardLost() {
        // If the emptiness check throws IllegalStateException, it is logged at debug level and the
        // enabled state stays as it was.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    setEnabled(!SBClipboard.getInstance().isEmpty());
                } catch (final IllegalStateException ex) {
                    Logger.getLogger(PasteAction.class).debug("", ex);
                }
            }
        });
    }
}
