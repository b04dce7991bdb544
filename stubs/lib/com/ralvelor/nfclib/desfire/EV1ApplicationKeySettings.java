// Stand-in for the NFC library's DESFire EV1 application key settings (com.ralvelor.nfclib,
// outside code): the two settings bytes the app gives (EV2ApplicationKeySettings calls the same
// constructor).
package com.ralvelor.nfclib.desfire;

public class EV1ApplicationKeySettings {

	public EV1ApplicationKeySettings(byte keySetting1, byte keySetting2) {
	}
}
