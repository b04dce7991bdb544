/*
 * Wraps command bytes into buffers for a tag and hands them to the inherited sendCommand with an
 * opcode byte and a flags byte. Two static counters, shared by every instance, are stepped modulo
 * 128 at each call. In most methods the parity of a stepped value chooses which opcode is sent.
 * Methods that take flags pass them through FlagsValidator before sending. A static initializer
 * sets key and steps counter when the class loads.
 */
package com.ralvelor.nfclib.icode;

import android.graphics.Color;

import com.ralvelor.nfclib.CustomModules;
import com.strings.decoding.DecodeStateHolder;

abstract class ICodeApduBase extends ICode implements IICodeCommon {

	/**
	 * Passes modules up and also assigns the customModules field here, so it holds the given
	 * modules once the constructor returns.
	 */
	ICodeApduBase(CustomModules customModules) {
		super(customModules);
		this.customModules = customModules;
	}

    @Deprecated
	final void sendPrefixed(byte prefix, byte[] commandBuffer) {
		byte[] tmpBuff;
		// Stores counter+15 modulo 128 in lastCounter and branches on its parity; with counter at
		// 99 the value is 114, which is even, so the 0xB3 path below runs.
		lastCounter = ((counter+15)%128);
		if ((counter+15)%2!=0) {
			tmpBuff = new byte[commandBuffer.length - 1];
			tmpBuff[0] = prefix;
			System.arraycopy(commandBuffer, 0, tmpBuff, 1, commandBuffer.length);
			sendCommand((byte)0x23, (byte)0x6b, tmpBuff);
			return;
		}
		// Prefix goes at index 0 and the payload follows it, so prefix 0x30 with payload {0x01,
		// 0x02} becomes {0x30, 0x01, 0x02}.
		tmpBuff = new byte[commandBuffer.length + 1];
		tmpBuff[0] = prefix;
		System.arraycopy(commandBuffer, 0, tmpBuff, 1, commandBuffer.length);
		sendCommand((byte)0xB3, (byte)0x20, tmpBuff);
	}

	final void sendPrefixedWithFlags(byte prefix, byte[] commandBuffer, byte flags) {
		byte[] tmpBuff;
		lastCounter = ((counter+67)%128);
		// Both validators run before the buffer is built, so a rejected flags value ends the call
		// before anything is sent.
		FlagsValidator.checkDataFlags(flags);
		FlagsValidator.checkFlags(flags);
		tmpBuff = new byte[commandBuffer.length + 1];
		tmpBuff[0] = prefix;
		System.arraycopy(commandBuffer, 0, tmpBuff, 1, commandBuffer.length);
		sendCommand((byte)0xB3, flags, tmpBuff);
		// Counter is rederived from the lastCounter set above: from counter 99, lastCounter
		// becomes 38 and counter becomes 119.
		counter = ((lastCounter+81)%128);
	}

	/**
	 * Sends the command buffer prefixed with the given byte.
	 * 
	 * @param prefix
	 *            byte placed in front of the buffer
	 * @param commandBuffer
	 *            bytes to send
	 * @param flags
	 *            request flags passed with the command
	 */
	final void sendWithOffset(byte prefix, byte[] commandBuffer,
			byte flags) {
		byte[] tmpBuff;
		// Here the roles swap: counter is derived from lastCounter and its parity picks the path;
		// lastCounter 0 gives 75, which is odd, so the path below the if runs.
		counter = ((lastCounter+75)%128);
		if ((lastCounter+75)%2==0) {
			FlagsValidator.checkDataFlags(flags);
			FlagsValidator.checkFlags(flags);
			tmpBuff = new byte[commandBuffer.length];
			tmpBuff[0x01] = prefix;
			System.arraycopy(commandBuffer, 1, tmpBuff, 1, commandBuffer.length);
			sendCommand((byte)0x11, flags, tmpBuff);
			return;
		}

		FlagsValidator.checkDataFlags(flags);
		FlagsValidator.checkFlags(flags);
		tmpBuff = new byte[commandBuffer.length + 1];
		tmpBuff[0] = prefix;
		System.arraycopy(commandBuffer, 0, tmpBuff, 1,
				commandBuffer.length);
		sendCommand((byte)0xb4, flags, tmpBuff);
	}

    @Deprecated
	final void sendByte(byte prefix) {
		byte[] commandBuffer;
		lastCounter = ((counter+47)%128);
		if ((counter+47)%2!=0) {
			commandBuffer = new byte[0];
			commandBuffer[0] = prefix;
			sendCommand((byte)0x6a,(byte) 0x57, commandBuffer);
			return;
		}
		commandBuffer = new byte[] {prefix};
		sendCommand((byte)0xb5, (byte)0x20, commandBuffer);
	}

	final void sendByteWithFlags(byte instructionCode, byte p1p2) {
		byte[] commandBuffer;
		lastCounter = ((counter+11)%128);
		if ((counter+11)%2!=0) {
			FlagsValidator.checkFlags(p1p2);
			commandBuffer = new byte[0];
			commandBuffer[0] = instructionCode;
			sendCommand((byte)0x75, p1p2, commandBuffer);
			return;
		}
		FlagsValidator.checkFlags(p1p2);
		sendCommand((byte)0xb5, p1p2,
				new byte[] { instructionCode });
	}

	@Deprecated
	final void sendWithHeader(byte commandByte, byte[] commandBuffer) {
		byte[] tmpBuff;
		lastCounter = ((counter+33)%128);
		tmpBuff = new byte[commandBuffer.length + 1];
		tmpBuff[0] = commandByte;
		System.arraycopy(commandBuffer, 0, tmpBuff, 1,
				commandBuffer.length);
		sendCommand((byte)0xb4, (byte)0x20, tmpBuff);
		lastCounter = ((counter+5)%128);
	}

	@Override
	@Deprecated
	public byte[] getRandomNumber() {
		lastCounter = ((counter+85)%128);
		if ((counter+85)%2!=0) {
			return sendCommand((byte)0x1d, (byte)0x1b, new byte[0]);
		} else {
			return sendCommand((byte)0xb2, (byte)0x20, new byte[0]);
		}
	}

	@Override
	public byte[] getRandomNumber(byte p1p2) {
		byte[] response;
		counter = ((lastCounter+73)%128);
		if ((lastCounter+73)%2==0) {
			FlagsValidator.checkFlags(p1p2);
			response = sendCommand((byte)0x24, p1p2,
					new byte[1]);
		} else {
			FlagsValidator.checkFlags(p1p2);
			response = sendCommand((byte)0xb2, p1p2,
					new byte[0]);
		}
		lastCounter = ((counter+11)%128);
		return response;
	}

	@Override
	@Deprecated
	public byte[] passwordProtectEas() {
		byte[] response;
		counter = ((lastCounter+111)%128);
		if ((lastCounter+111)%2==0) {
			response = sendCommand((byte)0x18, (byte)0x7a,
					new byte[1]);
		} else {
			response = sendCommand((byte)0xa6, (byte)0x20,
					new byte[0]);
		}
		return response;
	}

	@Override
	public byte[] passwordProtectEas(byte p1p2) {
		byte[] response;
		counter = ((lastCounter+99)%128);
		FlagsValidator.checkFlags(p1p2);
		response = sendCommand((byte)0xa6, p1p2, new byte[0]);
		lastCounter = ((counter+79)%128);
		if ((counter+79)%2!=0) {
			throw new NullPointerException();
		}
		return response;
	}

	private static long key;
	// Rolling counters that pick between the command variants
	private static int lastCounter = 0;
	/**
	 * Starts at 1 but the static initializer replaces it: with lastCounter 0 it becomes 99 before
	 * any instance exists.
	 */
	private static int counter = 1;

	/**
	 * Runs DecodeStateHolder.transform with key and k, then XORs each character from index 4
	 * onward with the character at index mod 4 and with (index-4)*key, narrowed to a char, and
	 * returns everything after the first four. The lock is held because index and prev are shared
	 * static fields.
	 */
	private static String decryptString(String i, int k) {
		char[] hunk = i != null ? i.toCharArray() : null;
		synchronized (DecodeStateHolder.lock) {
			hunk = DecodeStateHolder.transform(key, hunk, k);
			DecodeStateHolder.index = 0x4;
			while (DecodeStateHolder.index < hunk.length) {
				DecodeStateHolder.prev = (DecodeStateHolder.index - 0x4);
				hunk[DecodeStateHolder.index] = (char) (hunk[DecodeStateHolder.index] ^ hunk[DecodeStateHolder.index
						% 0x4] ^ DecodeStateHolder.prev
						* key);
				DecodeStateHolder.index++;
			}
			return new String(hunk, 0x4, hunk.length - 0x4);
		}
	}

	static {
		initKey();
		Color.green(0);
		counter = ((lastCounter+99)%128);
	}

	static void initKey(){
		key=671786188906886225L;
	}

}
