/*
 * Presents a card in security level 1 through the IPlusEV1SL1 interface by splitting work between
 * two objects. Block, sector, value, authentication and identity calls go unchanged to the wrapped
 * IMFClassic. Level switching, layer 4 activation, proximity checks, ISO authentication, version
 * reading and the originality checks go to a PlusCardDelegate built from the supplied context.
 * That same delegate is returned as the SL3 sector helper, so callers using either path talk to
 * one delegate object.
 */
package com.ralvelor.nfclib.plus;

import android.view.View;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;
import com.support.strings.DecryptionState;

import java.util.Map;

class PlusEV1SL1Wrapper implements IPlusEV1SL1 {
	/**
	 * The four cipherKey chars are the constants mixed into every round of decryptString, so
	 * changing any of them changes every string it produces.
	 */
	private static char cipherKey3 = '\ued18';
	private static char cipherKey4 = '\u0a6d';
	private static char cipherKey2 = '\u163a';
	private static char cipherKey1 = '\u9514';
	/**
	 * Target of all classic-style calls. The one-argument constructor leaves it null, so those
	 * calls need the two-argument constructor.
	 */
	private IMFClassic wrappedClassic;
	/**
	 * Created once per wrapper and never replaced; it serves the Plus-specific commands and is
	 * handed out by getSL3SectorHelper.
	 */
	private final PlusCardDelegate delegate;

	public PlusEV1SL1Wrapper(CustomModules context) {
		// No classic card here, so only the delegate-backed methods can be used on this instance.
		wrappedClassic = null;
		delegate = new PlusCardDelegate(context);
	}

	public PlusEV1SL1Wrapper(CustomModules context, IMFClassic card) {
		this.wrappedClassic = card;
		delegate = new PlusCardDelegate(context);
	}

	@Override
	public int getSectorCount() {
		return wrappedClassic.getSectorCount();
	}

	@Override
	public int getBlockCount() {
		return wrappedClassic.getBlockCount();
	}

	@Override
	public int getBlockCountInSector(int sectorIndex) {
		return wrappedClassic.getBlockCountInSector(sectorIndex);
	}

	@Override
	public int blockToSector(int blockIndex) {
		return wrappedClassic.blockToSector(blockIndex);
	}

	@Override
	public int sectorToBlock(int sectorIndex) {
		return wrappedClassic.sectorToBlock(sectorIndex);
	}

	@Override
	public void authenticateSectorWithKeyA(int sectorIndex, byte[] key) {
		wrappedClassic.authenticateSectorWithKeyA(sectorIndex, key);
	}

	@Override
	public void authenticateSectorWithKeyB(int sectorIndex, byte[] key) {
		wrappedClassic.authenticateSectorWithKeyB(sectorIndex, key);
	}

	@Override
	public byte[] readBlock(int blockIndex) {
		return wrappedClassic.readBlock(blockIndex);
	}

	@Override
	public void writeBlock(int blockIndex, byte[] block) {
		wrappedClassic.writeBlock(blockIndex, block);
	}

	@Override
	public void increment(int blockIndex, int value) {
		wrappedClassic.increment(blockIndex, value);
	}

	@Override
	public void decrement(int blockIndex, int value) {
		wrappedClassic.decrement(blockIndex, value);
	}

	@Override
	public void transfer(int blockIndex) {
		wrappedClassic.transfer(blockIndex);
	}

	@Override
	public void restore(int blockIndex) {
		wrappedClassic.restore(blockIndex);
	}

	@Override
	public byte[] transceive(byte[] command) {
		return wrappedClassic.transceive(command);
	}

	@Override
	public int getMaxTransceiveLength() {
		return wrappedClassic.getMaxTransceiveLength();
	}

	@Override
	public void setAuthConfig(int sectorNumber, byte[] aKeyNo,
			byte[] bKeyNo, byte[] authConfig) {
		wrappedClassic.setAuthConfig(sectorNumber, aKeyNo, bKeyNo, authConfig);
	}

	@Override
	public void personalizedUid(byte uidType) {
		wrappedClassic.personalizedUid(uidType);
	}

	@Override
	public String getDeliveryType() {
		return wrappedClassic.getDeliveryType();
	}

	@Override
	public CardType getType() {
		// Fixed answer, independent of the wrapped card's own type.
		return CardType.PlusEV1SL1;
	}

	@Override
	public int getTotalMemory() {
		return wrappedClassic.getTotalMemory();
	}

	@Override
	public byte[] getUID() {
		return wrappedClassic.getUID();
	}

	@Override
	public byte[] getManufacturerUID() {
		return wrappedClassic.getManufacturerUID();
	}

	@Override
	public boolean isNXP() {
		return wrappedClassic.isNXP();
	}

	@Override
	public byte[] getATQA() {
		return wrappedClassic.getATQA();
	}

	@Override
	public short getSAK() {
		return wrappedClassic.getSAK();
	}

	@Override
	public byte[] getManufacturerData() {
		return wrappedClassic.getManufacturerData();
	}

	@Override
	public IReader getReader() {
		// The reader comes from the delegate, not from the wrapped card.
		return delegate.getReader();
	}

	@Override
	public IMFClassic.CardDetails getCardDetails() {
		return wrappedClassic.getCardDetails();
	}

	@Override
	public boolean isFNUID(byte[] uid) {
		return wrappedClassic.isFNUID(uid);
	}


	@Override
	public boolean isRandomUID(byte[] uid) {
		return wrappedClassic.isRandomUID(uid);
	}


	@Override
	public void switchToSL3(IKeyData keyData) {
		delegate.switchToSL3(keyData);
	}

	@Override
	public IPlus.SubType getPlusType() {
		// No sub type is detected here, so the result is always UNKNOWN.
		return IPlus.SubType.UNKNOWN;
	}

	@Override
	public boolean doOriginalityCheck(IKeyData keyData) {
		// A null key is rejected before any card traffic, with a message built by decryptString.
		if (keyData == null) {
			throw new UsageException(decryptString("",
					39 - View.resolveSize(0, 0)).intern());
		}
		// Authenticates with the first flag set, key number 0x9004 and an empty payload. The
		// result is true whenever this call returns normally, so this method never returns false.
		delegate.authenticateWithKey(true, keyData, 0x9004, new byte[] {});
		return true;
	}

	@Override
	public void sectorSwitchToSL3(IKeyData sectorKeyA, Map<Integer, IKeyData> sectorKeyBMap) {
		delegate.switchSectorsToSL3(sectorKeyA, sectorKeyBMap);
	}

	@Override
	public void sectorSwitchToSL3(IKeyData sectorKeyA, int sectorAcess, IKeyData sectorKeyB) {
		delegate.switchSectorToSL3(sectorKeyA, sectorAcess, sectorKeyB);
	}

	@Override
	public void sectorSwitchToSL1SL3Mix(IKeyData sectorKeyA, Map<Integer, IKeyData> sectorKeyBMap) {
		delegate.switchSectorsToSL1SL3Mix(sectorKeyA, sectorKeyBMap);

	}

	@Override
	public void sectorSwitchToSL1SL3Mix(IKeyData sectorKeyA, int sectorAcess, IKeyData sectorKeyB) {
		delegate.switchSectorToSL1SL3Mix(sectorKeyA, sectorAcess, sectorKeyB);

	}

	@Override
	public byte[] getVersion() {
		return delegate.getVersion();
	}

	@Override
	public void enableLayer4Activation() {
		delegate.enableLayer4();
	}

	@Override
	public void disableLayer4Activation() {
		delegate.disableLayer4();
	}

	@Override
	public byte[] activateLayer4() {
		return delegate.performLayer4Activation();
	}

	@Override
	public IPlusEV1SL3 getSL3SectorHelper() {
		// Returns the delegate itself, so the SL3 helper and this wrapper share one object and its
		// state.
		return delegate;
	}

	@Override
	public void proximityCheck(IKeyData keyData, int rndALen) {
		delegate.proximityCheck(keyData, rndALen);

	}

	@Override
	public void isoSelect(byte[] diversifyData, IKeyData keyData) {
		delegate.isoSelect(diversifyData, keyData);

	}

	@Override
	public void isoExternalAuthenticate(IKeyData keyData) {
		delegate.isoExternalAuthenticate(keyData);
	}

	@Override
	public boolean doOriginalityCheck() {
		// The keyless variant is answered entirely by the delegate, unlike the keyed one, which
		// always yields true.
		return delegate.doOriginalityCheck();
	}

	// Decodes an obfuscated string constant, two chars per block over 16 rounds.
	private static String decryptString(String encrypted, int length) {
		char[] input = encrypted != null ? encrypted.toCharArray() : null;
		String result;
		// DecryptionState.index is a shared static counter used as the loop position. Without the
		// lock, concurrent calls would move each other's position.
		synchronized (DecryptionState.lock) {
			char[] output = new char[input.length];
			DecryptionState.index = 0;
			char[] pair = new char[2];
			// Input is consumed two chars at a time, and each pair goes through 16 rounds.
			while (DecryptionState.index < input.length) {
				pair[0] = input[DecryptionState.index];
				pair[1] = input[DecryptionState.index + 1];
				// Sum starts at 58224 and drops by 40503 after each round, giving every round a
				// different constant.
				int sum = 58224;
				for (int round = 0; round < 16; round++) {
					char second = pair[1];
					char first = pair[0];
					// Each round first rewrites the second char from the first, then rewrites the
					// first from the new second, mixing in shifts, the keys and sum.
					char newSecond = (char) (second - (first + sum ^ (first << 4) + cipherKey1 ^ (first >>> 5) + cipherKey2));
					pair[1] = newSecond;
					int mix = newSecond + sum ^ (newSecond << 4) + cipherKey3;
					pair[0] = (char) (first - ((newSecond >>> 5) + cipherKey4 ^ mix));
					sum -= 40503;
				}
				output[DecryptionState.index] = pair[0];
				output[DecryptionState.index + 1] = pair[1];
				DecryptionState.index += 2;
			}
			// Only the first length chars are kept, so length must not exceed the input length.
			result = new String(output, 0, length);
		}
		return result;
	}

}
