/*
 * Persists application settings as XML property files in three stores: global settings in
 * system.settings, per-user settings under config/<userCode>/user.settings, and update history in
 * updates.history. The shared loader reads the global and history files when the class is first
 * used, while user settings are loaded lazily for one user at a time, tracked by the stored user
 * code. Every set, remove and addVersion writes its store to disk straight away. I/O errors are
 * logged and swallowed, so callers always continue with whatever was loaded.
 */
package sb.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import sb.model.User;
import sb.ui.editor.updates.UpdatesPanel;
import sb.util.settings.Group;
import sb.util.settings.Option;
import sb.util.updates.SoftwareUpdateManager;

public class SettingsLoader {

	/**
	 * Shared instance; creating it reads both global files at class initialization.
	 */
	public static final SettingsLoader loader = new SettingsLoader();

	/**
	 * The key for the directory string for keys.
	 */
	public static final String KEYS_PATH = "KEYS_PATH";

	protected Properties settings = new Properties();
	protected Properties userSettings;
	/**
	 * User code of the user whose settings userSettings currently holds; a different user triggers
	 * a reload.
	 */
	private String userSettingsCode;
	protected Properties history = new Properties();

	protected File settingsFile = new File(Platform.getApplicationDataDir(), "system.settings");
	protected File historyFile = new File(SoftwareUpdateManager.DIR_UPDATES, "updates.history");

	/**
	 * A missing file leaves its Properties empty; a failed read is logged and keeps any entries
	 * already parsed.
	 */
	public SettingsLoader() {
		if (settingsFile.exists()) {
			FileInputStream stream = null;
			try {
				stream = new FileInputStream(settingsFile);
				settings.loadFromXML(stream);
			} catch (IOException e) {
				SoftwareUpdateManager.LOGGER.error("", e);
			} finally {
				try {
					if (stream != null)
						stream.close();
				} catch (IOException e) {
					SoftwareUpdateManager.LOGGER.warn("", e);
				}
			}
		}

		if (historyFile.exists()) {
			FileInputStream stream = null;
			try {
				stream = new FileInputStream(historyFile);
				history.loadFromXML(stream);
			} catch (IOException e) {
				SoftwareUpdateManager.LOGGER.error("", e);
			} finally {
				try {
					if (stream != null)
						stream.close();
				} catch (IOException e) {
					SoftwareUpdateManager.LOGGER.warn("", e);
				}
			}
		}
	}

	/**
	 * Clears and reloads for the given user. The user code is recorded even when no file exists
	 * yet, so that user is not reloaded on every call.
	 */
	protected void loadUserSettings(User user) {
		if (user != null) {
			if (userSettings == null) {
				userSettings = new Properties();
			}
			userSettings.clear();
			userSettingsCode = String.valueOf(user.getUserCode());
			FileInputStream stream = null;
			try {
				String path = Platform.getApplicationDataDir().getAbsolutePath() + "/config/" + user.getUserCode() + "/user.settings";
				File file = new File(path);
				if (file.exists()) {
					stream = new FileInputStream(file);
					userSettings.loadFromXML(stream);
				}
			} catch (IOException e) {
				SoftwareUpdateManager.LOGGER.error("", e);
			} finally {
				try {
					if (stream != null)
						stream.close();
				} catch (IOException e) {
					SoftwareUpdateManager.LOGGER.warn("", e);
				}
			}

		}
	}

	public void store() {
		store(null);
	}

	/**
	 * A null user writes the global file. Otherwise the currently loaded user settings are written
	 * to that user's path, so callers load the user first, as set and remove do.
	 */
	public void store(User user) {
		FileOutputStream stream = null;
		try {
			if (user == null) {
				stream = new FileOutputStream(settingsFile);
				settings.storeToXML(stream, "");
			} else {
				String path = Platform.getApplicationDataDir().getAbsolutePath() + "/config/" + user.getUserCode() + "/user.settings";
				File file = new File(path);
				// Creates the per-user directory on the first write for a new user.
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				stream = new FileOutputStream(path);
				userSettings.storeToXML(stream, "");
			}
		} catch (IOException e) {
			SoftwareUpdateManager.LOGGER.error("", e);
		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (IOException e) {
				SoftwareUpdateManager.LOGGER.warn("", e);
			}

		}
	}

	public void storeHistory() {
		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(historyFile);
			history.storeToXML(stream, "");
		} catch (IOException e) {
			SoftwareUpdateManager.LOGGER.error("", e);
		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (IOException e) {
				SoftwareUpdateManager.LOGGER.warn("", e);
			}

		}
	}

	/**
	 * Replaces all global settings with the group's options and persists them at once.
	 */
	public void load(Group group) {
		settings.clear();
		for (Iterator iterator = group.getOptions().iterator(); iterator.hasNext();) {
			Option option = (Option) iterator.next();
			// a null value (e.g. updates_interval "at start-up") is a missing key, as in set
			if (option.getValue() != null) {
				settings.setProperty(option.getName(), option.getValue());
			}
		}
		store();
	}

	public void fill(UpdatesPanel panel) {
		String updates = get("updates");
		// Updates count as enabled when the key is missing or equals "Y".
		panel.getEnableUpdates().setSelected(updates == null || updates.equals("Y"));

		String updateInterval = get("updates_interval");
		// Intervals map to combo indexes: missing or non-numeric gives 0, 1 gives 1, values below
		// 8 give 2 and values below 31 give 3. For example, "7" selects 2 and "14" selects 3,
		// while 31 or more leaves the selection unchanged.
		if (updateInterval == null) {
			panel.getCheckInterval().setSelectedIndex(0);
		} else {
			try {
				int interval = Integer.valueOf(updateInterval).intValue();
				if (interval == 1) {
					panel.getCheckInterval().setSelectedIndex(1);
				} else if (interval < 8) {
					panel.getCheckInterval().setSelectedIndex(2);
				} else if (interval < 31) {
					panel.getCheckInterval().setSelectedIndex(3);
				}
			} catch (NumberFormatException e) {
				panel.getCheckInterval().setSelectedIndex(0);
			}
		}

	}

	/**
	 * Returns the values of "update_ver_" keys in Properties iteration order, not sorted by index.
	 */
	public List getHistory() {
		List result = new LinkedList();
		for (Iterator iterator = history.keySet().iterator(); iterator.hasNext();) {
			String keyValue = (String) iterator.next();
			if (keyValue.startsWith("update_ver_")) {
				result.add(history.getProperty(keyValue));
			}
		}
		return result;
	}

	/**
	 * The suffix after "update_ver_" is compared as a number, so keys update_ver_3 and
	 * update_ver_12 give 12. It returns 0 when no such key exists and throws NumberFormatException
	 * on a non-numeric suffix.
	 */
	public int getHighestVersionIndex() {
		int id = 0;
		for (Iterator iterator = history.keySet().iterator(); iterator.hasNext();) {
			String keyValue = (String) iterator.next();
			if (keyValue.startsWith("update_ver_")) {
				String idx = keyValue.substring("update_ver_".length(), keyValue.length());
				int i = Integer.parseInt(idx);
				if (id < i) {
					id = i;
				}
			}
		}
		return id;
	}

	public void set(String key, String value) {
		set(key, value, null);
	}

	/**
	 * A null value removes the key instead of storing it, and the affected store is written after
	 * every call.
	 */
	public void set(String key, String value, User user) {
		if (user == null) {
			if (value == null) {
				settings.remove(key);
			} else {
				settings.setProperty(key, value);
			}
		} else {
			// User settings are reloaded when the user differs from the one loaded last.
			if (userSettings == null || !String.valueOf(user.getUserCode()).equals(userSettingsCode)) {
				loadUserSettings(user);
			}
			if (value == null) {
				userSettings.remove(key);
			} else {
				userSettings.setProperty(key, value);
			}
		}
		store(user);
	}

	/**
	 * Records a history entry and saves the history file at once.
	 */
	public void addVersion(String key, String version) {
		history.setProperty(key, version);
		storeHistory();
	}

	public String get(String key) {
		return get(key, null);
	}

	/**
	 * With a user, the settings come from that user's file; a missing key returns null in both
	 * cases.
	 */
	public String get(String key, User user) {
		if (user == null) {
			return settings.getProperty(key);
		} else {
			if (userSettings == null || !String.valueOf(user.getUserCode()).equals(userSettingsCode)) {
				loadUserSettings(user);
			}
			return userSettings.getProperty(key);
		}
	}

	/**
	 * removes an entry from the settings.
	 *
	 * @param key
	 *            specifies which key is to be deleted
	 */
	public void remove(String key, User user) {
		if (user == null) {
			settings.remove(key);
		} else {
			// Loads the user's settings first so that the removal and the following store act on
			// that user's file.
			if (userSettings == null || !String.valueOf(user.getUserCode()).equals(userSettingsCode)) {
				loadUserSettings(user);
			}
			userSettings.remove(key);
		}
		store(user);
	}

	/**
	 * removes an entry from the settings.
	 *
	 * @param key
	 *            specifies which key is to be deleted
	 */
	public void remove(String key) {
		remove(key, null);
	}
}
