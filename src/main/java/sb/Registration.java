package sb;

/**
 * The check of registration keys (1.3 keys go with the holder's full name). The maker's key scheme
 * is not part of this source, so no key passes: the program runs as an unregistered copy, with the
 * first run and trial that sb.util.RegistrationInfo and the login panels decide.
 */
public class Registration {

	private Registration() {
	}

	/**
	 * KeyManager.parseKey and addRegKey both rely on this check, so while it returns false they
	 * refuse every registration-type key.
	 */
	public static boolean validate(String regKey) {
		return false;
	}

	public static boolean validate1_3(String fullName, String regKey) {
		return false;
	}

	public static boolean validate_trial(String regKey) {
		return false;
	}

	public static boolean validate_trial1_3(String fullName, String regKey) {
		return false;
	}

	public static boolean validate_pro(String regKey) {
		return false;
	}

	public static boolean validate_pro_upgrade(String regKey) {
		return false;
	}
}
