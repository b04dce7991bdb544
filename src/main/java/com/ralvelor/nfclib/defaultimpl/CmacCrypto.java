/*
 * Computes a CMAC, the block-cipher MAC of NIST SP 800-38B, over a byte array with the inherited
 * cipher, and returns the last chained block as the tag. getCMAC derives subkey K1 from the
 * encryption of a zero block, and derives K2 from K1 when the last block is partial. It masks the
 * final block with one of the two subkeys, then chains every block starting from the given IV.
 */
package com.ralvelor.nfclib.defaultimpl;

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

final class CmacCrypto extends AesCryptogram {
   @Override
   final public byte[] getCMAC(final IKeyData keyData, byte[] data, byte[] iv) {
        final Key key = ((KeyData)keyData).getKey();
        // A null IV means an all-zero starting block, sized from the cipher's block size.
        if (iv == null) {
            iv = new byte[cipher.getBlockSize()];
            Arrays.fill(iv, (byte)0);
        }
        final byte[] padded;
        // Empty or partial input is padded up to the next 16-byte boundary: 20 bytes give a count
        // of 12 and a 32-byte buffer, and 0 bytes give 16. Input that is already a block multiple
        // is copied, so the masking below never writes into the caller's array.
        if (data.length == 0 || data.length % 16 != 0) {
            padded = this.addPadding(data, ICryptoGram.PaddingMethod.METHOD1, 16 - data.length % 16);
        }
        else {
            padded = new byte[data.length];
            System.arraycopy(data, 0, padded, 0, data.length);
        }
        final byte[] k1 = new byte[16];
        final byte[] k2 = new byte[16];
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key);
            final int blockSize = cipher.getBlockSize();
            // K1 is the zero-block ciphertext shifted left one bit, with 0x87 (0x1B for an 8-byte
            // block) XORed into its last byte when the shifted-out top bit was set.
            final byte[] encryptedZero = cipher.doFinal(new byte[blockSize]);
            System.arraycopy(this.utility.shiftOneBitLeft(encryptedZero), 0, k1, 0, 16);
            if ((encryptedZero[0] & 0xFF & 0x80) != 0x0) {
                k1[15] ^= (byte)((blockSize == 16) ? 135 : 27);
            }
            // A whole final block is masked with K1 alone. Otherwise the byte right after the data
            // becomes the 0x80 marker, at index 20 for 20 bytes, and K2, derived from K1 the same
            // way, masks the last block.
            if (data.length != 0 && data.length % 16 == 0) {
                System.arraycopy(this.utility.xor(Arrays.copyOfRange(padded, padded.length - blockSize, padded.length), k1), 0, padded, padded.length - blockSize, blockSize);
            }
            else {
                padded[data.length] = -128;
                System.arraycopy(this.utility.shiftOneBitLeft(k1), 0, k2, 0, 16);
                if ((k1[0] & 0xFF & 0x80) != 0x0) {
                    k2[15] ^= (byte)((blockSize == 16) ? 135 : 27);
                }
                System.arraycopy(this.utility.xor(Arrays.copyOfRange(padded, padded.length - blockSize, padded.length), k2), 0, padded, padded.length - blockSize, blockSize);
            }
            // Each block is XORed with the previous ciphertext and encrypted on its own, and the
            // output for the last block is the MAC.
            for (int i = 0; i < padded.length; i += blockSize) {
                iv = cipher.doFinal(this.utility.xor(iv, Arrays.copyOfRange(padded, i, i + blockSize)));
            }
            return iv;
        }
        catch (IllegalBlockSizeException ex) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(ex.getMessage());
        }
        catch (BadPaddingException ex2) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(ex2.getMessage());
        }
        catch (InvalidKeyException ex3) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(ex3.getMessage());
        }
    }
    
    /**
     * Both constructors only pass their arguments to the superclass.
     */
    CmacCrypto(final ICrypto.CryptAlgoMode cryptAlgoMode, final IUtility utility) {
        super(cryptAlgoMode, utility);
    }
    
    CmacCrypto(final ICrypto.CryptAlgoMode cryptAlgoMode, final IUtility utility, final Provider provider) {
        super(cryptAlgoMode, utility, provider);
    }
}
