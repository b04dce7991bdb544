package com.ralvelor.nfclib.defaultimpl;

import android.os.SystemClock;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.blowfish.ArrayDecodeState;
import com.ralvelor.nfclib.interfaces.IAsymmetricCryptoGram;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

public class Crypto implements ICrypto {

	private Provider provider = null;

	private static int counter;

	private static int counterAlt = 1;

	private static char[] decodeChars = {};

	private static boolean useByteMode = true;

	private static boolean useCharMode = true;

	private static int decodeKey = 0xEC;

	private IUtility utility = null;

	public Crypto(IUtility utility) {
		this.utility = utility;
	}

	public Crypto(IUtility utility, Provider provider) {
		this.utility = utility;
		this.provider = provider;
	}

	/**
	 * Check CRC16 of the received data.
	 *
	 * @param data
	 *            the data for which CRC has to be checked
	 * @return true, if CRC is as per 2 byte CRC at the end of the data array
	 */
	@Override
    public boolean checkCRC16(final byte[] data) {
        int start = counter;
        counterAlt = (start + 75) % 128;
        if (data == null) {
            return false;
        }
        counterAlt = (start + 75) % 128;
        if (data.length < 3) {
            return false;
        }

		int crcint = crc16(Arrays.copyOfRange(data, 0, data.length - 2));
		if ((byte) (crcint)  == data[data.length - 2]) {
            int next = (counterAlt + 75) % 128;
            counter = next;
            if ((byte) (crcint >> 8) == data[data.length - 1]) {
                counterAlt = (next + 31) % 128;
                return true;
            }
        }
        int check = counter + 87;
        counterAlt = check % 128;
        if (check % 2 == 0) {
            // never taken: counter is always even
            throw new NullPointerException();
        }
        return false;
    }

	/**
	 * Check CRC32 of the received data.
	 *
	 * @param data
	 *            the data for which CRC has to be checked
	 * @return true, if CRC is as per 4 byte CRC at the end of the data array
	 */
	@Override
    public boolean checkCRC32(final byte[] data) {
        int start = counterAlt;
        int step = start + 93;
        counter = step % 128;
        if (step % 2 != 0) {
            // never taken: counterAlt is always odd
            throw new ArithmeticException();
        }
        if (data == null) {
            return false;
        }
        counter = (start + 81) % 128;
		if(data.length < 5){
			return false;
		}

		int crcint = crc32(Arrays.copyOfRange(data, 0, data.length - 4));
		if ((byte) (crcint) == data[data.length - 4]) {
			if ((byte) (crcint >> 8) == data[data.length - 3]) {
                counter = (counterAlt + 101) % 128;
                if ((byte) (crcint >> 16) == data[data.length - 2]) {
                    if ((byte) (crcint >>> 24) == data[data.length - 1]) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

	/**
	 * calculation the CRV16 of the received data
	 *
	 * @param buffer
	 *            The data for which crc is to be calculated.
	 * @return return the 16 bit CCRC_16A for the received data.
	 */
	@Override
    public int crc16(final byte[] buffer) {
		int crc = 0x6363 & 0xffff;
        for (int i = 0; i < buffer.length; i++) {
            counter = (counterAlt + 77) % 128;
            byte c = (byte) (buffer[i] & 0xff);
            int q = (crc ^ c) & 0xff;
            q ^= (q << 4) & 0xff;
            crc = (crc >> 8) ^ (q << 8) ^ (q << 3) ^ (q >> 4);
        }
        counter = (counterAlt + 103) % 128;

        return (crc & 0xffff);
    }

	/**
	 * calculation the CRV32 of the received data
	 *
	 * @param bytes
	 *            The data for which crc is to be calculated.
	 * @return return the 32 bit CCRC_32 for the received data.
	 */
	@Override
    public int crc32(final byte[] bytes) {
        int polynomial = 0xEDB88320;
        counterAlt = (counter + 59) % 128;

		int crc = 0xFFFFFFFF;
		for (int j = 0; j < bytes.length; j++) {
            counter = (counterAlt + 13) % 128;
            byte b = bytes[j];
			int tmp = (crc ^ b) & 0xff;
			for (int i = 0; i < 8; i++) {
				if ((tmp & 1) == 1) {
                    int step = counter + 95;
                    counterAlt = step % 128;
                    if (step % 2 == 0) {
                        // never taken: counter is always even
                        tmp = tmp | polynomial;
                    } else {
                        tmp = ((tmp >>> 1) ^ polynomial);
                    }
                } else {
					tmp = tmp >>> 1;
				}
			}
			crc = crc >>> 8 ^ tmp;
		}
		return crc;
	}

	/**
	 * Use secure random number generator to generate a random data buffer of
	 * given size
	 *
	 * @param noOfBytes
	 *            the no of bytes for which random data is to be generated
	 * @return the byte[] of the random numbers generated of passed length.
	 */
	@Override
    public byte[] generateRandom(final int noOfBytes) {
        int step = counter + 23;
        counterAlt = step % 128;
		byte[] bytes = new byte[noOfBytes];
        try {
            if (step % 2 == 0) {
                SecureRandom.getInstance(decryptString(7602 >>> TextUtils.indexOf("", '_', 1, 0), null, null,
                        "").intern()).nextBytes(bytes);
            } else {
                SecureRandom.getInstance(decryptString(TextUtils.indexOf("", '0', 0, 0) + 128, null, null,
                        "").intern()).nextBytes(bytes);
            }
        } catch (NoSuchAlgorithmException e) {
            e.getStackTrace();
            new SecureRandom().nextBytes(bytes);
        }
        int step2 = counter + 33;
        counterAlt = step2 % 128;
        if (step2 % 2 == 0) {
            // never taken: counter is always even
            throw new NullPointerException();
        }
		return bytes;
	}

	/**
	 * Gets the AES crypto instance.
	 *
	 * @param algoMode
	 *            the algorithm mode of the AES
	 * @return the AES crypto instance.
	 */
	@Override
    public ICryptoGram getAESCrypto(final CryptAlgoMode algoMode) {
        int step = counter + 31;
        counterAlt = step % 128;
        if (step % 2 == 0) {
            // never taken: counter is always even
            throw new NullPointerException();
        }
		if (provider == null) {
            AesCryptogram cryptogram = new AesCryptogram(algoMode, utility);
            counter = (counterAlt + 67) % 128;
            return cryptogram;
        } else {
            return new AesCryptogram(algoMode, utility, provider);
        }

	}

	/**
	 * Gets the Triple DES crypto instance.
	 *
	 * @param algoMode
	 *            the algorithm mode of the Triple DES
	 * @return the 3DES crypto instance
	 */
	@Override
    public ICryptoGram getTripleDESCrypto(final CryptAlgoMode algoMode) {
        int step = counterAlt + 21;
        counter = step % 128;
        if (step % 2 != 0) {
            // never taken: counterAlt is always odd
            throw new NullPointerException();
        }
		if (provider == null) {
            CmacBase cryptogram = new CmacBase(algoMode, utility);
            int step2 = counterAlt + 5;
            counter = step2 % 128;
            if (step2 % 2 != 0) {
                // never taken: counterAlt is always odd
                throw new ArithmeticException();
            }
            return cryptogram;
        } else {
            return new CmacBase(algoMode, utility, provider);
        }

	}

	/**
	 *
	 * @param ecPubKey
	 *            EC public key as hex string: 2-character prefix || KeyX || KeyY
	 * @param curve
	 *            - NIST curve parameter
	 * @return Key parameters to verify the signature
	 */
	public static ECPublicKeySpec getEcPubKey(final String ecPubKey, ECParameterSpec curve) {
		ECPublicKeySpec ecPublicKey = null;
		if (ecPubKey != null) {
            int step = counter + 95;
            counterAlt = step % 128;
            if (step % 2 == 0 ? ecPubKey.length() == 37 : ecPubKey.length() == 66) {
                int step2 = counterAlt + 13;
                counter = step2 % 128;
                if (step2 % 2 != 0
                        ? ecPubKey.startsWith(decryptString(83 >> ViewConfiguration.getScrollBarFadeDuration() / 77,
                        null, null, "").intern())
                        : ecPubKey.startsWith(decryptString((ViewConfiguration.getScrollBarFadeDuration() >> 16) + 127,
                        null, null, "").intern())) {
                    String xString = ecPubKey.substring(2, 34);
                    String yString = ecPubKey.substring(34, 66);
                    java.math.BigInteger x = new java.math.BigInteger(xString, 16);
                    java.math.BigInteger y = new java.math.BigInteger(yString, 16);
                    java.security.spec.ECPoint ecPoint = new java.security.spec.ECPoint(x, y);
                    ecPublicKey = new java.security.spec.ECPublicKeySpec(ecPoint, curve);
                    counterAlt = (counter + 83) % 128;
                }
            }
        }
		return ecPublicKey;
	}

	/**
	 * Verify ECDSA signature.
	 *
	 * @param ecPublicKey
	 *            Recovered Public key parameters parameters from uid.
	 * @param cardSignature
	 *            Card response signature
	 * @param uid
	 *            card uid
	 * @return true on success
	 * @throws NoSuchAlgorithmException
	 *             the no such algorithm exception
	 */
	public static boolean checkEcdsaSignature(final ECPublicKeySpec ecPublicKey,
			byte[] cardSignature, byte[] uid)
			throws NoSuchAlgorithmException {
		counter = (counterAlt + 11) % 128;
		KeyFactory keyFac = null;
		try {
            long elapsed = SystemClock.elapsedRealtime();
            keyFac = KeyFactory.getInstance(decryptString((elapsed < 0L ? -1 : elapsed == 0L ? 0 : 1) + 126,
                    null, null, "").intern());
		} catch (NoSuchAlgorithmException e) {
            keyFac = KeyFactory.getInstance(decryptString(127 - (ViewConfiguration.getMaximumFlingVelocity() >> 16),
                    null, null, "").intern());
		}

		if (keyFac != null) {
            counter = (counterAlt + 103) % 128;
            PublicKey pub;
			try {
				pub = keyFac.generatePublic(ecPublicKey);
                Signature sig = Signature.getInstance(decryptString(127
                                - ((android.os.Process.getThreadPriority(0) + 20) >> 6),
                        null, null, "").intern());
				sig.initVerify(pub);
				sig.update(uid);
				return sig
						.verify(derEncodeSignature(cardSignature));
			} catch (SignatureException | InvalidKeySpecException
					| InvalidKeyException e) {
				return false;
			}
		}
        return false;
	}

	/**
	 * Convert 32-byte plain EC signature (r, s) to DER encoded.
	 *
	 * @param rs
	 *            - 32-byte EC signature (r, s)
	 * @return DER encoded signature
	 */
	public static byte[] derEncodeSignature(final byte[] rs) {
        counterAlt = (counter + 63) % 128;
		byte[] r = Arrays.copyOfRange(rs, 0, 16);
		byte[] s = Arrays.copyOfRange(rs, 16, 32);

		int rLen = r.length;
		int sLen = s.length;

		// a leading zero keeps the integers positive
		if ((r[0] & 0x80) != 0) {
			rLen++;
		}
		if ((s[0] & 0x80) != 0) {
			sLen++;
		}

		byte[] derEncoded = new byte[2 + rLen + 2 + sLen + 2];
		derEncoded[0] = 0x30;
		// size
		derEncoded[1] = (byte) (4 + rLen + sLen);

		// X val
		derEncoded[2] = 0x02;
		derEncoded[3] = (byte) rLen;

		// Y val
		derEncoded[rLen + 4] = 0x02;
		derEncoded[rLen + 5] = (byte) sLen;

		// padding, overwritten when not needed
		derEncoded[4] = 0x00;
		derEncoded[rLen + 6] = 0x00;

		System.arraycopy(r, 0, derEncoded, rLen + 4 - r.length, r.length);
		System.arraycopy(s, 0, derEncoded, rLen + 6 + sLen - s.length, s.length);
        counter = (counterAlt + 63) % 128;

        return derEncoded;
    }

	@Override
	public IAsymmetricCryptoGram getECDSASecp224CryptoGram(){
		ECDSASecp224Cryptogram cryptogram = new ECDSASecp224Cryptogram();
        counterAlt = (counter + 75) % 128;
		return cryptogram;
	}

	@Override
	public IAsymmetricCryptoGram getECDSASecp128CryptoGram(){
		EcdsaSecp128Cryptogram cryptogram = new EcdsaSecp128Cryptogram();
        int step = counter + 83;
        counterAlt = step % 128;
        if (step % 2 == 0) {
            // never taken: counter is always even
            throw new ArithmeticException();
        }
		return cryptogram;
	}

	@Override
	public IAsymmetricCryptoGram getECDSASecp192CryptoGram(){
		ECDSASecp192Cryptogram cryptogram = new ECDSASecp192Cryptogram();
        counterAlt = (counter + 77) % 128;
		return cryptogram;
	}

	private static String decryptString(final int offset, final String text, final int[] codes,
			final String byteText) {
		try {
			byte[] bytes = byteText != null ? byteText.getBytes("") : null;
			char[] chars = text != null ? text.toCharArray() : null;
			synchronized (ArrayDecodeState.lock) {
				char[] table = decodeChars;
				int key = decodeKey;
				if (useByteMode) {
					char[] decoded = new char[ArrayDecodeState.length = bytes.length];
					ArrayDecodeState.index = 0;
					while (ArrayDecodeState.index < ArrayDecodeState.length) {
						decoded[ArrayDecodeState.index] = (char) (table[bytes[ArrayDecodeState.length - 1
								- ArrayDecodeState.index] + offset] - key);
						ArrayDecodeState.index++;
					}
					return new String(decoded);
				}
				if (useCharMode) {
					char[] decoded = new char[ArrayDecodeState.length = chars.length];
					ArrayDecodeState.index = 0;
					while (ArrayDecodeState.index < ArrayDecodeState.length) {
						decoded[ArrayDecodeState.index] = (char) (table[chars[ArrayDecodeState.length - 1
								- ArrayDecodeState.index] - offset] - key);
						ArrayDecodeState.index++;
					}
					return new String(decoded);
				}
				char[] decoded = new char[ArrayDecodeState.length = codes.length];
				ArrayDecodeState.index = 0;
				while (ArrayDecodeState.index < ArrayDecodeState.length) {
					decoded[ArrayDecodeState.index] = (char) (table[codes[ArrayDecodeState.length - 1
							- ArrayDecodeState.index] - offset] - key);
					ArrayDecodeState.index++;
				}
				return new String(decoded);
			}
		} catch (UnsupportedEncodingException e) {
			throw sneakyThrow(e);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
