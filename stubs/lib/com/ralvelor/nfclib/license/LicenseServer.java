// Stand-in for the NFC library maker's licence server (a remote host the library asks): it
// refuses every key, so the library never becomes registered. No key, setting or switch passes it.
package com.ralvelor.nfclib.license;

final class LicenseServer {

	private LicenseServer() {
	}

	static boolean grants(String packageName, String licenseKey, String offlineLicenseKey) {
		return false;
	}
}
