// Stand-in for the NFC library's licence manager (com.ralvelor.nfclib, outside code): holds
// whether the licence server granted the keys. Nothing but the server's answer sets it.
package com.ralvelor.nfclib.license;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;

public final class LicenseManager {

	private static volatile boolean licenseValid = false;

	private LicenseManager() {
	}

	/**
	 * Asks the licence server about the keys for the package; throws when it refuses them.
	 */
	public static void register(String packageName, String licenseKey, String offlineLicenseKey) {
		licenseValid = LicenseServer.grants(packageName, licenseKey, offlineLicenseKey);
		if (!licenseValid) {
			throw new NxpNfcLibException("Licence refused for " + packageName);
		}
	}

	/**
	 * Throws NxpNfcLibException unless the library is registered with a granted licence.
	 */
	public static void requireValidLicense() {
		if (!licenseValid) {
			throw new NxpNfcLibException("Library is not registered with a valid licence");
		}
	}
}
