/*
 * Uses the SAK to set a default of PlusSL1 (for 18 or 8), then exchanges three commands and
 * refines the type from bytes of the third reply.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.utils.Utilities;

final class PlusCardTypeDetector extends CardReaderBase {
    @Override
    public final CardType detectCardType(CustomModules customModules) throws NxpNfcLibException {
        CardType cardType = CardType.UnknownCard;
        try {
            NfcA nfcA = NfcA.get(getTag());
            if (nfcA.getSak() == 18 || nfcA.getSak() == 8) {
                cardType = CardType.PlusSL1;
            }
            byte[] firstResponse = customModules.getTransceive().apduExchange(Utilities.append(new byte[][]{}));
            // The first reply is sent back unchanged as the second command, and the second reply
            // is not used.
            customModules.getTransceive().apduExchange(firstResponse);
            byte[] version = customModules.getTransceive().apduExchange(new byte[]{});
            if (version[1] == 4 && version[2] == 2) {
                // Example: 17 at index 4 gives PlusEV1SL1, 34 gives PlusEV2SL1, and any other
                // value keeps the SAK-based default.
                byte majorVersion = version[4];
                if (majorVersion == 17) {
                    return CardType.PlusEV1SL1;
                }
                if (majorVersion == 34) {
                    return CardType.PlusEV2SL1;
                }
            }
            return cardType;
        } catch (Exception unused) {
            return CardType.UnknownCard;
        }
    }
}
