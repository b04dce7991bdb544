/*
 * Builds and runs one write-record command: the constructor stores the target file, offset,
 * payload, communication mode and two access bytes, and generateAPDU frames them as class 0x90,
 * instruction 0x8b. The access bytes drive isAuthenticationRequired and both communication-mode
 * getters, where the value 0x0E selects no authentication or Plain. handleResponse checks the ISO
 * 7816 status before marking the command finished, and returnResponse yields no payload. Most
 * methods also step two static counters kept modulo 128, which every instance shares.
 */
package com.ralvelor.nfclib.desfire;

import android.text.TextUtils;

import com.support.strings.TeaCipherState;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

class MFPWriteRecordCommand extends AbstractMIFAREPrimeCommand {
    // Key words for the string decryption rounds
    private static char teaKey1;
    /**
     * Assigned in initKey, which the static block runs before TAG is decoded, so decryptString
     * sees the set key words.
     */
    private static char teaKey3;
    private static char teaKey0;
    private static char teaKey2;
    // Counters driving the opaque branch checks
    private static int flowCounter;
    private static final String TAG;
    /**
     * Each method adds a constant to one counter and stores the sum modulo 128 in the other, so
     * both stay within 0..127.
     */
    private static int flowState;

    /**
     * Cast to a single byte in the header, so only its low 8 bits reach the card.
     */
    private final int fileNumber;
    private final int offset;
    /**
     * Kept by reference, so changes made by the caller before generateAPDU alter the bytes sent.
     */
    private final byte[] dataToWrite;
    private final MFPCard.CommunicationMode communicationMode;
    /**
     * Together with readWriteAccess, 0x0E here means the write needs no authentication and travels
     * in Plain mode.
     */
    private final byte writeAccess;
    private final byte readWriteAccess;
    private final ILogger mLogger;

    static {
        flowState = 1;
        // Must precede the first decryptString call, which reads the key words.
        initKey();
        TAG = decryptString("", 20 - TextUtils.indexOf("", '0', 0, 0)).intern();
        int next = flowCounter + 25;
        flowState = next % 128;
        if (next % 2 == 0) {
            ((MFPWriteRecordCommand) null).superHashCode();
            throw null;
        }
    }

    MFPWriteRecordCommand(int fileNumber, int offset, byte[] dataToWrite, MFPCard.CommunicationMode communicationMode,
                          byte writeAccess, byte readWriteAccess) {
        this.fileNumber = fileNumber;
        this.offset = offset;
        this.dataToWrite = dataToWrite;
        this.communicationMode = communicationMode;
        this.writeAccess = writeAccess;
        this.readWriteAccess = readWriteAccess;
        // The logger is taken from the shared context once, at construction.
        mLogger = DESFireLightContext.getInstance().getLogger();
    }

    @Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat apduFormat) {
        // Class 0x90, instruction 0x8b, with P1 and P2 both zero.
        MIFAREPrimeAPDU primeApdu = new MIFAREPrimeAPDU(
                (byte) 0x90,
                (byte) 0x8b,
                (byte) 0x00,
                (byte) 0x00);

        // Seven header bytes: one for the file number, three for the offset and three for the
        // payload length, joined in that order by append.
        byte[][] params = {{(byte) fileNumber},
                CustomModules.getUtility().intToBytes(offset, 3),
                CustomModules.getUtility().intToBytes(dataToWrite.length, 3)};

        primeApdu.setCommandHeader(CustomModules.getUtility().append(params));
        primeApdu.setCommandData(dataToWrite);
        int next = flowState + 73;
        flowCounter = next % 128;
        if (next % 2 != 0) {
            ((MFPWriteRecordCommand) null).superHashCode();
            throw null;
        }
        return primeApdu;
    }

    @Override
    public void handleResponse(ResponseAPDU responseFrame) {
        int next = flowState + 69;
        flowCounter = next % 128;
        // If the status check throws, setExecutionOver is not reached and the command stays
        // unfinished.
        Error.checkForISO7816Error(responseFrame.getResponseCode());
        setExecutionOver(true);
        int after = flowCounter + 3;
        flowState = after % 128;
    }

    @Override
    public boolean isAuthenticationRequired() {
        int next = flowState + 69;
        int counter = next % 128;
        flowCounter = counter;
        // True only when neither access byte is 0x0E; for example writeAccess 0x00 with
        // readWriteAccess 0x0E gives false.
        if (writeAccess != 0x0E) {
            int step = counter + 7;
            flowState = step % 128;
            if (readWriteAccess != 0x0E) {
                return true;
            }
        }
        counter += 43;
        flowState = counter % 128;
        return false;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isAuthenticationRequired) {
        int counter = MFPWriteRecordCommand.flowCounter;
        int next = counter + 9;
        flowState = next % 128;
        // The counter's parity picks the comparison: starting from flowCounter 0, next is 9, odd,
        // so writeAccess is tested against 0x0E.
        if (next % 2 == 0 ? writeAccess != 61 : writeAccess != 0x0E) {
            counter += 11;
            int state = counter % 128;
            flowState = state;
            // The stored mode is returned only when this test and the one above both pass;
            // otherwise Plain.
            if (readWriteAccess != 0x0E) {
                MFPCard.CommunicationMode mode = this.communicationMode;
                state += 79;
                MFPWriteRecordCommand.flowCounter = state % 128;
                return mode;
            }
        }
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isAuthenticationRequired) {
        int next = flowState + 25;
        flowCounter = next % 128;
        // Mirrors the request rule: the stored mode unless either access byte equals 0x0E.
        if (writeAccess != 0x0E && readWriteAccess != 0x0E) {
            return communicationMode;
        }
        MFPCard.CommunicationMode mode = MFPCard.CommunicationMode.Plain;
        int after = flowState + 3;
        flowCounter = after % 128;
        return mode;
    }

    @Override
    public Object returnResponse() {
        int next = flowCounter + 105;
        flowState = next % 128;
        if (next % 2 == 0) {
            throw null;
        }
        return null;
    }

    private void logDebug(String message) {
        int next = flowState + 77;
        flowCounter = next % 128;
        ILogger logger;
        ILogger.LogLevel level;
        int tagLength;
        if (next % 2 != 0) {
            logger = this.mLogger;
            level = ILogger.LogLevel.DEBUG;
            tagLength = 15 << TextUtils.lastIndexOf("", 'o', 0);
        } else {
            logger = this.mLogger;
            level = ILogger.LogLevel.DEBUG;
            tagLength = 20 - TextUtils.lastIndexOf("", '0', 0);
        }
        // The tag length comes from the counter's parity branch, and the tag is decoded on every
        // call.
        logger.log(level, decryptString("", tagLength).intern(), message);
    }

    // Decodes an embedded string with TEA-style decryption rounds
    private static String decryptString(String str, int key) {
        // TeaCipherState.index is static, so the shared lock keeps concurrent decodes from
        // interleaving.
        synchronized (TeaCipherState.lock) {
            char[] chars = (str != null) ? str.toCharArray() : null;
            char[] buf = new char[chars.length];
            TeaCipherState.index = 0;
            char[] out = new char[2];
            // Works on two chars per pass with 16 rounds each; sum starts at 0xe370 and drops by
            // 0x9e37 per round, and char arithmetic wraps at 16 bits.
            while (TeaCipherState.index < chars.length) {
                out[0] = chars[TeaCipherState.index];
                out[1] = chars[TeaCipherState.index + 1];
                int sum = 0xe370;
                int num = 0x9e37;
                int i = 0;
                while (i < 16) {
                    out[1] -= ((out[0] << 4) + teaKey0) ^ (out[0] + sum) ^ ((out[0] >>> 5) + teaKey1);
                    out[0] -= ((out[1] << 4) + teaKey2) ^ (out[1] + sum) ^ ((out[1] >>> 5) + teaKey3);
                    sum -= num;
                    i++;
                }
                buf[TeaCipherState.index] = out[0];
                buf[TeaCipherState.index + 1] = out[1];
                TeaCipherState.index += 2;
            }

            // Only the first key chars of the decoded buffer form the result.
            return new String(buf, 0, key);
        }
    }

    static void initKey() {
        teaKey0 = '\u5e18';
        teaKey1 = '\ua1d9';
        teaKey3 = '\ud226';
        teaKey2 = '\ub7aa';
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
