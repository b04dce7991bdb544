package com.ralvelor.nfclib.plus;

import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.blowfish.cipher.DigraphState;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.TotalMemSize;

class PlusEV1SL3Card extends PlusCardBase implements IPlusEV1SL3 {

    // Counters updated on each call; they only feed the opaque branch checks
    private static int descriptionCounter;
    private static int tagCounter = 1;
    private static char[] alphabet = {};
    private static char radix = '\u0004';

    PlusEV1SL3Card(CustomModules modules) {
        super(modules);
        this.sl3Mode = true;
    }

    @Override
    public IPlus.CardDetails getCardDetails() {
        IPlus.CardDetails details = new IPlus.CardDetails();
        details.vendorID = 4;
        details.deliveryType = this.getDeliveryType();
        details.cardName = this.getCardname();
        ProtocolDetails protocolDetails = this.getReader().getProtocolDetails();
        if (protocolDetails != null) {
            int next = descriptionCounter + 25;
            tagCounter = next % 128;
            details.uid = protocolDetails.uid;
            details.atqa = protocolDetails.atqa;
            details.sak = protocolDetails.sak;
            details.maxTranscieveLength = protocolDetails.maxTransceiveLength;
            details.historicalBytes = protocolDetails.historicalBytes;
        }
        if (this.totalMemSize == TotalMemSize.FourK) {
            int next = tagCounter + 41;
            descriptionCounter = next % 128;
            details.totalMemory = 4096;
        } else if (this.totalMemSize == TotalMemSize.TwoK) {
            int next = tagCounter + 61;
            descriptionCounter = next % 128;
            details.totalMemory = 2048;
        }

        this.securityLevel = this.querySecurityLevel();
        if (this.securityLevel == IPlus.SecurityLevel.SL3) {
            int next = tagCounter + 17;
            descriptionCounter = next % 128;
            if (next % 2 != 0) {
                details.securityLevel = decodeString(27 - AndroidCharacter.getMirror('B'),
                        "",
                        (byte) (125 % TextUtils.indexOf("", '\u0007', 1))).intern();
                return details;
            }
            details.securityLevel = decodeString(AndroidCharacter.getMirror('0') - 32,
                    "",
                    (byte) (106 - TextUtils.indexOf("", '0', 0))).intern();
            return details;
        }
        if (this.securityLevel == IPlus.SecurityLevel.SL0) {
            details.securityLevel = decodeString((ViewConfiguration.getKeyRepeatTimeout() >> 16) + 16,
                    "",
                    (byte) (23 - (ViewConfiguration.getScrollDefaultDelay() >> 16))).intern();
        }

        return details;
    }

    // Decodes an obfuscated string constant using a digraph table followed by an XOR pass
    private static String decodeString(int length, String encoded, byte shift) {
        char[] input = (char[]) (encoded != null ? encoded.toCharArray() : encoded);
        String result;
        synchronized (DigraphState.lock) {
            char[] table = alphabet;
            char width = radix;
            char[] output = new char[length];
            int pairedLength;
            if (length % 2 != 0) {
                pairedLength = length - 1;
                output[pairedLength] = (char) (input[pairedLength] - shift);
            } else {
                pairedLength = length;
            }
            int position = 0;
            if (pairedLength > 1) {
                DigraphState.index = 0;
                while (DigraphState.index < pairedLength) {
                    DigraphState.first = input[DigraphState.index];
                    DigraphState.second = input[DigraphState.index + 1];
                    if (DigraphState.first == DigraphState.second) {
                        output[DigraphState.index] = (char) (DigraphState.first - shift);
                        output[DigraphState.index + 1] = (char) (DigraphState.second - shift);
                    } else {
                        DigraphState.firstRow = DigraphState.first / width;
                        DigraphState.firstColumn = DigraphState.first % width;
                        DigraphState.secondRow = DigraphState.second / width;
                        DigraphState.secondColumn = DigraphState.second % width;
                        if (DigraphState.firstColumn == DigraphState.secondColumn) {
                            DigraphState.firstRow = (DigraphState.firstRow + width - 1) % width;
                            DigraphState.secondRow = (DigraphState.secondRow + width - 1) % width;
                            int firstIndex = DigraphState.firstRow * width + DigraphState.firstColumn;
                            int secondIndex = DigraphState.secondRow * width + DigraphState.secondColumn;
                            output[DigraphState.index] = table[firstIndex];
                            output[DigraphState.index + 1] = table[secondIndex];
                        } else if (DigraphState.firstRow == DigraphState.secondRow) {
                            DigraphState.firstColumn = (DigraphState.firstColumn + width - 1) % width;
                            DigraphState.secondColumn = (DigraphState.secondColumn + width - 1) % width;
                            int firstIndex = DigraphState.firstRow * width + DigraphState.firstColumn;
                            int secondIndex = DigraphState.secondRow * width + DigraphState.secondColumn;
                            output[DigraphState.index] = table[firstIndex];
                            output[DigraphState.index + 1] = table[secondIndex];
                        } else {
                            int firstIndex = DigraphState.firstRow * width + DigraphState.secondColumn;
                            int secondIndex = DigraphState.secondRow * width + DigraphState.firstColumn;
                            output[DigraphState.index] = table[firstIndex];
                            output[DigraphState.index + 1] = table[secondIndex];
                        }
                    }
                    DigraphState.index += 2;
                }
            }
            for (; position < length; position++) {
                output[position] ^= 0x359a;
            }
            result = new String(output);
        }
        return result;
    }
}
