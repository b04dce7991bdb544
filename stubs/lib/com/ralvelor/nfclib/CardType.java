// Stand-in for the NFC library's card types (com.ralvelor.nfclib, outside code): the constants
// the app names.
package com.ralvelor.nfclib;

public enum CardType {
	DESFireEV1,
	UltralightEV1_11
}
