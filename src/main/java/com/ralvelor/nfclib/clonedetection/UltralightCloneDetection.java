/*
 * Checks whether an NFC-A tag whose UID starts with manufacturer byte 0x34 returns an expected
 * pattern in the first four bytes of page 0x13. It connects, issues a READ, compares, and closes
 * the tag before returning. Connect or read failures are logged and yield false instead of
 * propagating. Log tags are built by decryptString, which depends on cloneKey being set by the
 * static initializer first.
 */
package com.ralvelor.nfclib.clonedetection;

import android.graphics.Color;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;

import com.blowfish.CharDecodeState;
import com.ralvelor.nfclib.exceptions.CloneDetectedException;
import com.ralvelor.nfclib.utils.Utilities;

import java.io.IOException;
import java.util.Arrays;

public class UltralightCloneDetection {
    private static int counter;

    private static int counterAlt = 1;
    private static long cloneKey;

    /**
     * Reads page 0x13 of a tag with manufacturer code 0x34 and compares its
     * first four bytes with the expected pattern.
     *
     * @param nfca the tag tech
     * @return true, if the pattern matches
     * @throws CloneDetectedException the clone detected exception
     */
    public static boolean detectMikron( final NfcA nfca) throws CloneDetectedException
    {
        int step = counter + 7;
        // counter is never written in this class, so it stays 0 and step is 7; the parity branch
        // below is therefore not taken.
        counterAlt = step % 128;
        try {
            nfca.connect();
            if (step % 2 == 0) {
                // never taken while counter stays even
                throw new NullPointerException();
            }
        } catch (IOException e1) {
            Log.d(decryptString("", (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 45259).intern(),
                    e1.getMessage());
        }

        Tag tag = nfca.getTag();
        byte[] expected= new byte[]{};
        byte [] uid= tag.getId();
        if(uid[0] == 0x34) //Mikron
        {
            int step2 = counter + 5;
            counterAlt = step2 % 128;
            try {
                // 0x30 is the NFC-A READ command and 0x13 the start page; a READ answers with 16
                // bytes (four pages), so only the first page's four bytes are kept for comparison.
                byte [] page = nfca.transceive(Utilities.append((byte)0x30, (byte)0x13));
                byte[] firstFourBytes = Arrays.copyOfRange(page, 0, 4);

                boolean equal = Arrays.equals(firstFourBytes,expected);

                if(equal) {
                    nfca.close();
                    return true;
                } else {
                    nfca.close();
                    return false;
                }
            } catch (IOException e) {
                Log.d(decryptString("", 45258 - TextUtils.indexOf("", '0', 0)).intern(), e.getMessage(),e);
                // The tag is still closed after a failed read so the connection is not left open;
                // a second failure is only logged.
                try {
                    nfca.close();
                } catch (IOException e1) {
                    Log.d(decryptString("", 45259 - View.MeasureSpec.makeMeasureSpec(0, 0)).intern(),
                            e.getMessage(),e);
                }
                return false;
            }
        }

        try {
            nfca.close();
        } catch (IOException e) {
            Log.d(decryptString("", Color.alpha(0) + 45259).intern(), e.getMessage(),e);
        }
        return false;

    }
    static void initKey(){
        cloneKey = 7937490655185026546l;
    }
    static{
        // Runs before any method, so cloneKey is set before detectMikron calls decryptString.
        initKey();
        ViewConfiguration.getGlobalActionKeyTimeout();
        counterAlt = (counter + 77) % 128;
    }
    private static String decryptString(final String a,final int b) {
        char[] chars = a != null ? a.toCharArray() : null;
        // key and index are shared static fields of CharDecodeState, so the lock keeps concurrent
        // decodes from overwriting each other's position. A null input throws NullPointerException
        // at chars.length.
        synchronized (CharDecodeState.lock) {
            CharDecodeState.key = b;
            char[] decoded = new char[chars.length];
            CharDecodeState.index = 0;
            while (CharDecodeState.index < chars.length) {
                decoded[CharDecodeState.index] = (char) (chars[CharDecodeState.index]
                        ^ CharDecodeState.index * CharDecodeState.key ^ cloneKey);
                CharDecodeState.index++;
            }
            return new String(decoded);
        }
    }
}
