/*
 * Builds this exception's message at run time by turning an int array into text with a
 * Blowfish-style block routine, then interns the string. decryptString works through the shared
 * static fields of BlowfishTables (index, left, right) and its encryptBlock and feistelF methods.
 * Each pair of ints forms one 64-bit block, which is split into four chars of output.
 */
package com.ralvelor.nfclib.exceptions;

import android.text.TextUtils;

import com.blowfish.BlowfishTables;

/**
 * Exception raised when NFC is off.
 * <p>This exception is thrown on API calls if the NFC adaptor is off during connect/disconnect or other API.
 */
public class NfcServiceOffException extends NxpNfcLibException{
	
    /**
     * Starting subkey array; decryptString clones it on each call, so encryptBlock works on a
     * fresh copy and never on this one.
     */
    private static int[] pArrayInit = {};
	
	/**
	 * Instantiates a new {@link NfcServiceOffException} object.
	 */
	public NfcServiceOffException() {
        super(decryptString(new int[]{}, TextUtils.getOffsetBefore("", 0) + 11).intern());
    }

    private static String decryptString(int[] data, int length) {
        String result;
        // BlowfishTables' index, left and right are shared static fields, so the whole decode
        // holds its lock to keep concurrent callers from mixing state.
        synchronized (BlowfishTables.lock) {
            char[] out = new char[4];
            // Each int yields two chars, so the buffer holds twice data.length chars; the loop
            // reads ints in pairs, one pair per block.
            char[] cdata = new char[(data.length << 1)];
            int[] bfPIn = (int[]) pArrayInit.clone();
            for (BlowfishTables.index = 0; BlowfishTables.index < data.length; BlowfishTables.index += 2) {
                // Splits the two ints into four 16-bit chars and rejoins them as the left and
                // right halves; chars are unsigned, so 0x00010002 becomes 1 and 2, then again
                // 0x00010002.
                out[0] = (char) (data[BlowfishTables.index] >> 16);
                out[1] = (char) data[BlowfishTables.index];
                out[2] = (char) (data[BlowfishTables.index + 1] >> 16);
                out[3] = (char) data[BlowfishTables.index + 1];
                BlowfishTables.left = (out[0] << 16) +  out[1];
                BlowfishTables.right = (out[2] << 16) + out[3];
                
                BlowfishTables.encryptBlock(bfPIn);
                
                // Sixteen Feistel rounds: XOR left with the next subkey, mix feistelF(left) into
                // right, then swap the halves.
                for (int i = 0; i < 16; i++) {
                    BlowfishTables.left ^= bfPIn[i];
                    BlowfishTables.right ^= BlowfishTables.feistelF(BlowfishTables.left);
                    int dummy = BlowfishTables.left;
                    BlowfishTables.left = BlowfishTables.right;
                    BlowfishTables.right = dummy;
                   
                }

                // These three XORs swap left and right, undoing the last round's swap before
                // subkeys 16 and 17 are applied.
                BlowfishTables.left = BlowfishTables.left ^ BlowfishTables.right;
                BlowfishTables.right = BlowfishTables.left ^
                        BlowfishTables.right;
                BlowfishTables.left = BlowfishTables.left ^
                        BlowfishTables.right;
                BlowfishTables.right ^= bfPIn[16];
                BlowfishTables.left ^= bfPIn[17];
                int savedLeft = BlowfishTables.left;
                int savedRight = BlowfishTables.right;
                // Splits the result halves back into chars, which go to cdata at positions 2*index
                // through 2*index+3.
                out[0] = (char) (BlowfishTables.left >>> 16);
                out[1] = (char) BlowfishTables.left;
                out[2] = (char) (BlowfishTables.right >>> 16);
                out[3] = (char) BlowfishTables.right;
                BlowfishTables.encryptBlock(bfPIn);
                cdata[BlowfishTables.index << 1] = out[0];
                cdata[(BlowfishTables.index << 1) + 1] = out[1];
                cdata[(BlowfishTables.index << 1) + 2] = out[2];
                cdata[(BlowfishTables.index << 1) + 3] = out[3];
            }
            // Keeps only the first length chars of the decoded buffer.
            result = new String(cdata, 0, length);
        }
        return result;
    }

}
