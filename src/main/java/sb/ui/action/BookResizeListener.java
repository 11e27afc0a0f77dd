/*
 * Applies a page layout chosen in the resize dialog to the active book, all inside one DAO
 * transaction. If the book has items and the layout changes, the user must confirm, and then
 * chooses between scaling and moving the content. Scaling that would push content offscreen also
 * asks about autocorrection and stores that answer as a user parameter. The layout is written and
 * the transaction committed before the deferred scaling or moving runs; a BookSetupTask is then
 * started.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import sb.biz.BookSetupHandler;
import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.model.Layout;
import sb.model.Selnovik;
import sb.model.SelnovikUser;
import sb.ui.BookResizeDialog;
import sb.ui.BookScaleChoicePanel;
import sb.ui.ConfirmPageSizePanel;
import sb.ui.editor.BookSetupTask;
import sb.ui.editor.Editor;
import sb.util.bundle.LocaleBundle;

public class BookResizeListener implements ActionListener {
	private final Editor editor;

	private BookResizeDialog dlg;
	private boolean flagDispose;
	/**
	 * User parameter key; its value is "Y" or "N".
	 */
	public static String AUTO_CORRECTION = "autocorrection";

	public BookResizeListener(Editor editor, BookResizeDialog dlg, boolean flag) {
		this.editor = editor;
		this.dlg = dlg;
		this.flagDispose = flag;
	}

	public void actionPerformed(ActionEvent e) {
		Selnovik selnovik = editor.getActiveBook();
		selnovik.getContent();
		// Each return path below commits this transaction before leaving.
		DaoManager.startTransaction();
		// The confirmation is skipped for an empty book or an unchanged layout. In that case the
		// layout is simply stored again and setup runs.
		if (selnovik.getAllThingies().size() > 0
				&& !selnovik.getBookMetadata().getLayout().equals(dlg.getCurrentLayout())) {
			String title = LocaleBundle.loadText("lbl.BookReformatting.Title");
			ConfirmPageSizePanel message = new ConfirmPageSizePanel();
			int result = JOptionPane.showConfirmDialog(dlg, message, title,
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if (result != JOptionPane.OK_OPTION) {
				DaoManager.commitTransaction();
				dlg.repaint();
				return;
			}

			final Layout newLayoutType = dlg.getCurrentLayout();
			final Layout oldLayout = selnovik.getBookMetadata().getLayout();
			if (message.isScale()) {
				boolean isScalingOffscreen = BookSetupHandler.checkScalingOffscreen(selnovik, newLayoutType, oldLayout);
				boolean doAutocorrection = false;
				// A stored "Y" pre-ticks the autocorrect box. Whatever the user leaves ticked is
				// saved back, so it becomes next time's default.
				if (isScalingOffscreen) {
					BookScaleChoicePanel scalePanel = new BookScaleChoicePanel();
					SelnovikUser user = UserManager.getActiveUser();
					if ("Y".equals(user.getParameter(AUTO_CORRECTION))) {
						scalePanel.setAutoCorrect(true);
					}
					int userChoise = JOptionPane.showConfirmDialog(dlg, scalePanel, title,
							JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
					// Cancelling here commits and returns without repainting the dialog, unlike
					// the first prompt.
					if (userChoise != JOptionPane.OK_OPTION) {
						DaoManager.commitTransaction();
						return;
					}
					doAutocorrection = scalePanel.isAutoCorrect();
					
					DaoManager.getUserDao().makePersistent(user);
					user.setParameter(AUTO_CORRECTION, doAutocorrection ? "Y" : "N");
				}
						
				final boolean autoCorrect = doAutocorrection;
				// Deferred with invokeLater, the scaling runs on the event thread after this
				// method has set the new layout and committed.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						new BookSetupHandler(editor).doScaling(selnovik, newLayoutType, oldLayout, autoCorrect);
					}
				});

			} else {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						BookSetupHandler.doMove(selnovik, newLayoutType, oldLayout);
					}
				});
			}
		}
		// Reached both after a confirmed change and when no prompt was needed.
		selnovik.getBookMetadata().setLayout(dlg.getCurrentLayout());
		DaoManager.commitTransaction();
		if (flagDispose)
			dlg.dispose();

		// Setup starts whether or not the dialog was disposed; flagDispose only controls closing.
		BookSetupTask task = new BookSetupTask(editor, selnovik);
		task.start();
	}
}
