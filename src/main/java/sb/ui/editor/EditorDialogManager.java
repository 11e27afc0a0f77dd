/*
 * Hands out the editor's dialogs, creating most on first request and reusing that instance
 * afterwards. Print and margins dialogs are built anew on every call. On a Mac in full screen
 * several getters instead return a fresh, uncached dialog owned by the full-screen window, and the
 * find/replace dialog is recreated whenever its owner does not match the current screen mode.
 */
package sb.ui.editor;

import sb.dialog.AboutDialog;
import sb.dialog.KeyCreationDialog;
import sb.ui.AddUserDialog;
import sb.ui.BookMarginsDialog;
import sb.ui.BookResizeDialog;
import sb.ui.BookSetupDialog;
import sb.ui.ColorDialog;
import sb.ui.FindReplaceDialog;
import sb.ui.IdeaPropertiesDialog;
import sb.ui.KeywordDialog;
import sb.ui.PageNumberPropertiesDialog;
import sb.ui.ThingyLayoutDialog;
import sb.ui.ThingyPropertiesDialog;
import sb.ui.WeblinkDialog;
import sb.ui.create.NewBookDialog2;
import sb.ui.editor.options.OptionsDialog;
import sb.ui.metadata.MetadataDialog;
import sb.ui.print.PrintDialog;
import sb.ui.publish.PublishDialog;
import sb.util.Platform;

public class EditorDialogManager {
    protected PrintDialog printDialog;
    protected MetadataDialog metadataDialog;
    protected OptionsDialog optionsDialog;
    protected AboutDialog aboutDialog;
    protected KeywordDialog keywordDialog;
    protected WeblinkDialog weblinkDialog;
    protected PageNumberPropertiesDialog pnPropertiesDialog;
    protected BookSetupDialog bookSetupDialog;
    protected NewBookDialog2 newBookDialog;
    protected PublishDialog publishDialog;
    protected ColorDialog colorDialog;
    protected AddUserDialog addUserDialog;
    protected FindReplaceDialog findReplaceDialog;
    protected IdeaPropertiesDialog ideaPropertiesDialog;
    protected ThingyLayoutDialog thingyLayoutDialog;
    protected ThingyPropertiesDialog thingyPropertiesDialog;
    protected KeyCreationDialog keyCreationDialog;
    protected BookResizeDialog bookResizeDialog;
    protected BookMarginsDialog bookMarginsDialog;
    
    private final Editor editor;

    
    public EditorDialogManager(Editor editor) {
		this.editor = editor;
	}


    public PrintDialog getPrintDialog() {
    	// Rebuilt on each call, and refreshPrinters runs before it is handed out.
    	printDialog = new PrintDialog(editor, null);
        printDialog.refreshPrinters();
		return printDialog;
	}
    
    
    public MetadataDialog getMetadataDialog() {
        // Created once and reused on every later call.
        if (metadataDialog == null) {
        	metadataDialog = new MetadataDialog(editor);
        }
		return metadataDialog;
	}
    
    
    public OptionsDialog getOptionsDialog() {
        if (optionsDialog == null) {
            optionsDialog = new OptionsDialog(editor);
        }
		return optionsDialog;
	}

    
    public AboutDialog getAboutDialog() {
		if (aboutDialog == null) {
			aboutDialog = new AboutDialog(editor);
		}
		return aboutDialog;
	}
	

    
    public KeywordDialog getKeywordDialog() {
		if (keywordDialog == null) {
			// The cached dialog is still created first, even on the Mac full-screen path.
			keywordDialog = new KeywordDialog(editor, null); 
		}
		if (editor.isFullScreen() && Platform.isMac()) {
			// Mac full screen: a new dialog parented to the full-screen window is returned each
			// time and not stored, so the cached one keeps the editor as owner.
			return new KeywordDialog(editor.getFullScreenWindow(), null);
		}
		return keywordDialog;
	}
	

    
    public WeblinkDialog getWeblinkDialog() {
		if (weblinkDialog == null) {
			weblinkDialog = new WeblinkDialog(editor, null); 
		}
		if (editor.isFullScreen() && Platform.isMac()) {
			// Same Mac full-screen rule as the keyword dialog.
			return new WeblinkDialog(editor.getFullScreenWindow(), null);
		}
		return weblinkDialog;
	}
	
    
    public PageNumberPropertiesDialog getPNPropertiesDialog() {
		if (pnPropertiesDialog == null) {
			pnPropertiesDialog = new PageNumberPropertiesDialog(editor);
		}
		return pnPropertiesDialog;
	}
	

    
    public BookSetupDialog getBookSetupDialog() {
		if (bookSetupDialog == null) {
			bookSetupDialog = new BookSetupDialog(editor);
		}
		return bookSetupDialog;
	}
	
    
    public BookMarginsDialog getBookMarginsDialog() {
		// A new instance on every call; the field holds only the latest.
		bookMarginsDialog = new BookMarginsDialog(editor);
		return bookMarginsDialog;
	}
	
    
    public BookResizeDialog getBookResizeDialog() {
    	// Created once and kept, unlike the margins dialog.
    	if (bookResizeDialog == null) {
    		bookResizeDialog = new BookResizeDialog(editor);
    	}
		return bookResizeDialog;
	}
	
    
    public NewBookDialog2 getNewBookDialog() {
		if (newBookDialog == null) {
			newBookDialog = new NewBookDialog2(editor);
		}
		return newBookDialog;
	}
	
    
    public PublishDialog getPublishDialog() {
		if (publishDialog == null) {
			publishDialog = new PublishDialog(editor);
		}
		return publishDialog;
	}

    
    public ColorDialog getColorDialog() {
		if (colorDialog == null) {
			colorDialog = new ColorDialog(editor);
		}
		
		return colorDialog;
	}

    
    public AddUserDialog getAddUserDialog() {
		if (addUserDialog == null) {
			addUserDialog = new AddUserDialog(editor);
		}
		return addUserDialog;
	}

    
    public FindReplaceDialog getFindReplaceDialog() {
        // recreate the dialog when its owner doesn't match the current screen mode
        if (editor.isFullScreen()) {
            // Full screen: a new dialog for the full-screen window is built when none exists or
            // the cached one belongs to the editor.
            if (findReplaceDialog == null
     	       || (findReplaceDialog.getOwner().equals(editor))) {
     	       findReplaceDialog = new FindReplaceDialog(editor.getFullScreenWindow());
            }
        } else {
            // Windowed: the reverse, replacing a dialog owned by the full-screen window with one
            // owned by the editor, so each mode switch costs one rebuild the next time the dialog
            // is requested.
            if (findReplaceDialog == null 
                    || (findReplaceDialog.getOwner().equals(editor.getFullScreenWindow()))) {
                findReplaceDialog = new FindReplaceDialog(editor);
            }
        }
		return findReplaceDialog;
	}

    
    public IdeaPropertiesDialog getIdeaPropertiesDialog() {
		if (ideaPropertiesDialog == null) {
			ideaPropertiesDialog = new IdeaPropertiesDialog(editor); 
		}
		// Same Mac full-screen rule as the keyword dialog.
		if (editor.isFullScreen() && Platform.isMac()) { 
			return new IdeaPropertiesDialog(editor.getFullScreenWindow());
		}
		return ideaPropertiesDialog;
	}
	

    
    public ThingyLayoutDialog getThingyLayoutDialog() {
		if (thingyLayoutDialog == null) {
			thingyLayoutDialog = new ThingyLayoutDialog(editor); 
		}
		// Same Mac full-screen rule as the keyword dialog.
		if (editor.isFullScreen() && Platform.isMac()) { 
			return new ThingyLayoutDialog(editor.getFullScreenWindow());
		}
		return thingyLayoutDialog;
	}
	

    
    public ThingyPropertiesDialog getThingyPropertiesDialog() {
		if (thingyPropertiesDialog == null) {
			thingyPropertiesDialog = new ThingyPropertiesDialog(editor);
		}
		// Same Mac full-screen rule as the keyword dialog.
		if (editor.isFullScreen() && Platform.isMac()) { 
			return new ThingyPropertiesDialog(editor.getFullScreenWindow());
		}
		return thingyPropertiesDialog;
	}
	

    
    public KeyCreationDialog getKeyCreationDialog() {
		if (keyCreationDialog == null) {
			keyCreationDialog = new KeyCreationDialog(editor); 
		}
		// Same Mac full-screen rule as the keyword dialog.
		if (editor.isFullScreen() && Platform.isMac()) { 
			return new KeyCreationDialog(editor.getFullScreenWindow());
		}
		return keyCreationDialog;
	}


}
