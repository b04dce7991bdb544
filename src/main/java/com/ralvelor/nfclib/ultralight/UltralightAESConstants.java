/*
 * Supplies four shared zero-length byte arrays and the static tables read by two private string
 * decoders. Class initialization first calls initArrays to set the key words, byte table, length
 * bias, character offset and index base, then makes a run of platform calls whose results are
 * discarded, and only then assigns the blank arrays. Each decoder holds a lock object owned by
 * another class while it uses that class's static fields as scratch state, so decodes that share a
 * lock run one at a time.
 */
package com.ralvelor.nfclib.ultralight;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.blowfish.BlowfishTables;
import com.blowfish.ConfigState;

public class UltralightAESConstants {

    /**
     * Added to the firstChar argument to form the first character that decodeShortString emits.
     */
    private static int charOffset;

    /**
     * Added to every table index in decodeShortString, both for a stored length and for each delta
     * entry.
     */
    private static int indexBase;

    /**
     * Added to the length argument and to any length read from a table; an argument sum of exactly
     * -1 sends decodeShortString to the table for the length.
     */
    private static int lengthBias;

    /**
     * Subkeys for decodeIntString, which works on a copy and indexes entries 0 through 17.
     */
    private static int[] keyWords;

    /**
     * When non-null, decodeShortString reads lengths and deltas from this table; otherwise it
     * reads shortTable.
     */
    private static byte[] byteTable;

    private static short[] shortTable;

    // Counters only used by the opaque branch check in the static initializer
    private static int initCounter = 1;

    private static int initState;

    static final byte[] blankA;

    static final byte[] blankB;

    static final byte[] blankC;

    static final byte[] blankD;

    static {
        // Runs first because the decoders read the tables and offsets it sets.
        initArrays();
        // None of these calls writes a field of this class, and all of their results are dropped.
        Gravity.getAbsoluteGravity(0, 0);
        KeyEvent.getDeadChar(0, 0);
        View.MeasureSpec.getMode(0);
        PointF.length(0.0F, 0.0F);
        ExpandableListView.getPackedPositionGroup(0L);
        ExpandableListView.getPackedPositionForChild(0, 0);
        Gravity.getAbsoluteGravity(0, 0);
        AudioTrack.getMinVolume();
        KeyEvent.getModifierMetaStateMask();
        TextUtils.lastIndexOf("", '0', 0);
        ViewConfiguration.getMaximumFlingVelocity();
        AudioTrack.getMaxVolume();
        KeyEvent.keyCodeFromString("");
        ViewConfiguration.getPressedStateDuration();
        ViewConfiguration.getDoubleTapTimeout();
        ViewConfiguration.getKeyRepeatDelay();
        ViewConfiguration.getLongPressTimeout();
        View.MeasureSpec.makeMeasureSpec(0, 0);
        android.os.Process.getGidForName("");
        ViewConfiguration.getMaximumFlingVelocity();
        SystemClock.uptimeMillis();
        Color.blue(0);
        ViewConfiguration.getJumpTapTimeout();
        ViewConfiguration.getMaximumFlingVelocity();
        TextUtils.indexOf("", '0');
        ViewConfiguration.getKeyRepeatTimeout();
        Color.rgb(0, 0, 0);
        TextUtils.getOffsetBefore("", 0);
        TypedValue.complexToFloat(0);
        TextUtils.getCapsMode("", 0, 0);
        TextUtils.lastIndexOf("", '0', 0);
        KeyEvent.keyCodeFromString("");
        ViewConfiguration.getScrollDefaultDelay();
        TypedValue.complexToFloat(0);
        TypedValue.complexToFraction(0, 0.0F, 0.0F);
        TextUtils.indexOf("", "", 0, 0);
        TextUtils.indexOf("", '0', 0, 0);
        Drawable.resolveOpacity(0, 0);
        TextUtils.lastIndexOf("", '0', 0);
        blankA = new byte[] {};
        blankB = new byte[] {};
        blankC = new byte[] {};
        blankD = new byte[] {};
        int next = initCounter + 39;
        initState = next % 128;
        if (next % 2 != 0) {
            int trap = 83 / 0;
        }
    }

    public UltralightAESConstants() {
        super();
    }

    // Decodes an obfuscated string constant with a Blowfish-style Feistel network
    private static String decodeIntString(int[] encoded, int length) {
        String result;
        // index, left and right are static fields of BlowfishTables, so they are used only while
        // its lock is held.
        synchronized (BlowfishTables.lock) {
            char[] block = new char[4];
            char[] output = new char[encoded.length << 1];
            // Any change that reverseSubkeys makes, before or after each block, lands on this copy
            // and not on keyWords.
            int[] key = (int[]) UltralightAESConstants.keyWords.clone();
            BlowfishTables.index = 0;
            while (BlowfishTables.index < encoded.length) {
                // Each pair of ints forms one 64-bit block: encoded[i] rebuilds left and encoded[i
                // + 1] rebuilds right, so an odd array length reads past the end.
                block[0] = (char) (encoded[BlowfishTables.index] >> 16);
                block[1] = (char) encoded[BlowfishTables.index];
                block[2] = (char) (encoded[BlowfishTables.index + 1] >> 16);
                block[3] = (char) encoded[BlowfishTables.index + 1];
                BlowfishTables.left = (block[0] << 16) + block[1];
                BlowfishTables.right = (block[2] << 16) + block[3];
                BlowfishTables.reverseSubkeys(key);
                for (int round = 0; round < 16; round++) {
                    // Each round xors left with key[round], mixes the result through feistel into
                    // right, then swaps the halves.
                    BlowfishTables.right = BlowfishTables.feistel(BlowfishTables.left ^= key[round]) ^ BlowfishTables.right;
                    int swap = BlowfishTables.left;
                    BlowfishTables.left = BlowfishTables.right;
                    BlowfishTables.right = swap;
                }
                // This swap cancels the one from the last round; right then becomes the old left
                // xor key[16] and left the old right xor key[17].
                int swap = BlowfishTables.left;
                BlowfishTables.left = BlowfishTables.right;
                BlowfishTables.right = swap;
                BlowfishTables.right = swap ^ key[16];
                BlowfishTables.left ^= key[17];
                int left = BlowfishTables.left;
                int right = BlowfishTables.right;
                block[0] = (char) (BlowfishTables.left >>> 16);
                block[1] = (char) BlowfishTables.left;
                block[2] = (char) (BlowfishTables.right >>> 16);
                block[3] = (char) BlowfishTables.right;
                BlowfishTables.reverseSubkeys(key);
                // Each input int yields two chars, so the block starting at index i fills output
                // positions 2i to 2i + 3.
                output[BlowfishTables.index << 1] = block[0];
                output[(BlowfishTables.index << 1) + 1] = block[1];
                output[(BlowfishTables.index << 1) + 2] = block[2];
                output[(BlowfishTables.index << 1) + 3] = block[3];
                BlowfishTables.index += 2;
            }
            result = new String(output, 0, length);
        }
        return result;
    }

    // Decodes an obfuscated string constant stored as running character deltas
    private static String decodeShortString(int lengthOffset, byte xorKey, short addend, int tableIndex, int firstChar) {
        String result;
        synchronized (ConfigState.lock) {
            StringBuilder builder = new StringBuilder();
            int bias = UltralightAESConstants.lengthBias;
            int length = lengthOffset + bias;
            int fromTable = 0;
            // Example: lengthOffset -81 with lengthBias 80 gives -1, so the length is read from
            // the entry at indexBase + tableIndex and biased again, and the cast to byte or short
            // wraps that sum.
            if (length == -1) {
                fromTable = 1;
            }
            if (fromTable != 0) {
                byte[] bytes = UltralightAESConstants.byteTable;
                if (bytes != null) {
                    length = (byte) (bytes[indexBase + tableIndex] + bias);
                } else {
                    length = (short) (shortTable[indexBase + tableIndex] + bias);
                }
            }
            // A length of zero or less yields an empty string and reads no deltas.
            if (length > 0) {
                // length - 1 deltas are read backwards from here; for tableIndex 5, length 3 and
                // fromTable 0 it reads indexBase + 6 and then indexBase + 5, while fromTable 1
                // moves the start up by one so the stored length entry is never read as a delta.
                ConfigState.position = tableIndex + length - 2 + indexBase + fromTable;
                ConfigState.current = (char) (firstChar + charOffset);
                builder.append(ConfigState.current);
                ConfigState.previous = ConfigState.current;
                ConfigState.count = 1;
                while (ConfigState.count < length) {
                    byte[] bytes = UltralightAESConstants.byteTable;
                    if (bytes != null) {
                        byte value = bytes[ConfigState.position--];
                        // Each character is the previous one plus the entry offset by addend,
                        // narrowed back to byte and then xored with xorKey.
                        ConfigState.current = (char) (ConfigState.previous + ((byte) (value + addend) ^ xorKey));
                    } else {
                        short value = shortTable[ConfigState.position--];
                        ConfigState.current = (char) (ConfigState.previous + ((short) (value + addend) ^ xorKey));
                    }
                    builder.append(ConfigState.current);
                    ConfigState.previous = ConfigState.current;
                    ConfigState.count++;
                }
            }
            result = builder.toString();
        }
        return result;
    }

    /**
     * Package-private, so code in this package can call it again; each call assigns new arrays to
     * keyWords and byteTable and sets the same constants, and with byteTable non-null
     * decodeShortString takes its byte branch.
     */
    static void initArrays() {
        keyWords = new int[] {};
        byteTable = new byte[] {};
        lengthBias = 80;
        charOffset = -27408522;
        indexBase = -2068246548;
    }
}
