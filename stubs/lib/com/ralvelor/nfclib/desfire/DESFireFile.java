// Stand-in for the NFC library's DESFire file settings (com.ralvelor.nfclib, outside code): the
// six kinds the app creates, each holding what it is given, under one supertype. The parameter
// order follows the library's EV3C settings in desfire/DESFireEV3CFile.java.
package com.ralvelor.nfclib.desfire;

public final class DESFireFile {

	private DESFireFile() {
	}

	public abstract static class FileSettings {
		public final IDESFireEV1.CommunicationType commSettings;
		public final byte readKey;
		public final byte writeKey;
		public final byte readWriteKey;
		public final byte changeKey;

		FileSettings(IDESFireEV1.CommunicationType commSettings, byte readKey, byte writeKey,
				byte readWriteKey, byte changeKey) {
			this.commSettings = commSettings;
			this.readKey = readKey;
			this.writeKey = writeKey;
			this.readWriteKey = readWriteKey;
			this.changeKey = changeKey;
		}
	}

	public static class StdDataFileSettings extends FileSettings {
		public final int fileSize;

		public StdDataFileSettings(IDESFireEV1.CommunicationType commSettings, byte readKey,
				byte writeKey, byte changeKey, byte readWriteKey, int fileSize) {
			super(commSettings, readKey, writeKey, readWriteKey, changeKey);
			this.fileSize = fileSize;
		}
	}

	public static class BackupDataFileSettings extends FileSettings {
		public final int fileSize;

		public BackupDataFileSettings(IDESFireEV1.CommunicationType commSettings, byte readKey,
				byte writeKey, byte changeKey, byte readWriteKey, int fileSize) {
			super(commSettings, readKey, writeKey, readWriteKey, changeKey);
			this.fileSize = fileSize;
		}
	}

	public static class ValueFileSettings extends FileSettings {
		public final int lowerLimit;
		public final int upperLimit;
		public final int initialValue;
		public final boolean limitedCreditValueEnabled;
		public final boolean getFreeValueEnabled;

		public ValueFileSettings(IDESFireEV1.CommunicationType commSettings, byte readKey,
				byte writeKey, byte readWriteKey, byte changeKey, int lowerLimit, int upperLimit,
				int initialValue, boolean limitedCreditValueEnabled, boolean getFreeValueEnabled) {
			super(commSettings, readKey, writeKey, readWriteKey, changeKey);
			this.lowerLimit = lowerLimit;
			this.upperLimit = upperLimit;
			this.initialValue = initialValue;
			this.limitedCreditValueEnabled = limitedCreditValueEnabled;
			this.getFreeValueEnabled = getFreeValueEnabled;
		}
	}

	public static class LinearRecordFileSettings extends FileSettings {
		public final int recordSize;
		public final int maxNumberOfRecords;
		public final int currentNumberOfRecords;

		public LinearRecordFileSettings(IDESFireEV1.CommunicationType commSettings, byte readKey,
				byte writeKey, byte changeKey, byte readWriteKey, int recordSize,
				int maxNumberOfRecords, int currentNumberOfRecords) {
			super(commSettings, readKey, writeKey, readWriteKey, changeKey);
			this.recordSize = recordSize;
			this.maxNumberOfRecords = maxNumberOfRecords;
			this.currentNumberOfRecords = currentNumberOfRecords;
		}
	}

	public static class CyclicRecordFileSettings extends FileSettings {
		public final int recordSize;
		public final int maxNumberOfRecords;
		public final int currentNumberOfRecords;

		public CyclicRecordFileSettings(IDESFireEV1.CommunicationType commSettings, byte readKey,
				byte writeKey, byte changeKey, byte readWriteKey, int recordSize,
				int maxNumberOfRecords, int currentNumberOfRecords) {
			super(commSettings, readKey, writeKey, readWriteKey, changeKey);
			this.recordSize = recordSize;
			this.maxNumberOfRecords = maxNumberOfRecords;
			this.currentNumberOfRecords = currentNumberOfRecords;
		}
	}

	public static class Ev2TransactionMacFileSettings extends FileSettings {
		public final byte tmKeyOption;
		public final byte tmKeyVersion;

		public Ev2TransactionMacFileSettings(IDESFireEV1.CommunicationType commSettings, byte readKey,
				byte writeKey, byte readWriteKey, byte changeKey, byte tmKeyOption, byte tmKeyVersion) {
			super(commSettings, readKey, writeKey, readWriteKey, changeKey);
			this.tmKeyOption = tmKeyOption;
			this.tmKeyVersion = tmKeyVersion;
		}
	}
}
