/*
 * Builds this exception's message at run time by XOR-decoding a string, then interns it. The key
 * is the long-press timeout shifted right 16 plus 48623, so any timeout below 65536 gives 48623.
 */
package com.ralvelor.nfclib.exceptions;

import android.view.ViewConfiguration;

import com.blowfish.CharDecodeState;

/**
 * Exception raised when NFC Service is stopped.
 */
public class NfcServiceUnavailableException extends NxpNfcLibException {

    private static long xorMask;
	
	/**
	 * Instantiates a new {@link NfcServiceUnavailableException} object.
	 */
	public NfcServiceUnavailableException() {
        super(decryptXorString("", (ViewConfiguration.getLongPressTimeout()
                >> 16) + 48623).intern());
    }
    
    static {
        // Only the low 16 bits of this mask reach each output char, because of the char cast.
        xorMask = -1340552533194675457L;
    }

    private static String decryptXorString(String data, int key) {
        char[] ip = data != null ? data.toCharArray() : (char[]) null;
        String result;
        // CharDecodeState.key and index are shared statics, so decoding holds its lock.
        synchronized (CharDecodeState.lock) {
            CharDecodeState.key = key;
            char[] op = new char[ip.length];
            for (CharDecodeState.index = 0; CharDecodeState.index < ip.length; CharDecodeState.index ++) {
                // XORs each char with index times key and with the mask; running the same step
                // again gives back the input.
                op[CharDecodeState.index] = (char) (ip[CharDecodeState.index] ^ (CharDecodeState.index *
                        CharDecodeState.key) ^ xorMask);
            }
            result = new String(op);
        }
        return result;
    }

}
