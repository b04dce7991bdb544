/*
 * Identifies the type of an NFC-A tag from its reply to a version command, and falls back to probe
 * commands for tags that do not answer it. detectCardType sends command byte 96. For an 8-byte
 * reply that starts with 0, it branches on the third byte: 4 leads to comparisons against
 * NtagVersionTable, and 3 leads to comparisons against the Ultralight version arrays. A failed
 * exchange or a malformed reply passes control to detectFallbackType. That method reconnects the
 * reader and classifies the tag from which further commands succeed, how long their replies are,
 * and the tag's SAK. When nothing matches, the result is CardType.UnknownCard.
 */
package com.ralvelor.nfclib;

import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IApduHandler;
import com.ralvelor.nfclib.ntag.NTagFactory;
import com.ralvelor.nfclib.ultralight.UltralightAES;
import com.ralvelor.nfclib.ultralight.UltralightEV1;
import com.ralvelor.nfclib.ultralight.UltralightNano;

import java.util.Arrays;

final class NfcCardTypeDetector extends CardReaderBase {
    @Override
    public final CardType detectCardType(CustomModules customModules) throws NxpNfcLibException {
        NTagFactory.getInstance();
        byte[] version;
        try {
            // An exception from this exchange is not propagated; it sends control to the fallback
            // probes instead.
            version = customModules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 96, new byte[0][]));
        } catch (NxpNfcLibException unused) {
            return detectFallbackType(customModules);
        }
        // Only an 8-byte reply with a first byte of 0 is matched against the tables. A null reply
        // gives UnknownCard directly, while any other reply, such as a 9-byte one or one starting
        // with 1, goes to the fallback probes.
        if (version == null || version.length != 8 || version[0] != 0) {
            return version != null ? detectFallbackType(customModules) : CardType.UnknownCard;
        }
        CardType cardType = CardType.UnknownCard;
        // The third byte picks the family: 4 leads to the NtagVersionTable checks, 3 leads to the
        // Ultralight checks, and any other value returns UnknownCard without further probing.
        byte productType = version[2];
        if (productType != 3) {
            if (productType != 4) {
                return cardType;
            }
            // Comparisons run in order and the first full 8-byte match wins; several table
            // entries, such as NTAG216F and NTAG216F_2, map to the same CardType.
            if (Arrays.equals(version, NtagVersionTable.NTAG210)) {
                return CardType.NTag210;
            }
            if (Arrays.equals(version, NtagVersionTable.NTAG212)) {
                return CardType.NTag212;
            }
            if (Arrays.equals(version, NtagVersionTable.NTAG213)) {
                return CardType.NTag213;
            }
            if (Arrays.equals(version, NtagVersionTable.NTAG215)) {
                return CardType.NTag215;
            }
            if (Arrays.equals(version, NtagVersionTable.NTAG216)) {
                return CardType.NTag216;
            }
            if (Arrays.equals(version, NtagVersionTable.NTAG213F)) {
                return CardType.NTag213F;
            }
            if (Arrays.equals(version, NtagVersionTable.NTAG216F)) {
                return CardType.NTag216F;
            }
            if (Arrays.equals(version, NtagVersionTable.NTAG216F_2)) {
                return CardType.NTag216F;
            }
            if (Arrays.equals(version, NtagVersionTable.NTAGI2C_1K)) {
                return CardType.NTagI2C1K;
            }
            if (Arrays.equals(version, NtagVersionTable.NTAGI2C_1K_2)) {
                return CardType.NTagI2C1K;
            }
            if (Arrays.equals(version, NtagVersionTable.NTAGI2C_2K)) {
                return CardType.NTagI2C2K;
            }
            if (Arrays.equals(version, NtagVersionTable.NTAGI2C_PLUS_1K)) {
                return CardType.NTagI2CPlus1K;
            }
            if (Arrays.equals(version, NtagVersionTable.NTAGI2C_PLUS_2K)) {
                return CardType.NTagI2CPlus2K;
            }
            // These four checks compare only the first seven bytes, because copyOfRange stops at
            // length - 1, so a reply that differs from NTAG210U only in its last byte still yields
            // NTag210u.
            if (Arrays.equals(Arrays.copyOfRange(version, 0, version.length - 1), Arrays.copyOfRange(NtagVersionTable.NTAG210U, 0, NtagVersionTable.NTAG210U.length - 1))) {
                return CardType.NTag210u;
            }
            if (Arrays.equals(Arrays.copyOfRange(version, 0, version.length - 1), Arrays.copyOfRange(NtagVersionTable.NTAG210U_2, 0, NtagVersionTable.NTAG210U_2.length - 1))) {
                return CardType.NTag210u;
            }
            if (Arrays.equals(Arrays.copyOfRange(version, 0, version.length - 1), Arrays.copyOfRange(NtagVersionTable.NTAG210U_3, 0, NtagVersionTable.NTAG210U_3.length - 1))) {
                return CardType.NTag210u;
            }
            if (Arrays.equals(Arrays.copyOfRange(version, 0, version.length - 1), Arrays.copyOfRange(NtagVersionTable.NTAG210U_4, 0, NtagVersionTable.NTAG210U_4.length - 1))) {
                return CardType.NTag210u;
            }
            if (Arrays.equals(version, NtagVersionTable.NTAG213_TAMPER)) {
                return CardType.NTag213TagTamper;
            }
            if (Arrays.equals(version, NtagVersionTable.NTAG223DNA)) {
                return CardType.NTAG223DNA;
            }
            if (Arrays.equals(version, NtagVersionTable.NTAG223DNA_STATUS)) {
                return CardType.NTAG223DNAStatusDetect;
            }
            if (Arrays.equals(version, NtagVersionTable.NTAG224DNA)) {
                return CardType.NTAG224DNA;
            }
            // A reply in this family that matches no entry falls through to UnknownCard.
            return Arrays.equals(version, NtagVersionTable.NTAG224DNA_STATUS) ? CardType.NTAG224DNAStatusDetect : cardType;
        } else if (MifareUltralight.get(getTag()) == null) {
            return CardType.UnknownCard;
        } else {
            if (Arrays.equals(version, UltralightEV1.getUltralightEV1Version_11())) {
                return CardType.UltralightEV1_11;
            }
            if (Arrays.equals(version, UltralightEV1.getUltralightEV1Version_21())) {
                return CardType.UltralightEV1_21;
            }
            // For each size, either of the two version arrays gives the same CardType.
            if (Arrays.equals(version, UltralightNano.getUltralightNanoVersion_40_17pf()) || Arrays.equals(version, UltralightNano.getUltralightNanoVersion_40_50pf())) {
                return CardType.UltralightNano_40;
            }
            if (Arrays.equals(version, UltralightNano.getUltralightNanoVersion_48_17pf()) || Arrays.equals(version, UltralightNano.getUltralightNanoVersion_48_50pf())) {
                return CardType.UltralightNano_48;
            }
            // Any of the four UltralightAES version arrays gives the single MIFAREUltralightAES
            // type.
            return (Arrays.equals(version, UltralightAES.getUltralightAES104B17pfVersion()) || Arrays.equals(version, UltralightAES.getUltralightAES104B50pfVersion()) || Arrays.equals(version, UltralightAES.getUltralightAES208B17pfVersion()) || Arrays.equals(version, UltralightAES.getUltralightAES208B50pfVersion())) ? CardType.MIFAREUltralightAES : CardType.UnknownCard;
        }
    }

    /**
     * Reconnects and sends bytes 26 and 0, then reads the outcome three ways. An exception, or a
     * reply starting with 0, leads to a read probe with bytes 48 and 32. A 9-byte reply starting
     * with -81 means UltralightC. Anything else means UnknownCard.
     */
    private CardType detectFallbackType(CustomModules customModules) {
        IApduHandler transceive = customModules.getTransceive();
        byte[] readResponse = null;
        byte[] authResponse;
        try {
            // Closing and reopening the connection makes the next command run on a new connection
            // rather than right after the failed version exchange.
            if (customModules.getTransceive().getReader().isConnected()) {
                customModules.getTransceive().getReader().close();
            }
            if (!customModules.getTransceive().getReader().isConnected()) {
                customModules.getTransceive().getReader().connect();
            }
            authResponse = transceive.apduExchange(CustomModules.getUtility().append((byte) 26, (byte) 0));
        } catch (NxpNfcLibException unused) {
            try {
                // If this also fails, readResponse stays null and the result depends only on the
                // SAK.
                readResponse = transceive.apduExchange(CustomModules.getUtility().append((byte) 48, (byte) 32));
            } catch (NxpNfcLibException unused2) {
                // a missing response is handled by the check below
            }
            // A reply of at least two bytes means NTag203X; otherwise a SAK of 0 means Ultralight
            // and any other SAK means UnknownCard.
            return (readResponse != null && readResponse.length >= 2) ? CardType.NTag203X : NfcA.get(getTag()).getSak() == 0 ? CardType.Ultralight : CardType.UnknownCard;
        }
        if (authResponse == null || authResponse.length == 0) {
            return CardType.UnknownCard;
        }
        byte firstByte = authResponse[0];
        if (firstByte == 0) {
            try {
                // Unlike the exception path, this path reconnects before the read probe, so the
                // probe starts on a fresh connection.
                if (customModules.getTransceive().getReader().isConnected()) {
                    customModules.getTransceive().getReader().close();
                }
                if (!customModules.getTransceive().getReader().isConnected()) {
                    customModules.getTransceive().getReader().connect();
                }
                readResponse = transceive.apduExchange(CustomModules.getUtility().append((byte) 48, (byte) 32));
            } catch (NxpNfcLibException unused3) {
                // a missing response is handled by the check below
            }
            return (readResponse != null && readResponse.length >= 2) ? CardType.NTag203X : NfcA.get(getTag()).getSak() == 0 ? CardType.Ultralight : CardType.UnknownCard;
        }
        // Example: a 9-byte reply whose first byte is -81 returns UltralightC, while an 8-byte
        // reply with the same first byte returns UnknownCard.
        return (authResponse == null || authResponse.length != 9 || firstByte != -81) ? CardType.UnknownCard : CardType.UltralightC;
    }
}
