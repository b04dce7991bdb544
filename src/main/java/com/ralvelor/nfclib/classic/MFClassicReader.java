/*
 * Adapts an Android MifareClassic handle to the library's IReader interface by passing each call
 * to the wrapped instance and rethrowing its checked IOExceptions as unchecked NxpNfcLibException.
 */
package com.ralvelor.nfclib.classic;

import android.nfc.tech.MifareClassic;

import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.IOException;

public class MFClassicReader implements IReader {

	/**
	 * Set only by the constructor, and every method dereferences it, so a null instance fails on
	 * first use.
	 */
	private MifareClassic mifare = null;

	public MFClassicReader(MifareClassic mifareInstance) {
		mifare = mifareInstance;
	}

	@Override
	public void close() {
		try {
			mifare.close();
		} catch (IOException e) {
			throw new NxpNfcLibException(e.getMessage());
		}
	}

	@Override
	public void connect() {
		try {
			mifare.connect();
        } catch (IOException e) {
            throw new NxpNfcLibException(e, e.getMessage());
        }
    }

	@Override
	public long getTimeout() {
		return mifare.getTimeout();
	}

	@Override
	public void setTimeout(long timeout) {
		// The narrowing cast keeps only the low 32 bits, so a timeout above Integer.MAX_VALUE
		// becomes a different, possibly negative, int.
		mifare.setTimeout((int)timeout);
	}

	@Override
	public boolean isConnected() {
		return mifare.isConnected();
	}

	@Override
	public byte[] transceive(byte[] data) {
		try {
			// Android requires connect() before transceive; otherwise the IOException surfaces as
			// NxpNfcLibException.
			return mifare.transceive(data);
		} catch (IOException e) {
            throw new NxpNfcLibException(e, e.getMessage());
        }
	}

	
	@Override
	public ProtocolDetails getProtocolDetails() {
		ProtocolDetails protocolDetails = new ProtocolDetails();
		protocolDetails.maxTransceiveLength = mifare.getMaxTransceiveLength();
		protocolDetails.historicalBytes = null;//Not available
		// The UID comes from the Tag Android discovered, not from a card exchange.
		protocolDetails.uid = mifare.getTag().getId();
		return protocolDetails;
	}
}
