/*
 * Parses raw file setting bytes into NTag413DNAFileSettings. Byte 0 is the file type. Byte 1 holds
 * the SDM flag (0x40) and the communication mode (low nibble). Bytes 2–3 are access rights and
 * bytes 4–6 the file size. When SDM is on and more than seven bytes are present, byte 7 holds SDM
 * options and bytes 8–9 SDM access rights, followed by optional 3-byte offsets. The flags set by
 * the earlier fields decide which offsets are present, and totalBytesToBeTraversed tracks where
 * the next one starts.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

import java.util.Arrays;

/**
 * Helper class for Setting the file settings.
 */

class NTag413DNAFileSettingHelper {
    private final byte[] mSettingData;

    /**
     * Stores the raw file setting data to be parsed.
     */

    NTag413DNAFileSettingHelper(byte[] mSettingData) {
        this.mSettingData = mSettingData;
    }

    /**
     * Parses the raw setting data into file settings, or returns null if the data is too short.
     */

    @SuppressWarnings("checkstyle:EmptyBlock")
    NTag413DNAFileSettings create() {
        // Seven bytes is the minimum because the size field ends at index 6.
        if (mSettingData == null || mSettingData.length < 7) {
            return null;
        }

        int totalBytesToBeTraversed;
        // Only 0x00 maps to StandardData; every other value gives UNKNOWN.
        INTag413DNA.FileType fileType = mSettingData[0] == 0x00 ? INTag413DNA.FileType.StandardData
                : INTag413DNA.FileType.UNKNOWN;

        boolean isSDMEnabled = (byte) (0x40 & mSettingData[1]) == 0x40;
        INTag413DNA.CommunicationMode communicationMode = populateCommunicationMode();
        // Byte 3 supplies the first two nibbles and byte 2 the last two. For example, byte 3 =
        // 0x12 and byte 2 = 0x34 give the arguments 1, 2, 3, 4.
        byte accessRight0 = mSettingData[3];
        byte accessRight1 = mSettingData[2];
        NTag413DNAFileSettings fileSettings = NTag413DNAFileSettings.getInstance(isSDMEnabled,
                (byte) (0x0F & ((accessRight0 & 0xF0) >> 4)),
                (byte) (0x0F & accessRight0), (byte) (0x0F & ((accessRight1 & 0xF0) >> 4)),
                (byte) (0x0F & accessRight1), communicationMode);
        fileSettings.setFileType(fileType);

        byte[] fileFullSize = Arrays.copyOfRange(mSettingData, 4, 7);
        fileSettings.setFileSize(CustomModules.getUtility().bytesToInt(fileFullSize));

        // The cursor starts at 8, just past the SDM option byte at index 7, and moves to 10 after
        // the two SDM access bytes.
        totalBytesToBeTraversed = 8;
        // copyOfRange fills any bytes past the end of the data with zeros, so short SDM sections
        // parse as zero values.
        if (mSettingData.length > 7 && isSDMEnabled) {
            byte sdmOption = mSettingData[7];
            populateSDMOption(sdmOption, fileSettings);

            byte[] sdmAccessRights = Arrays.copyOfRange(mSettingData, 8, 10);
            populateSDMAccessRights(sdmAccessRights, fileSettings);
            totalBytesToBeTraversed = totalBytesToBeTraversed + 2;

            // The UID offset sits at fixed indexes 10–12 and is read only when both VCUID
            // mirroring and PICC data mirroring are set.
            if (fileSettings.isEnableVCUIDMirroring() && fileSettings.isPICCDataMirroringEnable()) {
                byte[] uidOffset = Arrays.copyOfRange(mSettingData, 10, 13);
                populateUIDOffset(uidOffset, fileSettings);
                totalBytesToBeTraversed = totalBytesToBeTraversed + 3;
            }
            // The position of the counter offset depends on the UID step. It is read from 13–15
            // when the UID offset was present, and from 10–12 otherwise.
            if (fileSettings.isEnableReadNfcCounter() && fileSettings.isPICCDataMirroringEnable()) {
                byte[] nfcCounter = Arrays.copyOfRange(mSettingData, totalBytesToBeTraversed, totalBytesToBeTraversed + 3);
                populateNfcCounterOffset(nfcCounter, fileSettings);
                totalBytesToBeTraversed = totalBytesToBeTraversed + 3;
            }
            // The MAC input offset and MAC offset are read only when the SDM file read key is not
            // 0x0F. Without the UID and counter offsets they sit at 10–12 and 13–15.
            if (fileSettings.getEnableSDMFileReadWithKey() != 0x0F) {
                byte[] macInputOffset = Arrays.copyOfRange(mSettingData, totalBytesToBeTraversed, totalBytesToBeTraversed + 3);
                populateMacInputOffset(macInputOffset, fileSettings);
                totalBytesToBeTraversed = totalBytesToBeTraversed + 3;

                // The cursor is not advanced after this because the MAC offset is the last field
                // parsed.
                byte[] macOffset = Arrays.copyOfRange(mSettingData, totalBytesToBeTraversed, totalBytesToBeTraversed + 3);
                populateMacOffset(macOffset, fileSettings);
            }
        }
        return fileSettings;
    }


    /**
     * Returns the Communication mode from the arrays of bytes.
     *
     * @return CommunicationMode
     */
    private INTag413DNA.CommunicationMode populateCommunicationMode() {
        INTag413DNA.CommunicationMode mode;
        // A low nibble of 1 gives MACed and 3 gives FULL. Any other value, such as 2, gives Plain.
        switch (0x0F & mSettingData[1]) {
            case 0x01:
                mode = INTag413DNA.CommunicationMode.MACed;
                break;
            case 0x03:
                mode = INTag413DNA.CommunicationMode.FULL;
                break;
            case 0x00:
            default:
                mode = INTag413DNA.CommunicationMode.Plain;
                break;
        }
        return mode;
    }

    private void populateMacOffset(byte[] macOffset, NTag413DNAFileSettings fileSettings) {
        // The 3-byte value is cast to a byte, so only its low 8 bits survive: 0x000120 becomes
        // 0x20. The other offset setters below do the same.
        fileSettings.setMacOffset((byte) CustomModules.getUtility().bytesToInt(macOffset));
    }

    private void populateMacInputOffset(byte[] macInputOffset, NTag413DNAFileSettings fileSettings) {
        fileSettings.setMacInputOffset((byte) CustomModules.getUtility().bytesToInt(macInputOffset));
    }


    private void populateNfcCounterOffset(byte[] nfcarray, NTag413DNAFileSettings fileSettings) {
        fileSettings.setNfcCtrOffset((byte) CustomModules.getUtility().bytesToInt(nfcarray));
    }

    private void populateUIDOffset(byte[] uidOffsetarray, NTag413DNAFileSettings fileSettings) {
        fileSettings.setUIDOffset((byte) CustomModules.getUtility().bytesToInt(uidOffsetarray));
    }

    private void populateSDMAccessRights(byte[] sdmAccessarray, NTag413DNAFileSettings fileSettings) {
        byte data1 = sdmAccessarray[1];
        // PICC data mirroring is on when the high nibble of byte 1 is 0xE. The low nibble of byte
        // 1 is the file read key, and the low nibble of byte 0 is the counter read key.
        boolean enablePICCDataMirroring = (0xF0 & data1) == 0xE0;
        byte enableSdmFileReadWithKey = (byte) (0x0F & data1);

        byte enableSdmCtrReadWithKeyAccess = (byte) (0x0F & sdmAccessarray[0]);
        fileSettings.enablePICCDataMirroring(enablePICCDataMirroring);
        fileSettings.enableSDMCounterReadWithKey(enableSdmCtrReadWithKeyAccess);
        fileSettings.enableSDMFileReadWithKey(enableSdmFileReadWithKey);
    }

    private void populateSDMOption(byte sdmOption, NTag413DNAFileSettings fileSettings) {
        // Bit 0x80 turns on VCUID mirroring and bit 0x40 turns on the read counter. These flags
        // control which offsets create() reads afterwards.
        fileSettings.enableVCUIDMirroring((0x80 & sdmOption) == 0x80);
        fileSettings.enableReadNfcCounter((0x40 & sdmOption) == 0x40);
    }

}
