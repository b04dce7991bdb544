// Stand-in for the NFC library's APDU transceiver interface (com.ralvelor.nfclib, outside code):
// CustomModules only stores one, and no built file calls it.
package com.ralvelor.nfclib.interfaces;

public interface IApduHandler {
}
