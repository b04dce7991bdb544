/*
 * Builds the command that reads a file's counters from the tag and holds the tag's reply. The
 * constructor takes the file number, the file's communication mode and two SDM access nibbles from
 * the file settings. Those nibbles decide whether authentication is needed and which communication
 * mode the command and the reply use. The expected order is generateAPDU to build the request,
 * then handleResponse on the reply, then returnResponse to hand back the stored bytes.
 */
package com.ralvelor.nfclib.desfire;

import android.view.ViewConfiguration;

import com.blowfish.DecodeState2;
import com.ralvelor.nfclib.CustomModules;

import java.util.Arrays;

class NTAG424DNATTGetFileCounters extends AbstractMIFAREPrimeCommand {
    // Counters that drive the opaque branch checks in the methods below.
    private static int stateCounter = 1;
    private static int apduState = 0;
    private static long decryptKey = 7560672858752434239L;
    private final int fileNumber;
    private final MFPCard.CommunicationMode mCommunicationMode;
    private final byte sdmReadAccess;
    private final byte sdmCtrAccess;
    private byte[] getFileCounterResponse;

    NTAG424DNATTGetFileCounters(int fileNumber, NTAG424DNATTFileSettings settings) {
        this.fileNumber = fileNumber;
        mCommunicationMode = settings.getCommunicationMode();
        final byte[] sdmAccessRights = settings.getSdmAccessRights();
        // The high nibble of SDM access byte 1 is masked after the shift, so a negative byte still
        // gives 0..15: for example byte 0xE3 shifts to 0xFFFFFFFE, and masking that gives 0x0E.
        sdmReadAccess = (byte) ((sdmAccessRights[1] >> 4) & 0x0F);
        // The low nibble of SDM access byte 0 becomes the counter access right.
        sdmCtrAccess = (byte) (sdmAccessRights[0] & 0x0F);
    }

    @Override
    public MIFAREPrimeAPDU generateAPDU(MFPCard.APDUFormat apduFormat) {
        // The header is class 0x90, instruction 0xF6, with both parameters zero. The single data
        // byte is the file number, so file numbers above 255 lose their upper bits in the cast.
        MIFAREPrimeAPDU apdu = new MIFAREPrimeAPDU((byte) 0x90, (byte) 0xF6, (byte) 0x00, (byte) 0x00);
        apdu.setCommandHeader(new byte[]{(byte) fileNumber});
        int next = stateCounter + 77;
        apduState = next % 128;
        if (next % 2 != 0) {
            int trap = 84 / 0;
        }
        return apdu;
    }

    /**
     * Checks whether authentication is required for the operation.
     */
    @Override
    public boolean isAuthenticationRequired() {
        int next = apduState + 71;
        int counter = next % 128;
        stateCounter = counter;
        // Authentication is needed only when neither SDM right equals 0x0E. If either one equals
        // 0x0E, the method returns false.
        if (this.sdmReadAccess != 0x0E && this.sdmCtrAccess != 0x0E) {
            return true;
        }
        counter += 43;
        apduState = counter % 128;
        if (counter % 2 != 0) {
            int trap = 25 / 0;
        }
        return false;
    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isAuthenticated) {
        int counter = stateCounter;
        int next = counter + 35;
        apduState = next % 128;
        // This uses the same test as isAuthenticationRequired: the file's configured mode when
        // neither right is 0x0E, and Plain otherwise.
        if (this.sdmReadAccess != 0x0E && this.sdmCtrAccess != 0x0E) {
            counter += 81;
            apduState = counter % 128;
            return mCommunicationMode;
        }
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isAuthenticated) {
        int counter = apduState;
        int next = counter + 101;
        stateCounter = next % 128;
        // These nested checks give the same result as the combined test in the two methods above.
        if (this.sdmReadAccess != 0x0E) {
            counter += 7;
            int updated = counter % 128;
            stateCounter = updated;
            if (this.sdmCtrAccess != 0x0E) {
                updated += 21;
                apduState = updated % 128;
                if (updated % 2 != 0) {
                    int trap = 2 / 0;
                }
                return mCommunicationMode;
            }
        }
        return MFPCard.CommunicationMode.Plain;
    }

    @Override
    public Object returnResponse() {
        int counter = apduState;
        stateCounter = (counter + 85) % 128;
        // The result is the up-to-five bytes that handleResponse stored, or null if no reply was
        // stored.
        byte[] response = this.getFileCounterResponse;
        int next = counter + 3;
        stateCounter = next % 128;
        if (next % 2 == 0) {
            ((NTAG424DNATTGetFileCounters) null).superHashCode();
            throw null;
        }
        return response;
    }

    @Override
    public void handleResponse(ResponseAPDU responseAPDU) {
        int responseCode = responseAPDU.getResponseCode();
        // The status word is checked before the data is touched, so no error reply ever reaches
        // the copy below.
        Error.checkForISO7816Error(responseCode);

        byte[] responseData = responseAPDU.getResponseData();
        String msg = decryptString("", (ViewConfiguration.getKeyRepeatTimeout() >> 16) + 1).intern();

        // This writes the message and a hex dump of the response data to standard output.
        System.out.println(msg + CustomModules.getUtility().byteToHexString(responseData));

        if (responseData != null) {
            int next = apduState + 113;
            stateCounter = next % 128;
            // Arrays.copyOfRange pads with zeros, so a 3-byte reply becomes 5 bytes whose last two
            // bytes are 0. Replies longer than 5 bytes are cut to their first 5.
            if (next % 2 == 0 ? responseData.length >= 3 : responseData.length >= 5) {
                this.getFileCounterResponse = Arrays.copyOfRange(responseData, 0, 5);
                int updated = apduState + 17;
                stateCounter = updated % 128;
            }
        }
        // The command is marked finished even when no data was stored.
        setExecutionOver(true);
    }

    private static String decryptString(String encoded, int seed) {
        char[] chars = encoded != null ? encoded.toCharArray() : null;
        String result;
        // DecodeState2 keeps its loop index and position in shared static fields, so the whole
        // pass holds its LOCK. The first four decoded chars only feed the XOR and are left out of
        // the result.
        synchronized (DecodeState2.LOCK) {
            char[] decoded = DecodeState2.decode(decryptKey, chars, seed);
            DecodeState2.index = 4;
            while (DecodeState2.index < decoded.length) {
                DecodeState2.position = DecodeState2.index - 4;
                decoded[DecodeState2.index] = (char) (int) (decoded[DecodeState2.index]
                        ^ decoded[DecodeState2.index % 4] ^ DecodeState2.position * decryptKey);
                DecodeState2.index++;
            }
            result = new String(decoded, 4, decoded.length - 4);
        }
        return result;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
