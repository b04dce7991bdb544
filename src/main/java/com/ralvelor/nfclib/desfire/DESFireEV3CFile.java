package com.ralvelor.nfclib.desfire;

import android.graphics.Color;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.text.decoding.DecoderState;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IUtility;

public class DESFireEV3CFile extends DESFireEV3File {

    private static IUtility mUtility;

    /**
     * EV3C specific file settings
     */
    public abstract static class EV3CFileSettings extends EV3FileSettings {

        EV3CFileSettings(EV3FileType type,
                         IDESFireEV1.CommunicationType commSetting, byte readKey, byte writeKey, byte readWriteKey, byte changeKey) {
            super(type, commSetting, readKey, writeKey, readWriteKey, changeKey);
            mUtility = CustomModules.getUtility();
        }
    }

    /**
     * EV3 Data File settings
     */
    public static class EV3CDataFileSettings extends EV3CFileSettings{
        final int fileSize;
        byte[] sdmAccessRights;
        byte[] uidOffset;
        byte[] sdmReadCounterOffset;
        byte[] piccDataOffset;
        byte[] sdmMacInputOffset;
        byte[] sdmEncryptionOffset;
        byte[] sdmEncryptionLength;
        byte[] sdmMacOffset;
        byte[] sdmReadCounterLimit;
        final byte numberOfAdditionalAccessConditions;
        final byte[] numberOfAdditionalAccessRights;
        boolean isSDMEnabled;
        boolean isUIDMirroringEnabled;
        boolean isSDMReadCounterEnabled;
        boolean isSDMReadCounterLimitEnabled;
        boolean isSDMEncryptFileDataEnabled;
        boolean mifareClassicFileLevelSupport;

        /**
         * Instantiates a new EV3C data file settings.
         *
         * @param type        the type
         * @param commSetting the comm setting
         * @param readKey     the read key
         * @param writeKey    the write key
         * @param readWriteKey the read write key
         * @param changeKey   the change key
         * @param fileSize    the file size
         */
        EV3CDataFileSettings(EV3FileType type, IDESFireEV1.CommunicationType commSetting, byte readKey, byte writeKey, byte readWriteKey, byte changeKey, int fileSize, byte numberOfAdditionalAccessConditions, final byte[] numberOfAdditionalAccessRights) {
            super(type, commSetting, readKey, writeKey, readWriteKey, changeKey);
            this.fileSize = fileSize;
            this.numberOfAdditionalAccessConditions = numberOfAdditionalAccessConditions;
            this.numberOfAdditionalAccessRights = numberOfAdditionalAccessRights;
        }

        /**
         * Gets the file size.
         *
         * @return the file size
         */
        public int getFileSize() {
            return fileSize;
        }

        public byte getNumberOfAdditionalAccessConditions() {
            return numberOfAdditionalAccessConditions;
        }

        public byte[] getNumberOfAdditionalAccessRights() {
            return numberOfAdditionalAccessRights;
        }

        public boolean isSDMEnabled() {
            return isSDMEnabled;
        }

        public void setSDMEnabled(boolean SDMEnabled) {
            isSDMEnabled = SDMEnabled;
        }

        public boolean isUIDMirroringEnabled() {
            return isUIDMirroringEnabled;
        }

        public void setUIDMirroringEnabled(boolean UIDMirroringEnabled) {
            isUIDMirroringEnabled = UIDMirroringEnabled;
        }

        public boolean isSDMReadCounterEnabled() {
            return isSDMReadCounterEnabled;
        }

        public void setSDMReadCounterEnabled(boolean SDMReadCounterEnabled) {
            isSDMReadCounterEnabled = SDMReadCounterEnabled;
        }

        public boolean isSDMReadCounterLimitEnabled() {
            return isSDMReadCounterLimitEnabled;
        }

        public void setSDMReadCounterLimitEnabled(boolean SDMReadCounterLimitEnabled) {
            isSDMReadCounterLimitEnabled = SDMReadCounterLimitEnabled;
        }

        public boolean isSDMEncryptFileDataEnabled() {
            return isSDMEncryptFileDataEnabled;
        }

        public void setSDMEncryptFileDataEnabled(boolean SDMEncryptFileDataEnabled) {
            isSDMEncryptFileDataEnabled = SDMEncryptFileDataEnabled;
        }

        public byte[] getSdmAccessRights() {
            return sdmAccessRights;
        }

        public void setSdmAccessRights(byte[] sdmAccessRights) {
            this.sdmAccessRights = sdmAccessRights;
        }

        public byte[] getUidOffset() {
            return uidOffset;
        }

        public void setUidOffset(byte[] uidOffset) {
            this.uidOffset = uidOffset;
        }

        public byte[] getSdmReadCounterOffset() {
            return sdmReadCounterOffset;
        }

        public void setSdmReadCounterOffset(byte[] sdmReadCounterOffset) {
            this.sdmReadCounterOffset = sdmReadCounterOffset;
        }

        public byte[] getPiccDataOffset() {
            return piccDataOffset;
        }

        public void setPiccDataOffset(byte[] piccDataOffset) {
            this.piccDataOffset = piccDataOffset;
        }

        public byte[] getSdmMacInputOffset() {
            return sdmMacInputOffset;
        }

        public void setSdmMacInputOffset(byte[] sdmMacInputOffset) {
            this.sdmMacInputOffset = sdmMacInputOffset;
        }

        public byte[] getSdmEncryptionOffset() {
            return sdmEncryptionOffset;
        }

        public void setSdmEncryptionOffset(byte[] sdmEncryptionOffset) {
            this.sdmEncryptionOffset = sdmEncryptionOffset;
        }

        public byte[] getSdmEncryptionLength() {
            return sdmEncryptionLength;
        }

        public void setSdmEncryptionLength(byte[] sdmEncryptionLength) {
            this.sdmEncryptionLength = sdmEncryptionLength;
        }

        public byte[] getSdmMacOffset() {
            return sdmMacOffset;
        }

        public void setSdmMacOffset(byte[] sdmMacOffset) {
            this.sdmMacOffset = sdmMacOffset;
        }

        public byte[] getSdmReadCounterLimit() {
            return sdmReadCounterLimit;
        }

        public void setSdmReadCounterLimit(byte[] sdmReadCounterLimit) {
            this.sdmReadCounterLimit = sdmReadCounterLimit;
        }

        public boolean isMifareClassicFileLevelSupportEnabled() {
            return mifareClassicFileLevelSupport;
        }

        public void setMifareClassicFileLevelSupport(boolean mifareClassicFileLevelSupport) {
            this.mifareClassicFileLevelSupport = mifareClassicFileLevelSupport;
        }

        /**
         * To byte array.
         *
         * @param fileSettings the file settings
         * @return the byte[]
         */
        public static byte[] toByteArray(EV3CDataFileSettings fileSettings) {
            byte[] temp = mUtility.append(new byte[][]{EV3CFileSettings.toByteArray(fileSettings), mUtility.intToBytes(fileSettings.fileSize, 3)});
            if(fileSettings.numberOfAdditionalAccessRights != null){

                temp[0] |= (byte)Integer.parseInt("10000000", 2);
            }
            return temp;
        }
    }

    /**
     * Standard Data File settings for EV3
     */
    public static class StdEV3CDataFileSettings extends EV3CDataFileSettings {
        /**
         * Instantiates a new Std data file settings.
         *
         * @param commSettings the comm settings
         * @param readKey      the read key
         * @param writeKey     the write key
         * @param changeKey    the change key
         * @param readWriteKey the read write key
         * @param fileSize     the file size
         */
        public StdEV3CDataFileSettings(IDESFireEV1.CommunicationType commSettings, byte readKey, byte writeKey, byte changeKey, byte readWriteKey, int fileSize){
            super(EV3FileType.DataStandard, commSettings, readKey, writeKey, changeKey, readWriteKey, fileSize, (byte)0x00, null);
        }

        public StdEV3CDataFileSettings(IDESFireEV1.CommunicationType commSettings, byte readKey, byte writeKey, byte changeKey, byte readWriteKey, int fileSize, byte numberOfAdditionalAccessConditions, final byte[] numberOfAdditionalAccessRights){
            super(EV3FileType.DataStandard, commSettings, readKey, writeKey, changeKey, readWriteKey, fileSize, numberOfAdditionalAccessConditions, numberOfAdditionalAccessRights);
        }

        /**
         * To byte array.
         *
         * @param fileSettings the file settings
         * @return the byte[]
         */
        public static byte[] toByteArray(final StdEV3CDataFileSettings fileSettings) {
            byte[] temp = EV3CDataFileSettings.toByteArray(fileSettings);

            if (fileSettings.isMifareClassicFileLevelSupportEnabled()) {
                temp[0] |=  (byte)Integer.parseInt("00100000", 2);
            }

            if (fileSettings.isSDMEnabled) {
                temp[0] |=  (byte) Integer.parseInt("1".concat("000000"), 2);
            }

            return temp;
        }
    }

    /**
     * Backup Data File settings
     */
    public static class BackupEV3CDataFileSettings extends EV3CDataFileSettings {

        /**
         * Instantiates Backup Data file settings
         * @param commSettings communication settings
         * @param readKey key with read rights
         * @param writeKey key with write rights
         * @param readWriteKey key with read and write rights
         * @param changeKey key with change rights
         * @param fileSize size of the file to be created
         */
        public BackupEV3CDataFileSettings(IDESFireEV1.CommunicationType commSettings, byte readKey, byte writeKey, byte changeKey, byte readWriteKey, int fileSize){
            super(EV3FileType.DataBackup, commSettings, readKey, writeKey, changeKey, readWriteKey, fileSize, (byte)0x00, null);
        }

        public BackupEV3CDataFileSettings(IDESFireEV1.CommunicationType commSettings, byte readKey, byte writeKey, byte changeKey, byte readWriteKey, int fileSize, byte numberOfAdditionalAccessConditions, final byte[] numberOfAdditionalAccessRights){
            super(EV3FileType.DataBackup, commSettings, readKey, writeKey, changeKey, readWriteKey, fileSize, numberOfAdditionalAccessConditions, numberOfAdditionalAccessRights);
        }

        public static byte[] toByteArray(final BackupEV3CDataFileSettings fileSettings) {
            byte[] temp = EV3CDataFileSettings.toByteArray(fileSettings);

            if (fileSettings.isMifareClassicFileLevelSupportEnabled()){
                temp[0] |=  (byte)Integer.parseInt("00100000", 2);
            }
            return temp;
        }
    }

    /**
     * EV3 Record File Settings
     */
    public static class RecordFileSettings extends EV3CFileSettings {
        final int recordSize;
        final int maxNumberOfRecords;
        final int currentNumberOfRecords;
        final byte numberOfAdditionalAccessConditions;
        final byte[] numberOfAdditionalAccessRights;

        RecordFileSettings(EV3FileType type, IDESFireEV1.CommunicationType commSetting, byte readKey,
                           byte writeKey, byte readWriteKey, byte changeKey, int recordSize, int maxNumberOfRecords, int currentNumberOfRecords, byte numberOfAdditionalAccessConditions, byte[] numberOfAdditionalAccessRights) {
            super(type, commSetting, readKey, writeKey, readWriteKey, changeKey);
            this.recordSize = recordSize;
            this.maxNumberOfRecords = maxNumberOfRecords;
            this.currentNumberOfRecords = currentNumberOfRecords;
            this.numberOfAdditionalAccessConditions = numberOfAdditionalAccessConditions;
            this.numberOfAdditionalAccessRights = numberOfAdditionalAccessRights;
        }

        /**
         * Gets the current number of records.
         *
         * @return the number of current records
         */
        public int getCurrentNumberOfRecords() {
            return currentNumberOfRecords;
        }

        /**
         * Gets the maximum number of records.
         *
         * @return the maximum number of records
         */
        public int getMaxNumberOfRecords() {
            return maxNumberOfRecords;
        }

        /**
         * Gets the record size.
         *
         * @return the record size
         */
        public int getRecordSize() {
            return recordSize;
        }

        /**
         * @return Number of additional access rights
         */
        public byte getNumberOfAdditionalAccessConditions() {
            return numberOfAdditionalAccessConditions;
        }

        /**
         * @return array of additional access rights
         */
        public byte[] getNumberOfAdditionalAccessRights() {
            return numberOfAdditionalAccessRights;
        }

        /**
         * To byte array.
         *
         * @param fileSettings the file settings
         * @return the byte[]
         */
        public static byte[] toByteArray(RecordFileSettings fileSettings) {
            byte[] res =  mUtility.append(new byte[][]{EV3CFileSettings.toByteArray(
                    fileSettings), mUtility.intToBytes(fileSettings.recordSize, 3),
                    mUtility.intToBytes(fileSettings.maxNumberOfRecords, 3)});
            if(fileSettings.numberOfAdditionalAccessRights != null){

                res[0] |= (byte)Integer.parseInt("10000000", 2);
            }
            return res;
        }
    }

    /**
     * EV3 Linear Record File Settings
     */
    public static class LinearRecordFileSettings extends RecordFileSettings {
        public LinearRecordFileSettings(IDESFireEV1.CommunicationType commSettings, byte readKey,
                                        byte writeKey, byte changeKey, byte readWriteKey, int recordSize, int maxNumberOfRecords, int currentNumberOfRecords) {
            super(EV3FileType.RecordLinear, commSettings, readKey, writeKey, changeKey, readWriteKey, recordSize, maxNumberOfRecords, currentNumberOfRecords, (byte)0, null);
        }

        public LinearRecordFileSettings(IDESFireEV1.CommunicationType commSettings, byte readKey,
                                        byte writeKey, byte changeKey, byte readWriteKey, int recordSize, int maxNumberOfRecords, int currentNumberOfRecords, byte numberOfAdditionalAccessConditions, byte[] numberOfAdditionalAccessRights) {
            super(EV3FileType.RecordLinear, commSettings, readKey, writeKey, changeKey, readWriteKey, recordSize, maxNumberOfRecords, currentNumberOfRecords, numberOfAdditionalAccessConditions, numberOfAdditionalAccessRights);
        }

        /**
         * To byte array.
         *
         * @param fileSettings the file settings
         * @return the byte[]
         */
        public static byte[] toByteArray(final DESFireFile.RecordFileSettings fileSettings) {
            return DESFireFile.RecordFileSettings.toByteArray(fileSettings);
        }
    }

    /**
     * DesFire EV3 Cyclic Record File Settings
     */
    public static class CyclicRecordFileSettings extends RecordFileSettings {
        /**
         * Instantiates a new EV3 Cyclic record file settings.
         *
         * @param commSettings          the communication settings
         * @param readKey               the read key
         * @param writeKey              the write key
         * @param readWriteKey          the read write key
         * @param changeKey             the change key
         * @param recordSize            the record size
         * @param maxNumberOfRecords    the maximum number of records
         * @param currentNumberOfRecords the current number of records
         */
        public CyclicRecordFileSettings(IDESFireEV1.CommunicationType commSettings, byte readKey,
                                        byte writeKey, byte changeKey, byte readWriteKey, int recordSize, int maxNumberOfRecords, int currentNumberOfRecords) {
            super(EV3FileType.RecordCyclic, commSettings, readKey, writeKey, changeKey, readWriteKey, recordSize, maxNumberOfRecords, currentNumberOfRecords, (byte)0, null);
        }

        public CyclicRecordFileSettings(IDESFireEV1.CommunicationType commSettings, byte readKey,
                                        byte writeKey, byte changeKey, byte readWriteKey, int recordSize, int maxNumberOfRecords, int currentNumberOfRecords, byte numberOfAdditionalAccessConditions, final byte[] numberOfAdditionalAccessRights) {
            super(EV3FileType.RecordCyclic, commSettings, readKey, writeKey, changeKey, readWriteKey, recordSize, maxNumberOfRecords, currentNumberOfRecords, numberOfAdditionalAccessConditions, numberOfAdditionalAccessRights);
        }

        /**
         * To byte array.
         *
         * @param fileSettings the file settings
         * @return the byte[]
         */
        public static byte[] toByteArray(final DESFireEV3CFile.RecordFileSettings fileSettings) {
            return DESFireEV3CFile.RecordFileSettings.toByteArray(fileSettings);
        }

    }

    /**
     * EV3 EV3CTransactionMacFileSettings
     */
    public static class EV3CTransactionMacFileSettings extends EV3CFileSettings{

        byte mTmKeyOption;
        byte[] mKey;
        byte mTmKeyVersion;
        private byte[] tmcLimit;
        private boolean isTMCLimitEnabled;

        /** Opaque branch counters guarding the accessors. */
        private static int branchState;
        private static int branchCounter = 1;

        public boolean isTMCLimitEnabled() {
            int counter = branchCounter;
            int next = counter + 87;
            branchState = next % 128;
            if (next % 2 != 0) {
                throw null;
            }
            boolean enabled = this.isTMCLimitEnabled;
            counter += 79;
            branchState = counter % 128;
            return enabled;
        }

        public void setTMCLimitEnabled(boolean TMCLimitEnabled) {
            int state = branchState;
            branchCounter = (state + 29) % 128;
            isTMCLimitEnabled = TMCLimitEnabled;
            branchCounter = (state + 93) % 128;
        }

        public byte[] getTmcLimit() {
            int state = branchState;
            branchCounter = (state + 93) % 128;
            byte[] limit = this.tmcLimit;
            branchCounter = (state + 55) % 128;
            return limit;
        }

        public void setTmcLimit(byte[] tmcLimit) {
            int state = branchState;
            int next = state + 85;
            branchCounter = next % 128;
            this.tmcLimit = tmcLimit;
            if (next % 2 == 0) {
                int trap = 94 / 0;
            }
            state += 51;
            branchCounter = state % 128;
        }

        /**
         * Instantiates a new EV3C transaction mac file settings.
         *
         * @param commSetting the comm setting
         * @param readKey     the read key
         * @param writeKey    the write key
         * @param readWriteKey the read write key
         * @param changeKey   the change key
         * @param tmKeyOption the TMKey option
         * @param tmKey       the TMKey
         * @param tmKeyVersion the TMKey version
         */
        public EV3CTransactionMacFileSettings(
                IDESFireEV1.CommunicationType commSetting, byte readKey,
                byte writeKey, byte readWriteKey, byte changeKey, byte tmKeyOption, byte[] tmKey, byte tmKeyVersion) {
            super(EV3FileType.TransactionMac, commSetting, readKey, writeKey,
                    readWriteKey, changeKey);
            mTmKeyOption = tmKeyOption;
            mTmKeyVersion = tmKeyVersion;
            mKey = tmKey;
            if(tmKey == null) {
                throw new UsageException(decryptString(KeyEvent.keyCodeFromString("") + 282,
                        25 - (ViewConfiguration.getEdgeSlop() >> 16), -16777164 - Color.rgb(0,0,0),
                        "", true).intern());
            }
        }

        /**
         * Instantiates a new EV3C transaction mac file settings.
         *
         * @param commSetting the comm setting
         * @param readKey     the read key
         * @param writeKey    the write key
         * @param readWriteKey the read write key
         * @param changeKey   the change key
         * @param TmKeyOption the TMKey option
         * @param TmKeyVersion the TMKey version
         */
        public EV3CTransactionMacFileSettings(
                IDESFireEV1.CommunicationType commSetting, byte readKey,
                byte writeKey, byte readWriteKey, byte changeKey, byte TmKeyOption, byte TmKeyVersion) {
            super(EV3FileType.TransactionMac, commSetting, readKey, writeKey,
                    readWriteKey, changeKey);
            mTmKeyOption = TmKeyOption;
            mTmKeyVersion = TmKeyVersion;
            mKey = new byte[0];
        }

        /**
         * To byte array.
         *
         * @param fileSettings the file settings
         * @return the byte[]
         */
        public static byte[] toByteArray(EV3CFileSettings fileSettings) {
            branchCounter = (branchState + 73) % 128;
            EV3CTransactionMacFileSettings tmSettings = (EV3CTransactionMacFileSettings) fileSettings;
            byte[] temp = CustomModules.getUtility().append(new byte[][]{
                    CustomModules.getUtility().append(new byte[][]{EV3FileSettings.toByteArray(fileSettings),
                            new byte[]{tmSettings.mTmKeyOption}}), tmSettings.mKey, new byte[]{tmSettings.mTmKeyVersion}});
            int next = branchState + 45;
            branchCounter = next % 128;
            if (next % 2 == 0) {
                int trap = 17 / 0;
            }
            return temp;
        }

        private static int offset = 189;

        /**
         * Decodes an obfuscated string by shifting, rotating and optionally reversing its characters.
         */
        private static String decryptString(int shift, int rotation, int length, String encoded, boolean reverse) {
            char[] temp = encoded != null ? encoded.toCharArray() : null;
            String result;
            synchronized (DecoderState.lock) {
                char[] extend = new char[length];
                DecoderState.index = 0;
                while(DecoderState.index < length) {
                    DecoderState.current = temp[DecoderState.index];
                    extend[DecoderState.index] = (char) (DecoderState.current + shift);
                    extend[DecoderState.index] -= offset;
                    DecoderState.index++;
                }
                if(rotation > 0) {
                    DecoderState.rotation = rotation;
                    final char[] n2 = new char[length];
                    System.arraycopy(extend, 0, n2, 0, length);
                    System.arraycopy(n2, 0, extend, length - DecoderState.rotation, DecoderState.rotation);
                    System.arraycopy(n2, DecoderState.rotation, extend, 0, length - DecoderState.rotation);
                }
                if(reverse) {
                    final char[] n3 = new char[length];
                    DecoderState.index = 0;
                    while(DecoderState.index < length) {
                        n3[DecoderState.index] = extend[length - DecoderState.index - 1];
                        DecoderState.index++;
                    }
                    extend = n3;
                }

                result = new String(extend);
            }
            return result;
        }
    }

    /**
     * EV3 Value File Settings
     */
    public static class ValueFileSettings extends EV3CFileSettings {

        final int lowerLimit;
        final int upperLimit;
        final int initialValue;
        final boolean limitedCreditValueEnabled;
        final boolean getFreeValueEnabled;
        final byte numberOfAdditionalAccessConditions;
        final byte[] numberOfAdditionalAccessRights;
        boolean mifareClassicFileLevelSupport;

        /**
         * Instantiates a new EV3C value file settings.
         *
         * @param commSetting             the communication setting
         * @param readKey                 the read key
         * @param writeKey                the write key
         * @param readWriteKey            the read write key
         * @param changeKey               the change key
         * @param lowerLimit              the lower limit
         * @param upperLimit              the upper limit
         * @param initialValue            the initial value
         * @param limitedCreditValueEnabled the limited credit value enabled
         * @param getFreeValueEnabled     the get free value enabled
         */
        public ValueFileSettings(
                IDESFireEV1.CommunicationType commSetting, byte readKey,
                byte writeKey, byte readWriteKey, byte changeKey, int lowerLimit,
                int upperLimit, int initialValue, boolean limitedCreditValueEnabled,
                boolean getFreeValueEnabled) {
            super(EV3FileType.Value, commSetting, readKey, writeKey,
                    readWriteKey, changeKey);
            this.lowerLimit = lowerLimit;
            this.upperLimit = upperLimit;
            this.limitedCreditValueEnabled = limitedCreditValueEnabled;
            this.initialValue = initialValue;
            this.getFreeValueEnabled = getFreeValueEnabled;
            this.numberOfAdditionalAccessConditions = (byte)0x00;
            this.numberOfAdditionalAccessRights = null;
        }

        public ValueFileSettings(
                IDESFireEV1.CommunicationType commSetting, byte readKey,
                byte writeKey, byte readWriteKey, byte changeKey, int lowerLimit,
                int upperLimit, int initialValue, boolean limitedCreditValueEnabled,
                boolean getFreeValueEnabled, byte numberOfAdditionalAccessConditions, final byte[] numberOfAdditionalAccessRights) {
            super(EV3FileType.Value, commSetting, readKey, writeKey,
                    readWriteKey, changeKey);
            this.lowerLimit = lowerLimit;
            this.upperLimit = upperLimit;
            this.limitedCreditValueEnabled = limitedCreditValueEnabled;
            this.initialValue = initialValue;
            this.getFreeValueEnabled = getFreeValueEnabled;
            this.numberOfAdditionalAccessConditions = numberOfAdditionalAccessConditions;
            this.numberOfAdditionalAccessRights = numberOfAdditionalAccessRights;
        }

        /**
         * To byte array.
         *
         * @param fileSettings the file settings
         * @return the byte[]
         */
        public static byte[] toByteArray(ValueFileSettings fileSettings) {
            int fileOption = fileSettings.limitedCreditValueEnabled ? (1 << 0) : 0;
            fileOption |= fileSettings.getFreeValueEnabled == true ? (1 << 1) : 0;
            byte[] res = mUtility.append(new byte[][]{EV3CFileSettings.toByteArray(
                    fileSettings), mUtility.intToBytes(fileSettings.lowerLimit, 4),
                    mUtility.intToBytes(fileSettings.upperLimit, 4),
                    mUtility.intToBytes(fileSettings.initialValue, 4),
                    new byte[]{(byte) fileOption}});
            if(fileSettings.numberOfAdditionalAccessRights != null){

                res[0] |= (byte)Integer.parseInt("10000000", 2);
            }
            if(fileSettings.mifareClassicFileLevelSupport){

                res[0] |= (byte)Integer.parseInt("00100000", 2);
            }
            return res;
        }

        /**
         * Gets the upper limit.
         *
         * @return the upper limit
         */
        public int getUpperLimit() {
            return upperLimit;
        }

        public boolean isMifareClassicFileLevelSupportEnabled() {
            return mifareClassicFileLevelSupport;
        }

        public void setMifareClassicFileLevelSupport(boolean mifareClassicFileLevelSupport) {
            this.mifareClassicFileLevelSupport = mifareClassicFileLevelSupport;
        }

        /**
         * Gets the lower limit.
         *
         * @return the lower limit
         */
        public int getLowerLimit() {
            return lowerLimit;
        }

        public int getInitialValue() {
            return initialValue;
        }

        /**
         * @return Number of additional access rights
         */
        public byte getNumberOfAdditionalAccessConditions() {
            return numberOfAdditionalAccessConditions;
        }

        /**
         * @return array of additional access rights
         */
        public byte[] getNumberOfAdditionalAccessRights() {
            return numberOfAdditionalAccessRights;
        }

        public boolean isLimitedCreditValueEnabled() {
            return limitedCreditValueEnabled;
        }

        public boolean isGetFreeValueEnabled() {
            return getFreeValueEnabled;
        }
    }
}
