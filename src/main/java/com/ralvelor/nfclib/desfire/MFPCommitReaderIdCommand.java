/*
 * Sends class 0x90, instruction 0xC8 with the reader-id bytes given at construction as command
 * data. It always requires authentication and uses MAC mode in both directions. handleResponse
 * checks the status and keeps the reply, and returnResponse hands the reply back.
 */
package com.ralvelor.nfclib.desfire;

class MFPCommitReaderIdCommand extends AbstractMIFAREPrimeCommand {
	private final byte[] mTMRI;
	private byte[] commitReaderIdResponse;

	MFPCommitReaderIdCommand(byte[] tMRI) {
		// Only the reference is stored, so changes the caller makes to the array before
		// generateAPDU change the bytes that are sent.
		this.mTMRI = tMRI;
	}

	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat apduFormat) {
		MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte)0x90,(byte) 0xC8, (byte)0x00, (byte)0x00);
		return (MIFAREPrimeAPDU) apdu.setCommandData(mTMRI);
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isAuthenticationRequired) {
		return MFPCard.CommunicationMode.MAC;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isAuthenticationRequired) {
		return MFPCard.CommunicationMode.MAC;
	}



	@Override
	public boolean isAuthenticationRequired() {
		return true;
	}

	@Override
	public void handleResponse(ResponseAPDU rapdu) {
		Error.checkForISO7816Error(rapdu.getResponseCode());
		setExecutionOver(true);
		commitReaderIdResponse = rapdu.getResponseData();
	}

	@Override
	public Object returnResponse() {
		return commitReaderIdResponse;
	}
}
