// Stand-in for the NFC library's DESFire file settings (com.ralvelor.nfclib, outside code): the
// six kinds the app creates, under one supertype. The parameter order follows the library's EV3C
// settings in desfire/DESFireEV3CFile.java.
package com.ralvelor.nfclib.desfire;

public final class DESFireFile {

	private DESFireFile() {
	}

	/**
	 * Each settings class below drops every constructor argument and holds no values, unlike the
	 * library's, whose settings carry the file's keys, size or limits into createFile.
	 */
	public abstract static class FileSettings {
	}

	public static class StdDataFileSettings extends FileSettings {
		public StdDataFileSettings(IDESFireEV1.CommunicationType commSettings, byte readKey,
				byte writeKey, byte changeKey, byte readWriteKey, int fileSize) {
		}
	}

	public static class BackupDataFileSettings extends FileSettings {
		public BackupDataFileSettings(IDESFireEV1.CommunicationType commSettings, byte readKey,
				byte writeKey, byte changeKey, byte readWriteKey, int fileSize) {
		}
	}

	public static class ValueFileSettings extends FileSettings {
		public ValueFileSettings(IDESFireEV1.CommunicationType commSettings, byte readKey,
				byte writeKey, byte readWriteKey, byte changeKey, int lowerLimit, int upperLimit,
				int initialValue, boolean limitedCreditValueEnabled, boolean getFreeValueEnabled) {
		}
	}

	public static class LinearRecordFileSettings extends FileSettings {
		public LinearRecordFileSettings(IDESFireEV1.CommunicationType commSettings, byte readKey,
				byte writeKey, byte changeKey, byte readWriteKey, int recordSize,
				int maxNumberOfRecords, int currentNumberOfRecords) {
		}
	}

	public static class CyclicRecordFileSettings extends FileSettings {
		public CyclicRecordFileSettings(IDESFireEV1.CommunicationType commSettings, byte readKey,
				byte writeKey, byte changeKey, byte readWriteKey, int recordSize,
				int maxNumberOfRecords, int currentNumberOfRecords) {
		}
	}

	public static class Ev2TransactionMacFileSettings extends FileSettings {
		public Ev2TransactionMacFileSettings(IDESFireEV1.CommunicationType commSettings, byte readKey,
				byte writeKey, byte readWriteKey, byte changeKey, byte tmKeyOption, byte tmKeyVersion) {
		}
	}
}
