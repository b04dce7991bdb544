// Stand-in for the NFC library's EcdsaSecp128Cryptogram (com.ralvelor.nfclib, outside code):
// defaultimpl/Crypto.java creates one; no built file calls a member of it.
package com.ralvelor.nfclib.defaultimpl;

import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;

public class EcdsaSecp128Cryptogram implements IAsymmetricCryptoGram {
}
