// Stand-in for the NFC library's CmacBase cryptogram (com.ralvelor.nfclib, outside code):
// defaultimpl/Crypto.java creates one with these arguments; no built file calls a member of it.
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.security.Provider;

public class CmacBase implements ICryptoGram {

	public CmacBase(ICrypto.CryptAlgoMode algoMode, IUtility utility) {
		this(algoMode, utility, null);
	}

	public CmacBase(ICrypto.CryptAlgoMode algoMode, IUtility utility, Provider provider) {
	}
}
