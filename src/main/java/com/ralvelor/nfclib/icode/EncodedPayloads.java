package com.ralvelor.nfclib.icode;

interface EncodedPayloads{
	byte[] payloadA = new byte[]{(byte)0x96,(byte)0xc5};
	byte[] payloadB = new byte[]{(byte)0xda,(byte)0x83};
	byte[] payloadC = new byte[]{(byte)0xa7};
}
