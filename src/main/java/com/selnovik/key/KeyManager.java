package com.selnovik.key;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

import sb.Registration;
import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.model.Key;
import sb.model.KeyType;
import sb.model.Level;
import sb.model.LevelType;
import sb.model.User;
import sb.util.Base32;
import sb.util.DateUtil;

/**
 * Reads, writes and stores keys. A key's text (its signature) is the Base32 form of its fields
 * followed by a MAC over them. Also holds the symmetric cipher of locked books' SEF entries.
 */
public class KeyManager {

	public static enum KeyResult {
		ADD_RESULT_NONE, ADD_RESULT_BOOK, ADD_RESULT_REG, ADD_RESULT_ASSOCIATION, ADD_RESULT_FAILED
	}

	/** Passphrase of the cipher that locked books' SEF entries are written with. */
	public static final String XOR_KEY = "sef-content-cipher-1";

	/**
	 * Key of the HMAC over every signature; changing it makes every stored signature fail decode
	 * and read as no key.
	 */
	private static final byte[] SIGN_KEY = "sbk-signature-1".getBytes(StandardCharsets.UTF_8);
	/**
	 * First byte of every signature body; decode returns null for any other value, so a change to
	 * the field layout needs a new number.
	 */
	private static final int FORMAT = 1;
	/**
	 * Signatures carry only the first 10 bytes of the 32-byte HMAC, and decode takes the last 10
	 * decoded bytes as the MAC, so both sides must use this one length.
	 */
	private static final int MAC_LENGTH = 10;
	/**
	 * Written in place of a missing date and read back as null, so a Date at exactly
	 * Long.MIN_VALUE milliseconds cannot be carried.
	 */
	private static final long NO_DATE = Long.MIN_VALUE;
	/**
	 * decodeBase32 accepts only these 32 characters; anything else, padding included, throws.
	 */
	private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

	/** The fields a signature carries. */
	private static class Fields {
		KeyType type;
		Level level;
		String targetCode, userCode, firstName, lastName, email;
		int depth;
		Date startDate, endDate;
	}

	/**
	 * Writes the key as text. Registration and trial keys are not made by the program.
	 */
	public static String generateSignature(Key key) {
		// Any key whose type is registration or trial, or whose level is of the registration type,
		// is refused here.
		if (isRegistration(key.getType(), key.getLevel())) {
			throw new IllegalArgumentException("Registration keys are not made here");
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		User user = key.getUser();
		try {
			// The write order must match decode exactly: format, type, level, target code, depth,
			// start, end, then the four user strings.
			out.writeByte(FORMAT);
			// Enum names are stored and read back with valueOf, so renaming a KeyType or Level
			// constant makes earlier signatures decode to null.
			out.writeUTF(key.getType().name());
			out.writeUTF(key.getLevel().name());
			writeString(out, key.getTargetCode());
			out.writeInt(key.getDepth());
			out.writeLong(key.getStartDate() == null ? NO_DATE : key.getStartDate().getTime());
			out.writeLong(key.getEndDate() == null ? NO_DATE : key.getEndDate().getTime());
			writeString(out, user == null ? null : user.getUserCode());
			writeString(out, user == null ? null : user.getFirstName());
			writeString(out, user == null ? null : user.getLastName());
			writeString(out, user == null ? null : user.getEmail());
			// The MAC covers every byte written so far, the format byte included, and becomes the
			// last MAC_LENGTH bytes.
			out.write(mac(bytes.toByteArray()));
		} catch (IOException e) {
			// Writing to a byte array fails only when writeUTF gets a string over 65535 encoded
			// bytes, which ends up here.
			throw new IllegalStateException(e);
		}
		// Every 5 bytes become 8 characters: for example, a 40-byte body plus the 10-byte MAC
		// gives 50 bytes, or 80 characters.
		return Base32.encode(bytes.toByteArray());
	}

	/**
	 * The key of this text, for the user of this database its user code names (none when it names
	 * no user). Null when the text is not a key, was altered, names a user this database does not
	 * have, or is a registration key sb.Registration refuses.
	 * @throws IllegalArgumentException (message with "Base32") when the text is not Base32
	 */
	public static Key parseKey(String signature) {
		Fields f = decode(signature);
		// Text that does not decode also goes to the two-argument form, which returns null for it;
		// a key naming no user is bound to no user.
		if (f == null || f.userCode == null) {
			return parseKey(signature, null);
		}
		boolean started = DaoManager.startTransaction();
		User user = DaoManager.getUserDao().findByUserCode(f.userCode);
		DaoManager.commitTransaction(started);
		// A user code this database does not have gives null, not a key without a user.
		return user == null ? null : parseKey(signature, user);
	}

	/**
	 * The key of this text for the given user; null as for {@link #parseKey(String)}.
	 */
	public static Key parseKey(String signature, User user) {
		Fields f = decode(signature);
		// Registration-type keys also need sb.Registration to accept the trimmed text.
		if (f == null || (isRegistration(f.type, f.level) && !Registration.validate(signature.trim()))) {
			return null;
		}
		Key key = new Key(f.type, f.level, f.targetCode, user);
		key.setDepth(f.depth);
		key.setStartDate(f.startDate);
		key.setEndDate(f.endDate);
		// Only trimmed: dashes and lower case stay, so two texts that decode alike are still
		// different signatures to storeKey.
		key.setSignature(signature.trim());
		return key;
	}

	/**
	 * These getters check neither the user nor the period. Null when the text does not decode;
	 * non-Base32 text throws IllegalArgumentException.
	 */
	public static String getUserCode(String signature) {
		Fields f = decode(signature);
		return f == null ? null : f.userCode;
	}

	public static String getFirstName(String signature) {
		Fields f = decode(signature);
		return f == null ? null : f.firstName;
	}

	public static String getLastName(String signature) {
		Fields f = decode(signature);
		return f == null ? null : f.lastName;
	}

	public static String getEmail(String signature) {
		Fields f = decode(signature);
		return f == null ? null : f.email;
	}

	/**
	 * True when the key's start and end days include today; a missing date is no limit.
	 */
	public static boolean validExpirePeriod(Key key) {
		// Dates are compared by day, so a key ending today is valid all day, and one starting
		// later today already counts as started.
		Date today = DateUtil.stripTime(new Date());
		return (key.getStartDate() == null || !DateUtil.stripTime(key.getStartDate()).after(today))
				&& (key.getEndDate() == null || !DateUtil.stripTime(key.getEndDate()).before(today));
	}

	/**
	 * Stores a registration key and its user, once sb.Registration accepts the key.
	 */
	public static boolean addRegKey(String signature) {
		// Null text gives false instead of throwing.
		if (signature == null || !Registration.validate(signature.trim())) {
			return false;
		}
		boolean started = DaoManager.startTransaction();
		try {
			UserManager.createUser(signature.trim());
			DaoManager.commitTransaction(started);
			return true;
		} catch (Exception e) {
			// Any failure to create the user is rolled back and reported only as false, with the
			// cause logged at debug level.
			DaoManager.rollbackTransaction();
			Logger.getLogger(KeyManager.class).debug("", e);
			return false;
		}
	}

	/**
	 * Stores an association key. False when its period is over.
	 */
	public static boolean addAssociationKey(String signature) throws KeyException {
		// Blank text and text for a user this database lacks also reach the exception below as not
		// an association key.
		Key key = readKey(signature);
		if (key == null || key.getType() != KeyType.ASSOCIATION) {
			throw new KeyException("Not an association key: " + signature);
		}
		if (!validExpirePeriod(key)) {
			return false;
		}
		storeKey(key);
		return true;
	}

	/**
	 * Stores the keys of a .sbk file (one key text a line) that are for this database and in their
	 * period, and returns them. Lines that are no key are skipped; a file of no keys but such lines
	 * is corrupted.
	 */
	public static List<Key> importSBKFile(File file) throws KeyException {
		List<Key> keys = new LinkedList<Key>();
		KeyException failure = null;
		for (String line : readLines(file)) {
			try {
				Key key = readKey(line);
				// Keys outside their period or for users this database lacks are dropped without
				// error.
				if (key != null && validExpirePeriod(key)) {
					// A store failure is not caught here; keys stored before it stay stored, since
					// each has its own transaction.
					storeKey(key);
					keys.add(key);
				}
			} catch (KeyException e) {
				// Only the last failure is kept, and it is thrown only when nothing was stored, so
				// one good line hides every bad one. An empty file gives an empty list.
				failure = e;
			}
		}
		if (failure != null && keys.isEmpty()) {
			throw failure;
		}
		return keys;
	}

	/**
	 * The keys of the given types in a .sbk file, not stored. Lines that are no key are skipped.
	 */
	public static List<Key> fetchKeysFromSBK(File file, KeyType[] types) {
		List<Key> keys = new LinkedList<Key>();
		try {
			for (String line : readLines(file)) {
				Key key = line.trim().length() == 0 ? null : parseKey(line);
				if (key != null && Arrays.asList(types).contains(key.getType())) {
					keys.add(key);
				}
			}
		} catch (KeyException | IllegalArgumentException e) {
			Logger.getLogger(KeyManager.class).warn("", e);
		}
		return keys;
	}

	/**
	 * Works in place: counter mode keeps the length. Every call restarts the cipher at the same
	 * counter, so a buffer must be decrypted whole from its first byte.
	 */
	public static void encrypt(byte[] bytes) {
		crypt(Cipher.ENCRYPT_MODE, bytes);
	}

	public static void decrypt(byte[] bytes) {
		crypt(Cipher.DECRYPT_MODE, bytes);
	}

	/**
	 * AES in counter mode, so the length stays and a stream can be read from its start.
	 */
	public static Cipher createCipher(int mode, String passphrase) throws GeneralSecurityException {
		// The 32-byte SHA-256 digest gives both values: bytes 0 to 15 are the AES-128 key and
		// bytes 16 to 31 the initial counter, so one passphrase always gives the same pair.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"), new IvParameterSpec(digest, 16, 16));
		return cipher;
	}

	private static void crypt(int mode, byte[] bytes) {
		try {
			createCipher(mode, XOR_KEY).doFinal(bytes, 0, bytes.length, bytes, 0);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The level is read only when the type is neither registration nor trial.
	 */
	private static boolean isRegistration(KeyType type, Level level) {
		return type == KeyType.REGISTRATION || type == KeyType.TRIAL
				|| level.getLevelType() == LevelType.REGISTRATION;
	}

	private static Key readKey(String line) throws KeyException {
		// Blank lines are no key and no error.
		if (line.trim().length() == 0) {
			return null;
		}
		try {
			Key key = parseKey(line);
			// A null key is an error only when the text itself does not decode; a valid key for a
			// missing user, or a refused registration key, is skipped.
			if (key == null && decode(line) == null) {
				throw new KeyException("Corrupted key: " + line);
			}
			return key;
		} catch (IllegalArgumentException e) {
			// Non-Base32 text becomes a KeyException, so callers catch one checked type.
			throw new KeyException(e);
		}
	}

	private static void storeKey(Key key) {
		boolean started = DaoManager.startTransaction();
		try {
			// A signature already stored is not added again, so importing the same file twice
			// keeps one row per key.
			if (DaoManager.getKeyDao().findBySignature(key.getSignature()) == null) {
				DaoManager.getKeyDao().makePersistent(key);
			}
			DaoManager.commitTransaction(started);
		} catch (RuntimeException e) {
			DaoManager.rollbackTransaction();
			throw e;
		}
	}

	private static List<String> readLines(File file) throws KeyException {
		try {
			// Malformed UTF-8 raises MalformedInputException, an IOException, and so a
			// KeyException.
			return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new KeyException(e);
		}
	}

	/**
	 * Null when the text decodes but is not a key of this format or fails its MAC.
	 */
	private static Fields decode(String signature) {
		// Dashes and case are ignored, so a key may be typed in groups and in lower case.
		byte[] bytes = decodeBase32(signature.trim().replace("-", "").toUpperCase());
		// Ten bytes or fewer cannot hold both a MAC and a body.
		if (bytes.length <= MAC_LENGTH) {
			return null;
		}
		byte[] body = Arrays.copyOf(bytes, bytes.length - MAC_LENGTH);
		// isEqual compares the whole MAC; any altered character fails here before any field is
		// read.
		if (!MessageDigest.isEqual(mac(body), Arrays.copyOfRange(bytes, body.length, bytes.length))) {
			return null;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
			if (in.readByte() != FORMAT) {
				return null;
			}
			Fields f = new Fields();
			// valueOf throws IllegalArgumentException for a name this program lacks; it is caught
			// below and gives null.
			f.type = KeyType.valueOf(in.readUTF());
			f.level = Level.valueOf(in.readUTF());
			f.targetCode = readString(in);
			f.depth = in.readInt();
			f.startDate = readDate(in);
			f.endDate = readDate(in);
			f.userCode = readString(in);
			f.firstName = readString(in);
			f.lastName = readString(in);
			f.email = readString(in);
			return f;
		} catch (IOException | IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * The reverse of sb.util.Base32.encode.
	 */
	private static byte[] decodeBase32(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int buffer = 0;
		int bits = 0;
		// Each character adds 5 bits and a byte is written once 8 are held. For example, 8
		// characters are 40 bits and give 5 bytes; 2 characters (10 bits) give 1 byte, and the
		// last 2 bits are dropped.
		for (char c : text.toCharArray()) {
			int value = BASE32.indexOf(c);
			if (value < 0) {
				throw new IllegalArgumentException("Invalid Base32 character '" + c + "'");
			}
			// Old bits are never cleared. They shift out past bit 31, and write(int) keeps only
			// the low 8 bits of its argument, so only the newest bits count.
			buffer = (buffer << 5) | value;
			bits += 5;
			if (bits >= 8) {
				out.write(buffer >> (bits - 8));
				bits -= 8;
			}
		}
		return out.toByteArray();
	}

	private static byte[] mac(byte[] body) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(SIGN_KEY, "HmacSHA256"));
			return Arrays.copyOf(mac.doFinal(body), MAC_LENGTH);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void writeString(DataOutputStream out, String value) throws IOException {
		// A presence flag goes before the text, so null comes back as null; writeUTF alone cannot
		// carry null.
		out.writeBoolean(value != null);
		if (value != null) {
			out.writeUTF(value);
		}
	}

	private static String readString(DataInputStream in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}

	private static Date readDate(DataInputStream in) throws IOException {
		long time = in.readLong();
		return time == NO_DATE ? null : new Date(time);
	}
}
