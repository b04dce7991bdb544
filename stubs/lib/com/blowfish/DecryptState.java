// Stand-in for the holder class that the NFC library's hidden-string decoder in
// com/ralvelor/nfclib/defaultimpl/NxpLogger.java locks and counts with: only the state fields it
// names, no decoding.
package com.blowfish;

public final class DecryptState {

	public static final Object lock = new Object();
	public static int index;
	public static char nextValue;

	private DecryptState() {
	}
}
