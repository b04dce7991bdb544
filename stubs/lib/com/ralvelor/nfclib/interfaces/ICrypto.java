// Stand-in for the NFC library's crypto interface (com.ralvelor.nfclib, outside code): the
// members defaultimpl/Crypto.java overrides.
package com.ralvelor.nfclib.interfaces;

public interface ICrypto {

	/** The cipher mode of a cryptogram; no built file names a mode. */
	enum CryptAlgoMode {
	}

	boolean checkCRC16(byte[] data);

	boolean checkCRC32(byte[] data);

	int crc16(byte[] buffer);

	int crc32(byte[] bytes);

	byte[] generateRandom(int noOfBytes);

	ICryptoGram getAESCrypto(CryptAlgoMode algoMode);

	ICryptoGram getTripleDESCrypto(CryptAlgoMode algoMode);

	IAsymmetricCryptoGram getECDSASecp224CryptoGram();

	IAsymmetricCryptoGram getECDSASecp128CryptoGram();

	IAsymmetricCryptoGram getECDSASecp192CryptoGram();
}
