/*
 * Opens the book key creation dialog for either the editor's active book or the books selected in
 * a library browser, after checking that every chosen book is protected and owned. A null browser
 * means the action came from the editor, which decides both where the metadata comes from and
 * which component parents the error dialogs. The dialog is built once and then refilled with the
 * current metadata on each run.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JOptionPane;

import sb.biz.DrmManager;
import sb.biz.Permissions;
import sb.dialog.BookKeyCreationDialog;
import sb.model.BookMetadata;
import sb.model.Level;
import sb.ui.editor.Editor;
import sb.ui.lb.LibraryBrowser;
import sb.util.bundle.LocaleBundle;

@SuppressWarnings("serial")
public class CreateBookKeyAction extends SBAction
{
	private final Editor editor;
	protected LibraryBrowser browser;
	
	/**
	 * Created on first use and reused by later invocations.
	 */
	protected BookKeyCreationDialog dlg;
	
	public CreateBookKeyAction(Editor editor, LibraryBrowser lb)
	{
		super(false, false);
		this.editor = editor;
		this.browser = lb;
		setEnabled(Permissions.isKeyCreationAllowed());
	}
	
	public void actionPerformed(ActionEvent ae)
	{
		boolean fromEditor = this.browser == null;
		
		if (fromEditor && editor.getActiveBook() == null)
		{
			return;
		}
		
		Collection<BookMetadata> metadatas;
		
		if (fromEditor)
		{
			metadatas = new ArrayList<BookMetadata>();
			metadatas.add(editor.getActiveBook().getBookMetadata());
		}
		else
		{
			metadatas = browser.getSelectedBookMetadatas();
		}
		
		// Protection is checked before ownership, so a book without an access level is reported by
		// title even if it would also fail the ownership check.
		String bookTitle = checkProtection(metadatas);
		
		if (bookTitle != null)
		{
			String message = LocaleBundle.getText("action.CreateBookKeyAction.errNonProtected");
			// The [1] placeholder in the localized message is replaced by the title of the
			// offending book.
			message = message.replaceAll("\\[1\\]", bookTitle);
			String title = LocaleBundle.getText("action.CreateBookKeyAction.titleNonOwner");
			
			if (browser == null)
			{
				JOptionPane.showMessageDialog(editor, message, title, JOptionPane.ERROR_MESSAGE);
			}
			else
			{
				JOptionPane.showMessageDialog(browser, message, title, JOptionPane.ERROR_MESSAGE);
			}
			
			return;
		}
		
		if (!checkOwnership(metadatas))
		{
			String message = LocaleBundle.getText("action.CreateBookKeyAction.errNonOwner");
			String title = LocaleBundle.getText("action.CreateBookKeyAction.titleNonOwner");
			
			if (browser == null)
			{
				JOptionPane.showMessageDialog(editor, message, title, JOptionPane.ERROR_MESSAGE);
			}
			else
			{
				JOptionPane.showMessageDialog(browser, message, title, JOptionPane.ERROR_MESSAGE);
			}
			
			return;
		}
		
		// An empty browser selection passes both checks, because their loops never run, so it is
		// stopped here.
		if (metadatas.size() > 0)
		{
			if (dlg == null)
			{		
				dlg = new BookKeyCreationDialog(editor);
			}
		
			dlg.setBookMetadatas(metadatas);
			dlg.pack();
			dlg.setLocationRelativeTo(null);
			dlg.setVisible(true);
		}
	}

	protected static boolean checkOwnership(Collection<BookMetadata> metadatas)
	{
		for (BookMetadata bm : metadatas)
		{
			if (!DrmManager.bookDrmAllows(bm, Level.BOOK_OWNER))
			{
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Returns the title of the first book whose access level is null, or null when every book has
	 * one.
	 */
	protected static String checkProtection(Collection<BookMetadata> bookCodes)
	{
		for (BookMetadata bm : bookCodes)
		{
			if (bm.getAccessLevel() == null)
			{
				return bm.getTitle();
			}
		}
		
		return null;
	}

	public String getActionKey()
	{
		return "action.CreateBookKeyAction.CreateBookKey";
	}

	@Override
	public String getShortDescriptionKey()
	{
		return getActionKey();
	}	
}
