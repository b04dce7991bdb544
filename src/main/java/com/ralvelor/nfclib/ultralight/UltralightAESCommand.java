/*
 * Holds one command as a single command byte plus its payload, both set at construction and read
 * back through getters. The payload array is stored as given, not copied, so later changes by the
 * caller show through getData and toString. toString joins two decoded text fragments, the command
 * byte, the shared utility's dump of the payload and a closing brace. The getters and toString
 * also update two static counters that every instance shares.
 */
package com.ralvelor.nfclib.ultralight;

import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.blowfish.cipher.TeaState;
import com.ralvelor.nfclib.CustomModules;

public class UltralightAESCommand {

    private byte commandCode;

    private static char keyA = '\u93b2';

    private static char keyC = '\ueb4e';

    private static char keyD = '\uf3c3';

    private static char keyB = '\ub769';

    // Counters updated on each call; they only feed the opaque branch checks
    private static int sequence = 1;

    private static int sequenceState;

    private byte[] data;

    public UltralightAESCommand(byte command, byte[] data) {
        super();
        this.commandCode = command;
        this.data = data;
    }

    public byte getCommandCode() {
        // sequenceState is written twice from the same earlier value of sequence, so only the
        // second write, previous + 29 modulo 128, remains; the returned code is not touched.
        int previous = sequence;
        int next = previous + 49;
        sequenceState = next % 128;
        byte code = this.commandCode;
        int later = previous + 29;
        sequenceState = later % 128;
        return code;
    }

    public byte[] getData() {
        int next = sequenceState + 69;
        sequence = next % 128;
        int parity = next % 2;
        byte[] data = this.data;
        if (parity == 0) {
            int trap = 75 / 0;
        }
        return data;
    }

    @Override
    public String toString() {
        // StringBuilder has no byte overload, so the command byte is widened to int and printed as
        // a signed decimal: a code of 0xA0 appears as -96.
        String text = new StringBuilder()
                .append(decodeString("",
                32 - TextUtils.lastIndexOf("", '0', 0)).intern()).append(this.commandCode)
                .append(decodeString("",
                (ViewConfiguration.getScrollBarSize() >> 8) + 7).intern())
                .append(CustomModules.getUtility().dumpBytes(this.data)).append('}').toString();
        int next = sequenceState + 41;
        sequence = next % 128;
        if (next % 2 == 0) {
            int trap = 54 / 0;
        }
        return text;
    }

    // Decodes an obfuscated string constant with a 16-round TEA-style block cipher
    private static String decodeString(String encoded, int length) {
        // A null argument leaves input null, so input.length below throws; the loop reads
        // characters in pairs, so the input length must be even.
        char[] input = (char[]) (encoded != null ? encoded.toCharArray() : encoded);
        String result;
        // TeaState.index is a shared static field, so the whole decode runs under TeaState.lock to
        // keep concurrent callers from moving each other's position.
        synchronized (TeaState.lock) {
            char[] output = new char[input.length];
            TeaState.index = 0;
            char[] block = new char[2];
            while (TeaState.index < input.length) {
                block[0] = input[TeaState.index];
                block[1] = input[TeaState.index + 1];
                // The round value starts at 58224 and drops by 40503 after each round (58224,
                // 17721, -22782, ...); each result is cast to char, so only the low 16 bits take
                // part.
                int sum = 58224;
                for (int round = 0; round < 16; round++) {
                    char second = block[1];
                    char first = block[0];
                    // Precedence groups this as (first + sum) ^ ((first << 4) + keyA) ^ ((first
                    // >>> 5) + keyD); block[1] is updated first, and its new value feeds the
                    // block[0] step.
                    char updated = (char) (second - (first + sum ^ (first << 4) + keyA ^ (first >>> 5) + keyD));
                    block[1] = updated;
                    int mixed = updated + sum ^ (updated << 4) + keyB;
                    block[0] = (char) (first - ((updated >>> 5) + keyC ^ mixed));
                    sum -= 40503;
                }
                output[TeaState.index] = block[0];
                output[TeaState.index + 1] = block[1];
                TeaState.index += 2;
            }
            // Only the first length characters are kept, so length must not exceed the decoded
            // size.
            result = new String(output, 0, length);
        }
        return result;
    }
}
