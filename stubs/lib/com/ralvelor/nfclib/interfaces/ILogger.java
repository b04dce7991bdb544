// Stand-in for the NFC library's logger interface (com.ralvelor.nfclib, outside code): the
// members defaultimpl/NxpLogger.java overrides.
package com.ralvelor.nfclib.interfaces;

public interface ILogger {

	enum LogLevel {
		INFO,
		DEBUG,
		WARNING,
		ERROR
	}

	void log(LogLevel level, String tag, String message);

	void log(LogLevel level, String tag, String message, Throwable t);

	void enableLogging(LogLevel logLevel);

	void disableLogging(LogLevel logLevel);

	boolean isLoggingEnabled(LogLevel logLevel);

	void logAsciiValue(LogLevel logLevel, String tag, byte[] data);

	void logBinaryValue(LogLevel logLevel, String tag, byte[] data);

	void logHexValue(LogLevel logLevel, String tag, byte[] data);
}
