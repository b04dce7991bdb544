/*
 * Writes a byte array at an offset with the ISO 7816 UPDATE BINARY instruction (0xD6), in frames
 * of up to 248 bytes. Each generateAPDU call sends the next frame, advances offset and keeps only
 * the unsent tail in data. The last frame sets isExecutionOver, and handleResponse passes that
 * flag on after the status word is checked. The command runs without authentication in plain mode,
 * and asking for an authenticated mode raises a UsageException.
 */
package com.ralvelor.nfclib.desfire;

import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.strings.cipher.StringDecodeState;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;

import java.util.Arrays;

class MFPUpdateBinaryCommand extends AbstractMIFAREPrimeCommand {
	private static char key2 = '\ub832';
	private static int nextIndex = 1;
	private static int exchangeIndex = 0;
	private static char key0 = '\u5230';
	private static char key1 = '\ubf9e';
	private static char key3 = '\ua911';
	/**
	 * Set only when the final frame is generated, so the caller keeps issuing frames until the
	 * whole array is out.
	 */
	private boolean isExecutionOver;
	/**
	 * Card offset of the next frame; grows by 248 after each full frame.
	 */
	private int offset;
	private byte[] data;
	/**
	 * When present, it picks the file through P1 instead of the high offset bits.
	 */
	private byte[] fileId;

	@Override
	public boolean isAuthenticationRequired() {
		int next = MFPUpdateBinaryCommand.nextIndex;
		int step = next + 17;
		exchangeIndex = step % 128;
		int step2 = next + 57;
		exchangeIndex = step2 % 128;
		return false;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean
	    isAuthenticationRequired) {
		int step = exchangeIndex + 81;
		nextIndex = step % 128;
		if (isAuthenticationRequired) {
			throw new UsageException(decodeString("",
					45 - android.os.Process.getGidForName("")).intern());
		}
		MFPCard.CommunicationMode mode = MFPCard.CommunicationMode.Plain;
		int step2 = nextIndex + 77;
		exchangeIndex = step2 % 128;
		if (step2 % 2 != 0) {
			throw null;
		}
		return mode;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean
	    isAuthenticationRequired) {
		int step = nextIndex + 55;
		exchangeIndex = step % 128;
		if (isAuthenticationRequired) {
			throw new UsageException(decodeString("",
					46 - TextUtils.indexOf("", "")).intern());
		}
		MFPCard.CommunicationMode mode = MFPCard.CommunicationMode.Plain;
		int step2 = exchangeIndex + 3;
		nextIndex = step2 % 128;
		if (step2 % 2 == 0) {
			int crash = 28 / 0;
		}
		return mode;
	}

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {
		int step = exchangeIndex + 123;
		int next = step % 128;
		nextIndex = next;
		if (step % 2 == 0) {
			throw null;
		}
		int offset = this.offset;
		// A negative offset cannot be put into P1/P2, so it is rejected before any frame is built.
		if (offset < 0) {
			throw new UsageException(decodeString("",
					(ViewConfiguration.getKeyRepeatTimeout() >> 16) + 40).intern());
		}
		byte[] data = this.data;
		if (data != null) {
			next += 71;
			int exchange = next % 128;
			exchangeIndex = exchange;
			if (next % 2 != 0) {
				((MFPUpdateBinaryCommand) null).superHashCode();
				throw null;
			}
			// Null or empty data falls through to the UsageException at the end of the method.
			if (data.length > 0) {
				byte p1;
				// Without a file id, P1 takes offset bits 8 to 14 with the top bit cleared, and P2
				// takes the low byte. For example, offset 0x1234 gives P1 0x12 and P2 0x34.
				if (fileId == null) {
					exchange += 95;
					nextIndex = exchange % 128;
					p1 = (byte) ((byte) (offset >> 8) & 0x7f);
				} else {
					// With a file id, P1 has its top bit set and its low five bits taken from
					// element 1 of the reversed id copy. P2 still carries only the low eight bits
					// of the offset.
					p1 = (byte) (CustomModules.getUtility().reverseBytes(fileId.clone())[1] & 0x1f | 0x80);
					int step2 = nextIndex + 11;
					exchangeIndex = step2 % 128;
				}
				byte[] allData = this.data;
				MIFAREPrimeAPDU apdu;
				// One frame carries at most 248 bytes; the rest is sent by the next call
				if (allData.length > 248) {
					// Example: 600 bytes at offset 0 go as 248 bytes at 0, 248 at 248, then 104 at
					// 496, and the last of these sets isExecutionOver.
					this.data = Arrays.copyOfRange(allData, 0, 248);
					apdu = (MIFAREPrimeAPDU) new MIFAREPrimeAPDU((byte) 0, (byte) 0xD6, p1, (byte) this.offset)
							.setCommandData(this.data);
					// data is replaced with a new copy rather than modified, so the frame already
					// built keeps its own 248 bytes.
					this.offset += 248;
					this.data = Arrays.copyOfRange(allData, 248, allData.length);
				} else {
					this.isExecutionOver = true;
					apdu = (MIFAREPrimeAPDU) new MIFAREPrimeAPDU((byte) 0, (byte) 0xD6, p1, (byte) this.offset)
							.setCommandData(this.data);
				}
				int step3 = exchangeIndex + 83;
				nextIndex = step3 % 128;
				if (step3 % 2 == 0) {
					throw null;
				}
				return apdu;
			}
		}
		throw new UsageException(decodeString("",
				(ViewConfiguration.getFadingEdgeLength() >> 16) + 29).intern());
	}

	@Override
	public void handleResponse(ResponseAPDU apdu) {
		int step = nextIndex + 75;
		exchangeIndex = step % 128;
		// The status is checked before the completion flag is handed on.
		Error.checkForISO7816Error(apdu.getResponseCode());
		this.setExecutionOver(this.isExecutionOver);
		int step2 = exchangeIndex + 7;
		nextIndex = step2 % 128;
	}

	@Override
	public Object returnResponse() {
		int step = exchangeIndex + 7;
		nextIndex = step % 128;
		if (step % 2 == 0) {
			throw null;
		}
		return null;
	}

	/**
	 * The array is held as given and then replaced piece by piece as frames go out.
	 */
	MFPUpdateBinaryCommand(byte[] fileId, int offset, byte[] data) {
		this.fileId = fileId;
		this.offset = offset;
		this.data = data;
	}

	// Decrypts an obfuscated string with a TEA-style block cipher
	private static String decodeString(String encoded, int length) {
		// Reads the input two chars at a time and runs 16 rounds on each pair. It returns only the
		// first length chars of the output. The lock serialises use of the shared
		// StringDecodeState.index.
		char[] source = (char[]) (encoded != null ? encoded.toCharArray() : encoded);
		String result;
		synchronized (StringDecodeState.lock) {
			char[] decoded = new char[source.length];
			StringDecodeState.index = 0;
			char[] block = new char[2];
			while (StringDecodeState.index < source.length) {
				block[0] = source[StringDecodeState.index];
				block[1] = source[StringDecodeState.index + 1];
				int sum = 58224;
				for (int round = 0; round < 16; round++) {
					char right = block[1];
					char left = block[0];
					char newRight = (char) (right - (left + sum ^ (left << 4) + key2 ^ (left >>> 5) + key3));
					block[1] = newRight;
					int mix = newRight + sum ^ (newRight << 4) + key0;
					block[0] = (char) (left - ((newRight >>> 5) + key1 ^ mix));
					sum -= 40503;
				}
				decoded[StringDecodeState.index] = block[0];
				decoded[StringDecodeState.index + 1] = block[1];
				StringDecodeState.index += 2;
			}
			result = new String(decoded, 0, length);
		}
		return result;
	}

	private int superHashCode() {
		return super.hashCode();
	}
}
