/*
 * Writes data to a numbered file at an offset with command 0x8D in class 0x90. Each frame carries
 * a seven-byte header of file number, offset and length, followed by that frame's data. Long
 * payloads are split across several generateAPDU calls: 224 bytes per frame while the secure
 * messaging manager reports an authenticated session, 248 otherwise. Each call advances mOffset
 * and keeps only the remainder in mData. The two access bytes decide whether authentication is
 * needed and which communication mode applies. The last frame sets isExecutionOver, which
 * handleResponse passes on once the status word is checked.
 */
package com.ralvelor.nfclib.desfire;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.blowfish.BlowfishTables;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.util.Arrays;

class MFPWriteDataCommand extends AbstractMIFAREPrimeCommand {
	private static int readIndex = 1;
	private static int writeIndex = 0;
	private static int[] cipherKey = {};
	/**
	 * Mode used for command and response when the access bytes do not allow plain access.
	 */
	private final MFPCard.CommunicationMode mCommunicationMode;
	private final int mFileNumber;
	private byte[] mData;
	private int mOffset;
	private boolean isExecutionOver;
	/**
	 * When either access byte is 14, the checks below need no authentication and fall back to
	 * plain mode.
	 */
	private final byte readWriteAccess;
	private final byte writeAccess;

	@Override
	public boolean isAuthenticationRequired() {
		// Authentication is required only when neither access byte equals 14.
		if (this.writeAccess != 14 && this.readWriteAccess != 14) {
			int read = readIndex;
			int step = read + 59;
			writeIndex = step % 128;
			int step2 = read + 45;
			writeIndex = step2 % 128;
			return true;
		}
		return false;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean
	    isAuthenticationRequired) {
		int step = writeIndex + 31;
		readIndex = step % 128;
		if ((step % 2 == 0 ? this.writeAccess != 82 : this.writeAccess != 14) && this.readWriteAccess != 14) {
			return this.mCommunicationMode;
		}
		MFPCard.CommunicationMode mode = MFPCard.CommunicationMode.Plain;
		int step2 = writeIndex + 11;
		readIndex = step2 % 128;
		return mode;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isAuthenticationRequired) {
		if (this.writeAccess != 14) {
			int step = writeIndex + 79;
			readIndex = step % 128;
			if (step % 2 == 0 ? this.readWriteAccess != 107 : this.readWriteAccess != 14) {
				return this.mCommunicationMode;
			}
		}
		MFPCard.CommunicationMode mode = MFPCard.CommunicationMode.Plain;
		int step2 = writeIndex + 67;
		readIndex = step2 % 128;
		if (step2 % 2 == 0) {
			((MFPWriteDataCommand) null).superHashCode();
			throw null;
		}
		return mode;
	}

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat format) {
		byte[] mData = this.mData;
		if (mData == null) {
			throw new UsageException(decodeString(new int[]{},
					KeyEvent.getDeadChar(0, 0) + 23).intern());
		}
		if (mData.length == 0) {
			throw new UsageException(decodeString(new int[]{},
					40 - (ViewConfiguration.getDoubleTapTimeout() >> 16)).intern());
		}
		// Only the low seven bits are kept, and results above 31 are rejected, so usable numbers
		// are 0 to 31.
		int fileNumber = this.mFileNumber & 0x7f;
		if (fileNumber > 31) {
			throw new UsageException(decodeString(new int[]{}, 62 - TextUtils.indexOf("", '0', 0)).intern());
		}
		if (this.mOffset < 0) {
			throw new UsageException(decodeString(new int[]{},
					40 - Color.argb(0, 0, 0, 0)).intern());
		}
		// Session state is read on every call, so a change of session between calls changes the
		// frame size for the rest of the data.
		boolean authenticated = MFPSecureMessagingManager.getIns().isAuthenticated();
		byte[] allData = this.mData;
		// Authenticated frames carry at most 224 bytes, plain ones 248; the rest is sent by the next call
		if (authenticated && allData.length > 224) {
			this.mData = Arrays.copyOfRange(allData, 0, 224);
			// The header is the file number byte, then intToBytes output for the offset and for
			// this frame's length, each asked for 3 bytes.
			MIFAREPrimeAPDU apdu = (MIFAREPrimeAPDU) new MIFAREPrimeAPDU((byte) 0x90, (byte) 0x8D, (byte) 0, (byte) 0)
					.setCommandHeader(CustomModules.getUtility()
					.append(new byte[][]{{(byte) fileNumber}, CustomModules.getUtility().intToBytes(this.mOffset, 3),
					CustomModules.getUtility().intToBytes(this.mData.length, 3)})).setCommandData(this.mData);
			// mData is replaced by a new copy after the frame is built, so the frame keeps its own
			// chunk and the next call continues at the first unsent byte.
			this.mOffset += 224;
			this.mData = Arrays.copyOfRange(allData, 224, allData.length);
			return apdu;
		}
		if (!authenticated) {
			int step = writeIndex + 69;
			readIndex = step % 128;
			// Unauthenticated data of 248 bytes or fewer, like authenticated data of 224 or fewer,
			// falls through to the final frame below.
			if (allData.length > 248) {
				byte[][] headerParts = new byte[3][];
				int mOffset = this.mOffset;
				this.mData = Arrays.copyOfRange(allData, 0, 248);
				MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) 0x90, (byte) 0x8D, (byte) 0, (byte) 0);
				IUtility utility = CustomModules.getUtility();
				headerParts[0] = new byte[]{(byte) fileNumber};
				headerParts[1] = CustomModules.getUtility().intToBytes(mOffset, 3);
				headerParts[2] = CustomModules.getUtility().intToBytes(this.mData.length, 3);
				MIFAREPrimeAPDU chunkApdu = (MIFAREPrimeAPDU) apdu.setCommandHeader(utility.append(headerParts))
						.setCommandData(this.mData);
				this.mOffset += 248;
				this.mData = Arrays.copyOfRange(allData, 248, allData.length);
				int step2 = writeIndex + 101;
				readIndex = step2 % 128;
				if (step2 % 2 == 0) {
					((MFPWriteDataCommand) null).superHashCode();
					throw null;
				}
				return chunkApdu;
			}
		}
		// Whatever remains goes in this frame, so execution ends once its response is handled.
		this.isExecutionOver = true;
		return (MIFAREPrimeAPDU) new MIFAREPrimeAPDU((byte) 0x90, (byte) 0x8D, (byte) 0, (byte) 0)
				.setCommandHeader(CustomModules.getUtility()
				.append(new byte[][]{{(byte) fileNumber}, CustomModules.getUtility().intToBytes(this.mOffset, 3),
				CustomModules.getUtility().intToBytes(this.mData.length, 3)})).setCommandData(this.mData);
	}

	@Override
	public void handleResponse(ResponseAPDU apdu) {
		int step = writeIndex + 51;
		readIndex = step % 128;
		// The status word is checked before the completion flag is handed on.
		Error.checkForISO7816Error(apdu.getResponseCode());
		this.setExecutionOver(this.isExecutionOver);
		int step2 = writeIndex + 17;
		readIndex = step2 % 128;
		if (step2 % 2 == 0) {
			int crash = 89 / 0;
		}
	}

	@Override
	public Object returnResponse() {
		int step = readIndex + 117;
		int write = step % 128;
		writeIndex = write;
		if (step % 2 != 0) {
			int crash = 13 / 0;
		}
		write += 47;
		readIndex = write % 128;
		return null;
	}

	/**
	 * mData is held as given and later replaced as chunks are sent. mOffset is the starting card
	 * offset.
	 */
	MFPWriteDataCommand(int mFileNumber, int mOffset, byte[] mData, MFPCard.CommunicationMode mCommunicationMode,
			byte writeAccess, byte readWriteAccess) {
		super();
		this.mFileNumber = mFileNumber;
		this.mOffset = mOffset;
		this.mData = mData;
		this.mCommunicationMode = mCommunicationMode;
		this.writeAccess = writeAccess;
		this.readWriteAccess = readWriteAccess;
	}

	// Decrypts an obfuscated string with a Blowfish-style block cipher
	private static String decodeString(int[] encoded, int length) {
		String result;
		synchronized (BlowfishTables.lock) {
			char[] block = new char[4];
			char[] decoded = new char[encoded.length << 1];
			int[] key = cipherKey.clone();
			BlowfishTables.index = 0;
			while (BlowfishTables.index < encoded.length) {
				block[0] = (char) (encoded[BlowfishTables.index] >> 16);
				block[1] = (char) encoded[BlowfishTables.index];
				block[2] = (char) (encoded[BlowfishTables.index + 1] >> 16);
				block[3] = (char) encoded[BlowfishTables.index + 1];
				BlowfishTables.left = (block[0] << 16) + block[1];
				BlowfishTables.right = (block[2] << 16) + block[3];
				BlowfishTables.processBlock(key);
				for (int round = 0; round < 16; round++) {
					BlowfishTables.right = BlowfishTables.feistel(BlowfishTables.left ^= key[round]) ^ BlowfishTables.right;
					int swap = BlowfishTables.left;
					BlowfishTables.left = BlowfishTables.right;
					BlowfishTables.right = swap;
				}
				int lastLeft = BlowfishTables.left;
				BlowfishTables.left = BlowfishTables.right;
				BlowfishTables.right = lastLeft;
				BlowfishTables.right = lastLeft ^ key[16];
				BlowfishTables.left ^= key[17];
				int finalLeft = BlowfishTables.left;
				int finalRight = BlowfishTables.right;
				block[0] = (char) (BlowfishTables.left >>> 16);
				block[1] = (char) BlowfishTables.left;
				block[2] = (char) (BlowfishTables.right >>> 16);
				block[3] = (char) BlowfishTables.right;
				BlowfishTables.processBlock(key);
				decoded[BlowfishTables.index << 1] = block[0];
				decoded[(BlowfishTables.index << 1) + 1] = block[1];
				decoded[(BlowfishTables.index << 1) + 2] = block[2];
				decoded[(BlowfishTables.index << 1) + 3] = block[3];
				BlowfishTables.index += 2;
			}
			result = new String(decoded, 0, length);
		}
		return result;
	}

	private int superHashCode() {
		return super.hashCode();
	}
}
