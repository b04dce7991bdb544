/*
 * Classifies a discovered ISO-DEP tag as a Plus card at security level 0 or 3, or as unknown. It
 * first asks PlusFactory whether the card is EV1 or EV2. For any other card, it checks the
 * historical bytes against four fixed patterns, or sends a probe APDU when those bytes are absent.
 * The first byte of a final APDU reply picks the security level, and the EV2, EV1 or plain flags
 * pick the type within that level. The transceiver in customModules must be set before the call.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.IsoDep;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.plus.IPlus;
import com.ralvelor.nfclib.plus.PlusFactory;

import java.util.Arrays;

final class CardTypeDetector extends AbstractTagCallback {

	private static final byte[] historicalA = {};
	private static final byte[] historicalB = {};
	private static final byte[] historicalC = {};
	private static final byte[] historicalD = {};

	@Override
	public final CardType getCardType(CustomModules customModules)
			throws NxpNfcLibException {

		IsoDep isoDep = IsoDep.get(getTag());

		boolean isPlus = PlusFactory.getInstance().isCardPlusEV1(customModules);

		byte[] historicalBytes = isoDep.getHistoricalBytes();

		boolean isPlusEV2 = isPlusEV2(customModules);

		boolean availableWithAid = false;
		// EV1 and EV2 cards skip the probe. Other cards without historical bytes are accepted only
		// if matchesSecurityByte succeeds.
		if (isPlus || isPlusEV2 || historicalBytes == null || historicalBytes.length <= 0) {
			availableWithAid = (isPlus || isPlusEV2) ? false
					: matchesSecurityByte(customModules);
		} else {
            // Historical bytes that match none of the four patterns end detection at once, with no
            // further exchange.
            if (!(Arrays.equals(historicalBytes, historicalB) || Arrays.equals(historicalBytes, historicalA) || Arrays.equals(historicalBytes, historicalC) || Arrays.equals(historicalBytes, historicalD))) {
                return CardType.UnknownCard;
            }
            availableWithAid = true;
        }
		
        if (!isPlus && !isPlusEV2 && !availableWithAid) {
            return CardType.UnknownCard;
        }
        
        byte[] response = customModules.getTransceive().apduExchange(new byte[]{});
        IPlus.SecurityLevel securityLevel = IPlus.SecurityLevel.UNKNOWN;
        // Only a first byte of 11 gives SL3 and only 12 gives SL0. A null, empty or any other
        // reply leaves UNKNOWN, which yields UnknownCard.
        if (response != null && response.length > 0) {
        	if (response[0] == 11) {
        		securityLevel = IPlus.SecurityLevel.SL3;
        	} else if (response[0] == 12) {
        		securityLevel = IPlus.SecurityLevel.SL0;
			}
        }
	
	// EV2 is tested before EV1, so a card that both factory checks accept is reported as EV2.
	switch (securityLevel) {
	case SL0:
		if (isPlusEV2) {
			return CardType.PlusEV2SL0;
		} else if (isPlus) {
			return CardType.PlusEV1SL0;
		} else {
			return CardType.PlusSL0;
		}
	case SL3:
		if (isPlusEV2) {
			return CardType.PlusEV2SL3;
		} else if (isPlus) {
			return CardType.PlusEV1SL3;
		} else {
			return CardType.PlusSL3;
		}
	default:
		return CardType.UnknownCard;
	}
	}
	
	private static boolean matchesSecurityByte(CustomModules customModules) {
		byte[] appId = new byte[]{};
		byte[] secLevel = customModules.getTransceive().apduExchange(appId);
		// The reply must be at least two bytes long, and its first byte must be 0x90, 0x09, 0x0b
		// or 0x0c to count as a match.
		if (secLevel != null && secLevel.length!=0 && secLevel.length > 1) {
			if (secLevel[0] == (byte) 0x90 || secLevel[0] == (byte) 0x09 || secLevel[0] == (byte) 0x0b || secLevel[0] == (byte) 0x0c) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Any exception from the version read or the EV2 test counts as not EV2, so detection carries
	 * on.
	 */
	private static boolean isPlusEV2(CustomModules customModules){
		try {
			PlusFactory factory = PlusFactory.getInstance();
			return factory.isCardPlusEV2(factory.getVersion(customModules));
		} catch (Exception e) {
			return false;
		}
	}
}
