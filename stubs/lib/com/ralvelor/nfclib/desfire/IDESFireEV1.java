// Stand-in for the NFC library's DESFire EV1 card interface (com.ralvelor.nfclib, outside code):
// the calls NXPDESFireEV1CardProxy makes. Nothing implements it here: the stand-in has no card
// protocol layer (see NxpNfcLib).
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.interfaces.IKeyData;

public interface IDESFireEV1 {

	enum CommunicationType {
		Plain,
		MACed,
		Enciphered
	}

	enum AuthType {
		Native,
		AES
	}

	class CardDetails {
		public byte[] uid;
		public String cardName;
	}

	CardDetails getCardDetails();

	void selectApplication(int aid);

	void authenticate(int keyNo, AuthType authType, KeyType keyType, IKeyData keyData);

	void changeKey(int keyNo, KeyType newKeyType, byte[] oldKey, byte[] newKey, byte newKeyVersion);

	String getAuthStatus();

	void format();

	int[] getApplicationIDs();

	void createApplication(byte[] aid, EV1ApplicationKeySettings keySettings);

	void deleteApplication(int aid);

	void createFile(int fileNo, DESFireFile.FileSettings settings);

	byte[] getFileIDs();

	void deleteFile(int fileNo);

	int getValue(int fileNo, CommunicationType commType);

	void debit(int fileNo, int value, CommunicationType commType);

	void credit(int fileNo, int value, CommunicationType commType);

	void limitedCredit(int fileNo, int value, CommunicationType commType);

	void clearRecordFile(int fileNo, CommunicationType commType);

	byte[] readData(int fileNo, int offset, int length);

	byte[] readRecords(int fileNo, int offsetRecord, int noOfRecords);

	void writeData(int fileNo, int offset, byte[] data, CommunicationType commType);

	void writeRecord(int fileNo, int offsetRecord, byte[] data, CommunicationType commType);

	void commitTransaction();

	void abortTransaction();
}
