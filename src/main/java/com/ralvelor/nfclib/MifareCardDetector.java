/*
 * Classifies a tag as MIFARE Classic, MIFARE Classic EV1 or unknown. detectCardType screens the
 * tag and hands it to classifyCard. classifyCard first runs checkClassic, which authenticates
 * sector 0 with the default key and raises CloneDetectedException when the UID or block 0 looks
 * cloned. Only after that does checkEV1 look for EV1 traits, chosen by memory size. Each check
 * connects the tag's reader itself, so they run one after another. Log tags and messages come from
 * two string decoders that share static state, which init prepares and which each decoder guards
 * with its own lock.
 */
package com.ralvelor.nfclib;

import android.graphics.Color;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.os.Process;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.blowfish.ArrayDecodeState;
import com.codec.strings.XorDecodeState;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.classic.IMFClassicEV1;
import com.ralvelor.nfclib.classic.MFClassic;
import com.ralvelor.nfclib.classic.MFClassicEV1;
import com.ralvelor.nfclib.clonedetection.ClassicCloneDetection;
import com.ralvelor.nfclib.exceptions.CloneDetectedException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

/* 
    This class process Mifare classic cards
    
    Tells MIFARE Classic from MIFARE Classic EV1 and rejects cloned cards
*/
final class MifareCardDetector extends AbstractTagCallback
{
    /**
     * Seed passed to XorDecodeState.unscramble and multiplier for the position term in
     * decryptStringXor.
     */
    private static long xorKey;
    /**
     * Subtracted from every table lookup in decryptString.
     */
    private static int offset;
    /**
     * When true, decryptString reads its input from the bytes of its last argument.
     */
    private static boolean bytesMode;
    // Counters that steer the opaque branches of the control flow
    private static int branchCounter = 1;
    /**
     * Lookup table that decryptString indexes with each input value shifted by the key offset.
     */
    private static char[] table;
    /**
     * When bytesMode is false, chooses keyChars over the int array as decryptString's input.
     */
    private static boolean charsMode;
    // Default MIFARE Classic sector key used for authentication
    private static byte[] defaultKey;
    /**
     * Paired with branchCounter; each update adds a constant and reduces modulo 128, which keeps
     * both in 0..127.
     */
    private static int branchState;

    static {
        // Runs first so the decoders' state is ready before any other member of this class is
        // used.
        init();
        ViewConfiguration.getEdgeSlop();
        Process.getElapsedCpuTime();
        ViewConfiguration.getMaximumFlingVelocity();
        ViewConfiguration.getMaximumDrawingCacheSize();
        Color.alpha(Color.TRANSPARENT);
        // Six bytes, the 48-bit length of a MIFARE Classic sector key.
        defaultKey = new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        int i = branchCounter + 61;
        branchState = i % 128;
    }

    @Override
    public final CardType detectCardType(CustomModules module) throws NxpNfcLibException
    {
        int i2 = branchCounter + 39;
        branchState = i2 % 128;
        // Anything MFClassic does not accept as Classic is reported as UnknownCard without
        // touching the reader.
        if (!MFClassic.isClassic(getTag())) {
            return CardType.UnknownCard;
        }
        NfcA nfcA = NfcA.get(getTag());
        // Without NfcA access the tag cannot be classified, so the result falls back to
        // UnknownCard.
        if (nfcA != null) {
            return classifyCard(nfcA, getTag());
        }

        int i4 = branchState + 117;
        branchCounter = i4 % 128;
        if (i4 % 2 == 0) {
            CardType type = CardType.UnknownCard;
            int i5 = 43 / 0;
            return type;
        }
        return CardType.UnknownCard;
    }

    private static CardType classifyCard(NfcA nfcA, Tag tag)
            throws CloneDetectedException {
        // The parity of branchState + 41 picks the path; for example, branchState 0 gives 41,
        // which is odd, so the full classification below runs.
        int i2 = branchState + 41;
        branchCounter = i2 % 128;
        if (i2 % 2 != 0) {
            IMFClassic classic = MFClassic.get(tag);
            try {
                // A clone reported by checkClassic yields UnknownCard rather than an exception.
                checkClassic(classic);
            } catch (CloneDetectedException e) {
                return CardType.UnknownCard;
            }
            int i4 = branchState + 41;
            branchCounter = i4 % 128;
            // Only a card that passed the clone check reaches the EV1 test; a false result means
            // plain MIFARE Classic.
            if (!checkEV1(nfcA, tag)) {
                return CardType.MIFAREClassic;
            }
            int i6 = branchCounter + 17;
            branchState = i6 % 128;
            if (i6 % 2 != 0) {
                CardType cardType = CardType.MIFAREClassicEV1;
                ((MifareCardDetector) null).superHashCode();
                throw null;
            }
            return CardType.MIFAREClassicEV1;
        }
        IMFClassic classic2 = MFClassic.get(tag);
        try {
            checkClassic(classic2);
        } catch (CloneDetectedException e2) {
            return CardType.UnknownCard;
        }
        ((MifareCardDetector) null).superHashCode();
        throw null;
    }

    private static boolean checkEV1(NfcA nfcA, Tag detectedTag) throws CloneDetectedException
    {
        String logTag = decryptString(127 - (KeyEvent.getMaxKeyCode() >> 16), null, null, "").intern();
        IMFClassicEV1 classicEV1 = MFClassicEV1.getClassicEV1(detectedTag);
        // Stays false on every failing path, including a missing EV1 wrapper or any exception, so
        // a failure reads as not EV1.
        boolean isEV1 = false;
        try {
            if (classicEV1 == null) {
                NxpLogUtils.d(logTag, decryptString(127 - (Process.myTid() >> 22), null, null, "").intern());
            } else {
                classicEV1.getReader().connect();
                // 1K cards are judged by the originality check and 4K cards by a marker byte in
                // block 0; any other size leaves isEV1 false.
                int totalMemory = classicEV1.getTotalMemory();
                if (totalMemory == MifareClassic.SIZE_1K) {
                    classicEV1.authenticateSectorWithKeyA(0, defaultKey);
                    if (classicEV1.doOriginalityCheck()) {
                        NxpLogUtils.d(logTag, decryptStringXor("", Color.blue(0)).intern());
                        isEV1 = true;
                    }
                } else if (totalMemory == MifareClassic.SIZE_4K) {
                    int i4 = branchCounter + 37;
                    branchState = i4 % 128;
                    // 4-byte and 7-byte UIDs put the marker at different offsets of block 0, so
                    // the length is taken before the block is read.
                    boolean fourByteUid = nfcA.getTag().getId().length == 4;
                    if (fourByteUid) {
                        int i6 = branchCounter + 31;
                        branchState = i6 % 128;
                    }
                    classicEV1.authenticateSectorWithKeyA(0, defaultKey);
                    byte[] readBlock = classicEV1.readBlock(0);
                    if (ClassicCloneDetection.detectCloneCard(readBlock)) {
                        // This is thrown inside the try, so the catch below logs it and the method
                        // returns false instead of passing the exception on.
                        throw new CloneDetectedException(decryptString(TextUtils.getOffsetAfter("", 0) + 127, null, null, "").intern());
                    }
                    // The byte checked for the EV1 marker depends on the UID length
                    int markerByte;
                    // A missing or short block gives marker 0, which matches neither value, so
                    // such a card is not EV1.
                    if (readBlock == null || readBlock.length < 16) {
                        markerByte = 0;
                    } else {
                        // Masking with 255 makes the signed byte unsigned, e.g. byte -29 becomes
                        // 227, so the comparison with 227 and 229 works.
                        markerByte = fourByteUid ? readBlock[8] & 255 : readBlock[10] & 255;
                    }
                    if (markerByte == 227 || markerByte == 229) {
                        NxpLogUtils.d(logTag, decryptString(127 - (ViewConfiguration.getScrollBarSize() >> 8), null, null, "").intern());
                        isEV1 = true;
                    }
                }
            }
        } catch (Exception e2) {
            // Every failure in connecting, authenticating or reading ends here and is only logged.
            NxpLogUtils.d(logTag, e2.getMessage(), e2);
        }
        // The reader is closed only on the path where branchState + 17 is odd, and only if it is
        // still connected.
        if (classicEV1 != null) {
            int i12 = branchState + 17;
            branchCounter = i12 % 128;
            int i13 = i12 % 2;
            try {
                if (i13 != 0) {
                    if (classicEV1.getReader().isConnected()) {
                        classicEV1.getReader().close();
                    }
                    return isEV1;
                }
                classicEV1.getReader().isConnected();
                throw null;
            } catch (Exception e) {
                NxpLogUtils.d(logTag, e.getMessage(), e);
            }
        }
        return isEV1;
    }

    private static void checkClassic(IMFClassic classic)
            throws CloneDetectedException {
        int i1 = branchState + 103;
        branchCounter = i1 % 128;
        String logTag = decryptString(TextUtils.lastIndexOf("", '0') + 128, null, null, "").intern();
        boolean cloneDetected = false;
        try {
            classic.getReader().connect();
            try {
                // Falls back to key B with the same default key when key A throws; if key B also
                // throws, the outer catch handles it.
                classic.authenticateSectorWithKeyA(0, defaultKey);
            } catch (Exception e) {
                classic.authenticateSectorWithKeyB(0, defaultKey);
            }
            byte[] block0 = classic.readBlock(0);
            byte[] uid = classic.getUID();
            NxpLogUtils.d(decryptString((byte) KeyEvent.getModifierMetaStateMask() + 128, null, null, "").intern(),
                    Utilities.dumpBytes(uid));
            // Only 7-byte UIDs go through checkNxpCard; a true result marks the card as cloned
            // here.
            if (uid.length == 7 && ClassicCloneDetection.checkNxpCard(uid)) {
                int i4 = branchState + 31;
                branchCounter = i4 % 128;
                try {
                    classic.getReader().close();
                } catch (Exception e) {
                    NxpLogUtils.d(logTag, e.getMessage(), e);
                }
                int i6 = branchState + 117;
                branchCounter = i6 % 128;
                cloneDetected = true;
            }
            // Block 0 is tested independently of the UID, so either test alone is enough to flag a
            // clone.
            if (ClassicCloneDetection.detectCloneCard(block0)) {
                try {
                    classic.getReader().close();
                    int i8 = branchCounter + 43;
                    branchState = i8 % 128;
                } catch (Exception e) {
                    NxpLogUtils.d(logTag, e.getMessage(), e);
                }
                cloneDetected = true;
            }
            try {
                classic.getReader().close();
            } catch (Exception e) {
                NxpLogUtils.d(logTag, e.getMessage(), e);
            }
        } catch (Exception e) {
            try {
                classic.getReader().close();
            } catch (Exception e1) {
                NxpLogUtils.d(logTag, e1.getMessage(), e1);
            }
            NxpLogUtils.d(logTag, e.getMessage(), e);
        }
        // The analytics event is sent before the exception, so every detected clone is reported.
        if (cloneDetected) {
            AnalyticsTracker.getInstance()
                    .sendEvent(decryptString((ViewConfiguration.getMaximumFlingVelocity() >> 16) + 127, null, null, "").intern());
            throw new CloneDetectedException(decryptString(126 - TextUtils.indexOf("", '0'), null, null, "").intern());
        }
    }

    // Decodes an obfuscated string through the shared lookup table
    private static String decryptString(int keyOffset, String keyChars, int[] encoded, String decryptString) {
        try 
        {
            // The byte path reads the last argument, the char path reads keyChars and the
            // remaining path reads the int array; the inputs a path does not use may be null.
            byte[] baseString = decryptString != null ? decryptString.getBytes("") : null;
            char[] baseString2 = keyChars != null ? keyChars.toCharArray() : null;
            // ArrayDecodeState keeps the loop length and position in shared static fields, so
            // concurrent calls must hold its lock.
            synchronized(ArrayDecodeState.lock)
            {
                char[] baseString3 = table;

                int offset2 = offset;

                if ( bytesMode)
                {
                    ArrayDecodeState.length = baseString.length;
                    char[] out = new char[ArrayDecodeState.length];
                    // Reads the input back to front: out[i] comes from element length-1-i, e.g.
                    // for length 3, out[0] comes from element 2; here keyOffset is added before
                    // indexing table.
                    for (ArrayDecodeState.position=0;
                            ArrayDecodeState.position < ArrayDecodeState.length;
                            ArrayDecodeState.position++)
                        out[ArrayDecodeState.position] = (char) (baseString3[baseString[ArrayDecodeState.length-1-ArrayDecodeState.position] +keyOffset]- offset2);
                    decryptString= new String(out);
                }
                else
                {
                    if (charsMode)
                    {
                        // Same back-to-front walk, but keyOffset is subtracted from each char
                        // before indexing table.
                        ArrayDecodeState.length = baseString2.length;
                        char[] out = new char[ArrayDecodeState.length];
                        for (ArrayDecodeState.position=0;
                                ArrayDecodeState.position < ArrayDecodeState.length;
                                ArrayDecodeState.position++)
                            out[ArrayDecodeState.position] = (char) (baseString3[baseString2[ArrayDecodeState.length-1-ArrayDecodeState.position] - keyOffset] - offset2);
                        decryptString = new String(out);
                    }
                    else
                    {
                        ArrayDecodeState.length = encoded.length;
                        char[] out = new char[ArrayDecodeState.length];
                        for (ArrayDecodeState.position=0;
                                ArrayDecodeState.position < ArrayDecodeState.length;
                                ArrayDecodeState.position++)
                            out[ArrayDecodeState.position] = (char) (baseString3[encoded[ArrayDecodeState.length-1-ArrayDecodeState.position] - keyOffset] - offset2);
                        decryptString = new String(out);
                    }
                }
            }
            return decryptString;
        }
        catch (Throwable decryptString2) { throw rethrow(decryptString2); }
    }
        
    private static String decryptStringXor(String base64, int keyIndex) {
        char[] base64Chars = base64 != null ? base64.toCharArray() : null;
        synchronized(XorDecodeState.lock)
        {
            // unscramble runs first with xorKey and keyIndex; the four leading chars it returns
            // act as a repeating key for the rest.
            base64Chars = XorDecodeState.unscramble(xorKey, base64Chars, keyIndex);

            XorDecodeState.index = 4;
            // Each char from index 4 on is XORed with one of the first four chars (index mod 4)
            // and with (index-4)*xorKey cut to 16 bits; e.g. index 6 uses char 2 and 2*xorKey.
            while (XorDecodeState.index < base64Chars.length) {
                XorDecodeState.offset = XorDecodeState.index-4;
                base64Chars[XorDecodeState.index] = (char) ( (int) (base64Chars[XorDecodeState.index] ^ base64Chars[XorDecodeState.index % 4] ^ ( (XorDecodeState.offset) * xorKey)));
                XorDecodeState.index++;
            }
            // Drops the four key chars and returns only the decoded body.
            return new String(base64Chars, 4, base64Chars.length-4);
        }
    }

    // Sets up the string decoding state
    static void init() {
        // Called from the static initializer before defaultKey is assigned; with bytesMode set
        // true here, decryptString takes its byte path.
        bytesMode = true;
        table = new char[] {};
        charsMode = true;
        offset = 17;
        xorKey = 3847865106299432290L;
    }

    /**
     * The unchecked cast to T lets a checked Throwable escape without a throws clause; the
     * RuntimeException return type lets callers write throw rethrow(e) so the compiler treats the
     * statement as terminating.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private int superHashCode() {
        // Reaches the superclass hashCode directly, bypassing any override in this class.
        return super.hashCode();
    }
    
}
