/*
 * Builds a CardDetails snapshot for this card type: fixed vendor ID, delivery type and name, the
 * reader's protocol details, total memory from totalMemSize, and a security level label for SL3 or
 * SL0 that decodeBlocks produces. decodeBlocks runs a 16-round Feistel over int pairs, working in
 * the static fields of BlowfishTables under its lock. Each getCardDetails call also rewrites the
 * static counters shared by all instances.
 */
package com.ralvelor.nfclib.plus;

import android.graphics.Color;
import android.view.MotionEvent;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.TotalMemSize;

/**
 * This class represents the IPlusSL3 type of card.
 */
final class PlusSL3Card extends PlusSLCardBase implements IPlusSL3 {

    /**
     * Shared by every instance and thread; each assignment takes a value modulo 128, so with
     * non-negative inputs they stay in 0..127.
     */
    private static int counterA = 1, counterB;
    /**
     * Cloned for each decode; decodeBlocks reads entries 0 through 17, so it needs at least 18
     * entries whenever a block is decoded.
     */
    private static int[] label = {};

	protected PlusSL3Card(CustomModules customModules) {
		super(customModules);
	}

	@Override
	public final CardDetails getCardDetails() {
		CardDetails cardDetails = new CardDetails();
		cardDetails.vendorID = 0x04;
		cardDetails.deliveryType = getDeliveryType();
		cardDetails.cardName = getCardName();
		// When the reader has no protocol details, uid, atqa, sak, transceive length and
		// historical bytes keep their CardDetails defaults.
		ProtocolDetails detail = getReader().getProtocolDetails();
		if (null != detail) {
			int step = counterB + 95;
			counterA = step % 128;
			if (step % 2 == 0) {
				cardDetails.uid = detail.uid;
				cardDetails.atqa = detail.atqa;
				cardDetails.sak = detail.sak;
				cardDetails.maxTranscieveLength = detail.maxTransceiveLength;
				cardDetails.historicalBytes = detail.historicalBytes;
				throw null;
			}
			cardDetails.uid = detail.uid;
			cardDetails.atqa = detail.atqa;
			cardDetails.sak = detail.sak;
			cardDetails.maxTranscieveLength = detail.maxTransceiveLength;
			cardDetails.historicalBytes = detail.historicalBytes;
		}
		// FourK gives 4096 and TwoK gives 2048; any other size leaves totalMemory at its default.
		if (totalMemSize == TotalMemSize.FourK) {
			int step = counterB + 83;
			counterA = step % 128;
			cardDetails.totalMemory = 4096;
		} else if (totalMemSize == TotalMemSize.TwoK) {
			int step = counterB + 95;
			counterA = step % 128;
			cardDetails.totalMemory = 2048;
		}
		// Detected again on every call and stored in the field, so later reads of
		// currentSecurityLevel see this result.
		currentSecurityLevel = detectSecurityLevel();
		if (currentSecurityLevel == SecurityLevel.SL3) {
			int step = counterB + 15;
			counterA = step % 128;
			// The decoded label is interned so equal labels share one String instance.
			cardDetails.securityLevel = (step % 2 == 0
					? decodeBlocks(new int[]{}, 8 >>> MotionEvent.axisFromString(""))
					: decodeBlocks(new int[]{}, MotionEvent.axisFromString("") + 17)).intern();
			// Example: with counterB at 0, step is 15 and counterA becomes 15, so nextStep is 58
			// and counterB becomes 58.
			int nextStep = counterA + 43;
			counterB = nextStep % 128;
			if (nextStep % 2 != 0) {
				int quotient = 5 / 4;
			}
			// SL3 returns here; levels other than SL3 and SL0 leave securityLevel unset.
			return cardDetails;
		}
		if (currentSecurityLevel == SecurityLevel.SL0) {
			cardDetails.securityLevel = decodeBlocks(new int[]{}, 16 - Color.argb(0, 0, 0, 0)).intern();
		}
		return cardDetails;
	}

    /**
     * Turns each pair of ints into four chars, so length must lie between 0 and twice
     * cipherBlocks.length, or the String constructor throws.
     */
    private static String decodeBlocks(int[] cipherBlocks, int length) {
        char[] tmp = new char[4];
        String l_plain = null;
        // index, left and right are static in BlowfishTables, so concurrent decodes would
        // overwrite each other's state without this lock.
        synchronized (com.blowfish.BlowfishTables.lock) {
            char[] u_plain  = new char[cipherBlocks.length << 1];
            int[] p_array   = (int[])PlusSL3Card.label.clone();
            com.blowfish.BlowfishTables.index = 0;
            while (com.blowfish.BlowfishTables.index < cipherBlocks.length) {
                // Each int is split into high and low 16-bit halves; for example, 0x00410042 gives
                // 0x0041 and 0x0042, and (0x41 << 16) + 0x42 restores it.
                tmp[0] = (char) (cipherBlocks[com.blowfish.BlowfishTables.index] >> 16);
                tmp[1] = (char) cipherBlocks[com.blowfish.BlowfishTables.index];
                tmp[2] = (char) (cipherBlocks[com.blowfish.BlowfishTables.index + 1] >> 16);
                tmp[3] = (char) cipherBlocks[com.blowfish.BlowfishTables.index + 1];
                com.blowfish.BlowfishTables.left = (tmp[0] << 16) + tmp[1];
                com.blowfish.BlowfishTables.right = (tmp[2] << 16) + tmp[3];
                com.blowfish.BlowfishTables.cipherBlock(p_array);
                // Each round XORs left with subkey p_array[round], passes it through feistel, XORs
                // the result into right, then swaps the halves.
                for (int round = 0; round < 16; round++) {
                    com.blowfish.BlowfishTables.right = com.blowfish.BlowfishTables.feistel(com.blowfish.BlowfishTables.left ^= p_array[round])
                            ^ com.blowfish.BlowfishTables.right;
                    int t = com.blowfish.BlowfishTables.left;
                    com.blowfish.BlowfishTables.left = com.blowfish.BlowfishTables.right;
                    com.blowfish.BlowfishTables.right = t;
                }
                // Undoes the final round's swap, then XORs the halves with subkeys 16 and 17.
                int tmp_ba = com.blowfish.BlowfishTables.left;
                com.blowfish.BlowfishTables.left = com.blowfish.BlowfishTables.right;
                com.blowfish.BlowfishTables.right = tmp_ba;
                com.blowfish.BlowfishTables.right = tmp_ba ^ p_array[16];
                com.blowfish.BlowfishTables.left ^= p_array[17];
                int leftCopy = com.blowfish.BlowfishTables.left;
                int rightCopy = com.blowfish.BlowfishTables.right;
                tmp[0] = (char) (com.blowfish.BlowfishTables.left >>> 16);
                tmp[1] = (char) com.blowfish.BlowfishTables.left;
                tmp[2] = (char) (com.blowfish.BlowfishTables.right >>> 16);
                tmp[3] = (char) com.blowfish.BlowfishTables.right;
                com.blowfish.BlowfishTables.cipherBlock(p_array);
                // Output offset is index << 1 because each int yields two chars, and index
                // advances by 2 per pair.
                u_plain[com.blowfish.BlowfishTables.index << 1]         = tmp[0];
                u_plain[(com.blowfish.BlowfishTables.index << 1) + 1]   = tmp[1];
                u_plain[(com.blowfish.BlowfishTables.index << 1) + 2]   = tmp[2];
                u_plain[(com.blowfish.BlowfishTables.index << 1) + 3]   = tmp[3];
                com.blowfish.BlowfishTables.index += 2;
            }
            l_plain = new String(u_plain, 0, length);
        }
        return l_plain;
    }

}
