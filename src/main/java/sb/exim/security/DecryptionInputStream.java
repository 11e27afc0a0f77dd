package sb.exim.security;

import com.selnovik.key.KeyManager;

import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * Reads an entry of a locked book's SEF file, which KeyManager.encrypt wrote with the given
 * passphrase.
 */
public class DecryptionInputStream extends CipherInputStream {

	public DecryptionInputStream(InputStream in, String passphrase) {
		super(in, createCipher(passphrase));
	}

	/**
	 * The cipher must exist before super runs, so the checked exception surfaces unchecked from
	 * the constructor.
	 */
	private static Cipher createCipher(String passphrase) {
		try {
			return KeyManager.createCipher(Cipher.DECRYPT_MODE, passphrase);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
