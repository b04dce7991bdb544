/*
 * Adapts an Android NfcV connection to IReader. connect, close and transceive delegate to NfcV and
 * wrap IOException in NxpNfcLibException. Timeouts are not supported, so getTimeout and setTimeout
 * always throw, with messages built by decodeString. The protocol details hold response flags,
 * DSFID, UID and maximum transceive length instead of ATQA or SAK.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.NfcV;
import android.text.TextUtils;
import android.widget.ExpandableListView;

import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;
import com.strings.decoding.CharDecodeState;

import java.io.IOException;

public class NfcVReader implements IReader {

    private NfcV nfcV = null;
    private ProtocolDetails protocolDetails = null;

    public NfcVReader(NfcV nfcv) {
        nfcV = nfcv;
    }

    @Override
    public void connect() {
        try {
            nfcV.connect();
        } catch (IOException e) {
            throw new NxpNfcLibException(e.getMessage());
        }
    }

    @Override
    public void close() {
        try {
            nfcV.close();
        } catch (IOException e) {
            throw new NxpNfcLibException(e.getMessage());
        }
    }

    @Override
    public boolean isConnected() {
        return nfcV.isConnected();
    }

    @Override
    public long getTimeout() {
        // Always throws, so callers must not query a timeout for NfcV tags. It throws
        // NxpNfcLibException, while setTimeout throws NotSupportedException.
        throw new NxpNfcLibException(decodeString("", -ExpandableListView.getPackedPositionChild(0L)).intern());
    }

    @Override
    public void setTimeout(long timeout) {
        throw new NotSupportedException(decodeString("", -TextUtils.lastIndexOf("", '0', 0, 0)).intern());
    }

    @Override
    public byte[] transceive(byte[] command) {
        try {
            return nfcV.transceive(command);
        } catch (IOException e) {
            throw new NxpNfcLibException(e.getMessage());
        }
    }

    @Override
    public ProtocolDetails getProtocolDetails() {
        // The details are read once and cached. ATQA and SAK stay unset because NfcV has no such
        // values.
        if (protocolDetails == null) {
            protocolDetails = new ProtocolDetails();
            protocolDetails.maxTransceiveLength = nfcV.getMaxTransceiveLength();
            protocolDetails.nfcVResponseFlags = nfcV.getResponseFlags();
            protocolDetails.historicalBytes = null;
            protocolDetails.dsfid = nfcV.getDsfId();
            protocolDetails.uid = nfcV.getTag().getId();
        }
        return protocolDetails;
    }

    static {
        // key is declared after this block but has no initializer, so the value set here is not
        // overwritten when the class initializes.
        initKey();
    }

    private static long key;

    static void initKey() {
        key = -2703623620459445707L;
    }

    // Decodes an obfuscated string constant; the first four chars are the key block.
    private static String decodeString(String unicode, int seed) {
        char[] chars;
        String result;
        char[] chars2 = unicode != null ? unicode.toCharArray() : null;
        // All loop state lives in the shared CharDecodeState fields, so the whole transform runs
        // under its lock to keep concurrent calls from mixing their state.
        synchronized (CharDecodeState.lock) {
            chars = CharDecodeState.transform(key, chars2, seed);
            CharDecodeState.index = 4;
            while (CharDecodeState.index < chars.length) {
                CharDecodeState.keyIndex = CharDecodeState.index - 4;
                // Each char from position 4 onward is XORed with the char at its position mod 4
                // and with its offset past 4 multiplied by key, then truncated back to a char.
                chars[CharDecodeState.index] = (char) (int) (chars[CharDecodeState.index] ^ chars[CharDecodeState.index % 4] ^ CharDecodeState.keyIndex * key);
                CharDecodeState.index++;
            }
            result = new String(chars, 4, chars.length - 4);
        }
        return result;
    }
}
