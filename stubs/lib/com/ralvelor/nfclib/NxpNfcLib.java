// Stand-in for the NFC card library's entry point (com.ralvelor.nfclib, outside code that no
// registry serves): only the members the app calls. The library's licence check stays in force:
// registerActivity asks the licence server (LicenseServer, which refuses every key), and while the
// library is unregistered, enableReaderMode and getCardType throw NxpNfcLibException. This
// stand-in has no card protocol layer: past the licence check it only switches Android's reader
// mode; card detection is not written.
package com.ralvelor.nfclib;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.license.LicenseManager;

public class NxpNfcLib {

	private static NxpNfcLib instance = null;

	private final CustomModules customModules = new CustomModules();
	private Activity activity = null;
	private boolean readerModeEnabled = false;

	public static synchronized NxpNfcLib getInstance() {
		if (instance == null) {
			instance = new NxpNfcLib();
		}
		return instance;
	}

	/**
	 * Registers the activity whose reader mode the library drives, once the licence server grants
	 * the keys; throws NxpNfcLibException when it refuses them.
	 */
	public void registerActivity(Activity activity, String licenseKey, String offlineLicenseKey) {
		this.activity = activity;
		LicenseManager.register(activity.getPackageName(), licenseKey, offlineLicenseKey);
	}

	/**
	 * Puts the registered activity's NFC adapter into reader mode; every discovered tag goes to
	 * the callback.
	 */
	public synchronized void enableReaderMode(int presenceCheckDelay, NfcAdapter.ReaderCallback callback, int flags) {
		LicenseManager.requireValidLicense();
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
		if (adapter == null) {
			throw new NxpNfcLibException("This device has no NFC adapter");
		}
		Bundle extras = new Bundle();
		extras.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, presenceCheckDelay);
		adapter.enableReaderMode(activity, callback, flags, extras);
		readerModeEnabled = true;
	}

	/**
	 * Leaves reader mode if enableReaderMode turned it on; otherwise does nothing.
	 */
	public synchronized void disableReaderMode() {
		if (readerModeEnabled) {
			readerModeEnabled = false;
			NfcAdapter.getDefaultAdapter(activity).disableReaderMode(activity);
		}
	}

	public CardType getCardType(Tag tag) {
		LicenseManager.requireValidLicense();
		throw new UnsupportedOperationException("Card detection is not part of this stand-in");
	}

	public CustomModules getCustomModules() {
		return customModules;
	}
}
