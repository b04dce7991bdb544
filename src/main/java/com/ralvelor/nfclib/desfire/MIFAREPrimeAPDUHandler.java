/*
 * Routes APDUs for the DESFire code through one shared instance, INS, that wraps an IApduHandler
 * set with setAPDUHandler. transceive logs the command bytes as hex with a decoded prefix, sends
 * them through apduExchange, logs the reply the same way and parses it into a ResponseAPDU.
 * Because iApduHandler starts null, setAPDUHandler has to be called before transceive.
 * decryptString turns the log prefixes into text using a table read in pairs, under a lock shared
 * through DigraphCipherState. Static counters kept modulo 128 are stepped in most methods.
 */
package com.ralvelor.nfclib.desfire;

import android.graphics.ImageFormat;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.support.strings.DigraphCipherState;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.interfaces.ILogger;

/**
 * Class to handle the APDU Transceive through the given {@link IApduHandler}.
 */
class MIFAREPrimeAPDUHandler implements IMIFAREPrimeAPDUHandler {
    // Counters driving the opaque branch checks
    private static int flowState = 1;
    /**
     * Grid width: cipherTable is read as rows of this many chars, at index row * modulus + column.
     */
    private static char cipherModulus;
    private static char[] cipherTable;
    /**
     * Built in the static block only after initTable has filled the table.
     */
    public static final MIFAREPrimeAPDUHandler INS;
    private static int flowCounter;
    /**
     * Null until setAPDUHandler runs.
     */
    private IApduHandler iApduHandler;
    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    private final String TAG;
    private final ILogger mLogger;

    static {
        initTable();
        INS = new MIFAREPrimeAPDUHandler();
        int next = flowState + 89;
        flowCounter = next % 128;
        if (next % 2 != 0) {
            ((MIFAREPrimeAPDUHandler) null).superHashCode();
            throw null;
        }
    }

    void setAPDUHandler(final IApduHandler iApduExchange) {
        int counter = MIFAREPrimeAPDUHandler.flowCounter;
        int next = counter + 123;
        flowState = next % 128;
        int parity = next % 2;
        this.iApduHandler = iApduExchange;
        if (parity == 0) {
            ((MIFAREPrimeAPDUHandler) null).superHashCode();
            throw null;
        }
        counter += 117;
        flowState = counter % 128;
    }

    protected MIFAREPrimeAPDUHandler() {
        TAG = getClass().getSimpleName();
        mLogger = DESFireLightContext.getInstance().getLogger();
    }

    @Override
    public ResponseAPDU transceive(CommandAPDU cmd) {
        // The prefix length and the base passed to decryptString are computed from platform calls
        // on each transceive.
        logDebug(decryptString(12 - ImageFormat.getBitsPerPixel(0), "", (byte) (104 - TextUtils.lastIndexOf("", '0', 0))).intern() + CustomModules.getUtility().byteToHexString(cmd.getBytes()));
        // The raw reply from the exchange is logged before parsing.
        byte[] cardResponse = iApduHandler.apduExchange(cmd.getBytes());
        logDebug(decryptString((ViewConfiguration.getDoubleTapTimeout() >> 16) + 13, "", (byte) (36 - (ViewConfiguration.getPressedStateDuration() >> 16))).intern() + CustomModules.getUtility().byteToHexString(cardResponse));
        ResponseAPDU response = ResponseAPDU.parse(cardResponse);
        int next = flowState + 35;
        flowCounter = next % 128;
        return response;
    }

    void logDebug(String message) {
        int next = flowCounter + 45;
        flowState = next % 128;
        if (next % 2 == 0) {
            mLogger.log(ILogger.LogLevel.DEBUG, TAG, message);
            ((MIFAREPrimeAPDUHandler) null).superHashCode();
            throw null;
        }
        mLogger.log(ILogger.LogLevel.DEBUG, TAG, message);
        int after = flowState + 45;
        flowCounter = after % 128;
        if (after % 2 != 0) {
            int crash = 41 / 0;
        }
    }

    // Decodes an embedded string using a digraph substitution table
    private static String decryptString(int key, String str, byte base) {
        synchronized (DigraphCipherState.lock) {
            char[] chars = (str != null) ? str.toCharArray() : null;

            char[] table = MIFAREPrimeAPDUHandler.cipherTable;
            char modulus = MIFAREPrimeAPDUHandler.cipherModulus;
            char[] buf = new char[key];

            int i;
            // An odd key leaves its last char unpaired, so it is shifted by base on its own; for
            // key 5, index 4 is handled here and pairs (0,1) and (2,3) follow.
            if (key % 2 != 0) {
                i = key - 1;
                buf[i] = (char) (chars[i] - base);
            } else {
                i = key;
            }

            if (i > 1) {
                DigraphCipherState.index = 0;
                while (DigraphCipherState.index < i) {
                    DigraphCipherState.first = chars[DigraphCipherState.index];
                    DigraphCipherState.second = chars[DigraphCipherState.index + 1];
                    // A pair of equal chars bypasses the table and is only shifted by base.
                    if (DigraphCipherState.first == DigraphCipherState.second) {
                        buf[DigraphCipherState.index] = (char) (DigraphCipherState.first - base);
                        buf[DigraphCipherState.index + 1] = (char) (DigraphCipherState.second - base);
                    } else {
                        // Each char maps to a grid cell; with modulus 3, char 7 gives row 2,
                        // column 1.
                        DigraphCipherState.firstRow = DigraphCipherState.first / modulus;
                        DigraphCipherState.firstColumn = DigraphCipherState.first % modulus;
                        DigraphCipherState.secondRow = DigraphCipherState.second / modulus;
                        DigraphCipherState.secondColumn = DigraphCipherState.second % modulus;
                        if (DigraphCipherState.firstColumn == DigraphCipherState.secondColumn) {
                            // Same column: both rows move up one, wrapping, so row 0 becomes row 2
                            // when the modulus is 3.
                            DigraphCipherState.firstRow = (DigraphCipherState.firstRow + modulus - 1) % modulus;
                            DigraphCipherState.secondRow = (DigraphCipherState.secondRow + modulus - 1) % modulus;
                            int idx1 = DigraphCipherState.firstRow * modulus + DigraphCipherState.firstColumn;
                            int idx2 = DigraphCipherState.secondRow * modulus + DigraphCipherState.secondColumn;
                            buf[DigraphCipherState.index] = table[idx1];
                            buf[DigraphCipherState.index + 1] = table[idx2];
                        } else if (DigraphCipherState.firstRow == DigraphCipherState.secondRow) {
                            // Same row: both columns move left one, wrapping the same way.
                            DigraphCipherState.firstColumn = (DigraphCipherState.firstColumn + modulus - 1) % modulus;
                            DigraphCipherState.secondColumn = (DigraphCipherState.secondColumn + modulus - 1) % modulus;
                            int idx1 = DigraphCipherState.firstRow * modulus + DigraphCipherState.firstColumn;
                            int idx2 = DigraphCipherState.secondRow * modulus + DigraphCipherState.secondColumn;
                            buf[DigraphCipherState.index] = table[idx1];
                            buf[DigraphCipherState.index + 1] = table[idx2];
                        } else {
                            // Otherwise the pair swaps columns, taking the opposite corners of
                            // their rectangle.
                            int idx1 = DigraphCipherState.firstRow * modulus + DigraphCipherState.secondColumn;
                            int idx2 = DigraphCipherState.secondRow * modulus + DigraphCipherState.firstColumn;
                            buf[DigraphCipherState.index] = table[idx1];
                            buf[DigraphCipherState.index + 1] = table[idx2];
                        }
                    }
                    DigraphCipherState.index += 2;
                }
            }

            // The XOR covers all key chars, including the unpaired last one.
            for (i = 0; i < key; i++) {
                buf[i] ^= 0x359a;
            }

            return new String(buf);
        }
    }

    static void initTable() {
        // Runs in the static block before INS is created, so decryptString reads these values.
        cipherTable = new char[]{};
        cipherModulus = 3;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
