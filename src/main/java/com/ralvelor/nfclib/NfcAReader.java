package com.ralvelor.nfclib;

import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.IOException;

/**
 * Adapts an Android NfcA connection to IReader and turns each IOException into an
 * NxpNfcLibException that carries only its message. All protocol details come from NfcA itself,
 * and historical bytes are left null.
 */
public class NfcAReader implements IReader {

	private NfcA nfcA = null;
	private ProtocolDetails protocolDetails = null;
	
	public NfcAReader (NfcA nfca) {
		nfcA = nfca;
	}

	@Override
	public void connect() {
		try {
			nfcA.connect();
		} catch (IOException e) {
			throw new NxpNfcLibException(e.getMessage());
		}
	}

	@Override
	public void close() {
		try {
			nfcA.close();
		} catch (IOException e) {
			throw new NxpNfcLibException(e.getMessage());
		}
	}

	@Override
	public boolean isConnected() {
		return nfcA.isConnected();
	}

	@Override
	public long getTimeout() {
		return nfcA.getTimeout();
	}

	@Override
	public void setTimeout(long timeout) {
		// The cast to int wraps any timeout above Integer.MAX_VALUE.
		nfcA.setTimeout((int)timeout);
	}

	@Override
	public byte[] transceive(byte[] command) {
		try {
			return nfcA.transceive(command);
		} catch (IOException e) {
			throw new NxpNfcLibException(e.getMessage());
		}
	}

	@Override
	public ProtocolDetails getProtocolDetails() {
		// The details are read once and then cached. ATQA, SAK, UID and maximum transceive length
		// all come from the NfcA object given at construction.
		if (protocolDetails == null) {
			protocolDetails = new ProtocolDetails();
			protocolDetails.atqa = nfcA.getAtqa();
			protocolDetails.maxTransceiveLength = nfcA.getMaxTransceiveLength();
			protocolDetails.historicalBytes = null;
			protocolDetails.uid = nfcA.getTag().getId();
			protocolDetails.sak = nfcA.getSak();
		}
		return protocolDetails;
	}

}
