/*
 * Collects a contact email and free-text comments, prefilling the email from the active user. Send
 * requires an email containing '@' and non-empty comments. If either check fails, it shows a
 * warning and moves focus to that field. When both pass, it may store the email, sets modalResult
 * to 0 and hides the dialog. Cancel may also store the email, but sets modalResult to 2. Closing
 * the window only hides it, so getComments and getEmail still read the fields afterwards.
 */
package sb.dialog;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.model.SelnovikUser;
import sb.ui.action.SBAction;
import sb.util.ExceptionHandler;
import sb.util.Platform;
import sb.util.bundle.LocaleBundle;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

public class CommentFormDialog extends SDialog
{
	/**
	 * A text area made to look like a label (label colors, not focusable), holding the dialog's
	 * description.
	 */
	protected JTextArea txaDescription;
	protected JLabel    lblEmail;
	protected JTextField txtEmail;
	protected JTextArea txaComments;
	protected JButton   btnSend;
	protected JButton   btnCancel;
	
	public CommentFormDialog(Frame editor)
	{
		super(editor, "sb.ui.CommentFormDialog.Title", true);

		jbInit();
		
		// A stored email that is the literal text null is treated like no email, leaving the field
		// empty.
		String email = UserManager.getActiveUser().getEmail();
				
		if (email != null && email.length() > 0 && !email.equals("null"))
		{
			txtEmail.setText(UserManager.getActiveUser().getEmail());
		}
		else
		{
			txtEmail.setText("");
		}
		
		if (txtEmail.getText().length() > 0)
		{
			// The focus request is deferred so it runs after construction returns, placing the
			// cursor in the comments box whenever an email is already filled in.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					txaComments.requestFocus();
				}
			});
		}
	}
	
	protected void jbInit()
	{
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		
		txaDescription = WidgetManager.getTextArea(
			"sb.ui.CommentFormDialog.Description");
		txaDescription.setForeground(
			UIManager.getColor("Label.foreground"));
		txaDescription.setBackground(
			UIManager.getColor("Label.background"));
		txaDescription.setFocusable(false);
		
		lblEmail = WidgetManager.getTextLabel(
			"sb.ui.CommentFormDialog.Email");
		txtEmail = WidgetManager.getTextField("tfd.Default");
		lblEmail.setLabelFor(txtEmail);
		
		txaComments = WidgetManager.getTextArea("txa.Default");
		txaComments.setText("");
		
		JScrollPane scroller = WidgetManager.getScrollPane(txaComments);
		
		btnSend = WidgetManager.getButton(new SendCommentAction());
		btnCancel = WidgetManager.getButton(new CancelAction());
		
		SDialog.alignSizes(new JComponent[] {btnSend, btnCancel});
		
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
		// On Mac, Cancel comes before Send; elsewhere Send comes first; both sit right-aligned.
		if (Platform.isMac())
		{
			buttons.add(btnCancel);
			buttons.add(btnSend);
		}
		else
		{
			buttons.add(btnSend);
			buttons.add(btnCancel);
		}
		
		// Grid rows: 0 the description across both columns, 1 the email label and field, 2 the
		// comments taking all spare space, 3 the buttons.
		getContentPane().setLayout(new GridBagLayout());
		getContentPane().add(txaDescription, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,new Insets(5, 5, 5, 5), 0, 0));
		getContentPane().add(lblEmail, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,new Insets(5, 5, 5, 5), 0, 0));
		getContentPane().add(txtEmail, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,new Insets(5, 5, 5, 5), 0, 0));	
		getContentPane().add(scroller, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH,new Insets(5, 5, 5, 5), 0, 0));	
		getContentPane().add(buttons, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0,
			GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,new Insets(0, 5, 5, 5), 0, 0));	
		
		getRootPane().setDefaultButton(btnSend);
		
		setResizable(false);
		
		setSize(500, 400);
		setLocationRelativeTo(getOwner());
	}
	
	public String getComments()
	{
		return txaComments.getText();
	}
	
	public String getEmail()
	{
		return txtEmail.getText();
	}
	
	/**
	 * Stores the field as the active user's email only when it is non-blank, contains '@' and
	 * differs from the stored value. The change runs in a transaction that is rolled back and
	 * passed to ExceptionHandler on any exception. Example: stored a@b with field a@b does
	 * nothing; field abc also does nothing.
	 */
	protected void saveEmail()
	{
		if (txtEmail.getText().trim().length() > 0  && txtEmail.getText().contains("@"))
		{
			SelnovikUser activeUser = UserManager.getActiveUser();
			
			if (!txtEmail.getText().equals(activeUser.getEmail()))
			{
				DaoManager.startTransaction();
		
				try
				{
					DaoManager.getUserDao().makePersistent(activeUser);
		
					activeUser.setEmail(txtEmail.getText());
					DaoManager.commitTransaction();
				}
				catch (Exception e)
				{
					DaoManager.rollbackTransaction();
					ExceptionHandler.handle("Unable to store user password", e);
				}
			}
		}
	}
	
	protected class SendCommentAction extends SBAction
	{
		protected SendCommentAction()
		{
			setEnabled(true);
		}
		
		@Override
		public String getActionKey()
		{
			return "sb.ui.CommentFormDialog.SendComment";
		}
		
		public void actionPerformed(ActionEvent e)
		{
			// The email check uses the raw length and '@', while saveEmail also trims; on any
			// failure the warning shows and the dialog stays open.
			if (txtEmail.getText().length() == 0 || !txtEmail.getText().contains("@"))
			{
				txtEmail.requestFocus();
				String caption = LocaleBundle.loadText("sb.ui.CommentFormDialog.Title");
				String message = LocaleBundle.loadText("sb.ui.CommentFormDialog.EmailError");
				JOptionPane.showMessageDialog(CommentFormDialog.this, message, caption, JOptionPane.WARNING_MESSAGE);
			}
			else if (txaComments.getText().length() == 0)
			{
				txaComments.requestFocus();
				String caption = LocaleBundle.loadText("sb.ui.CommentFormDialog.Title");
				String message = LocaleBundle.loadText("sb.ui.CommentFormDialog.CommentsEmpty");
				JOptionPane.showMessageDialog(CommentFormDialog.this, message, caption, JOptionPane.WARNING_MESSAGE);
			}
			else
			{
				saveEmail();
				// 0 marks a completed send; CancelAction sets 2.
				modalResult = 0;
				setVisible(false);
			}
		}
	}
	
	protected class CancelAction extends SBAction
	{
		protected CancelAction()
		{
			setEnabled(true);
		}
		
		@Override
		public String getActionKey()
		{
			return "btn.Default.Cancel";
		}
		
		public void actionPerformed(ActionEvent e)
		{
			// Cancel still saves a valid, changed email before hiding.
			saveEmail();
			modalResult = 2;
			setVisible(false);
		}
	}
}
