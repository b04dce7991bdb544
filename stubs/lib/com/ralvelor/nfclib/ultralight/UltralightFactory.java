// Stand-in for the NFC library's Ultralight factory (com.ralvelor.nfclib, outside code). Like
// ntag/NTagFactory, getInstance refuses while the library has no valid licence. The stand-in has
// no card protocol layer, so there is no Ultralight card object to hand out past that check.
package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.license.LicenseManager;

public class UltralightFactory {

	private static UltralightFactory instance = null;

	protected UltralightFactory() {
	}

	public static synchronized UltralightFactory getInstance() {
		LicenseManager.requireValidLicense();
		if (instance == null) {
			instance = new UltralightFactory();
		}
		return instance;
	}

	public IUltralight getUltralight(CustomModules customModules) {
		throw new UnsupportedOperationException("Ultralight cards are not part of this stand-in");
	}
}
