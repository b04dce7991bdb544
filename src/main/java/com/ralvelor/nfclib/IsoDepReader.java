/*
 * Adapts an Android IsoDep connection to IReader and wraps IOException from connect, close and
 * transceive in NxpNfcLibException. ATQA and SAK are not read from IsoDep; they are passed in at
 * construction and copied into the protocol details.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.IsoDep;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.IOException;

public class IsoDepReader implements IReader{

	private IsoDep isoDep = null;
	private ProtocolDetails protocolDetails = null;

	private byte[] atqa = null;
	private short sak = -1;
	
	public IsoDepReader(IsoDep isoDep, byte[] atqa, short sak) {
		this.isoDep = isoDep;
		this.atqa = atqa;
		this.sak = sak;
	}
	
	
	@Override
	public void connect() {
		try {
			isoDep.connect();
		} catch (IOException e) {
			// Unlike close and transceive, connect keeps the IOException as the cause and not only
			// its message.
			throw new NxpNfcLibException(e, e.getMessage());
		}
	}

	@Override
	public void close() {
		try {
			isoDep.close();
		} catch (IOException e) {
			throw new NxpNfcLibException(e.getMessage());
		}
	}

	@Override
	public boolean isConnected() {
		return isoDep.isConnected();
	}

	@Override
	public long getTimeout() {
		return isoDep.getTimeout();
	}

	@Override
	public void setTimeout(long timeout) {
		// The long timeout is narrowed to int by a cast, so values above Integer.MAX_VALUE wrap
		// around.
		isoDep.setTimeout((int)timeout);
	}

	@Override
	public byte[] transceive(byte[] command) {
		try {
			return isoDep.transceive(command);
		} catch (IOException e) {
			throw new NxpNfcLibException(e.getMessage());
		}
	}

	@Override
	public ProtocolDetails getProtocolDetails() {
		// The details are built on the first call and cached, so later calls return the same
		// object without reading the tag again.
		if (protocolDetails == null) {
			protocolDetails = new ProtocolDetails();
			protocolDetails.atqa = atqa;
			protocolDetails.historicalBytes = isoDep.getHistoricalBytes();
			protocolDetails.uid = isoDep.getTag().getId();
			protocolDetails.maxTransceiveLength = isoDep.getMaxTransceiveLength();
			protocolDetails.sak = sak;
		}
		return protocolDetails;
	}

}
