/*
 * Sends class 0x90, instruction 0xF5 with the file number as a one-byte header and stores the
 * reply bytes unparsed. Authentication is never required. Both mode methods return MAC when their
 * argument is true and Plain when it is false, so the mode follows what the caller passes rather
 * than isAuthenticationRequired. handleResponse checks the status before keeping the data.
 */
package com.ralvelor.nfclib.desfire;

class MFPGetFileSettings extends AbstractMIFAREPrimeCommand {
	private byte[] responseBytes;
	private final int fileNumber;
	MFPGetFileSettings(int fileNo)
	{
		this.fileNumber = fileNo;
	}
	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat apduFormat) {

		MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte)0x90,
				(byte)0xf5,(byte)0x00,(byte)0x00);
		byte[] commHdr = new byte[1];
		// Only the low 8 bits of the file number are sent, so 300 becomes 0x2C.
		commHdr[0] = (byte)fileNumber;
		apdu.setCommandHeader(commHdr);
		return apdu;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(
			boolean isAuthenticationRequired) {
		MFPCard.CommunicationMode commMode;
		if(isAuthenticationRequired){
			commMode = MFPCard.CommunicationMode.MAC;
		}
		else{
			commMode = MFPCard.CommunicationMode.Plain;
		}
		return commMode;
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(
			boolean isAuthenticationRequired) {
		MFPCard.CommunicationMode commMode;
		if(isAuthenticationRequired){
			commMode = MFPCard.CommunicationMode.MAC;
		}
		else{
			commMode = MFPCard.CommunicationMode.Plain;
		}
		return commMode;
	}

	@Override
	public Object returnResponse() {
		return responseBytes;
	}

	@Override
	public void handleResponse(ResponseAPDU rapdu) {
		Error.checkForISO7816Error(rapdu.getResponseCode());
		// Until a reply has been handled, returnResponse gives null.
		responseBytes = rapdu.getResponseData();
		setExecutionOver(true);


	}
	@Override
	public boolean isAuthenticationRequired() {
		return false;
	}

}
