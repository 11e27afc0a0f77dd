package sb.ui.editor.toolbar;

import ijg.swing.floatingtoolbar.ToolbarContentMouseHandler;

import javax.swing.TransferHandler;

import sb.ui.action.OptionsAction;

/**
 * This mouse handler lets the toolbar content open the options dialog with toolbar customization
 * turned on.
 */
public class FloatableContentHandler extends ToolbarContentMouseHandler {

    protected OptionsAction action;

    public FloatableContentHandler(TransferHandler transferHandler, OptionsAction action) {
        super(transferHandler);
        this.action = action;
    }

    /**
     * Indicates that the whole toolbar is restricted. In case if toolbar is
     * restricted, then there isn't any possibility to customize if and change
     * its visibility
     *
     * @return does the toolbar is restriced
     */
    @Override
    protected boolean isRestricted() {
        // This always returns false, so customizing and changing visibility are never blocked.
        return false;
    }

    /**
     * Shows the options with toolbar customization enabled
     */
    @Override
    protected void showToolbarConfig() {
        // Customization must be switched on before the action runs so that the dialog opens in
        // customization mode.
        action.setCustomization(true);
        // A null event is passed, so the action must not rely on its event.
        action.actionPerformed(null);
    }

}
