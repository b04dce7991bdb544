/*
 * Converts NTAG424DNAFileSettings between object form and the file-settings byte layout, in both
 * directions. generateFileSettingBitMapForNTAG424DNA extends a caller-supplied bitmap with the SDM
 * option byte, the SDM access rights and the enabled 3-byte offsets. parse reads the same fields
 * back from a response. Both methods walk the optional fields in one fixed order, so a field added
 * or moved in one must be mirrored in the other. Both also update two private static counters
 * whose parity picks a few branches, and parse builds its short-response exception message through
 * a private routine that runs under DecodeState2's shared lock.
 */
package com.ralvelor.nfclib.desfire;

import com.blowfish.DecodeState2;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;

import java.util.Arrays;

public final class NTAG424DNAFileSettingsHelper {
    /**
     * When SDM is enabled, sets bit 0x40 of bitmap byte 0 in place and returns a new array with
     * the option byte, access rights and selected fields appended, in the order parse reads them.
     * With SDM disabled, the passed array comes back untouched. Callers must pass at least one
     * byte and must use the return value, because the appended bytes are not in their own array.
     * If mFPFileSettings is not an NTAG424DNAFileSettings, the cast throws ClassCastException.
     */
    public static byte[] generateFileSettingBitMapForNTAG424DNA(byte[] bFileSettingBitMap,
                                                                MFPDESFireFile.FileSettings mFPFileSettings) {
        // Every counter update adds an odd constant to the other counter and reduces the result
        // mod 128. Starting from lastSlot 0, this line gives 51.
        currentSlot = lastSlot + 51;
        currentSlot %= 128;

        NTAG424DNAFileSettings settings = (NTAG424DNAFileSettings) mFPFileSettings;
        if (settings.isSDMEnabled()) {
            // parse tests the same 0x40 bit to decide whether SDM fields follow the header.
            bFileSettingBitMap[0] |= (byte) 0x40;
            // The option bits are 0x80 for UID mirroring, 0x40 for the read counter, 0x20 for the
            // read counter limit and 0x10 for encrypted file data; parse decodes the same values.
            byte bFileSettings = 0x00;
            if (settings.isUIDMirroringEnabled()) {
                bFileSettings |= (byte) 0x80;
            }

            if (settings.isSDMReadCounterEnabled()) {
                lastSlot = currentSlot + 117;
                lastSlot %= 128;
                bFileSettings |= (byte) 0x40;
            }

            if (settings.isSDMReadCounterLimitEnabled()) {
                bFileSettings |= (byte) 0x020;
            }

            if (settings.isSDMEncryptFileDataEnabled()) {
                bFileSettings |= (byte) 0x010;
            }

            // Bit 0x01 is always set, and parse does not look at it. For example, UID mirroring
            // plus the read counter gives 0x80 | 0x40 | 0x01 = 0xC1.
            bFileSettings = (byte) (bFileSettings | (byte) 0x0001);
            bFileSettingBitMap =
                    CustomModules.getUtility().append(bFileSettingBitMap, new byte[]{bFileSettings});
            // The access rights are appended unchanged; the code below reads index 1, so the array
            // needs at least two bytes.
            bFileSettingBitMap =
                    CustomModules.getUtility().append(bFileSettingBitMap,
                            settings.getSdmAccessRights());
            // This is the high nibble of access-rights byte 1, masked after a sign-extending
            // shift. For byte 0xE3, which is -29: -29 >> 4 is -2, and -2 & 0x0F is 0xE. Only 0xE
            // adds the UID and read counter offsets, and 0 to 4 adds the PICC data offset.
            byte bSdmRightBytes = (byte) ((settings.getSdmAccessRights()[1] >> 4) & 0x0F);
            // The UID offset is written only when mirroring is on and the nibble is 0xE, the same
            // condition parse checks before reading those 3 bytes.
            if (settings.isUIDMirroringEnabled()) {
                if ((bSdmRightBytes == (byte) 0xE)) {
                    lastSlot = currentSlot + 77;
                    lastSlot %= 128;
                    bFileSettingBitMap =
                            CustomModules.getUtility()
                                    .append(bFileSettingBitMap, settings.getUidOffset());
                }
            }

            if (settings.isSDMReadCounterEnabled()) {
                if ((bSdmRightBytes == (byte) 0xE)) {
                    lastSlot = currentSlot + 77;
                    lastSlot %= 128;
                    // lastSlot was just set to an odd currentSlot plus 77, so it is even, and the
                    // else branch appends the read counter offset after the bitmap.
                    if (lastSlot % 2 != 0) {
                        byte[][] parts = new byte[5][];
                        parts[0] = bFileSettingBitMap;
                        parts[0] = settings.getSdmReadCounterOffset();
                        bFileSettingBitMap = CustomModules.getUtility().append(parts);
                    } else {
                        bFileSettingBitMap =
                                CustomModules.getUtility()
                                        .append(bFileSettingBitMap, settings.getSdmReadCounterOffset());
                    }
                }
            }

            // 0xE fails this range test, so one nibble never produces both the UID or read counter
            // offsets and the PICC data offset.
            if (bSdmRightBytes >= (byte) 0 && bSdmRightBytes <= (byte) 4) {
                bFileSettingBitMap =
                        CustomModules.getUtility()
                                .append(bFileSettingBitMap, settings.getPiccDataOffset());
            }

            // The variable is reused for the low nibble of byte 1, where 0xF means no MAC fields
            // follow. Byte 0xE3 gives 3, so the MAC input offset and MAC offset are appended.
            bSdmRightBytes = (byte) (settings.getSdmAccessRights()[1] & 0x0F);
            if (bSdmRightBytes != (byte) 0xF) {
                currentSlot = lastSlot + 29;
                currentSlot %= 128;
                bFileSettingBitMap =
                        CustomModules.getUtility()
                                .append(bFileSettingBitMap, settings.getSdmMacInputOffset());
            }

            // The encryption offset and then the length go between the MAC input offset and the
            // MAC offset, which is where parse expects them.
            if ((bSdmRightBytes != (byte) 0xF) && settings.isSDMEncryptFileDataEnabled()) {
                currentSlot = lastSlot + 41;
                currentSlot %= 128;
                bFileSettingBitMap = CustomModules.getUtility().append(
                        CustomModules.getUtility().append(bFileSettingBitMap, settings.getSdmEncryptionOffset()),
                        settings.getSdmEncryptionLength());
            }

            if (bSdmRightBytes != (byte) 0xF) {
                bFileSettingBitMap =
                        CustomModules.getUtility()
                                .append(bFileSettingBitMap, settings.getSdmMacOffset());
            }

            // The read counter limit is appended last and does not depend on either access-rights
            // nibble.
            if (settings.isSDMReadCounterLimitEnabled()) {
                bFileSettingBitMap = CustomModules.getUtility().append(bFileSettingBitMap,
                        settings.getSdmReadCounterLimit());
                lastSlot = currentSlot + 9;
                lastSlot %= 128;
            }
        }

        return bFileSettingBitMap;
    }

    /**
     * Reads the response as follows: data[0] file type; data[1] communication mode, whose 0x40 bit
     * flags SDM; data[2] read-write right (high nibble) and change right (low nibble); data[3]
     * read right (high) and write right (low); data[4..6] file size. Returns null for any file
     * type other than DATA_FILE. SDM fields are read only when the SDM bit is set and the response
     * is longer than 7 bytes. Otherwise the settings carry the SDM flag but no SDM options.
     */
    public static NTAG424DNAFileSettings parse(final byte[] data) {
        NTAG424DNAFileSettings settings = null;

        // The fixed header takes 7 bytes, so a shorter response is rejected before any field is
        // read.
        if (data == null || data.length < 7) {
            throw new InvalidResponseLengthException(lose("",
                    android.os.Process.getThreadPriority(0) + 20 >> 6).intern());
        }

        MFPDESFireFile.FileType fileType = MFPDESFireFile.FileType.get(data[0]);

        if (!(fileType == MFPDESFireFile.FileType.DATA_FILE)) {
            return null;
        }

        // index points at the next unread byte, and each optional field advances it by its width,
        // so the reading order defines the layout.
        int index = 1;
        MFPCard.CommunicationMode communicationMode = MFPCardHelper.getCommunicationModeForFile(data[index++]);

        boolean isSdmEnabled = false;
        // The SDM flag shares data[1] with the communication mode, which was decoded from that
        // whole byte on the line above.
        if (((data[1] & 0x40) == 0x40)) {
            lastSlot = currentSlot + 69;
            lastSlot %= 128;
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
        settings = new NTAG424DNAFileSettings(communicationMode, readRight, writeRight, readWriteRight,
                changeRight);
        settings.setFileSize(size);
        settings.setSDMEnabled(isSdmEnabled);

        // Worked layout: options 0xC1 at data[7] and access rights at data[8..9], with byte 1 set
        // to 0xE3. That gives the UID offset at 10..12, the read counter offset at 13..15, the MAC
        // input offset at 16..18 and the MAC offset at 19..21.
        if (isSdmEnabled && data.length > 7) {
            byte sdmOptions = data[index++];
            boolean uidMirroringEnabled = false;
            if ((sdmOptions & (byte) 0x80) == (byte) 0x80) {
                lastSlot = currentSlot + 63;
                lastSlot %= 128;
                uidMirroringEnabled = true;
            }

            boolean sdmReadCounterEnabled = false;
            if ((sdmOptions & (byte) 0x40) == (byte) 0x40) {
                sdmReadCounterEnabled = true;
            }

            boolean sdmReadCounterLimitEnabled = false;
            if ((sdmOptions & (byte) 0x20) == (byte) 0x20) {
                lastSlot = currentSlot + 27;
                lastSlot %= 128;
                sdmReadCounterLimitEnabled = true;
            }

            boolean sdmEncryptFileData = false;
            if ((sdmOptions & (byte) 0x10) == (byte) 0x10) {
                sdmEncryptFileData = true;
            }


            settings.setUIDMirroringEnabled(uidMirroringEnabled);
            settings.setSDMReadCounterEnabled(sdmReadCounterEnabled);
            settings.setSDMReadCounterLimitEnabled(sdmReadCounterLimitEnabled);
            settings.setSDMEncryptFileDataEnabled(sdmEncryptFileData);
            // Arrays.copyOfRange pads with zeros when the range runs past the end, and throws only
            // when the start index is beyond the length, so a truncated response yields
            // zero-filled fields rather than an error.
            byte[] sdmAccessRights = Arrays.copyOfRange(data, index, index + 2);
            index += 2;
            settings.setSdmAccessRights(sdmAccessRights);
            // The high nibble gates the UID, read counter and PICC data offsets, and the low
            // nibble gates the MAC fields, in the same order generate writes them.
            byte bTemp = sdmAccessRights[1];
            byte bSdmMetaReadRight = (byte) ((bTemp >> 4) & 0x0F);
            byte bSdmFileReadRight = (byte) (bTemp & 0x0F);
            byte[] bUidOffset = null;
            if (uidMirroringEnabled) {
                currentSlot = lastSlot + 99;
                currentSlot %= 128;
                if ((bSdmMetaReadRight == 0xE)) {
                    bUidOffset = Arrays.copyOfRange(data, index, index + 3);
                    index += 3;
                    settings.setUidOffset(bUidOffset);
                }
            }

            byte[] sdmReadCounterOffset = null;
            if (sdmReadCounterEnabled) {
                if ((bSdmMetaReadRight == 0xE)) {
                    currentSlot = lastSlot + 107;
                    currentSlot %= 128;
                    // currentSlot is odd after every update, so the else branch runs: it reads 3
                    // bytes and advances index by 3.
                    if (currentSlot % 2 == 0) {
                        sdmReadCounterOffset = Arrays.copyOfRange(data, index, index * 3);
                        index /= 3;
                    } else {
                        sdmReadCounterOffset = Arrays.copyOfRange(data, index, index + 3);
                        index += 3;
                    }
                    settings.setSdmReadCounterOffset(sdmReadCounterOffset);
                }
            }

            // With a nibble of 0 to 4, neither 0xE test above matched, so the PICC data offset
            // starts right after the access rights.
            if (bSdmMetaReadRight >= 0 && bSdmMetaReadRight <= 4) {
                byte[] bPiccDataOffset = Arrays.copyOfRange(data, index, index + 3);
                index += 3;

                settings.setPiccDataOffset(bPiccDataOffset);
            }

            if (bSdmFileReadRight != 0xF) {
                byte[] bSdmMacInputOffset = Arrays.copyOfRange(data, index, index + 3);
                index += 3;
                settings.setSdmMacInputOffset(bSdmMacInputOffset);
                // The encryption offset and length are read only inside the low-nibble test, even
                // when the 0x10 option is set.
                if (sdmEncryptFileData) {
                    byte[] bSdmEncryptionOffset = Arrays.copyOfRange(data, index, index + 3);
                    index += 3;

                    settings.setSdmEncryptionOffset(bSdmEncryptionOffset);

                    byte[] bSdmEncryptionLength = Arrays.copyOfRange(data, index, index + 3);
                    index += 3;

                    settings.setSdmEncryptionLength(bSdmEncryptionLength);
                }

                byte[] sdmMacOffset = Arrays.copyOfRange(data, index, index + 3);
                index += 3;
                settings.setSdmMacOffset(sdmMacOffset);
            }

            if (sdmReadCounterLimitEnabled) {
                currentSlot = lastSlot + 103;
                currentSlot %= 128;
                // currentSlot is odd here, so the early return is skipped and the limit is read as
                // the last 3-byte field.
                if (currentSlot % 2 == 0) {
                    settings.setSdmReadCounterLimit(Arrays.copyOfRange(data, index, index * 2));
                    return settings;
                }
                byte[] bSdmReadCounterLimit = Arrays.copyOfRange(data, index, index + 3);
                index += 3;
                settings.setSdmReadCounterLimit(bSdmReadCounterLimit);
            }
        }


        return settings;
    }

    // Decodes an encoded string constant with this class's key.
    private static String lose(String arg, int seed) {
        char[] chars;
        if (arg != null) {
            chars = arg.toCharArray();
        } else {
            chars = null;
        }
        String result;
        // The lock serialises use of the shared DecodeState2.cursor and charIndex fields, which
        // the loop below uses as its counters.
        synchronized (DecodeState2.lock) {
            char[] decoded = DecodeState2.decode(decryptKey, chars, seed);
            DecodeState2.cursor = 4;
            while (DecodeState2.cursor < decoded.length) {
                DecodeState2.charIndex = DecodeState2.cursor - 4;
                // Each character from position 4 onward is XORed with one of the first four
                // characters (cursor % 4) and with charIndex times the key. The long result keeps
                // only its low 16 bits through the int and char casts.
                decoded[DecodeState2.cursor] = (char) (int) (decoded[DecodeState2.cursor]
                        ^ decoded[DecodeState2.cursor % 4] ^ DecodeState2.charIndex * decryptKey);
                DecodeState2.cursor++;
            }
            // The first four characters only feed the loop and are left out of the returned
            // string.
            result = new String(decoded, 4, decoded.length - 4);
        }
        return result;
    }

    /**
     * This key is passed to DecodeState2.decode and is also mixed into every character by the
     * loop.
     */
    private static long decryptKey = -1344458710062225552L;
    // Rolling state that selects branches in the methods above.
    private static int currentSlot = 1;
    /**
     * Starts even. Because every update adds an odd constant mod 128, lastSlot stays even and
     * currentSlot, which starts at 1, stays odd; the parity tests in both methods depend on this.
     */
    private static int lastSlot = 0;
}
