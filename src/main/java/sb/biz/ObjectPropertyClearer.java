package sb.biz;

import javax.swing.JOptionPane;

import sb.model.SelnovikUser;
import sb.model.Thingy;
import sb.ui.editor.Editor;
import sb.util.bundle.LocaleBundle;

/**
 * Clears the copyright properties of an object that the active user changed
 * but does not own; the changed object becomes the user's own.
 */
public class ObjectPropertyClearer {

    /**
     * @param displayWarning whether to tell the user about the clearing
     * @return true if the properties were cleared (the user has been or is
     *         being told once already)
     */
    public static boolean checkToClearProperties(Editor editor, Thingy thingy,
            boolean displayWarning) {
        SelnovikUser user = UserManager.getActiveUser();
        // Nothing is cleared when there is no active user or the user's code equals the owner
        // code. equals also copes with a null owner code.
        if (user == null || user.getUserCode().equals(thingy.getOwnerUserCode())) {
            return false;
        }
        // The active user is passed in along with the clearing.
        thingy.clearObjectProperties(user);
        if (displayWarning) {
            JOptionPane.showMessageDialog(editor,
                    LocaleBundle.loadText("sb.biz.ObjectPropertyClearer.Message"),
                    LocaleBundle.loadText("sb.biz.ObjectPropertyClearer.Title"),
                    JOptionPane.INFORMATION_MESSAGE);
        }
        // This returns true even when no warning is shown, so callers can tell that the clearing
        // happened.
        return true;
    }
}
