// Stand-in for the NFC library's key types (com.ralvelor.nfclib, outside code): the constants
// the app names.
package com.ralvelor.nfclib;

public enum KeyType {
	AES128,
	THREEDES
}
