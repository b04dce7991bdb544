/*
 * Builds and processes the card command with class 0x90 and instruction 0xEB, whose one-byte
 * header is the file number given at construction. A caller asks isAuthenticationRequired and the
 * two mode methods, sends what generateAPDU returns, passes the reply to handleResponse, then
 * reads the raw bytes from returnResponse. Whether authentication is needed depends on the three
 * access bytes. When it is needed, the mode passed to the constructor is used; otherwise the mode
 * is Plain. The static counters apduState and stateCounter are shared by every instance and are
 * rewritten by most methods.
 */
package com.ralvelor.nfclib.desfire;

import android.graphics.Color;
import android.view.View;
import android.view.ViewConfiguration;

import com.blowfish.BlowfishTables;
import com.ralvelor.nfclib.interfaces.ILogger;

class MFPClearRecordFileCommand extends AbstractMIFAREPrimeCommand{
	/**
	 * This is the key array that decryptString clones on each call. initKey assigns it, and the
	 * static block calls initKey before any decryption.
	 */
	private static int[] decodeKey;
	/**
	 * The tag is decoded once when the class loads.
	 */
	private static final String TAG;
	/**
	 * This stays null until handleResponse stores the reply data.
	 */
	private byte[] responseData = null;
	private final int fileNumber;
	private final MFPCard.CommunicationMode commMode;
	/**
	 * Only isAuthenticationRequired reads these access bytes.
	 */
	private final byte readAccess,readWriteAccess,writeAccess;
	private final ILogger mLogger;

	MFPClearRecordFileCommand(int fileNo, MFPCard.CommunicationMode commMode, byte readAccess,
			byte readWriteAccess, byte writeAccess) {
		fileNumber = fileNo;
		this.commMode = commMode;
		this.readAccess = readAccess;
		this.readWriteAccess = readWriteAccess;
		this.writeAccess = writeAccess;
		// The logger is taken from the shared context singleton once, at construction.
		mLogger = DESFireLightContext.getInstance().getLogger();
	}

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat apduFormat) {
		MIFAREPrimeAPDU apdu;
		apdu = new MIFAREPrimeAPDU((byte)0x90, (byte)0xEB, (byte)0, (byte)0);

		byte[] commHdrData = new byte[1];
		// The cast keeps only the low 8 bits, so a file number of 257 is sent as 0x01.
		commHdrData[0] = (byte)fileNumber;
		apdu.setCommandHeader(commHdrData);
		stateCounter = (apduState + 7) % 128;
		return apdu;
	}


	@Override
	public void handleResponse(ResponseAPDU rapdu) {
		// The reply is logged before the status check, so failing replies still appear in the
		// debug log.
		logDebug(decryptString(
				new int[]{},
				32-View.combineMeasuredStates(0, 0)).intern()
				+ rapdu);
		Error.checkForISO7816Error(rapdu.getResponseCode());
		// The data is stored only after checkForISO7816Error has returned.
		responseData = rapdu.getResponseData();
		setExecutionOver(true);
		int next = apduState + 119;
		stateCounter = next % 128;
		if (next % 2 != 0) {
			throw null;
		}
	}

	@Override
	public boolean isAuthenticationRequired() {
		// When apduState is odd (it is 47 after class load), next is even, so the test reads
		// readWriteAccess == 14. state + 121 is then even, so the inner test is readAccess != 14
		// || writeAccess != 14. For example, rw=14, r=0, w=14 returns false, and rw=0 returns
		// true.
		int state = apduState;
		int next = state + 3;
		stateCounter = next % 128;
		if (next % 2 != 0 ? readWriteAccess == 6 : readWriteAccess == 14) {
			state += 121;
			stateCounter = state % 128;
			if ((state % 2 != 0 ? readAccess != 8 : readAccess != 14) || writeAccess != 14) {
				return false;
			}
		}
		return true;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isAuthenticationRequired) {
		MFPCard.CommunicationMode comm = null;
		// The boolean parameter is ignored; the decision is recomputed from the access bytes.
		if(isAuthenticationRequired()){
			int state = apduState;
			stateCounter = (state + 61) % 128;
			comm = commMode;
			stateCounter = (state + 1) % 128;
		}
		else{
			comm = MFPCard.CommunicationMode.Plain;
			int next = apduState + 69;
			stateCounter = next % 128;
			if (next % 2 != 0) {
				((MFPClearRecordFileCommand) null).superHashCode();
				throw null;
			}
		}
		return comm;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isAuthenticationRequired) {
		stateCounter = (apduState + 85) % 128;
		MFPCard.CommunicationMode comm = null;
		// As in the command-side method, the parameter is ignored in favour of
		// isAuthenticationRequired().
		if(isAuthenticationRequired()){
			int next = stateCounter + 57;
			apduState = next % 128;
			comm = commMode;
			if (next % 2 == 0) {
				int ignored = 62 / 0;
			}
		}
		else{
			comm = MFPCard.CommunicationMode.Plain;
		}
		return comm;
	}

	@Override
	public Object returnResponse() {
		stateCounter = (apduState + 97) % 128;
		// The stored array is returned as it is, so the result is null if no response has been
		// handled.
		byte[] data = responseData;
		int next = stateCounter + 107;
		apduState = next % 128;
		if (next % 2 == 0) {
			((MFPClearRecordFileCommand) null).superHashCode();
			throw null;
		}
		return data;
	}
	private void logDebug(String msg){
		int next = stateCounter + 119;
		apduState = next % 128;
		// Both branches use a tag length of 25, because Color.green(0) is 0: 25<<0 and 25-0 both
		// give 25.
		if(next%2==0){
			mLogger.log(ILogger.LogLevel.DEBUG, decryptString(new int[]{}, 25<<Color.green(0)).intern(),msg);
		}else{
		mLogger.log(ILogger.LogLevel.DEBUG,decryptString(new int[]{}, 25-Color.green(0)).intern(),msg);}
	}

	// Decrypts an embedded string using the shared cipher state in BlowfishTables.
	private static String decryptString(int[] data, int length) {
		String result;
		// The lock serialises use of BlowfishTables' static left, right and index fields, which
		// every caller shares.
		synchronized (BlowfishTables.LOCK) {
			char[] block = new char[4];
			char[] out = new char[data.length << 1];
			// decodeKey itself is never passed to updateKeys, so anything done to the array
			// affects only this copy.
			int[] keys = decodeKey.clone();
			BlowfishTables.index = 0;
			// Each pass takes data[index] and data[index+1] as one 64-bit block and writes four
			// chars starting at out[2*index]. For example, four ints become two blocks and eight
			// chars.
			while (BlowfishTables.index < data.length) {
				block[0] = (char) (data[BlowfishTables.index] >> 16);
				block[1] = (char) data[BlowfishTables.index];
				block[2] = (char) (data[BlowfishTables.index + 1] >> 16);
				block[3] = (char) data[BlowfishTables.index + 1];
				BlowfishTables.left = (block[0] << 16) + block[1];
				BlowfishTables.right = (block[2] << 16) + block[3];
				BlowfishTables.updateKeys(keys);
				// The sixteen rounds use keys[0] to keys[15] in order.
				for (int round = 0; round < 16; round++) {
					BlowfishTables.right = BlowfishTables.feistel(BlowfishTables.left ^= keys[round]) ^ BlowfishTables.right;
					int swap = BlowfishTables.left;
					BlowfishTables.left = BlowfishTables.right;
					BlowfishTables.right = swap;
				}
				// This undoes the last round's swap, then applies keys[16] to right and keys[17]
				// to left.
				int swap = BlowfishTables.left;
				BlowfishTables.left = BlowfishTables.right;
				BlowfishTables.right = swap;
				BlowfishTables.right = swap ^ keys[16];
				BlowfishTables.left ^= keys[17];
				block[0] = (char) (BlowfishTables.left >>> 16);
				block[1] = (char) BlowfishTables.left;
				block[2] = (char) (BlowfishTables.right >>> 16);
				block[3] = (char) BlowfishTables.right;
				BlowfishTables.updateKeys(keys);
				out[BlowfishTables.index << 1] = block[0];
				out[(BlowfishTables.index << 1) + 1] = block[1];
				out[(BlowfishTables.index << 1) + 2] = block[2];
				out[(BlowfishTables.index << 1) + 3] = block[3];
				BlowfishTables.index += 2;
			}
			// Only the first length chars of the decoded buffer form the result.
			result = new String(out, 0, length);
		}
		return result;
	}

	private int superHashCode() {
		return super.hashCode();
	}

	// Flow-obfuscation counters: apduState stays odd and stateCounter even, so the parity branches never throw.
	private static int apduState=1;
	private static int stateCounter;
	/**
	 * This must run before decryptString, because decryptString clones decodeKey.
	 */
	static void initKey() {
		decodeKey=new int[]{};
	}

	static {
		// initKey is called first because decryptString on the next lines clones decodeKey.
		initKey();
		// The edge-slop value is small, so shifting it right by 16 gives 0 and isl stays 25.
		int[] s=new int[]{};int isl=25;isl+=ViewConfiguration.getEdgeSlop()>> 16;
		TAG =decryptString(s,isl).intern();
		// stateCounter is still 0 here, so apduState becomes 47.
		apduState=(stateCounter+47)%128;
	}
}
