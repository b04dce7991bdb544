/*
 * Computes a CMAC in the NIST style, sizing every buffer and subkey from the cipher's block size
 * rather than a fixed 16 bytes. getNISTCMAC turns a null or empty message into an empty array and
 * pads a partial last block. It derives K1, and K2 for a partial block, from the encryption of a
 * zero block, masks the last block, and chains all blocks from the given IV or a zero IV.
 * Intermediate values are handed to the utility's dumpBytes along the way: the zero-block
 * ciphertext, the subkeys, the padded buffer and the final MAC. The static counter and stateIndex
 * fields are shared by all instances and all calls, and are rewritten modulo 128 throughout.
 */
package com.ralvelor.nfclib.defaultimpl;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.strings.state.SeededDecodeState;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Provider;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

final class NistCmacCrypto extends CmacBase {
    private static long cipherKey;
    /**
     * Because counter and stateIndex are static, calls on any instance update the same two values,
     * and each write keeps them within 0..127.
     */
    private static int counter;
    private static int stateIndex;

    @Override
    public final byte[] getNISTCMAC(IKeyData keyData, byte[] message, byte[] iv) {
        byte[] data = message;
        // The key is cast to KeyData, so any other IKeyData implementation fails here with
        // ClassCastException.
        Key secretKey = ((KeyData)keyData).getKey();
        int blockSize = cipher.getBlockSize();
        byte[] mac;
        // A given IV becomes the running MAC directly, and a null IV starts the chain from a zero
        // block of the cipher's size.
        if (iv == null) {
            mac = new byte[cipher.getBlockSize()];
            Arrays.fill(mac, (byte) 0);
        } else {
            mac = iv;
        }
        // A null message and a zero-length message both become a fresh empty array, so the padding
        // step below always receives a non-null input.
        if (message != null) {
            int n3 = stateIndex + 11;
            counter = n3 % 128;
            if (message.length == 0) {
                data = new byte[0];
            }
        } else {
            data = new byte[0];
        }
        byte[] padded;
        // The padding count is blockSize - length % blockSize. With 16-byte blocks, 5 bytes give
        // 11 and a 16-byte buffer, and an empty message gives a full block of 16. A message that
        // is already a block multiple is copied rather than padded.
        if (data.length == 0 || data.length % blockSize != 0) {
            padded = this.addPadding(data, ICryptoGram.PaddingMethod.METHOD1, blockSize - data.length % blockSize);
        } else {
            padded = new byte[data.length];
            System.arraycopy(data, 0, padded, 0, data.length);
        }

        byte[] k1 = new byte[blockSize];
        byte[] k2 = new byte[blockSize];

        try {
            try {
                // An unusable key surfaces as the library's SecurityException instead of
                // InvalidKeyException.
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            } catch (InvalidKeyException ex) {
                throw new com.ralvelor.nfclib.exceptions.SecurityException(ex.getMessage());
            }
            int n5 = stateIndex + 75;
            counter = n5 % 128;

            // CMAC Subkey Generation
            byte[] encryptedZero = cipher.doFinal(new byte[blockSize]);
            android.os.Process.myPid();
            this.utility.dumpBytes(encryptedZero);
            // K1 is the zero-block ciphertext shifted left one bit. If its top bit was set, the
            // last byte is XORed with 135 (0x87) for 16-byte blocks or 27 (0x1B) for other sizes.
            System.arraycopy(this.utility.shiftOneBitLeft(encryptedZero), 0, k1, 0, blockSize);

            if ((encryptedZero[0] & 0x80) != 0) {
                int rb;
                if (blockSize == 16) {
                    int n7 = counter + 103;
                    stateIndex = n7 % 128;
                    rb = 135;
                } else {
                    int n7 = stateIndex + 85;
                    counter = n7 % 128;
                    rb = 27;
                }
                k1[blockSize - 1] = (byte) (rb ^ k1[blockSize - 1]);
            }
            ExpandableListView.getPackedPositionChild(0L);
            this.utility.dumpBytes(k1);

            if (data.length != 0 && data.length % blockSize == 0) {
                // Complete last block: mask it with K1
                int n9 = stateIndex + 65;
                counter = n9 % 128;
                System.arraycopy(this.utility.xor(
                    Arrays.copyOfRange(padded, padded.length - blockSize, padded.length), k1), 0, padded, padded.length - blockSize, blockSize);
                TextUtils.indexOf("", "");
                android.os.Process.myTid();
                // K2 is never derived on this branch, so the array dumped here is still all zeros.
                this.utility.dumpBytes(k2);
            } else {
                // Incomplete last block: add the 0x80 marker and mask it with K2
                padded[data.length] = -128;
                ViewConfiguration.getPressedStateDuration();
                // K2 is K1 shifted left one bit, with the same 0x87/0x1B reduction when K1's top
                // bit was set. For 7 data bytes the 0x80 marker sits at index 7 before masking.
                System.arraycopy(this.utility.shiftOneBitLeft(k1), 0, k2, 0, blockSize);
                if ((k1[0] & 0x80) != 0) {
                    int n9 = counter + 3;
                    stateIndex = n9 % 128;
                    k2[blockSize - 1] ^= blockSize != 16 ? 27 : 135;
                }
                ExpandableListView.getPackedPositionGroup(0L);
                this.utility.dumpBytes(k2);
                System.arraycopy(this.utility.xor(
                    Arrays.copyOfRange(padded, padded.length - blockSize, padded.length), k2), 0, padded, padded.length - blockSize, blockSize);
                KeyEvent.getDeadChar(0, 0);
                this.utility.dumpBytes(padded);
            }

            int offset = 0;
            while (offset < padded.length) {
                int n11 = stateIndex + 109;
                counter = n11 % 128;
                int n12 = n11 % 2;
                if (n12 == 0) {
                    mac = cipher.doFinal(this.utility.xor(mac, Arrays.copyOfRange(padded, offset, offset % blockSize)));
                    offset -= blockSize;
                    continue;
                }
                // A block is XORed with the running MAC and encrypted on its own, then offset
                // moves forward by one block.
                int next = offset + blockSize;
                mac = cipher.doFinal(this.utility.xor(mac, Arrays.copyOfRange(padded, offset, next)));
                offset = next;
            }
            KeyEvent.getDeadChar(0, 0);
            this.utility.dumpBytes(mac);
            // The returned tag is a whole cipher block, with no truncation applied.
            return mac;
        } catch (IllegalBlockSizeException ex) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(ex.getMessage());
        } catch (BadPaddingException ex) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(ex.getMessage());
        }
    }

    // Decodes an obfuscated string constant; the first four chars of the buffer act as the key.
    private static String decryptString(String string, int n) {
        char[] chars = string != null ? string.toCharArray() : null;
        synchronized (SeededDecodeState.lock) {
            char[] decoded = SeededDecodeState.initBuffer(cipherKey, chars, n);
            SeededDecodeState.index = 4;
            while (SeededDecodeState.index < decoded.length) {
                SeededDecodeState.offset = SeededDecodeState.index - 4;
                int n2 = SeededDecodeState.index;
                decoded[n2] = (char)(decoded[n2] ^ decoded[SeededDecodeState.index % 4] ^ NistCmacCrypto.cipherKey * SeededDecodeState.offset);
                ++SeededDecodeState.index;
            }
            return new String(decoded, 4, decoded.length - 4);
        }
    }

    static {
        // Runs once per class load, setting counter to 1 while stateIndex keeps its default of 0.
        cipherKey = -7270999252035403118L;
        counter = 1;
    }

    /**
     * Both constructors forward to CmacBase, with or without an explicit security Provider.
     */
    public NistCmacCrypto(ICrypto.CryptAlgoMode cryptAlgoMode, IUtility iUtility, Provider provider) {
        super(cryptAlgoMode, iUtility, provider);
    }

    public NistCmacCrypto(ICrypto.CryptAlgoMode cryptAlgoMode, IUtility iUtility) {
        super(cryptAlgoMode, iUtility);
    }
}
