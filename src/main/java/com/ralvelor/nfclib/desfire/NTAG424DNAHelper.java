/*
 * Reads file data through MIFAREPrimeCommandController, splitting a request into two read commands
 * when it exceeds one frame or asks for length 0. The frame limit depends on whether
 * MFPSecureMessagingManager reports an authenticated session: 239 bytes with authentication, 247
 * without. The two public methods share this splitting logic. They differ only in what they hand
 * MFPReadDataCommand: the file settings, or an explicit communication mode, access-right nibbles
 * and byte count. Chunk results are concatenated in request order.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * {@hide} This class provides some helper methods.
 */
class NTAG424DNAHelper {
    private static final String TAG = "";
    /**
     * These are the per-command limits. For length 0, the two reads request 239 + 16 or 247 + 8
     * bytes, which is 255 bytes either way.
     */
    private final int MAX_READ_LENGTH_WITH_AUTH = 239;
    private final int MAX_READ_LENGTH_WITHOUT_AUTH = 247;

    /**
     * The argument is not stored; every call reaches the card through the static singletons used
     * below.
     */
    NTAG424DNAHelper(final CustomModules customModules) {
    }

    /**
     * Reads data in two chunks when the length exceeds a single frame or is zero.
     */
    public byte[] readDataHelper(final int cmdId, final int len, final int startOffset,
                                 final MFPDESFireFile.FileSettings mFPFileSettings) {
        // Authentication state is read once per call, so both chunks use the same limit.
        boolean authenticated = MFPSecureMessagingManager.getIns().isAuthenticated();
        byte[] readData = null;
        int toBeRead = len;
        int offset = startOffset;
        // Exactly two commands are sent. For len 300, the first reads 239 bytes at startOffset and
        // the second reads 61 bytes at startOffset + 239, for 300 bytes in total.
        if (authenticated && (len > MAX_READ_LENGTH_WITH_AUTH || len == 0)) {
            toBeRead = MAX_READ_LENGTH_WITH_AUTH;
            offset = startOffset;
            for (int i = 0; i < 2; i++) {


                byte[] bResult = (byte[]) MIFAREPrimeCommandController.INS
                        .executeCommand(new MFPReadDataCommand((byte) cmdId, offset,
                                toBeRead, mFPFileSettings));
                readData = CustomModules.getUtility().append(readData, bResult);
                // The first pass sets the second chunk's length and offset here; the second pass
                // computes the same values again, and they are not used after that.
                toBeRead = (len != 0) ? (len - MAX_READ_LENGTH_WITH_AUTH) : 16;
                offset = startOffset + MAX_READ_LENGTH_WITH_AUTH;
            }
            return readData;
        }
        if (!authenticated && (len > MAX_READ_LENGTH_WITHOUT_AUTH || len == 0)) {
            toBeRead = MAX_READ_LENGTH_WITHOUT_AUTH;
            offset = startOffset;
            for (int i = 0; i < 2; i++) {

                byte[] bResult = (byte[]) MIFAREPrimeCommandController.INS
                        .executeCommand(new MFPReadDataCommand((byte) cmdId, offset,
                                toBeRead, mFPFileSettings));
                readData = CustomModules.getUtility().append(readData, bResult);
                toBeRead = (len != 0) ? (len - MAX_READ_LENGTH_WITHOUT_AUTH) : 8;
                offset = startOffset + MAX_READ_LENGTH_WITHOUT_AUTH;
            }
            return readData;
        }

        // A request that fits in one frame goes out as a single command with the caller's offset
        // and length.
        return (byte[]) MIFAREPrimeCommandController.INS
                .executeCommand(new MFPReadDataCommand((byte) cmdId, offset, toBeRead,
                        mFPFileSettings));
    }

    /**
     * Splits requests exactly as readDataHelper does, but builds each command from the explicit
     * communication mode, access-right nibbles and numBytes instead of file settings.
     */
    public byte[] readDataWithCommModeAndAccessRightsHelper(final int cmdId, final int len,
                                                            final int startOffset,
                                                            final MFPCard.CommunicationMode externalCommMode,
                                                            final byte accessRightLSN, final byte accessRightMSN, final int numBytes) {
        boolean authenticated = MFPSecureMessagingManager.getIns().isAuthenticated();
        byte[] readData = null;
        int toBeRead = len;
        int offset = startOffset;
        if (authenticated && (len > MAX_READ_LENGTH_WITH_AUTH || len == 0)) {
            toBeRead = MAX_READ_LENGTH_WITH_AUTH;
            offset = startOffset;
            for (int i = 0; i < 2; i++) {


                byte[] bResult = (byte[]) MIFAREPrimeCommandController.INS
                        .executeCommand(new MFPReadDataCommand((byte) cmdId, offset,
                                toBeRead, externalCommMode, accessRightLSN, accessRightMSN, numBytes));
                readData = CustomModules.getUtility().append(readData, bResult);
                toBeRead = (len != 0) ? (len - MAX_READ_LENGTH_WITH_AUTH) : 16;
                offset = startOffset + MAX_READ_LENGTH_WITH_AUTH;
            }
            return readData;
        }
        // Unauthenticated example: len 250 reads 247 bytes at startOffset, then 3 bytes at
        // startOffset + 247.
        if (!authenticated && (len > MAX_READ_LENGTH_WITHOUT_AUTH || len == 0)) {
            toBeRead = MAX_READ_LENGTH_WITHOUT_AUTH;
            offset = startOffset;
            for (int i = 0; i < 2; i++) {

                byte[] bResult = (byte[]) MIFAREPrimeCommandController.INS
                        .executeCommand(new MFPReadDataCommand((byte) cmdId, offset,
                                toBeRead, externalCommMode, accessRightLSN, accessRightMSN, numBytes));
                readData = CustomModules.getUtility().append(readData, bResult);
                toBeRead = (len != 0) ? (len - MAX_READ_LENGTH_WITHOUT_AUTH) : 8;
                offset = startOffset + MAX_READ_LENGTH_WITHOUT_AUTH;
            }
            return readData;
        }

        return (byte[]) MIFAREPrimeCommandController.INS
                .executeCommand(new MFPReadDataCommand((byte) cmdId, offset, toBeRead,
                        externalCommMode, accessRightLSN, accessRightMSN, numBytes));
    }
}
