// Stand-in for the NFC library's symmetric cryptogram interface (com.ralvelor.nfclib, outside
// code): defaultimpl/Crypto.java returns one, and no built file calls it.
package com.ralvelor.nfclib.interfaces;

public interface ICryptoGram {
}
