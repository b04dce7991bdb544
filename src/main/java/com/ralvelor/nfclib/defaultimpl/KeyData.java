package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.IKeyData;

import java.security.Key;

/**
 * Data object holding a key.
 */
public class KeyData implements IKeyData {

	private Key key = null;

	/**
	 * Gets the key.
	 *
	 * @return the key
	 * @see com.ralvelor.nfclib.interfaces.IKeyData#getKey()
	 */
	public Key getKey() {
		return key;
	}

	/**
	 * Sets the key.
	 *
	 * @param key
	 *            the new key
	 * @see com.ralvelor.nfclib.interfaces.IKeyData#setKey(java.security.Key)
	 */
	public void setKey(Key key) {
		this.key = key;
	}
}
