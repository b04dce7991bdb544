/*
 * Reads file data through the command controller and splits long reads by session state. An
 * authenticated session allows 239 bytes per command, an unauthenticated one 247. A length within
 * the limit is sent as one read. A longer length, or a length of zero, is sent as exactly two
 * reads whose results are joined in order. The two methods differ only in the MFPReadDataCommand
 * constructor they use.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

class NTAG424DNATTHelper {
    private static final String TAG = "";

    private final int MAX_READ_LENGTH_WITH_AUTH;
    private final int MAX_READ_LENGTH_WITHOUT_AUTH;

    NTAG424DNATTHelper(CustomModules customModules) {
        MAX_READ_LENGTH_WITH_AUTH = 0xEF; // 239
        MAX_READ_LENGTH_WITHOUT_AUTH = 0xF7; // 247
    }

    public byte[] readDataHelper(int fileNo, int length, int offset, NTAG424DNATTFileSettings fileSetting) {
        byte[] readData = null;
        int firstOperationLen;
        int maxLengthReadAtOnce;
        int readSize;
        boolean authenticated = MFPSecureMessagingManager.getIns().isAuthenticated();

        // A length of zero takes the chunked path, the same as a length over the limit.
        if (authenticated && (length > MAX_READ_LENGTH_WITH_AUTH
                || length == 0)) {
            firstOperationLen = MAX_READ_LENGTH_WITH_AUTH;
        } else if (!authenticated && (length > MAX_READ_LENGTH_WITHOUT_AUTH
                || length == 0)) {
            firstOperationLen = MAX_READ_LENGTH_WITHOUT_AUTH;
        } else
            return (byte[]) MIFAREPrimeCommandController.INS
                   .executeCommand(new MFPReadDataCommand((byte) fileNo, offset, length, fileSetting));

        if (authenticated) {
            maxLengthReadAtOnce = 239;
            readSize = 16;
        } else {
            maxLengthReadAtOnce = 247;
            readSize = 8;
        }
        // Tracing an authenticated read of length 300 at offset 0: the first read is 239 bytes at
        // 0, and the second is 300 - 239 = 61 bytes at 239. With length 0 the second read is 16
        // bytes, or 8 when not authenticated.
        for (int i = 0; i < 2; i++) {
            readData = CustomModules.getUtility().append(new byte[][]{readData, (byte[]) MIFAREPrimeCommandController.INS
                    .executeCommand(new MFPReadDataCommand((byte) fileNo, offset, maxLengthReadAtOnce, fileSetting))});
            if (length == 0) {
                maxLengthReadAtOnce = readSize;
            } else {
                maxLengthReadAtOnce = length - maxLengthReadAtOnce;
            }
            // The offset moves by firstOperationLen, which always equals the size of the first
            // read, so the second read starts right after it.
            offset += firstOperationLen;
        }
        return readData;
    }

    /**
     * This chunks the same way as readDataHelper, but each read receives the communication mode,
     * the two access bytes and the key number directly instead of a file settings object.
     */
    public byte[] readDataWithCommModeAndAccessRightsHelper(int fileNo, int length, int offset, MFPCard.CommunicationMode commMode,
                                                            byte readAccess, byte readWriteAccess,
                                                            int keyNumber) {
        byte[] readData = null;
        int firstOperationLen;
        int maxLengthReadAtOnce;
        int readSize;
        boolean authenticated = MFPSecureMessagingManager.getIns().isAuthenticated();

        if (authenticated && (length > MAX_READ_LENGTH_WITH_AUTH
                || length == 0)) {
            firstOperationLen = MAX_READ_LENGTH_WITH_AUTH;
        } else if (!authenticated && (length > MAX_READ_LENGTH_WITHOUT_AUTH
                || length == 0)) {
            firstOperationLen = MAX_READ_LENGTH_WITHOUT_AUTH;
        } else
            return (byte[]) MIFAREPrimeCommandController.INS
                    .executeCommand(new MFPReadDataCommand((byte) fileNo, offset, length, commMode, readAccess,
                                                           readWriteAccess,
                                                           keyNumber));

        if (authenticated) {
            maxLengthReadAtOnce = 239;
            readSize = 16;
        } else {
            maxLengthReadAtOnce = 247;
            readSize = 8;
        }

        // There are two reads here, as in readDataHelper. The second read takes length minus the
        // first chunk, or the fixed 16 or 8 bytes when length is 0.
        for (int i = 0; i < 2; i++) {
            readData = CustomModules.getUtility().append(new byte[][]{readData, (byte[]) MIFAREPrimeCommandController.INS
                    .executeCommand(new MFPReadDataCommand((byte) fileNo, offset, maxLengthReadAtOnce, commMode,
                            readAccess, readWriteAccess,
                            keyNumber))});
            if (length == 0) {
                maxLengthReadAtOnce = readSize;
            } else {
                maxLengthReadAtOnce = length - maxLengthReadAtOnce;
            }
            offset += firstOperationLen;
        }
        return readData;
    }
}
