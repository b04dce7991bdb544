/*
 * Sends class 0x90, instruction 0x51 with no header or data, encrypted in both directions after
 * authentication, and keeps the first seven bytes of the reply as the result.
 */
package com.ralvelor.nfclib.desfire;

import java.util.Arrays;

class MFPGetCardUIDCommand extends AbstractMIFAREPrimeCommand{

	private byte[] getCardUIDData;

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat apduFormat) {
		MIFAREPrimeAPDU apdu;

		apdu = new MIFAREPrimeAPDU((byte)0x90, (byte)0x51, (byte)0, (byte)0);
		return apdu;
	}

	@Override
	public void handleResponse(ResponseAPDU rapdu) {
		Error.checkForISO7816Error(rapdu.getResponseCode());
		byte[] data = rapdu.getResponseData();
		// A 10-byte reply keeps bytes 0 to 6. A null reply or one shorter than 7 bytes leaves the
		// field null, so returnResponse gives null.
		if(data != null && data.length >= 7){
			getCardUIDData = Arrays.copyOfRange(data, 0, 7);
		}
		setExecutionOver(true);
	}

	@Override
	public boolean isAuthenticationRequired() {
		return true;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(
			boolean isAuthenticationRequired) {
		return MFPCard.CommunicationMode.Encrypted;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(
			boolean isAuthenticationRequired) {
		return MFPCard.CommunicationMode.Encrypted;
	}

	@Override
	public Object returnResponse() {
		return getCardUIDData;
	}
}
