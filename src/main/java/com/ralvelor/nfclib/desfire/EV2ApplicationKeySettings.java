package com.ralvelor.nfclib.desfire;

import android.view.KeyEvent;

import com.blowfish.BlowfishTables;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * This class represents the application key settings structure of the application.
 *
*/
public class EV2ApplicationKeySettings extends EV1ApplicationKeySettings {

    /**
     * Only meaningful when application keysets are enabled; the byte[] parsers and the constructor
     * below fill it only in that case.
     */
    protected byte rollKeysetAccessRight;
    protected int maxKeySize;
    protected int numberOfKeySets;
    protected int activeKeySetVersion;
    protected boolean applicationKeySets;
    protected boolean applicationVCKeys;
    protected boolean applicationCapabilityData;

    protected static final byte KEYSETTING3_PRESENT = 0x10;

    /**
     * Used internally.
     */
    EV2ApplicationKeySettings() {
        // Leaves every other field at its default so the builder or the factory can fill it in
        // afterwards.
        applicationCapabilityData = false;
        applicationVCKeys = false;
    }

    public EV2ApplicationKeySettings(byte keySetting1, byte keySetting2, byte keySetting3,
            byte activeKeySetVersion, byte numberOfKeySets, byte maxKeySize, byte rollKeysetAccessRight) {
        super(keySetting1, keySetting2);
        applicationCapabilityData = false;
        applicationVCKeys = false;

        // The key setting 3 flags are read only when bit 0x10 of key setting 2 says that byte is
        // present; otherwise all three stay false.
        if ((keySetting2 & KEYSETTING3_PRESENT) == KEYSETTING3_PRESENT) {
            setApplicationKeySets((keySetting3 & 0x01) == 0x01);
            setApplicationVCKeys((keySetting3 & 0x02) == 0x02);
            setApplicationCapabilityData((keySetting3 & 0x04) == 0x04);
        }

        // The keyset parameters are kept only when the keysets flag is on, so without it they stay
        // 0. The roll access right is stored as given here, without the 0x07 mask used by the
        // byte[] forms.
        if (isApplicationKeySetsSet()) {
            setActiveKeySetVersion(activeKeySetVersion);
            setNumberOfKeySets(numberOfKeySets);
            setMaxKeySize(maxKeySize);
            setRollKeysetAccessRight(rollKeysetAccessRight);
        }
    }

    public EV2ApplicationKeySettings(byte[] keyInfo) {
        super(keyInfo);
        applicationCapabilityData = false;
        applicationVCKeys = false;

        // keyInfo needs at least two bytes, because index 1 is read before any length check. Byte
        // 2 is key setting 3 and is read only when the present bit is set and the byte exists.
        if(((keyInfo[1] & KEYSETTING3_PRESENT) == KEYSETTING3_PRESENT) &&
            keyInfo.length >= 3) {
            setApplicationKeySets((keyInfo[2] & 0x01) == 0x01);
            setApplicationVCKeys((keyInfo[2] & 0x02) == 0x02);
            setApplicationCapabilityData((keyInfo[2] & 0x04) == 0x04);
        }

        // Bytes 3 to 6 are optional and read one at a time, so a shorter array leaves the missing
        // trailing fields at 0.
        if(isApplicationKeySetsSet() && keyInfo.length >= 4) {
            setActiveKeySetVersion(keyInfo[3]);
        }

        if(isApplicationKeySetsSet() && keyInfo.length >= 5) {
            setNumberOfKeySets(keyInfo[4]);
        }

        if(isApplicationKeySetsSet() && keyInfo.length >= 6) {
            setMaxKeySize(keyInfo[5]);
        }

        if(isApplicationKeySetsSet() && keyInfo.length >= 7) {
            // Only the low three bits are kept, e.g. 0x0D gives 0x05.
            setRollKeysetAccessRight((byte)(keyInfo[6] & 0x07));
        }
    }

    /**
     * Uses a different layout from the byte[] constructor: there is no key setting 3 byte, byte 2
     * is the active keyset version itself, and keysets count as enabled once byte 3 is present. VC
     * keys and capability data always stay false here.
     */
    static EV2ApplicationKeySettings createEV2ApplicationKeySettings(byte[] keyInfo) {

        EV2ApplicationKeySettings keysettings = new EV2ApplicationKeySettings();
        byte firstKByte = (byte)(keyInfo[0] & 0x0F);

        if ((firstKByte & 0x08) == 0x08) {
            keysettings.setAppKeySettingsChangeable(true);
        } else {
            keysettings.setAppKeySettingsChangeable(false);
        }

        if ((firstKByte & 0x01) == 0x01) {
            keysettings.setAppMasterKeyChangeable(true);
        } else {
            keysettings.setAppMasterKeyChangeable(false);
        }

        // These two bits are inverted: a set bit means no authentication is required.
        if ((firstKByte & 0x02) == 0x02) {
            keysettings.setAuthenticationRequiredForFileManagement(false);
        } else {
            keysettings.setAuthenticationRequiredForFileManagement(true);
        }

        if ((firstKByte & 0x04) == 0x04) {
            keysettings.setAuthenticationRequiredForFileConfigurationData(false);
        } else {
            keysettings.setAuthenticationRequiredForFileConfigurationData(true);
        }

        // The mask after the shift is needed because the byte cast sign-extends, e.g. 0xE5 becomes
        // 0xE0, which shifts to 0xFE, and the mask leaves 0x0E.
        keysettings.appKeyChangeAccessRight = (byte)((byte)(keyInfo[0]&0xf0)>>4&0x0f);
        // The low nibble of byte 1 gives the key count, e.g. 0x8E gives 14.
        keysettings.setMaxNumberOfApplicationKeys((byte)(keyInfo[1]&0x0f));
        keysettings.setKeyTypeOfApplicationKeys(getKeyTypeBaseOnKeySettingBytes(keyInfo[1]));
        keysettings.setIsoFileIdentifierPresent(false);

        if (keyInfo.length >= 3) {
            keysettings.setActiveKeySetVersion(keyInfo[2]);
        }

        if (keyInfo.length >= 4) {
            keysettings.setApplicationKeySets(true);
            keysettings.setNumberOfKeySets(keyInfo[3]);
        }

        if (keyInfo.length >= 5) {
            keysettings.setMaxKeySize(keyInfo[4]);
        }

        if (keyInfo.length >= 6) {
            keysettings.setRollKeysetAccessRight((byte)(keyInfo[5] & 0x07));
        }
        return keysettings;
    }
    /**
     * Checks if application capability data is set for the application<br>
     * (The method has no side effects)
     *
     * @return true if set otherwise false
     */
    public boolean isApplicationCapabilityDataSet() {
        return applicationCapabilityData;
    }

    void setApplicationCapabilityData(boolean applicationCapabilityData) {
        this.applicationCapabilityData = applicationCapabilityData;
    }

    /**
     * Checks if VC keys selectable for the application<br>
     * (The method has no side effects)
     *
     * @return true if set otherwise false
     */
    public boolean isApplicationVCKeysSet() {
        return applicationVCKeys;
    }

    void setApplicationVCKeys(boolean applicationVCKeys) {
        this.applicationVCKeys = applicationVCKeys;
    }

    /**
     * Checks if application keysets enabled for the application<br>
     * (The method has no side effects)
     *
     * @return true if set otherwise false
     */
    public boolean isApplicationKeySetsSet() {
        return applicationKeySets;
    }

    void setApplicationKeySets(boolean applicationKeySets) {
        this.applicationKeySets = applicationKeySets;
    }

    /**
     * Returns the Active KeySet Version<br>
     * (The method has no side effects)
     *
     * @return int
     */
    public int getActiveKeySetVersion() {
        return activeKeySetVersion;
    }

    /**
     * Package-level alias that returns the same field as getActiveKeySetVersion.
     */
    int getApplicationKeySetVersion() {
        return activeKeySetVersion;
    }

    void setActiveKeySetVersion(int activeKeySetVersion) {
        this.activeKeySetVersion = activeKeySetVersion;
    }

    /**
     * Returns the number of KeySets set for the application<br>
     * (The method has no side effects)
     *
     * @return number of keysets
     */
    public int getNumberOfKeySets() {
        return numberOfKeySets;
    }

    void setNumberOfKeySets(int numberOfKeySets) {
        this.numberOfKeySets = numberOfKeySets;
    }

    /**
     * Returns the Maximum size of keys set<br>
     * (The method has no side effects)
     *
     * @return max keysize
     */
    public int getMaxKeySize() {
        return maxKeySize;
    }

    void setMaxKeySize(int maxKeySize) {
        this.maxKeySize = maxKeySize;
    }

    /**
     * Returns the access right for the RollKeyset command<br>
     * (The method has no side effects)
     *
     * @return the AR for RollKeyset command
     */
    public byte getRollKeysetAccessRight() {
        return rollKeysetAccessRight;
    }

    void setRollKeysetAccessRight(byte rollKeysetAccessRight) {
        this.rollKeysetAccessRight = rollKeysetAccessRight;
    }

    /**
     * Returns only the base encoding, without the key setting 3 byte or the keyset data, even when
     * those flags are set.
     */
    public byte[] toByteArrayEV2() {
        return super.toByteArray();
    }

    @Override
    public byte[] toByteArray() {

        // The output is the base encoding, then the key setting 3 byte if any EV2 flag is on, then
        // four keyset bytes (active version, count, max key size, roll right) only when keysets
        // are on.
        byte[] bytes = super.toByteArray();
        boolean exKeySetSettings = false;

        //Setting the Bit for KeySetting3 byte if any setting for keysets is set
        if (applicationCapabilityData ||
                applicationVCKeys ||
                applicationKeySets) {
            bytes[1] = (byte) (bytes[1]|KEYSETTING3_PRESENT);
            exKeySetSettings = true;
        }

        // Each int is truncated to one byte, e.g. a max key size of 24 is written as 0x18.
        byte activeKeySetVersion = (byte)this.activeKeySetVersion;
        byte numberOfKeySets = (byte)this.numberOfKeySets;
        byte maxKeySize = (byte)this.maxKeySize;
        byte rollKeysetAccessRight = this.rollKeysetAccessRight;

        byte keySetData3 = 0x00;
        byte[] keySetData = new byte[]{activeKeySetVersion,numberOfKeySets,maxKeySize,rollKeysetAccessRight};
        boolean addKeysets = false;

        if (applicationCapabilityData) {
            keySetData3 = (byte) (keySetData3 | 0x04);
        }

        if (applicationVCKeys) {
            keySetData3 = (byte) (keySetData3 | 0x02);
        }

        if (applicationKeySets) {
            keySetData3 = (byte) (keySetData3 | 0x01);
            addKeysets = true;
        }

        // Preparing the keySetData Structure
        if (exKeySetSettings) {
            if (addKeysets) {
                // The order matters: the flag byte has to come before the four keyset bytes.
                bytes = CustomModules.getUtility().append(bytes, new byte[]{keySetData3}, keySetData);
            } else {
                bytes = CustomModules.getUtility().append(bytes, new byte[]{keySetData3});
            }
        }
        return bytes;
    }

    /**
     * <p>
     * Builder class for PICC application key settings.
     * </p>
     */
    public static class Builder extends EV1ApplicationKeySettings.Builder {

        // Key table for decrypting the exception messages
        private static int[] keyTable = {-50240814, 1381115859, -1683175222, 37883807, -492362575, 1964537082,
                1562395893, 251049264, -1703417046, 790978896, -1644899770, -595287964, -1784378193, 736521279,
                -72195098, 835345449, -879352954, 2090211285};

        private boolean applicationCapabilityData = false;
        private boolean applicationVCKeys = false;
        private boolean applicationKeySets = false;
        private int activeKeySetVersion = 0x00;
        /**
         * These defaults are encoded only if keysets are enabled; otherwise they are stored but
         * never serialized.
         */
        private int numberOfKeySets = 2;
        private int maxKeySize = 24;
        private byte rollKeysetAccessRight = (byte) 0x00;

        /**
         * Constructs a builder for the PICC application key settings representation. By default
         * application keysets, VC keys and application capability data are disabled.
         */
        public Builder() {

        }

        /**
         * Each override returns this Builder type, so chained calls can still reach the EV2
         * setters.
         */
        @Override
        public Builder setAppKeyChangeAccessRight(byte accessRight) {
            super.setAppKeyChangeAccessRight(accessRight);
            return this;
        }

        @Override
        public Builder setAppKeySettingsChangeable(boolean changeable) {
            super.setAppKeySettingsChangeable(changeable);
            return this;
        }

        @Override
        public Builder setAppMasterKeyChangeable(boolean changeable) {
            super.setAppMasterKeyChangeable(changeable);
            return this;
        }

        @Override
        public Builder setAuthenticationRequiredForDirectoryConfigurationData(
                boolean directoryConfigurationData) {
            super.setAuthenticationRequiredForDirectoryConfigurationData(
                    directoryConfigurationData);
            return this;
        }

        @Override
        public Builder setAuthenticationRequiredForFileManagement(boolean fileManagement) {
            super.setAuthenticationRequiredForFileManagement(fileManagement);
            return this;
        }

        @Override
        public Builder setIsoFileIdentifierPresent(boolean isoFileIdentifierPresent) {
            super.setIsoFileIdentifierPresent(isoFileIdentifierPresent);
            return this;
        }

        @Override
        public Builder setKeyTypeOfApplicationKeys(KeyType keyType) {
            super.setKeyTypeOfApplicationKeys(keyType);
            return this;
        }

        @Override
        public Builder setMaxNumberOfApplicationKeys(int maxNumberOfApplicationKeys) {
            super.setMaxNumberOfApplicationKeys(maxNumberOfApplicationKeys);
            return this;
        }

        /**
         * Enables(true)/Disables(false) the application capability data in the PICC application.
         *
         * @param applicationCapabilityData
         *            true to enables application capability data otherwise false.
         * @return the builder
         */
        public Builder setApplicationCapabilityData(boolean applicationCapabilityData) {
            this.applicationCapabilityData = applicationCapabilityData;
            return this;
        }

        /**
         * Enables(true)/Disables(false) the application VC keys in the PICC application.
         *
         * @param applicationVCKeys
         *            true to enables vc keys otherwise false.
         * @return the builder
         */
        public Builder setApplicationVCKeys(boolean applicationVCKeys) {
            this.applicationVCKeys = applicationVCKeys;
            return this;
        }

        /**
         * Enables(true)/Disables(false) the application keysets in the PICC application.
         *
         * @param applicationKeySets
         *            true to enables application keysets otherwise false.
         * @return the builder
         */
        public Builder setApplicationKeySets(boolean applicationKeySets) {
            this.applicationKeySets = applicationKeySets;
            return this;
        }

        /**
         * Set the active keyset version
         *
         * @param activeKeySetVersion
         *            active keyset version
         * @return the builder
         */
        public Builder setActiveKeySetVersion(int activeKeySetVersion) {
            this.activeKeySetVersion = activeKeySetVersion;
            return this;
        }

        /**
         * Sets the same field as setActiveKeySetVersion.
         */
        public Builder setApplicationKeySetVersion(int applicationKeySetVersion) {
            this.activeKeySetVersion = applicationKeySetVersion;
            return this;
        }

        /**
         * Set the total number of keysets to be set for the application
         *
         * @param numberOfKeySets
         *            the max number of keysets required for the application.
         * @return the builder
         */
        public Builder setNumberOfKeySets(int numberOfKeySets) {
            // Allowed range is 2 to 16 keysets
            if((numberOfKeySets < 2) || numberOfKeySets > 16) {
                // The accepted range is 2 to 16 inclusive, and the stored value is left unchanged
                // when the check fails.
                throw new UsageException(decryptString(new int[]{-2107885216, 1622989862, 758790432, -951512132,
                        1166858339, 482344887, -1057397924, -1553172739, -835080108, -1086770963, -1887519643,
                        1097000575, -1016545054, 114304853, -1732974603, 2007222075, -1650498862, -208349728,
                        -1197098313, 813353028, -1089251647, 934914037},
                        42 - (KeyEvent.getMaxKeyCode() >> 16)).intern());
            }
            this.numberOfKeySets = numberOfKeySets;
            return this;
        }

        /**
         * Set the maximum key value of the keyset defined for the application
         *
         * @param maxKeySize
         *            the maximum key size
         * @return the builder
         */
        public Builder setMaxKeySize(int maxKeySize) {
            // Only values above 25 are rejected here.
            if(maxKeySize > 25) {
                throw new UsageException(decryptString(new int[]{596481175, -158930880, 465037191, -1360659788,
                        1451939, 1663759701, 1901157211, 1348627508, -1570878404, -2004391355, 1093337727,
                        1095174283, 1581419149, 1423922959, 1888681108, -1289243162, -1001151546, 407935510},
                        android.os.Process.getGidForName("") + 36).intern());
            }
            this.maxKeySize = maxKeySize;
            return this;
        }

        /**
         * Set access right to roll application keyset of the application defined
         *
         * @param rollKeysetAccessRight
         *            the access right this required for roll keyset of the application.
         * @return the builder
         */
        public Builder setRollKeysetAccessRight(byte rollKeysetAccessRight) {
            // Stored without masking, unlike the byte[] parsers, which keep only the low three
            // bits.
            this.rollKeysetAccessRight = rollKeysetAccessRight;
            return this;
        }

        @Override
        public EV2ApplicationKeySettings build() {
            // Uses the package constructor, so every field comes from the builder state, including
            // the defaults above.
            EV2ApplicationKeySettings settings = new EV2ApplicationKeySettings();
            settings.setApplicationVCKeys(applicationVCKeys);
            settings.setApplicationKeySets(applicationKeySets);
            settings.setApplicationCapabilityData(applicationCapabilityData);
            settings.setActiveKeySetVersion(activeKeySetVersion);
            settings.setNumberOfKeySets(numberOfKeySets);
            settings.setMaxKeySize(maxKeySize);
            settings.setRollKeysetAccessRight(rollKeysetAccessRight);
            settings.setAuthenticationRequiredForFileManagement(authenticationRequiredForFileManagement);
            settings.setAuthenticationRequiredForFileConfigurationData(
                    authenticationRequiredForDirectoryConfigurationData);
            settings.setAppKeySettingsChangeable(appKeySettingsChangeable);
            settings.setAppMasterKeyChangeable(appMasterKeyChangeable);
            settings.setAppKeyChangeAccessRight(appKeyChangeAccessRight);
            settings.setMaxNumberOfApplicationKeys(maxNumberOfApplicationKeys);
            settings.setIsoFileIdentifierPresent(isoFileIdentifierPresent);
            settings.setKeyTypeOfApplicationKeys(keyTypeOfApplicationKeys);
            return settings;
        }

        // Decrypts an encoded message block by block with a 16-round Feistel cipher
        private static String decryptString(int[] data, int length) {
            String result;
            // BlowfishTables.index, left and right are shared static state, so the whole decode
            // has to run under its lock.
            synchronized (BlowfishTables.LOCK) {
                char[] block = new char[4];
                // Each int carries two chars, so the buffer holds twice as many chars as there are
                // ints; length then trims the result to the real message.
                char[] chars = new char[data.length << 1];
                // Works on a copy, so whatever updateKeys does to the array never reaches
                // keyTable.
                int[] keys = keyTable.clone();
                BlowfishTables.index = 0;
                // Two ints (one 64-bit block) are consumed per step, so data must have an even
                // length or index + 1 runs past the end.
                while (BlowfishTables.index < data.length) {
                    block[0] = (char) (data[BlowfishTables.index] >> 16);
                    block[1] = (char) data[BlowfishTables.index];
                    block[2] = (char) (data[BlowfishTables.index + 1] >> 16);
                    block[3] = (char) data[BlowfishTables.index + 1];
                    BlowfishTables.left = (block[0] << 16) + block[1];
                    BlowfishTables.right = (block[2] << 16) + block[3];
                    BlowfishTables.updateKeys(keys);
                    for (int round = 0; round < 16; round++) {
                        BlowfishTables.right = BlowfishTables.roundFunction(BlowfishTables.left ^= keys[round])
                                ^ BlowfishTables.right;
                        int tmp = BlowfishTables.left;
                        BlowfishTables.left = BlowfishTables.right;
                        BlowfishTables.right = tmp;
                    }
                    // Undoes the swap from the last round before the final two subkeys are XORed
                    // in.
                    int swap = BlowfishTables.left;
                    BlowfishTables.left = BlowfishTables.right;
                    BlowfishTables.right = swap;
                    BlowfishTables.right = swap ^ keys[16];
                    BlowfishTables.left ^= keys[17];
                    // The unsigned shift keeps the high halves right when left or right is
                    // negative.
                    block[0] = (char) (BlowfishTables.left >>> 16);
                    block[1] = (char) BlowfishTables.left;
                    block[2] = (char) (BlowfishTables.right >>> 16);
                    block[3] = (char) BlowfishTables.right;
                    BlowfishTables.updateKeys(keys);
                    chars[BlowfishTables.index << 1] = block[0];
                    chars[(BlowfishTables.index << 1) + 1] = block[1];
                    chars[(BlowfishTables.index << 1) + 2] = block[2];
                    chars[(BlowfishTables.index << 1) + 3] = block[3];
                    BlowfishTables.index += 2;
                }
                result = new String(chars, 0, length);
            }
            return result;
        }

    }
}
