// Stand-in for the NFC library's utility interface (com.ralvelor.nfclib, outside code):
// CustomModules and defaultimpl/Crypto.java only hand one on, and no built file calls it.
package com.ralvelor.nfclib.interfaces;

public interface IUtility {
}
