/*
 * Flags a card whose 16-byte block response matches a stored byte blob after masking. A static
 * initializer first sets the XOR keys, then decodes the card names into keyNames and fills masks
 * in order. detectCloneCard tries each mask in that order, and lookupName scans the map by array
 * content for the masked bytes. decryptString shares static state in DecryptState, so it
 * serializes on that class's lock. checkNxpCard is a separate test on a buffer's first byte.
 */
package com.ralvelor.nfclib.clonedetection;

import com.blowfish.DecryptState;
import com.ralvelor.nfclib.exceptions.CloneDetectedException;
import com.ralvelor.nfclib.utils.NxpLogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * @internal
 * \addtogroup clone detection
 * @{
 */
public class ClassicCloneDetection {
	/** Keys mixed into every decoded character */
	private static long xorKeyLong;
	private static int xorKeyInt;
	private static char xorKeyChar;

	/**
	 * masked card data mapped to a card name
	 */
	private static final byte[] keyBlob1 = new byte[] {};
	private static final byte[] keyBlob2 = new byte[] {};
	private static final byte[] keyBlob3 = new byte[] {};
	private static final byte[] keyBlob4 = new byte[] {};
	private static final byte[] keyBlob5 = new byte[] {};
	private static final byte[] keyBlob6 = new byte[] {};
	private static final byte[] keyBlob7 = new byte[] {};
	private static final byte[] keyBlob8 = new byte[] {};
	private static final byte[] keyBlob9 = new byte[] {};
	private static final byte[] keyBlob10 = new byte[] {};
	private static final byte[] keyBlob11 = new byte[] {};
	private static final byte[] keyBlob12 = new byte[] {};
	private static final byte[] keyBlob13 = new byte[] {};
	private static final byte[] keyBlob14 = new byte[] {};
	private static final byte[] keyBlob15 = new byte[] {};
	private static final byte[] keyBlob16 = new byte[] {};
	private static final byte[] keyBlob17 = new byte[] {};
	private static final byte[] keyBlob18 = new byte[] {};
	private static final byte[] keyBlob19 = new byte[] {};
	private static final byte[] keyBlob20 = new byte[] {};
	private static final byte[] keyBlob21 = new byte[] {};
	private static final byte[] keyBlob22 = new byte[] {};
	private static final byte[] keyBlob23 = new byte[] {};
	private static final byte[] keyBlob24 = new byte[] {};
	/**
	 * masks applied to the card data before lookup
	 */
	private static final byte[] mask1 = new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) -1,
			(byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1 };
	private static final byte[] mask2 = new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) -1,
			(byte) -1, (byte) -1, (byte) -1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) -1 };
	private static final byte[] mask3 = new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) -1,
			(byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) 0, (byte) 0, (byte) 0, (byte) -1, (byte) -1, (byte) -1 };
	private static final byte[] mask4 = new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) -1,
			(byte) 0, (byte) -1, (byte) 0, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1 };
	private static final byte[] mask5 = new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) -1,
			(byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) 0 };

	/**
	 * Keys are arrays, so HashMap hashes and compares them by identity: each blob object is its
	 * own entry even where contents repeat, and lookups must compare contents by hand.
	 */
	private static Map<byte[], String> keyNames = new HashMap<>();
	/**
	 * List order sets the order in which detectCloneCard tries the masks, so the first mask that
	 * yields a match wins.
	 */
	private static ArrayList<byte[]> masks = new ArrayList<>();

	static {

		// Must run before any decryptString call, because the XOR key fields feed into every
		// decoded character.
		initKeys();
		// Decoded once and reused for the last nine blobs.
		String sharedName = decryptString(-1901727186,"","",(char) 0,"").intern();

		keyNames.put(keyBlob1, decryptString(946241780,"","",(char) 12586,"").intern());
		keyNames.put(keyBlob2, decryptString(946241780,"","",(char) 12586,"").intern());
		keyNames.put(keyBlob3, decryptString(946241780,"","",(char) 12586,"").intern());
		keyNames.put(keyBlob4, decryptString(946241780,"","",(char) 12586,"").intern());
		keyNames.put(keyBlob5, decryptString(1103031570,"","",(char) 38424,"").intern());
		keyNames.put(keyBlob6, decryptString(1103031570,"","",(char) 38424,"").intern());
		keyNames.put(keyBlob7, decryptString(-146914787,"","",(char) 0,"").intern());
		keyNames.put(keyBlob8, decryptString(-146914787,"","",(char) 0,"").intern());
		keyNames.put(keyBlob9, decryptString(100255455,"","",(char) 0,"").intern());
		keyNames.put(keyBlob10, decryptString(100255455,"","",(char) 0,"").intern());
		keyNames.put(keyBlob11, decryptString(100255455,"","",(char) 0,"").intern());
		keyNames.put(keyBlob12, decryptString(-1620234107,"","",(char) 9296,"").intern());
		keyNames.put(keyBlob13, decryptString(-1620234107,"","",(char) 9296,"").intern());
		keyNames.put(keyBlob14, decryptString(-1620234107,"","",(char) 9296,"").intern());
		keyNames.put(keyBlob15, decryptString(-1620234107,"","",(char) 9296,"").intern());
		keyNames.put(keyBlob16, sharedName);
		keyNames.put(keyBlob17, sharedName);
		keyNames.put(keyBlob18, sharedName);
		keyNames.put(keyBlob19, sharedName);
		keyNames.put(keyBlob20, sharedName);
		keyNames.put(keyBlob21, sharedName);
		keyNames.put(keyBlob22, sharedName);
		keyNames.put(keyBlob23, sharedName);
		keyNames.put(keyBlob24, sharedName);

		masks.add(mask1);
		masks.add(mask2);
		masks.add(mask3);
		masks.add(mask4);
		masks.add(mask5);
	}

	private static byte[] applyMask(byte[] blockData, byte[] mask) {
		byte[] result;

		// The result is always 16 bytes. A 0 mask byte clears the data byte and a -1 (0xFF) byte
		// keeps it. For example, mask2 keeps only bytes 5 to 8 and byte 15, and every mask here
		// clears bytes 0 to 4.
		result = new byte[16];

		int i=0;
		// Loops over the mask length, so a blockData shorter than the mask throws
		// ArrayIndexOutOfBoundsException, which detectCloneCard catches.
		while ( i < mask.length ) {
			result[i] = (byte) (mask[i] & blockData[i]);
			i++;
		}

		return result;
	}

	private static String lookupName(byte[] key) {

		String name = "";

			// Scans every key with Arrays.equals because get would compare identity and never find
			// a freshly built array. When several blobs are equal, HashMap iteration order decides
			// which name is returned.
			for (byte[] keyBlob : keyNames.keySet()) {

			if (Arrays.equals(key, keyBlob) == false) {
				continue;
			}
			name = keyNames.get(keyBlob);
				break;
		}
		// An empty string means no match; callers test for that rather than for null.
		return name;
	}

	/** Method to detect clone card */
	public static boolean detectCloneCard(byte[] response) throws CloneDetectedException {

		// Any exception, such as from a null or short response, is logged and the method falls
		// through to false.
		try {
			for (byte[] mask : masks) {
				byte[] maskedData = applyMask(response, mask);

				String cardName = lookupName(maskedData);

				// A non-empty name means the masked bytes matched a blob, so the search stops at
				// this mask after logging the name at debug level.
				if (cardName.isEmpty() == false) {
					NxpLogUtils.d(decryptString(1875259411,"","",(char) 59489,"").intern(), cardName);
					return true;
				}
			}
		} catch (Exception e) {
			NxpLogUtils.e(decryptString(1875259411,"","",(char) 59489,"").intern(), e.getMessage(), e);
		}
		return false;
	}

	public static boolean checkNxpCard(byte[] buffer) throws CloneDetectedException {

		boolean isNxpMifareCard = true;

		// Only the first byte is read; an empty buffer throws ArrayIndexOutOfBoundsException,
		// which is not caught here.
		if (buffer[0] != (byte) 0x04) {
			isNxpMifareCard = false;
		}
		// Returns the negation of the flag, so true means the first byte is not 0x04 and false
		// means it is.
		return !isNxpMifareCard;
	}

	/** Decodes an encoded string literal */
	private static String decryptString(int offset, String data, String key, char keyMask, String state) {
		char[] stateChars = (char[]) (state != null ? state.toCharArray() : state);
		char[] keyChars = (char[]) (key != null ? key.toCharArray() : key);
		char[] dataChars = (char[]) (data != null ? data.toCharArray() : data);
		String decoded;
		// DecryptState.index and current are shared static fields, so the whole decode holds the
		// lock to keep concurrent calls from interleaving them.
		synchronized (DecryptState.lock) {
			// Works on copies, because the steps below rewrite key and state slots in place.
			char[] keyCopy = (char[]) keyChars.clone();
			char[] stateCopy = (char[]) stateChars.clone();
			// keyMask alters the first key slot and offset alters the third state slot before any
			// character is produced.
			keyCopy[0] = (char) (keyMask ^ keyCopy[0]);
			stateCopy[2] += (char) offset;
			int length = dataChars.length;
			char[] output = new char[length];
			DecryptState.index = 0;
			while (DecryptState.index < length) {
				// Slots cycle through four positions. For index 1, nextSlot is 3 and lastSlot is
				// 0, so state slot 0 and key slot 0 are rewritten in this step.
				int nextSlot = (DecryptState.index + 2) % 4;
				int lastSlot = (DecryptState.index + 3) % 4;
				// The modulo keeps the value below 65535. It is stored back into the key, so each
				// character depends on all earlier steps.
				DecryptState.current = (char) ((keyCopy[DecryptState.index % 4] * 32718 + stateCopy[nextSlot]) % 65535);
				stateCopy[lastSlot] = (char) ((keyCopy[lastSlot] * 32718 + stateCopy[nextSlot]) / 65535);
				keyCopy[lastSlot] = DecryptState.current;
				int position = DecryptState.index;
				char encodedChar = dataChars[DecryptState.index];
				// Each output char is the encoded char XORed with the fresh key value and the
				// three class-level XOR keys; the output length equals the data length.
				output[position] = (char) (int) (keyCopy[lastSlot] ^ encodedChar ^ xorKeyLong ^ xorKeyInt ^ xorKeyChar);
				DecryptState.index++;
			}
			decoded = new String(output);
		}
		return decoded;
	}

	/**
	 * Package-private, and it assigns fixed values, so calling it again leaves later decodes
	 * unchanged.
	 */
	static void initKeys() {
		xorKeyLong = 0L;
		xorKeyInt = 0;
		xorKeyChar = '\u17d0';
	}

}
/**
 * @}
 */
