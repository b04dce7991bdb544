// Stand-in for the NFC library's static byte utilities (com.ralvelor.nfclib, outside code): the
// one the app calls.
package com.ralvelor.nfclib.utils;

public final class Utilities {

	private Utilities() {
	}

	/**
	 * The low {@code length} bytes (up to 4) of value, least significant first, the order in
	 * which DESFire commands carry numbers (as desfire/DESFireEV3CFile.java appends them).
	 */
	public static byte[] intToBytes(int value, int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length && i < 4; i++) {
			bytes[i] = (byte) (value >>> (8 * i));
		}
		return bytes;
	}
}
