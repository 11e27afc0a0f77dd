/*
 * Applies the book setup dialog to the active book. That covers page layout, the common-margin
 * flag, the four margins and the metric flag. A layout change on a non-empty book needs
 * confirmation and a choice between scaling and moving the content, with an autocorrect prompt
 * when scaling would go offscreen. Scaling and moving are deferred to the event queue, so they run
 * after the new settings are stored. A BookSetupTask is then started.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import sb.biz.BookSetupHandler;
import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.model.Booklet;
import sb.model.Layout;
import sb.model.Selnovik;
import sb.model.SelnovikUser;
import sb.ui.BookScaleChoicePanel;
import sb.ui.BookSetupDialog;
import sb.ui.ConfirmPageSizePanel;
import sb.ui.editor.BookSetupTask;
import sb.ui.editor.Editor;
import sb.util.bundle.LocaleBundle;

public class BookSetupListener implements ActionListener {
	private final Editor editor;

	private BookSetupDialog dlg;
	private boolean flagDispose;
	/**
	 * User parameter key; its value is "Y" or "N".
	 */
	public static String AUTO_CORRECTION = "autocorrection";
	public BookSetupListener(Editor editor, BookSetupDialog dlg, boolean flag) {
		this.editor = editor;
		this.dlg = dlg;
		this.flagDispose = flag;
	}

	public void actionPerformed(ActionEvent e) {
		Selnovik selnovik = editor.getActiveBook();
		// The content object is kept because the margin and metric settings are written to it at
		// the end.
		Booklet content = selnovik.getContent();

		// An empty book, or an unchanged layout, skips both prompts and goes straight to storing
		// the settings.
		if (selnovik.getAllThingies().size() > 0
				&& !selnovik.getBookMetadata().getLayout().equals(dlg.getBookLayout())) {
			String title = LocaleBundle.loadText("lbl.BookReformatting.Title");
			ConfirmPageSizePanel message = new ConfirmPageSizePanel();
			int result = JOptionPane.showConfirmDialog(dlg, message, title,
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			// Only an explicit cancel or closing the dialog aborts, leaving the book unchanged.
			if (result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION) {
				dlg.repaint();
				return;
			}

			final Layout newLayoutType = dlg.getBookLayout();
			final Layout oldLayout = selnovik.getBookMetadata().getLayout();
			if (message.isScale()) {
				boolean isScalingOffscreen = BookSetupHandler.checkScalingOffscreen(selnovik, newLayoutType, oldLayout);
				boolean doAutocorrection = false;
				if (isScalingOffscreen) {
					BookScaleChoicePanel scalePanel = new BookScaleChoicePanel();
					// A stored "Y" pre-ticks the autocorrect box, and the final choice is saved as
					// "Y" or "N". Only this parameter update runs inside a transaction in this
					// method.
					SelnovikUser user = UserManager.getActiveUser();
					if ("Y".equals(user.getParameter(AUTO_CORRECTION))) {
						scalePanel.setAutoCorrect(true);
					}
					int userChoise = JOptionPane.showConfirmDialog(dlg, scalePanel, title,
							JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
					// Cancelling the autocorrect prompt returns before any layout or margin is
					// changed.
					if (userChoise == JOptionPane.CANCEL_OPTION || userChoise == JOptionPane.CLOSED_OPTION) {
						return;
					}
					doAutocorrection = scalePanel.isAutoCorrect();
					
					DaoManager.startTransaction();
					DaoManager.getUserDao().makePersistent(user);
					user.setParameter(AUTO_CORRECTION, doAutocorrection ? "Y" : "N");
					DaoManager.commitTransaction();
				}
						
				final boolean autoCorrect = doAutocorrection;
				// invokeLater puts the scaling after the rest of this method, so it sees the new
				// layout stored below.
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
		selnovik.getBookMetadata().setLayout(dlg.getBookLayout());
		// Margins arrive from the dialog as doubles and are narrowed to float. Example: 12.7 is
		// stored as 12.7f.
		content.setEnableCommonMargin(dlg.getCommonMarginFlag());
		content.setTopMargin((float) dlg.getTopMargin());
		content.setOutsideMargin((float) dlg.getOutsideMargin());
		content.setBottomMargin((float) dlg.getBottomMargin());
		content.setInsideMargin((float) dlg.getInsideMargin());
		content.setMetric(dlg.isMetric());
		if (flagDispose)
			dlg.dispose();

		// Setup runs whether or not the dialog was closed; flagDispose only controls disposal.
		BookSetupTask task = new BookSetupTask(editor, selnovik);
		task.start();
	}
}
