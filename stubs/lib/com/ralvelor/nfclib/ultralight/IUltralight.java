// Stand-in for the NFC library's Ultralight card interface (com.ralvelor.nfclib, outside code):
// the app uses it only as a type.
package com.ralvelor.nfclib.ultralight;

public interface IUltralight {
}
