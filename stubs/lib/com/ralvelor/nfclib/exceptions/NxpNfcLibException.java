// Stand-in for the NFC library's own unchecked exception (com.ralvelor.nfclib, outside code).
package com.ralvelor.nfclib.exceptions;

public class NxpNfcLibException extends RuntimeException {

	public NxpNfcLibException(String message) {
		super(message);
	}
}
