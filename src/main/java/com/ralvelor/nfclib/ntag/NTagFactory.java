/*
 * Identifies which NTAG variant sits on the reader and hands out matching card objects. A
 * license-gated singleton from getInstance reads the card's platform bytes in getNTagType and maps
 * them to a CardType. Each isTag method repeats that read and compares the result, while
 * isTagNTAG203x falls back to two raw exchanges when nothing matches. The getNTAG methods build a
 * fresh card object per call, passing the CardType where one class serves several variants. Every
 * detection call overwrites the shared cardType field, and log and error texts come from
 * decodeString, which rebuilds strings from a static character table filled in the static
 * initializer.
 */
package com.ralvelor.nfclib.ntag;

import com.blowfish.ApduByteUtils;
import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.desfire.DESFireFactory;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.license.LicenseManager;

import java.util.Arrays;

/** Class to get an object for NTag cards.
 * @brief Returns a specific card object on the basis
 * of the CardType that taken.
 */
public class NTagFactory
{
	/**
	 * Source table that decodeString slices from; it is assigned once, by initEncodedChars from
	 * the static initializer.
	 */
	private static char[] encodedChars;
	/**
	 * Created lazily by getInstance and then reused for every later call.
	 */
	private static NTagFactory instance = null;
	/**
	 * Holds the result of the most recent detection; every getNTagType call overwrites it, and all
	 * users of the singleton share it.
	 */
	private CardType cardType = null;

	static {
		initEncodedChars();
	}

	/**
	 * Protected so callers go through getInstance and its license check, while subclasses can
	 * still be created.
	 */
	protected NTagFactory() {
	}

	/**
	 * 
	 * @brief Get a instance of NTag Factory
	 * 
	 */
	public static NTagFactory getInstance() {
		// The license is checked on every call, not only the first, so an invalid license blocks
		// access even after the instance exists.
		if (!LicenseManager.isLicenseValid()) {
			throw new NxpNfcLibException(decodeString(null, new int[]{}, true).intern());
		}
		// Created on the first call that passes the license check; later calls return the same
		// object.
		if (null == instance) {
			instance = new NTagFactory();
		}
		return instance;
	}

	/**
	 * 
	 * @parameters customModules The object of CustomModules
	 * 
	 *             return CardType
	 */
	public CardType getNTagType(CustomModules customModules) {
		// Reset first so a failed read never leaves the previous detection's type behind in the
		// field.
		cardType = CardType.UnknownCard;
		byte[] cardPlatformBytes;
		try {
			// Any RuntimeException from the read or from the debug log is logged at ERROR and
			// turned into UnknownCard rather than propagated.
			cardPlatformBytes = AbstractNTag.readCardPlatform(customModules);
			customModules.getLogger().log(ILogger.LogLevel.DEBUG,
					decodeString("", new int[]{}, false).intern(),
					CustomModules.getUtility().dumpBytes(cardPlatformBytes));
		} catch (RuntimeException e) {
			customModules.getLogger().log(ILogger.LogLevel.ERROR,
					decodeString("", new int[]{}, false).intern(),
					e.getMessage());
			return CardType.UnknownCard;
		}

		// Checks run in this order and the first match wins; every check before the NTag210u ones
		// needs the whole array, length included, to equal the stored id.
		if (Arrays.equals(cardPlatformBytes, NTag210.getPlatformId())) {
			cardType = CardType.NTag210;
		} else if (Arrays.equals(cardPlatformBytes, NTag212Impl.getPlatformId())) {
			cardType = CardType.NTag212;
		} else if (Arrays.equals(cardPlatformBytes, NTag213215216.getNTag213PlatformId())) {
			cardType = CardType.NTag213;
		} else if (Arrays.equals(cardPlatformBytes, NTag213215216.getNTag215PlatformId())) {
			cardType = CardType.NTag215;
		} else if (Arrays.equals(cardPlatformBytes, NTag213215216.getNTag216PlatformId())) {
			cardType = CardType.NTag216;
		} else if (Arrays.equals(cardPlatformBytes, NTag213215216.getNTag213FPlatformId())) {
			cardType = CardType.NTag213F;
		} else if (Arrays.equals(cardPlatformBytes,
				NTag213215216.getNTag216FPlatformId())) {
			// Two distinct ids both map to NTag216F, just as two ids map to NTagI2C1K below.
			cardType = CardType.NTag216F;
		} else if (Arrays.equals(cardPlatformBytes, NTag213215216.getNTag216FAltPlatformId())) {
			cardType = CardType.NTag216F;
		} else if (Arrays.equals(cardPlatformBytes, NTagI2C.getI2C1KPlatformId())) {
			cardType = CardType.NTagI2C1K;
		} else if (Arrays.equals(cardPlatformBytes, NTagI2C.getI2C1KAltPlatformId())) {
			cardType = CardType.NTagI2C1K;
		} else if (Arrays.equals(cardPlatformBytes, NTagI2C.getI2C2KPlatformId())) {
			cardType = CardType.NTagI2C2K;
		} else if (Arrays.equals(cardPlatformBytes, NTAGI2Cplus.getPlus1KPlatformId())) {
			cardType = CardType.NTagI2CPlus1K;
		} else if (Arrays.equals(cardPlatformBytes, NTAGI2Cplus.getPlus2KPlatformId())) {
			cardType = CardType.NTagI2CPlus2K;
		} else if(Arrays.equals(Arrays.copyOfRange(cardPlatformBytes, 0, cardPlatformBytes.length-1), Arrays.copyOfRange(NTag210u.getFirstPlatformId(), 0, NTag210u.getFirstPlatformId().length-1))) {
			cardType = CardType.NTag210u;
		} else if(Arrays.equals(Arrays.copyOfRange(cardPlatformBytes, 0, cardPlatformBytes.length-1), Arrays.copyOfRange(NTag210u.getSecondPlatformId(), 0, NTag210u.getSecondPlatformId().length-1))) {
			cardType = CardType.NTag210u;
		} else if(Arrays.equals(Arrays.copyOfRange(cardPlatformBytes, 0, cardPlatformBytes.length-1), Arrays.copyOfRange(NTag210u.getThirdPlatformId(), 0, NTag210u.getThirdPlatformId().length-1))) {
			cardType = CardType.NTag210u;
		} else if(Arrays.equals(Arrays.copyOfRange(cardPlatformBytes, 0, cardPlatformBytes.length-1), Arrays.copyOfRange(NTag210u.getFourthPlatformId(), 0, NTag210u.getFourthPlatformId().length-1))) {
			cardType = CardType.NTag210u;
		} else if (Arrays.equals(cardPlatformBytes,
				NTag213TagTamperImpl.getPlatformId())) {
			cardType = CardType.NTag213TagTamper;
		} else if (Arrays
				.equals(cardPlatformBytes, NTAG223DNA.getPlatformId())) {
			cardType = CardType.NTAG223DNA;
		} else if (Arrays.equals(cardPlatformBytes,
				NTAG224DNA.getPlatformId())) {
			cardType = CardType.NTAG224DNA;
		} else if (Arrays.equals(cardPlatformBytes,
				NTAG223DNAStatusDetect.getPlatformId())) {
			cardType = CardType.NTAG223DNAStatusDetect;
		} else if (Arrays.equals(cardPlatformBytes,
				NTAG224DNAStatusDetect.getPlatformId())) {
			cardType = CardType.NTAG224DNAStatusDetect;
		}
		// Stays UnknownCard when no branch matched.
		return cardType;
	}

	/**
	 * 
	 * @parameters customModules The object of CustomModules
	 * 
	 *             return INTag203x
	 */
	public INTag203x getNTAG203x(CustomModules customModules) {
		// Returns a new object on each call; nothing is cached or checked against the detected
		// card type.
		return new NTag203x(customModules);
	}

	/**
	 * 
	 * @parameters customModules The object of CustomModules
	 * 
	 *             return INTag210
	 */
	public INTag210 getNTAG210(CustomModules customModules) {
		return new NTag210(customModules);
	}

	/**
	 * 
	 * @parameters customModules The object of CustomModules
	 * 
	 *             return INTag212
	 */
	public INTag212 getNTAG212(CustomModules customModules) {
		return new NTag212Impl(customModules);
	}

	/**
	 * 
	 * @parameters customModules The object of CustomModules
	 * 
	 *             return INTag213215216
	 */
	public INTag213215216 getNTAG213(CustomModules customModules) {
		// One class serves NTag213, 215 and 216; the CardType argument is the only thing that
		// tells the three apart here.
		return new NTag213215216(customModules, CardType.NTag213);
	}

	/**
	 * 
	 * @parameters customModules The object of CustomModules
	 * 
	 *             return INTag213215216
	 */
	public INTag213215216 getNTAG215(CustomModules customModules) {
		return new NTag213215216(customModules, CardType.NTag215);
	}

	/**
	 * 
	 * @parameters customModules The object of CustomModules
	 * 
	 *             return INTag213215216
	 */
	public INTag213215216 getNTAG216(CustomModules customModules) {
		return new NTag213215216(customModules, CardType.NTag216);
	}

	/**
	 * 
	 * @parameters customModules The object of CustomModules
	 * 
	 *             return INTag213F216F
	 */
	public INTag213F216F getNTAG213F(CustomModules customModules) {
		// NTag213F and NTag216F share one class and differ only by the CardType passed in.
		return new NTag213F216F(customModules, CardType.NTag213F);
	}

	/**
	 * 
	 * @parameters customModules The object of CustomModules
	 * 
	 *             return INTag213F216F
	 */
	public INTag213F216F getNTAG216F(CustomModules customModules) {
		return new NTag213F216F(customModules, CardType.NTag216F);
	}

	/**
	 * 
	 * @parameters customModules The object of CustomModules
	 * 
	 *             return INTagI2C
	 */
	public INTagI2C getNTAGI2C1K(CustomModules customModules) {
		// Both I2C sizes share NTagI2C, and the CardType selects 1K or 2K.
		return new NTagI2C(customModules, CardType.NTagI2C1K);
	}

	/**
	 * 
	 * @parameters customModules The object of CustomModules
	 * 
	 *             return INTagI2C
	 */
	public INTagI2C getNTAGI2C2K(CustomModules customModules) {
		return new NTagI2C(customModules, CardType.NTagI2C2K);
	}

	/**
	 * 
	 * @parameters customModules The object of CustomModules
	 * 
	 *             return INTAGI2Cplus
	 */
	public INTAGI2Cplus getNTAGI2CPlus1K(CustomModules customModules) {
		// Both I2C plus sizes share NTAGI2Cplus, and the CardType selects 1K or 2K.
		return new NTAGI2Cplus(customModules, CardType.NTagI2CPlus1K);
	}

	/**
	 * 
	 * @parameters customModules The object of CustomModules
	 * 
	 *             return INTAGI2Cplus
	 */
	public INTAGI2Cplus getNTAGI2CPlus2K(CustomModules customModules) {
		return new NTAGI2Cplus(customModules, CardType.NTagI2CPlus2K);
	}

	/**
	 * 
	 * @parameters customModules The object of CustomModules
	 * 
	 *             return INTag210u
	 */
	public INTag210u getNTAG210u(CustomModules customModules) {
		return new NTag210u(customModules);
	}

	/**
	 * 
	 * @parameters customModules The object of CustomModules
	 * 
	 *             return INTag213TagTamper
	 */
	public INTag213TagTamper getNTAG213TagTamper(CustomModules customModules) {
		return new NTag213TagTamperImpl(customModules);
	}

	/**
	 * 
	 * @parameters customModules The object of CustomModules
	 * 
	 *             return INTAG223DNA
	 */
	
	public INTAG223DNA getNTAG223DNA(CustomModules customModules) {
        return new NTAG223DNA(customModules);
    }
	/**
     * 
     * @parameters customModules The object of CustomModules
     * 
     *             return INTAG224DNA
     */
	
	public INTAG224DNA getNTAG224DNA(CustomModules customModules)
	{
	    return new NTAG224DNA(customModules);
	}
	
	 public INTAG223DNAStatusDetect getNTAG223DNAStatusDetect(CustomModules customModules)
	 {
	     return new NTAG223DNAStatusDetect(customModules);
	 }
	 
	 public INTAG224DNAStatusDetect getNTAG224DNAStatusDetect(CustomModules customModules)
	 {
	     return new NTAG224DNAStatusDetect(customModules);
	 }

	/**
	 * 
	 * @parameters customModules The object of CustomModules
	 * 
	 *             return boolean
	 */
	public boolean isTagNTAG203x(CustomModules customModules) {
		
		// NTAG203x has no entry in getNTagType, so a card is probed further only when the platform
		// read matched nothing; any recognized type returns false straight away.
		cardType = getNTagType(customModules);
		if (cardType == CardType.UnknownCard) {
			try {
				// The reader is closed before each raw exchange and before every return on this
				// path.
				customModules.getTransceive().getReader().close();
				byte[] response = null;
				try {
					// The first probe is the two bytes 0x1A, 0x00. If the card answers without an
					// exception, the method closes the reader and ends with false.
					byte[] cmd = CustomModules.getUtility().append((byte) 0x1A,
							(byte) 0);
					response = customModules.getTransceive().apduExchange(cmd);
				} catch (NxpNfcLibException e1) {
					// The first command was rejected: retry with a second command
					customModules.getTransceive().getReader().close();
					try {
						// The second probe is 0x30, 0x20; its failure is only logged, which leaves
						// response null.
						byte[] cmd = CustomModules.getUtility().append(
								(byte) 0x30, (byte) 0x20);
						response = customModules.getTransceive().apduExchange(
								cmd);
					} catch (NxpNfcLibException e2) {
						customModules.getLogger().log(ILogger.LogLevel.DEBUG,
								decodeString("", new int[]{}, false).intern(),
								e2.getMessage());
					}
					if (response != null) {
						// An answer of at least two bytes is enough to report NTAG203x; a null or
						// shorter answer gives false.
						if (response.length >= 2){
							customModules.getTransceive().getReader().close();
							return true;
							}
					}
					customModules.getTransceive().getReader().close();
					return false;
				}
				customModules.getTransceive().getReader().close();
			} catch (RuntimeException e) {
				// Any other RuntimeException, including one from the first close or the first
				// exchange, is logged at DEBUG and the method returns false.
				customModules.getTransceive().getReader().close();
				customModules.getLogger()
						.log(ILogger.LogLevel.DEBUG,
								decodeString("", new int[]{}, false).intern(),
								e.getMessage());
			}
		}
		return false;
	}

	/**
	 * 
	 * @parameters customModules The object of CustomModules
	 * 
	 *             return boolean
	 */
	public boolean isTagNTAG210(CustomModules customModules) {
		
		// Each isTag method performs a full platform read through getNTagType, so every call talks
		// to the card and overwrites cardType.
		cardType = getNTagType(customModules);
		if (cardType == CardType.NTag210) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @parameters customModules The object of CustomModules
	 * 
	 *             return boolean
	 */
	public boolean isTagNTAG210u(CustomModules customModules) {
		
		cardType = getNTagType(customModules);
		boolean isTagNtag = false;
		if (cardType == CardType.NTag210u) {
			isTagNtag = true;
		}
		
		return isTagNtag;
	}

	/**
	 * 
	 * @parameters customModules The object of CustomModules
	 * 
	 *             return boolean
	 */
	public boolean isTagNTAG212(CustomModules customModules) {
		
		cardType = getNTagType(customModules);
		boolean isTagNtag = false;
		if (cardType == CardType.NTag212) {
			isTagNtag = true;
		}
		
		return isTagNtag;
	}

	/**
	 * 
	 * @parameters customModules The object of CustomModules
	 * 
	 *             return boolean
	 */
	public boolean isTagNTAG213(CustomModules customModules) {
		
		cardType = getNTagType(customModules);
		if (cardType == CardType.NTag213) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @parameters customModules The object of CustomModules
	 * 
	 *             return boolean
	 */
	public boolean isTagNTAG215(CustomModules customModules) {
		
		cardType = getNTagType(customModules);
		if (cardType == CardType.NTag215) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @parameters customModules The object of CustomModules
	 * 
	 *             return boolean
	 */
	public boolean isTagNTAG216(CustomModules customModules) {
		
		cardType = getNTagType(customModules);
		if (cardType == CardType.NTag216) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @parameters customModules The object of CustomModules
	 * 
	 *             return boolean
	 */
	public boolean isTagNTAG213F(CustomModules customModules) {
		cardType = getNTagType(customModules);
		if (cardType == CardType.NTag213F) {
			return true;
		}
		return false;
	}

	/**
	 * 
	 * @parameters customModules The object of CustomModules
	 * 
	 *             return boolean
	 */
	public boolean isTagNTAG216F(CustomModules customModules) {
		// Either of the two NTag216F ids makes this true.
		return (getNTagType(customModules) == CardType.NTag216F);
	}

	/**
	 * 
	 * @parameters customModules The object of CustomModules
	 * 
	 *             return boolean
	 */
	public boolean isTagNTAGI2C1K(CustomModules customModules) {
		// Either of the two I2C 1K ids makes this true.
		return (getNTagType(customModules) == CardType.NTagI2C1K);
	}

	/**
	 * 
	 * @parameters customModules The object of CustomModules
	 * 
	 *             return boolean
	 */
	public boolean isTagNTAGI2C2K(CustomModules customModules) {
		return (getNTagType(customModules) == CardType.NTagI2C2K);
	}

	public boolean isTagNTAGI2CPlus1K(CustomModules customModules) {
		return (getNTagType(customModules) == CardType.NTagI2CPlus1K);
	}

	public boolean isTagNTAGI2CPlus2K(CustomModules customModules) {
		return (getNTagType(customModules) == CardType.NTagI2CPlus2K);
	}

	public boolean isTagNTAG213TagTamper(CustomModules customModules) {
		return (getNTagType(customModules) == CardType.NTag213TagTamper);
	}
	
	/**
	 * Unlike the other checks, this one leaves cardType untouched.
	 */
	public boolean isTagNTAG413DNA(CustomModules customModules)
	{
		// NTAG 413 DNA detection is delegated to the DESFire factory.
		return DESFireFactory.getInstance().isCardNTag413DNA(customModules);
	}

	public boolean isTagNTAG223DNA(CustomModules customModules)
	{ 
	    return (getNTagType(customModules) == CardType.NTAG223DNA);
	}
	
	public boolean isTagNTAG223DNAStatusDetect(CustomModules customModules)
	{ 
	    return (getNTagType(customModules) == CardType.NTAG223DNAStatusDetect);
	}

	public boolean isTagNTAG224DNA(CustomModules customModules)
	{
	    return (getNTagType(customModules) == CardType.NTAG224DNA);
	}
	
	public boolean isTagNTAG224DNAStatusDetect(CustomModules customModules)
	{ 
	    return (getNTagType(customModules) == CardType.NTAG224DNAStatusDetect);
	}

	/**
	 * Rebuilds a string from a slice of the encoded character table.
	 * params holds offset, length, subtracted value and rotation.
	 */
	private static String decodeString(String flags, int[] params, boolean reverse)
	{
	    try {
	        byte[] flagBytes = flags != null ? flags.getBytes("") : null;
	        String result;
	        // ApduByteUtils.index is the loop counter for every pass below and is shared static
	        // state, so the whole rebuild holds ApduByteUtils.lock to keep concurrent calls from
	        // advancing each other's counter.
	        synchronized (ApduByteUtils.lock)
	        {
	            int offset = params[0];
	            int length = params[1];
	            int shift = params[2];
	            int rotation = params[3];
	            char[] table = encodedChars;
	            char[] chars = new char[length];
	            // Takes table entries offset through offset+length-1; a slice past the table's end
	            // throws and is rethrown by the catch below.
	            System.arraycopy(table, offset, chars, 0, length);
	            // The steps run in a fixed order: per-character transform, rotation, reversal,
	            // then shift. Changing that order changes the output.
	            if (flagBytes != null)
	            {
	                char[] decoded = new char[length];
	                ApduByteUtils.index = 0;
	                char previous = '\0';
	                while (ApduByteUtils.index < length)
	                {
	                    // Each output char is twice the input char, plus one where the flag byte
	                    // is 1, minus the previous output char. For example, input 50 with flag 1
	                    // after a previous output of 40 gives 100 + 1 - 40 = 61.
	                    if (flagBytes[ApduByteUtils.index] == 1)
	                        decoded[ApduByteUtils.index] = (char)((chars[ApduByteUtils.index] << 1) + 1 - previous);
	                    else
	                        decoded[ApduByteUtils.index] = (char)((chars[ApduByteUtils.index] << 1) - previous);
	                    // The first char subtracts '\0', so it depends only on its own input and
	                    // flag.
	                    previous = decoded[ApduByteUtils.index];
	                    ApduByteUtils.index++;
	                }
	                chars = decoded;
	            }
	            if (rotation > 0)
	            {
	                char[] copy = new char[length];
	                System.arraycopy(chars, 0, copy, 0, length);
	                // Moves the first rotation chars to the end: with length 5 and rotation 2,
	                // split is 3 and abcde becomes cdeab.
	                int split = length - rotation;
	                System.arraycopy(copy, 0, chars, split, rotation);
	                System.arraycopy(copy, rotation, chars, 0, split);
	            }
	            if (reverse)
	            {
	                char[] reversed = new char[length];
	                ApduByteUtils.index = 0;
	                while (ApduByteUtils.index < length)
	                {
	                    // Position i takes the char from position length-1-i, so abc becomes cba.
	                    reversed[ApduByteUtils.index] = chars[length - ApduByteUtils.index - 1];
	                    ApduByteUtils.index++;
	                }
	                chars = reversed;
	            }
	            if (shift > 0)
	            {
	                ApduByteUtils.index = 0;
	                while (ApduByteUtils.index < length)
	                {
	                    // Subtracts the same value from every char; the (char) cast wraps results
	                    // below zero into the high end of the char range.
	                    chars[ApduByteUtils.index] = (char)(chars[ApduByteUtils.index] - params[2]);
	                    ApduByteUtils.index++;
	                }
	            }
	            result = new String(chars);
	        }
	        return result;
	    } catch (Throwable thrown) {
	        // Any Throwable, checked or not, leaves through sneakyThrow without being wrapped.
	        throw sneakyThrow(thrown);
	    }
	}

	static void initEncodedChars()
	{
	    // Runs once from the static initializer, before getInstance or any other method can reach
	    // decodeString.
	    encodedChars = new char[]{};
	}

	// Rethrows any throwable without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
	    // The cast to T is unchecked and erased at run time, so the original throwable is thrown
	    // as is. The RuntimeException return type exists only so callers can write throw
	    // sneakyThrow(...), and the method never returns normally.
	    throw (T) thrown;
	}
}
