package com.selnovik.key;

/**
 * A key text that cannot be read or stored.
 */
public class KeyException extends Exception {

	public KeyException(String message) {
		super(message);
	}

	/**
	 * Wraps the I/O or Base32 error that stopped the key text from being read.
	 */
	public KeyException(Throwable cause) {
		super(cause);
	}
}
