/*
 * Issues class 0x90, instruction 0x6F with no header or data, and accepts only a reply of 5 or 6
 * bytes, which it stores for returnResponse. Any other length, or null, is logged and raises
 * InvalidResponseLengthException. Authentication is never required, and both mode methods follow
 * their argument: MAC when it is true, Plain when it is false. Log texts come from decryptString,
 * which uses the fixed key under the DecodeState2 lock.
 */
package com.ralvelor.nfclib.desfire;

import android.graphics.PointF;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.blowfish.DecodeState2;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.interfaces.ILogger;

class MFPGetFileIDCommand extends AbstractMIFAREPrimeCommand {

	/**
	 * initKey sets this key, and decryptString mixes it into every char.
	 */
	private static long key;
	private byte[] getFileIDResponse;
	private final ILogger mLogger;
	private static final String TAG;
	// Flow-obfuscation counters: apduState stays odd and stateCounter even, so the parity branches never throw.
	private static int apduState=1;
	private static int stateCounter;
	MFPGetFileIDCommand() {
		mLogger = DESFireLightContext.getInstance().getLogger();
	}
	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat apduFormat) {
		MIFAREPrimeAPDU apdu;
		apdu = new MIFAREPrimeAPDU((byte)0x90, (byte)0x6f, (byte)0, (byte)0);
		int next = stateCounter + 41;
		apduState = next % 128;
		if (next % 2 == 0) {
			throw null;
		}
		return apdu;
	}

	@Override 
	public boolean isAuthenticationRequired() {
		stateCounter=(apduState+43)%128;return false;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isAuthenticationRequired) {
		MFPCard.CommunicationMode comm;
		// Unlike MFPClearRecordFileCommand, this method uses its argument directly.
		if(isAuthenticationRequired){
			stateCounter=(apduState+57)%128;
			comm = MFPCard.CommunicationMode.MAC;
		}
		else{
			comm = MFPCard.CommunicationMode.Plain;
			stateCounter=(apduState+67)%128;
		}
		return comm;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(
			boolean isAuthenticationRequired) {
		int next = apduState + 85;
		stateCounter = next % 128;
		if (next % 2 != 0) {
			((MFPGetFileIDCommand) null).superHashCode();
			throw null;
		}
		MFPCard.CommunicationMode comm;
		if(isAuthenticationRequired){
			comm = MFPCard.CommunicationMode.MAC;
		}
		else{
			comm = MFPCard.CommunicationMode.Plain;
			apduState=(stateCounter+121)%128;
		}
		return comm;
	}

	@Override
	public Object returnResponse() {
		apduState=(stateCounter+121)%128;
		byte[] data = getFileIDResponse;
		int next = apduState + 111;
		stateCounter = next % 128;
		if (next % 2 != 0) {
			int ignored = 54 / 0;
		}
		return data;
	}

	@Override
	public void handleResponse(ResponseAPDU rapdu) {
		Error.checkForISO7816Error(rapdu.getResponseCode());
		byte[] data = rapdu.getResponseData();
		// The hex dump is logged before the length check, so rejected replies are still recorded.
		logDebug(decryptString("", 1-(ViewConfiguration.getMaximumFlingVelocity()>>16)).intern() + CustomModules.getUtility().dumpBytes(data));

		boolean validLength = false;
		if (data != null) {
			// Lengths 5 and 6 pass; a length of 7 leaves validLength false.
			if (data.length == 5) {
				validLength = true;
			} else {
				stateCounter=(apduState+43)%128;
				validLength = data.length == 6;
			}
		}
		if (!validLength) {
			logDebug(decryptString("", 1-TextUtils.indexOf("", "", 0)).intern());
			throw new InvalidResponseLengthException(decryptString("",-TextUtils.lastIndexOf("", '0', 0)).intern());
		}
		// The reply is stored and execution is marked over only after the length check passes.
		getFileIDResponse = data;
		setExecutionOver(true);
		apduState=(stateCounter+83)%128;
	}
	private void logDebug(String msg){
		int next = apduState + 81;
		stateCounter = next % 128;
		int tagLength;
		if(next%2!=0){
			// PointF.length(2,1) is about 2.236, so the comparison gives 1 and tagLength is 0. In
			// the other branch PointF.length(0,0) is 0, so tagLength is 1.
			float length = PointF.length(2.0f, 1.0f);
			tagLength = 1 - (length > 2.0f ? 1 : length == 2.0f ? 0 : -1);
		}
		else{
			float length = PointF.length(0.0f, 0.0f);
			tagLength = (length > 0.0f ? 1 : length == 0.0f ? 0 : -1) + 1;
		}
		mLogger.log(ILogger.LogLevel.DEBUG, decryptString("", tagLength).intern(), msg);
		apduState=(stateCounter+19)%128;
	}

	// Decrypts an embedded string using the shared state in DecodeState2.
	private static String decryptString(String data, int length) {
		// A null data string is passed to initBuffer as a null array.
		char[] chars = data != null ? data.toCharArray() : null;
		String result;
		synchronized (DecodeState2.LOCK) {
			char[] buffer = DecodeState2.initBuffer(key, chars, length);
			DecodeState2.index = 4;
			// Each char from position 4 on is XORed with one of the first four chars, chosen as
			// index % 4, and with (index-4) * key cut to 16 bits. For example, index 5 uses
			// buffer[1] and key's low 16 bits.
			while (DecodeState2.index < buffer.length) {
				DecodeState2.offset = DecodeState2.index - 4;
				buffer[DecodeState2.index] = (char) (buffer[DecodeState2.index] ^ buffer[DecodeState2.index % 4] ^ DecodeState2.offset * key);
				DecodeState2.index++;
			}
			// The first four chars serve only as the mask and are dropped from the result.
			result = new String(buffer, 4, buffer.length - 4);
		}
		return result;
	}

	private int superHashCode() {
		return super.hashCode();
	}

	static void initKey() {
		key=(4380657054512019239L);
	}
	static{
		// The key must be set before TAG is decoded on the next lines.
		initKey();
		String s="";
		// The edge-slop value shifted right by 16 is 0, so is stays 1.
		int is=1;is+=ViewConfiguration.getEdgeSlop()>> 16;
		TAG =decryptString(s,is).intern();
		// stateCounter is 0 here, so apduState starts at 21.
		apduState=(stateCounter+21)%128;
	}
}
