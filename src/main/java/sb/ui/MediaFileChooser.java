package sb.ui;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.RootPaneContainer;

import org.apache.log4j.Logger;

import sb.biz.ObjectPropertyClearer;
import sb.biz.media.JmfPlayer;
import sb.dao.DaoManager;
import sb.model.MediaThingy;
import sb.model.MimeType;
import sb.model.Page;
import sb.ui.editor.Editor;
import sb.ui.editor.outline.OutlineEditorTreeModel;
import sb.ui.undo.BookUndoManager;
import sb.ui.undo.edits.FillMediaContentEdit;
import sb.util.SBFileFilter;
import sb.util.SBFileView;
import sb.util.bundle.LocaleBundle;
import sb.widget.WidgetManager;

/**
 * The <code>MediaFileChooser</code> allows a developer to add a media file
 * to a booklets book thingy.  This is the base file chooser class which should
 * be extended by sub-media file choosers - it contains the bulk of the
 * behavior for them, the difference being that the file filters contain media
 * file types which are specific to that file chooser (e.g., Quicktime files,
 * mp3 files, image files).
 */
public abstract class MediaFileChooser extends JFileChooser
{
    /**
     * Contains the file used by the most recent mediafile chooser.  Each video
     * chooser uses the directory which was used by the most recent one.
     */
    protected static File defaultFile;
	
    /**
     * The book editor which instantiated this file chooser.
     */
    protected final Editor editor;

    /**
     * Contains one file filter per mime type supported by this chooser.
     */
    protected List<SBFileFilter> mediaFilters = new LinkedList<SBFileFilter>();

    /**
     * Creates the chooser with file filters, file view and title for this
     * chooser's mime types.
     */
    protected MediaFileChooser(Editor editor)
    {
        WidgetManager.localize(this);

        this.editor = editor;

        // One filter per mime type feeds isValidFile; the combined filter is only for display.
        for (MimeType type : getMimeTypes())
        {
            mediaFilters.add(new SBFileFilter(type));
        }

        SBFileFilter                allFilter = new SBFileFilter(getMimeTypes());
        this.addChoosableFileFilter(allFilter);
    
        for (SBFileFilter sbFileFilter : mediaFilters)
        {
            this.addChoosableFileFilter(sbFileFilter);
        }

        // The accept-all filter is removed and the combined filter made default, so the listing
        // shows only supported types.
        this.setAcceptAllFileFilterUsed(false);
        this.setFileFilter(allFilter);
        this.setFileSelectionMode(JFileChooser.FILES_ONLY);
        this.setSelectedFile(null);
        this.setDialogType(JFileChooser.OPEN_DIALOG);
        this.setControlButtonsAreShown(true);
        // defaultFile is static and shared by all choosers; a null value makes JFileChooser use
        // the user's default directory.
        this.setCurrentDirectory(defaultFile);

        SBFileView                  fileView = new SBFileView();
        ImageIcon                   icon = getMediaIcon();
        fileView.putIcon(icon, getMimeTypes());
        
        this.setFileView(fileView);
        this.setDialogTitle(getTitle());
    }
	
    // - ABSTRACT METHODS ---------------------------------------------------
    
    /**
     * Returns the title of this file chooser (e.g., "Select Video"
     * @return <code>String</code>
     */
    protected abstract String getTitle();
    
    /**
     * Returns an array containing all of the mime types this file chooser
     * supports (e.g., media file, audio file).
     * 
     * @return Returns the mimeType.
     */
    protected abstract MimeType[] getMimeTypes();
    
    /**
     * Returns the icon which is used for this type of media.
     * @return <code>ImageIcon</code> representing this mime type
     */
    protected abstract ImageIcon getMediaIcon();
    
    // - EXTENDABLE METHODS -------------------------------------------------
    
    /**
     * Returns the text describing what makes a file invalid (e.g., the 
     * selected file is not a valid Quicktime file).
     * 
     * @return <code>String</code>
     */
    public String getInvalidFileMsg()
    {
        return LocaleBundle.loadText(
                        "sb.ui.MediaFileChooser.InvalidFormat");
    }

    /**
     * Returns the text describing the title of whats invalid (e.g., title for
     * invalid Quicktime file chooser msg is "Invalid Quicktime").
     * 
     * @return <code>String</code>
     */
    public String getInvalidFileTitle()
    {
        return LocaleBundle.loadText(
                "sb.ui.MediaFileChooser.invalidTitle");
    }
    
    /**
     * Returns the text describing what the maximum file size is (e.g., message
     * should indicate that the maximum file size is 6MB).
     * 
     * @return <code>String</code>
     */
    public String getFileSizeLimitText()
    {
        return LocaleBundle.loadText("Video.FileSize.Limit");
    }
    
    // - EVENT HANDLING METHODS ---------------------------------------------
    
    /**
     * Approves the selection of the current selected file, can be overridden
     * to only allow certain types of files to be created.  By default, all
     * media files are accepted
     */
    @Override
    public void approveSelection()
    {
        boolean                     valid = isValidFile(this.getSelectedFile());
        
        if (!valid)
        {
            String                      title = this.getInvalidFileTitle();
            
            JOptionPane.showMessageDialog(this,
                    title, title, JOptionPane.ERROR_MESSAGE);
            
            // Clearing the selection and returning keeps the chooser open for another pick.
            this.setSelectedFile(null);
            return;
        }
        
        super.approveSelection();
    }
    
    /**
     * Returns true if the <code>file</code> is valid based on this files
     * filter types.
     * 
     * @param file  the file to perform validation on
     * @return true if <code>file</code> was of one of this filters file types
     * @complexity O(n) where n is the number of filter types
     */
    private boolean isValidFile(File file)
    {
        boolean                     valid = false;
        
        // A file passing any single type's filter is valid; with no mime types every file is
        // rejected.
        for (SBFileFilter filter : mediaFilters)
        {
            if (filter.isValidFile(file))
            {
                valid = true;
                break;
            }
        }
        
        return valid;
    }
    
    // - EXPORT METHODS -----------------------------------------------------
    
    /**
     * Repaints the glass pane to remove the "grey" cover across the editor space
     */
    protected void removeGreyAreaAfterExport()
    {
        RootPaneContainer           rpc = editor;
        
        rpc.getRootPane().update(
                rpc.getRootPane().getGraphics());
    }

	// - WORKER METHODS -----------------------------------------------------
	
	/**
	 * Brings up a dialog box with the title of the "Insert" bundle value, only
	 * allowing the user to insert in a media file or to cancel.
	 * 
	 * @param mediaThingy  the MediaThingy that will reflect the imported media
     * @param undoable     if true, then create an undo event for this add
	 */
    public void addMedia(MediaThingy mediaThingy, boolean undoable)
    {
        if (mediaThingy == null) return;

        Frame                       owner = 
                editor.isFullScreen() ? editor.getFullScreenWindow() : editor;
        
        // The owner is the full-screen window when one is active, so the dialog appears above it.
        int                         returnVal = this.showDialog(owner,
                LocaleBundle.loadText("btn.CreditDlg.Insert"));

        if (returnVal != JFileChooser.APPROVE_OPTION)
        {
            userCanceled();
            return;
        }
        
        String                      path = this.getSelectedFile().getAbsolutePath();
        File                        checkFile = new File(path);

        // A path that is not a regular file reopens the chooser by recursing; each retry adds a
        // stack frame.
        if (!checkFile.isFile())
        {
            addMedia(mediaThingy, undoable);    
            return;
        }
        
        removeGreyAreaAfterExport();
        
        // The limit is 6291456 bytes = 6 x 1024 x 1024 (6 MB); an oversize file warns and then
        // reopens the chooser.
        if (checkFile.length() > 6291456)
        {
            String msg = getFileSizeLimitText();
            String title = LocaleBundle.loadText("title.FileTooLarge");
            
            JOptionPane.showMessageDialog(owner, msg, title,
                    JOptionPane.WARNING_MESSAGE);
            addMedia(mediaThingy, undoable);
            return;
        }

        // the second argument tells whether the media is audio
        if (!JmfPlayer.isValidFile(checkFile, mediaThingy.getMediaType() == 1))
        {
            String                  msg = this.getInvalidFileMsg();
            String                  title = this.getInvalidFileTitle();
            
            JOptionPane.showMessageDialog(owner, msg, title,
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        InputStream                 mediaStream = null;
        
        try
        {
            // Hash, name and type are captured before setData replaces them, so the undo edit can
            // restore them.
            String                      originalHash = 
                    mediaThingy.getThingyData().getCurrentHash();
            String                      oldName = mediaThingy.getName();
            MimeType                    oldType = mediaThingy.getMimeType();
            
            mediaStream = new FileInputStream(checkFile);
            
            // Keeps only the text after the last dot as the extension; with no dot, lastIndexOf is
            // -1 and the whole path is kept.
            path = path.substring(path.lastIndexOf(".") + 1);

            mediaThingy.setMimeType(this.getMimeType(path));
            mediaThingy.setData(mediaStream);
            mediaThingy.setName(ReadImageTask.extractFileName(checkFile.getAbsolutePath()));
            
            Page                        page = editor.getPagesHandler().getPageFor(mediaThingy);
            
            // A page with no booklet is persisted in its own transaction; otherwise the outline
            // view is refreshed to show the new content.
            if (page.getBooklet() == null)
            {
                DaoManager.startTransaction();
                DaoManager.getPageDao().makePersistent(page);
                DaoManager.commitTransaction();
            }
            else
            {
                OutlineEditorTreeModel      outlineView = 
                        editor.getViewManager().getOutlineView(page.getBooklet());
                
                if (outlineView != null)
                {
                    boolean book = outlineView.getBooklet().isBook();
                    outlineView.refresh(mediaThingy, editor.getEditorTabPane().getOutlineEditorTree(book));
                }
            }
            
            BookUndoManager             manager = 
                    editor.getEditorUndoManager().getActiveManager();
            
            if (undoable && manager != null)
            {
                FillMediaContentEdit      edit = new FillMediaContentEdit(
                        editor, mediaThingy, originalHash);

                edit.setOldName(oldName);
                edit.setOldType(oldType);
                
                manager.addEdit(edit);
            }
            
            // Remembered only after a successful load, so later choosers open in this file's
            // directory.
            defaultFile = this.getSelectedFile().getAbsoluteFile();
            
            // clear the cached properties of the object whose media changed
            ObjectPropertyClearer.checkToClearProperties(editor, mediaThingy, true);
        }
        catch (IOException ioe)
        {
            // The IOException is rethrown unchecked; the finally block still closes the stream.
            throw new RuntimeException(ioe);
        }
        finally
        {
            if (mediaStream != null)
	        {
                try
                {
                    mediaStream.close();
                    mediaStream = null;
                }
                catch (IOException e)
                {
                    Logger.getLogger(MediaFileChooser.class).info(
                                            "Can't close video stream", e);
                }
            }
        }
    }
    
    /**
     * Returns the MimeType representing the file extension passed as a
     * parameter.  e.g., if <code>extn</code> were "mov", then the MimeType
     * would be mime type for quicktime files.
     * 
     * @param extn  the extension "without the dot" to get the MimeType for
     * @return <code>MimeType</code>
     */
    protected MimeType getMimeType(String extn)
    {
        return MimeType.get(extn);
    }
    
    protected void userCanceled()
    {
        // Cancel is overridable so subclasses can react to the user backing out.
        cancelSelection();
    }
}
