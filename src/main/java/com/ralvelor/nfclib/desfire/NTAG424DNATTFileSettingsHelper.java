/*
 * Converts NTAG424DNATTFileSettings between object form and the file-settings byte layout, in both
 * directions. It follows the same scheme as NTAG424DNAFileSettingsHelper, with one extra option
 * bit, 0x08, and a 3-byte TT status offset. generateFileSettingBitMapForNTAG424DNATT appends the
 * option byte, access rights and enabled fields to a caller-supplied bitmap, and parse reads them
 * back in the same order, so the two methods must change together. Both update two private static
 * counters whose parity picks a few branches, and parse builds its short-response exception
 * message through a private routine that runs under DecodeState2's shared lock.
 */
package com.ralvelor.nfclib.desfire;

import android.view.KeyEvent;

import com.blowfish.DecodeState2;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;

import java.util.Arrays;

public class NTAG424DNATTFileSettingsHelper {
    /**
     * Instances hold no state; both conversions are static.
     */
    public NTAG424DNATTFileSettingsHelper() {
    }

    /**
     * When SDM is enabled, sets bit 0x40 of bitmap byte 0 in place and returns a new array with
     * the option byte, access rights and selected 3-byte fields appended. With SDM disabled, the
     * passed array comes back unchanged, so callers must use the return value. The TT status
     * offset comes after the PICC data offset and before the MAC fields, matching parse. If
     * mFPFileSettings is not an NTAG424DNATTFileSettings, the cast fails.
     */
    public static byte[] generateFileSettingBitMapForNTAG424DNATT(byte[] bFileSettingBitMap,
                                                                  MFPDESFireFile.FileSettings mFPFileSettings) {
        currentSlot = lastSlot + 119;
        currentSlot %= 128;
        // lastSlot is always even, so this currentSlot is odd and execution continues past this
        // test.
        if (currentSlot % 2 == 0) {
            ((NTAG424DNATTFileSettings) mFPFileSettings).isSDMEnabled();
            throw null;
        }


        NTAG424DNATTFileSettings settings = (NTAG424DNATTFileSettings) mFPFileSettings;
        if (settings.isSDMEnabled()) {
            bFileSettingBitMap[0] |= (byte) 0x40;
            byte bFileSettings = 0x00;
            if (settings.isUIDMirroringEnabled()) {
                bFileSettings |= (byte) 0x80;
            }

            if (settings.isSDMReadCounterEnabled()) {
                bFileSettings |= (byte) 0x40;
            }

            if (settings.isSDMReadCounterLimitEnabled()) {
                bFileSettings |= (byte) 0x020;
            }

            if (settings.isSDMEncryptFileDataEnabled()) {
                bFileSettings |= (byte) 0x010;
            }

            // 0x08 marks TT status. With all five options set, the byte is 0x80 | 0x40 | 0x20 |
            // 0x10 | 0x08 | 0x01 = 0xF9.
            if (settings.isTTStatusEnabled()) {
                bFileSettings |= (byte) 0x08;
            }
            bFileSettings = (byte) (bFileSettings | (byte) 0x0001);
            bFileSettingBitMap =
                    CustomModules.getUtility().append(bFileSettingBitMap, new byte[]{bFileSettings});
            bFileSettingBitMap =
                    CustomModules.getUtility().append(bFileSettingBitMap,
                            settings.getSdmAccessRights());
            // This is the high nibble of access-rights byte 1: 0xE enables the UID and read
            // counter offsets, and 0 to 4 enables the PICC data offset.
            byte bSdmRightBytes = (byte) ((settings.getSdmAccessRights()[1] >> 4) & 0x0F);
            if (settings.isUIDMirroringEnabled()) {
                if ((bSdmRightBytes == (byte) 0xE)) {
                    bFileSettingBitMap =
                            CustomModules.getUtility()
                                    .append(bFileSettingBitMap, settings.getUidOffset());
                }
            }

            if (settings.isSDMReadCounterEnabled()) {
                if ((bSdmRightBytes == (byte) 0xE)) {
                    bFileSettingBitMap =
                            CustomModules.getUtility()
                                    .append(bFileSettingBitMap, settings.getSdmReadCounterOffset());
                }
            }

            if (bSdmRightBytes >= (byte) 0 && bSdmRightBytes <= (byte) 4) {
                bFileSettingBitMap =
                        CustomModules.getUtility()
                                .append(bFileSettingBitMap, settings.getPiccDataOffset());
                currentSlot = lastSlot + 85;
                currentSlot %= 128;
            }

            // The TT status offset depends only on its option bit, not on either access-rights
            // nibble.
            if (settings.isTTStatusEnabled()) {
                currentSlot = lastSlot + 95;
                currentSlot %= 128;
                // currentSlot is odd after the update above, so the else branch appends the TT
                // status offset at the end of the bitmap.
                if (currentSlot % 2 == 0) {
                    bFileSettingBitMap =
                            CustomModules.getUtility().append(new byte[][]{settings.getTtStatusOffset(),
                                    bFileSettingBitMap, null});
                } else {
                    bFileSettingBitMap =
                            CustomModules.getUtility()
                                    .append(bFileSettingBitMap, settings.getTtStatusOffset());
                }
            }

            // This is the low nibble of byte 1. Any value other than 0xF appends the MAC input
            // offset, the optional encryption offset and length, and the MAC offset, in that
            // order.
            bSdmRightBytes = (byte) (settings.getSdmAccessRights()[1] & 0x0F);
            if (bSdmRightBytes != (byte) 0xF) {
                bFileSettingBitMap =
                        CustomModules.getUtility()
                                .append(bFileSettingBitMap, settings.getSdmMacInputOffset());
            }

            if ((bSdmRightBytes != (byte) 0xF) && settings.isSDMEncryptFileDataEnabled()) {
                bFileSettingBitMap = CustomModules.getUtility().append(
                        CustomModules.getUtility().append(bFileSettingBitMap, settings.getSdmEncryptionOffset()),
                        settings.getSdmEncryptionLength());
            }

            if (bSdmRightBytes != (byte) 0xF) {
                bFileSettingBitMap =
                        CustomModules.getUtility()
                                .append(bFileSettingBitMap, settings.getSdmMacOffset());
            }

            // The read counter limit stays last, which is where parse reads it.
            if (settings.isSDMReadCounterLimitEnabled()) {
                bFileSettingBitMap = CustomModules.getUtility().append(bFileSettingBitMap,
                        settings.getSdmReadCounterLimit());
            }
        }

        return bFileSettingBitMap;
    }

    /**
     * Reads the same header as NTAG424DNAFileSettingsHelper.parse: file type, communication mode
     * with the 0x40 SDM bit, two rights bytes and a 3-byte size. Returns null for file types other
     * than DATA_FILE. It also decodes the 0x08 option bit and reads the TT status offset right
     * after the PICC data offset. A response of 7 bytes or fewer skips the SDM section.
     */
    public static NTAG424DNATTFileSettings parse(final byte[] data) {
        NTAG424DNATTFileSettings settings = null;

        lastSlot = currentSlot + 19;
        lastSlot %= 128;
        // The fixed header takes 7 bytes, so a shorter response is rejected before any field is
        // read.
        if (data == null || data.length < 7) {
            throw new InvalidResponseLengthException(getSubstring("",
                    KeyEvent.keyCodeFromString("") + 1).intern());
        }
        MFPDESFireFile.FileType fileType = MFPDESFireFile.FileType.get(data[0]);

        if (!(fileType == MFPDESFireFile.FileType.DATA_FILE)) {
            return null;
        }

        int index = 1;

        MFPCard.CommunicationMode communicationMode = MFPCardHelper.getCommunicationModeForFile(data[index++]);
        boolean isSdmEnabled = false;
        // The SDM flag shares data[1] with the communication mode decoded from the whole byte
        // above.
        if (((data[1] & 0x40) == 0x40)) {
            isSdmEnabled = true;
        }
        byte readAndWriteRights = 0;
        byte readWriteAndChangeRights = data[index++];
        readAndWriteRights = data[index++];
        final byte readRight = (byte) ((readAndWriteRights >> 4) & 0x000F);
        final byte writeRight = (byte) (readAndWriteRights & 0x000F);
        final byte readWriteRight = (byte) ((readWriteAndChangeRights >> 4) & 0x000F);
        final byte changeRight = (byte) (readWriteAndChangeRights & 0x000F);

        final byte[] fileSize = Arrays.copyOfRange(data, index, index + 3);
        index += 3;
        int size = CustomModules.getUtility().bytesToInt(fileSize);
        settings =
                new NTAG424DNATTFileSettings(communicationMode, readRight, writeRight, readWriteRight,
                        changeRight);
        settings.setFileSize(size);
        settings.setSDMEnabled(isSdmEnabled);

        if (isSdmEnabled && data.length > 7) {
            // Worked layout: options 0x49 (read counter, TT status) at data[7] and access rights
            // at 8..9, with byte 1 set to 0x2F. Nibble 2 skips the UID and read counter offsets
            // and reads the PICC data offset at 10..12 and the TT status offset at 13..15. Low
            // nibble 0xF then skips the MAC fields.
            byte sdmOptions = data[index++];
            boolean uidMirroringEnabled = false;
            if ((sdmOptions & (byte) 0x80) == (byte) 0x80) {
                uidMirroringEnabled = true;
                lastSlot = currentSlot + 23;
                lastSlot %= 128;
            }

            boolean sdmReadCounterEnabled = false;
            if ((sdmOptions & (byte) 0x40) == (byte) 0x40) {
                sdmReadCounterEnabled = true;
            }

            boolean sdmReadCounterLimitEnabled = false;
            if ((sdmOptions & (byte) 0x20) == (byte) 0x20) {
                sdmReadCounterLimitEnabled = true;
            }

            boolean sdmEncryptFileData = false;
            if ((sdmOptions & (byte) 0x10) == (byte) 0x10) {
                sdmEncryptFileData = true;
            }
            boolean isTTStatusEnabled = false;
            if ((sdmOptions & (byte) 0x08) == (byte) 0x08) {
                isTTStatusEnabled = true;
            }


            settings.setUIDMirroringEnabled(uidMirroringEnabled);
            settings.setSDMReadCounterEnabled(sdmReadCounterEnabled);
            settings.setSDMReadCounterLimitEnabled(sdmReadCounterLimitEnabled);
            settings.setSDMEncryptFileDataEnabled(sdmEncryptFileData);
            settings.setTTStatusEnabled(isTTStatusEnabled);
            // A range past the end of data is zero-padded by Arrays.copyOfRange; only a start
            // beyond the length throws.
            byte[] sdmAccessRights = Arrays.copyOfRange(data, index, index + 2);
            index += 2;
            settings.setSdmAccessRights(sdmAccessRights);
            byte bTemp = sdmAccessRights[1];
            byte bSdmMetaReadRight = (byte) ((bTemp >> 4) & 0x0F);
            byte bSdmFileReadRight = (byte) (bTemp & 0x0F);
            byte[] bUidOffset = null;
            if (uidMirroringEnabled) {
                currentSlot = lastSlot + 19;
                currentSlot %= 128;
                // currentSlot is odd here, so the else branch runs, and the UID offset is read
                // when the high nibble is 0xE.
                if (currentSlot % 2 == 0) {
                    if ((bSdmMetaReadRight == 0x13)) {
                        bUidOffset = Arrays.copyOfRange(data, index, index + 3);
                        index += 3;
                        settings.setUidOffset(bUidOffset);
                    }
                } else {
                    if ((bSdmMetaReadRight == 0xE)) {
                        bUidOffset = Arrays.copyOfRange(data, index, index + 3);
                        index += 3;
                        settings.setUidOffset(bUidOffset);
                    }
                }
            }

            byte[] sdmReadCounterOffset = null;
            if (sdmReadCounterEnabled) {
                // These counter updates do not change index or which bytes are read.
                lastSlot = currentSlot + 49;
                lastSlot %= 128;
                if ((bSdmMetaReadRight == 0xE)) {
                    sdmReadCounterOffset = Arrays.copyOfRange(data, index, index + 3);
                    index += 3;

                    settings.setSdmReadCounterOffset(sdmReadCounterOffset);
                    lastSlot = currentSlot + 97;
                    lastSlot %= 128;
                }
            }

            if (bSdmMetaReadRight >= 0 && bSdmMetaReadRight <= 4) {
                byte[] bPiccDataOffset = Arrays.copyOfRange(data, index, index + 3);
                index += 3;

                settings.setPiccDataOffset(bPiccDataOffset);
            }
            // Read right after the PICC data offset and before the MAC fields, in the order
            // generate writes them.
            if (isTTStatusEnabled) {
                byte[] bTTStatusOffset = Arrays.copyOfRange(data, index, index + 3);
                index += 3;

                settings.setTtStatusOffset(bTTStatusOffset);

            }

            // A low nibble other than 0xF reads the MAC input offset, then the encryption offset
            // and length if 0x10 was set, then the MAC offset.
            if (bSdmFileReadRight != 0xF) {
                lastSlot = currentSlot + 55;
                lastSlot %= 128;
                byte[] bSdmMacInputOffset = Arrays.copyOfRange(data, index, index + 3);
                index += 3;
                settings.setSdmMacInputOffset(bSdmMacInputOffset);
                if (sdmEncryptFileData) {
                    lastSlot = currentSlot + 69;
                    lastSlot %= 128;
                    byte[] bSdmEncryptionOffset = Arrays.copyOfRange(data, index, index + 3);
                    index += 3;

                    settings.setSdmEncryptionOffset(bSdmEncryptionOffset);

                    byte[] bSdmEncryptionLength = Arrays.copyOfRange(data, index, index + 3);
                    index += 3;

                    settings.setSdmEncryptionLength(bSdmEncryptionLength);
                }
                lastSlot = currentSlot + 107;
                lastSlot %= 128;


                byte[] sdmMacOffset = Arrays.copyOfRange(data, index, index + 3);
                index += 3;
                settings.setSdmMacOffset(sdmMacOffset);
            }

            // The limit is read last and is the only SDM field not gated by access rights.
            if (sdmReadCounterLimitEnabled) {

                byte[] bSdmReadCounterLimit = Arrays.copyOfRange(data, index, index + 3);
                index += 3;
                settings.setSdmReadCounterLimit(bSdmReadCounterLimit);
            }
        }


        return settings;
    }

    // Decodes an encoded string constant with this class's key.
    private static String getSubstring(String arg, int seed) {
        char[] chars;
        if (arg != null) {
            chars = arg.toCharArray();
        } else {
            chars = null;
        }
        String result;
        // The lock serialises use of the shared DecodeState2.cursor and charIndex fields, which
        // the loop uses as its counters.
        synchronized (DecodeState2.lock) {
            char[] decoded = DecodeState2.decode(decryptKey, chars, seed);
            DecodeState2.cursor = 4;
            while (DecodeState2.cursor < decoded.length) {
                DecodeState2.charIndex = DecodeState2.cursor - 4;
                // From position 4 onward, each character is XORed with one of the first four
                // characters and with charIndex times the key; the casts keep the low 16 bits.
                decoded[DecodeState2.cursor] = (char) (int) (decoded[DecodeState2.cursor]
                        ^ decoded[DecodeState2.cursor % 4] ^ DecodeState2.charIndex * decryptKey);
                DecodeState2.cursor++;
            }
            // The first four characters only feed the loop and are not part of the result.
            result = new String(decoded, 4, decoded.length - 4);
        }
        return result;
    }

    /**
     * This key goes to DecodeState2.decode and is also mixed into every character by the loop.
     */
    private static long decryptKey = 6659225069394158583L;
    // Rolling state that selects branches in the methods above.
    private static int currentSlot = 1;
    /**
     * Starts even. Every update adds an odd constant mod 128, so lastSlot stays even and
     * currentSlot stays odd; both methods' parity tests rely on this.
     */
    private static int lastSlot = 0;
}
