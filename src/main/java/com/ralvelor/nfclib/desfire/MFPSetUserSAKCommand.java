/*
 * Sends the two user SAK bytes to the card as one frame and expects no payload back. generateAPDU
 * builds class 0x90, instruction 0x5C, header 0x03, with the two bytes as data. The command
 * requires authentication, sends its data encrypted and reads the reply in plain. handleResponse
 * ends execution after the status word is checked.
 */
package com.ralvelor.nfclib.desfire;

class MFPSetUserSAKCommand extends AbstractMIFAREPrimeCommand {

	private final byte[] mData;
	byte userSAK1 = 0x00;
	byte userSAK2 = 0x00;

	MFPSetUserSAKCommand(byte userSAK1, byte userSAK2) {
		super();
		this.userSAK1 = userSAK1;
		this.userSAK2 = userSAK2;

		// The array is built once here, so later changes to the package-private userSAK fields do
		// not change what is sent.
		this.mData = new byte[]{userSAK1, userSAK2};

	}


	@Override
	public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat apduFormat) {
		MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) 0x90, (byte) 0x5C, (byte) 0, (byte) 0);

		apdu.setCommandHeader(new byte[] { 0x3 });
		apdu.setCommandData(this.mData);
		return apdu;
	}


	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isAuthenticationRequired) {
		return MFPCard.CommunicationMode.Encrypted;
	}


	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isAuthenticationRequired) {
		return MFPCard.CommunicationMode.Plain;
	}


	@Override
	public void handleResponse(ResponseAPDU responseAPDU) {
		Error.checkForISO7816Error(responseAPDU.getResponseCode());
		setExecutionOver(true);

	}


	@Override
	public boolean isAuthenticationRequired() {
		return true;
	}


	@Override
	public Object returnResponse() {
		return null;
	}

}
