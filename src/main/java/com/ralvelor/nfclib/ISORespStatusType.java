package com.ralvelor.nfclib;

/**
 * Immutable pair of ISO 7816 status bytes that compares by value.
 */
public class ISORespStatusType {
	private final byte sw1, sw2;

	public ISORespStatusType(byte sw1, byte sw2) {
		this.sw1 = sw1;
		this.sw2 = sw2;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ISORespStatusType)) {
			return false;
		}
		ISORespStatusType resp = (ISORespStatusType) other;
		return this.sw1 == resp.sw1 && this.sw2 == resp.sw2;

	}

	@Override
	public int hashCode() {
		// sw1 keeps its sign when shifted, while sw2 is masked to 0..255. For example, 0x90,0x00
		// gives -112 << 8 = -28672.
		return sw1 << 8 | 0xff & sw2;
	}

	public byte getSW1() {
		return sw1;
	}

	public byte getSW2() {
		return sw2;
	}
}
