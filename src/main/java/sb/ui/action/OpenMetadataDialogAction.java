/*
 * Shows the book properties dialog for the active book, read-only when DRM or the permissions
 * forbid editing. On a modal result of 0, with the book still editable, it copies the dialog
 * values into the book and marks the book for saving. It signals a title change only when the
 * title actually differs. Finally it refreshes the window title, the shell bar and any open
 * content and study-guide outline views.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

import sb.biz.DrmManager;
import sb.biz.Permissions;
import sb.model.Selnovik;
import sb.ui.editor.Editor;
import sb.ui.editor.outline.OutlineEditorTreeModel;
import sb.ui.metadata.MetadataDialog;

/**
 * Opens the book properties dialog.
 *
 */
public class OpenMetadataDialogAction extends SBAction
{
    private final Editor editor;

    /**
     * Default constructor.
     *
     * @param editor Editor reference.
     */
    public OpenMetadataDialogAction(Editor editor)
    {
        this.editor = editor;
    }

    /**
     * Open the MetadataDialog.
     *
     * @param e Source event.
     */
    public void actionPerformed(ActionEvent e)
    {
        Selnovik selnovik = editor.getActiveBook();
        // Captured before the dialog runs so the later comparison can tell whether the title
        // changed.
        String oldBookTitle = selnovik.getTitle();
        boolean restricted = !DrmManager.isEditable(selnovik) || !Permissions.isBookEditingAllowed();

        MetadataDialog dlg = editor.getEditorDialogManager().getMetadataDialog();
        JFrame owner;
        if(editor.isFullScreen())
        {
            owner = editor.getFullScreenWindow();
        }
        else
        {
            owner = editor;
        }
        dlg.initDialog(owner, selnovik.getBookMetadata(), restricted, 0);

        dlg.setVisible(true);
        // DRM is checked again here, so a non-editable book is never written even if the dialog
        // returns 0.
        if(dlg.getModalResult() == 0 && DrmManager.isEditable(selnovik))
        {
            dlg.fillMetadata(selnovik);
            editor.getEditorStateManager().configureSaveBook();
            if(!selnovik.getTitle().equals(oldBookTitle))
            {
                selnovik.titleUpdated();
            }
            editor.refreshTitle();
            editor.refreshShellBar();

            // Each outline view is looked up on its own and skipped when the lookup returns null.
            OutlineEditorTreeModel outlineView = editor.getViewManager().getOutlineView(selnovik.getContent());
            if(outlineView != null)
            {
                outlineView.bookTitleChanged();
            }
            outlineView = editor.getViewManager().getOutlineView(selnovik.getStudyGuide());
            if(outlineView != null)
            {
                outlineView.bookTitleChanged();
            }
        }
    }

    /**
     * @see SBAction#getActionKey()
     */
    public String getActionKey()
    {
        return "mit.Editor.File.Properties";
    }
}
