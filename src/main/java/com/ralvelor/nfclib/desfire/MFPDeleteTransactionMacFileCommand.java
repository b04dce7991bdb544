/*
 * Builds class 0x90, instruction 0xDF with the file number as a one-byte header. It requires
 * authentication, sends the command with MAC and reads the reply as Plain. The reply bytes are
 * kept unparsed for returnResponse.
 */
package com.ralvelor.nfclib.desfire;

class MFPDeleteTransactionMacFileCommand extends AbstractMIFAREPrimeCommand {
	private final byte mFileNumber;
	private byte[] deleteTmacResponse;
	MFPDeleteTransactionMacFileCommand(int fileNo) {
		// The number is cut to a byte here, so 258 is stored as 0x02.
		mFileNumber=(byte) fileNo;
		
	}
	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat apduFormat) {
		MIFAREPrimeAPDU apdu;
		apdu = new MIFAREPrimeAPDU((byte)0x90,(byte) 0xDF, (byte)0x00, (byte)0x00);
		byte[] commandHeader = new byte[] { mFileNumber };
		apdu.setCommandHeader(commandHeader);
		return apdu;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isAuthenticationRequired) {
		return MFPCard.CommunicationMode.MAC;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(
			boolean isAuthenticationRequired) {
		// Unlike the command side, the reply is read as Plain.
		return MFPCard.CommunicationMode.Plain;
	}

		@Override
	public boolean isAuthenticationRequired() {
		return true;
	}

	@Override
	public void handleResponse(ResponseAPDU rapdu) {
		Error.checkForISO7816Error(rapdu.getResponseCode());
		deleteTmacResponse = rapdu.getResponseData();
		setExecutionOver(true);		
	}

	@Override
	public Object returnResponse() {
		return deleteTmacResponse;
	}

}
