// Stand-in for the NFC library's DESFire factory (com.ralvelor.nfclib, outside code). Like
// ntag/NTagFactory, getInstance refuses while the library has no valid licence. The stand-in has
// no card protocol layer, so there is no DESFire card object to hand out past that check.
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.license.LicenseManager;

public class DESFireFactory {

	private static DESFireFactory instance = null;

	protected DESFireFactory() {
	}

	public static synchronized DESFireFactory getInstance() {
		LicenseManager.requireValidLicense();
		if (instance == null) {
			instance = new DESFireFactory();
		}
		return instance;
	}

	public IDESFireEV1 getDESFire(CustomModules customModules) {
		throw new UnsupportedOperationException("DESFire cards are not part of this stand-in");
	}
}
