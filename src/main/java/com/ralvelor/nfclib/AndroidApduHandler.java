/*
 * Sends APDUs through an IReader. It connects the reader on the first exchange that finds it
 * disconnected.
 */
package com.ralvelor.nfclib;

import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.interfaces.IReader;

public class AndroidApduHandler implements IApduHandler {
    private IReader reader;

    public AndroidApduHandler(IReader reader) {
        this.reader = reader;
    }

    @Override
    public byte[] apduExchange(byte[] capdu) {
        // The timeout is set only right after connecting. If setting it fails, the error is
        // ignored and the exchange runs with whatever timeout the reader already has.
        if (!reader.isConnected()) {
            reader.connect();
            try {
                reader.setTimeout(2000L);
            } catch (Throwable e) {
                // Nothing we can do here.
            }
        }
        return reader.transceive(capdu);
    }

    @Override
    public IReader getReader() {
        return reader;
    }
}
