/*
 * Shows the options dialog and applies its results: toolbar customization, user parameters, update
 * settings and a possible language change. actionPerformed defers run to the Swing event queue.
 * run shows the dialog and, when getModalResult is 0, copies back changed customization and then
 * writes user and settings parameters inside one DAO transaction. A changed localization leads to
 * a prompt offering to restart the editor.
 */
package sb.ui.action;

import java.awt.event.ActionEvent;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.model.SelnovikUser;
import sb.ui.editor.Editor;
import sb.ui.editor.RestartThread;
import sb.ui.editor.options.OptionsDialog;
import sb.util.SettingsLoader;
import sb.util.bundle.LocaleBundle;
import sb.util.bundle.Localization;

public class OptionsAction extends SBAction implements Runnable {
	private final Editor editor;
	/**
	 * Passed to the dialog's init for the next showing only; it is reset to false at the end of
	 * run.
	 */
	private boolean customize;

	public OptionsAction(final Editor editor) {
		this.editor = editor;
	}

	public String getActionKey() {
		return "mit.Editor.Tools.Customize";
	}

	public void actionPerformed(final ActionEvent ae) {
		// Posting run with invokeLater builds and shows the dialog on the event dispatch thread
		// after the current event has been handled.
		SwingUtilities.invokeLater(this);
	}

	public void run() {
		editor.getCustomizeStore().applyToolbarsConfig();

		final OptionsDialog dlg = editor.getEditorDialogManager().getOptionsDialog();
		dlg.init(customize, true);

		// The localization is captured before the dialog opens so a change can be detected after
		// it closes.
		final Localization oldLocalization = dlg.getSelectedLocalization();

		dlg.pack();
		dlg.setLocationRelativeTo(null);
		dlg.setVisible(true);

		if (dlg.getModalResult() == 0) {

			// The store is copied, configured and saved, and a "logo" property change is fired,
			// only when the dialog's store differs or the dialog asks for a toolbar update.
			if (!editor.getCustomizeStore().equals(dlg.getCustomizeStore()) || dlg.isNeedUpdateToolbars()) {
				editor.getCustomizeStore().copyFrom(dlg.getCustomizeStore());
				editor.getCustomizeStore().configure();
				editor.getCustomizeStore().store();
				editor.getRootPane().getLayeredPane().firePropertyChange("logo", 0, 1);
			}
			boolean restart = false;
			final SelnovikUser user = UserManager.getActiveUser();
			// The user is attached with makePersistent before any parameter changes, and all
			// changes commit together. On an exception the transaction is rolled back and logged.
			// restart keeps whatever value it had reached, so the prompt can still appear.
			DaoManager.startTransaction();
			try {
				DaoManager.getUserDao().makePersistent(user);
				user.setParameter("do_not_show_again_flags", dlg.getEducationalParams());

				// NO_OF_ROB is read before and after the user parameters are applied; a different
				// value refreshes the recent-books menu.
				final String maxRobs = user.getParameter("NO_OF_ROB");
				putParams(user, dlg.getUserParams());
				putParams(SettingsLoader.loader, dlg.getUpdateParams());

				if (!maxRobs.equals(user.getParameter("NO_OF_ROB")))
					editor.getEditorMenuBar().refreshRecentOpenBooks();

				final Localization newLocalization = dlg.getSelectedLocalization();
				// Language and country are taken from the new locale. The restart is only offered,
				// and the RestartThread starts only on "yes".
				if (!oldLocalization.equals(newLocalization)) {
					user.setLanguage(newLocalization.getLocale().getLanguage());
					user.setCountry(newLocalization.getLocale().getCountry());
					restart = true;
				}
				DaoManager.commitTransaction();
			} catch (final Exception e) {
				DaoManager.rollbackTransaction();
				Logger.getLogger(getClass()).error("", e);
			}

			if (restart) {
				final String title = LocaleBundle.getText(Editor.getEditorId());
				final String message = LocaleBundle.getText("action.OptionsAction.LanguageChanged");
				final int result = JOptionPane.showConfirmDialog(
						editor, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (result == JOptionPane.YES_OPTION)
					new RestartThread(editor).start();
			}

		}
		customize = false;
	}

	/**
	 * Copies every entry onto the user as a parameter, passing null values through unchanged,
	 * unlike the settings overload.
	 */
	protected static void putParams(final SelnovikUser user, final Map<String, String> params) {
		for (Map.Entry<String, String> param : params.entrySet())
			user.setParameter(param.getKey(), param.getValue());
	}

	/**
	 * A null value removes the key from the settings loader; any other value sets it.
	 */
	protected static void putParams(final SettingsLoader settingsLoader, final Map<String, String> params) {
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (param.getValue() == null)
				settingsLoader.remove(param.getKey());
			else
				settingsLoader.set(param.getKey(), param.getValue());
		}
	}

	public void setCustomization(final boolean customize) {
		this.customize = customize;
	}
}
