/*
 * Declares three constant byte arrays, implicitly public static final as interface fields.
 */
package com.ralvelor.nfclib.icode;

import com.blowfish.ApduByteUtils;
import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.io.UnsupportedEncodingException;

public class ICodeSLIXL extends ICodeCardBase implements IICodeSLIXL {

	// Counters mixed on every call; their parity selects the branch taken
	private static int rotor = 1;

    /**
     * Shared character table that unscramble copies slices from; initAlphabet sets it in the
     * static initializer.
     */
    private static char[] alphabet;

    /**
     * Partner of rotor: each method sets one counter from the other plus a constant, modulo 128,
     * so both stay within 0 to 127.
     */
    private static int seed;

    static {
        // initAlphabet runs first; seed is then derived from rotor's initial 1, giving (1 + 25) %
        // 128 = 26.
        initAlphabet();
        seed = (rotor + 25) % 128;
    }

	 /**
	  * Package-private, so only code in this package can create instances; the card type and block
	  * layout are set here.
	  */
	 ICodeSLIXL(CustomModules cm) {
	 	super(cm);
	    cardType = CardType.ICodeSLIXL;
	    // Four-byte blocks times eight blocks gives 32 bytes across all blocks.
	    blockSize = 4;
	    numBlocks = 8;
	 }

	/**
     * Sends the password protect AFI command.
     */
	@Override
	public byte[] passwordProtectAfi() {
		// Because 128 is even, the reduction keeps the parity of seed + 27, so the branch depends
		// only on seed's parity. With seed still at its initial 26, rotor becomes 53, which is
		// odd, so the second command pair is sent.
		rotor = (seed + 27) % 128;
		byte[] response;
		if ((rotor % 2) == 0) {
			response = sendCommand((byte)0x5d,(byte)0x6f,new byte[0]);
		} else {
			response = sendCommand((byte)0xa6,(byte)0x60,new byte[0]);
		}
		// seed has not changed since the test above, and 31, like 27, is odd, so this test always
		// has the same outcome as that one.
		rotor = (seed + 31) % 128;
		if ((rotor % 2) == 0) {
			((ICodeSLIXL) null).superHashCode();
			throw null;
		}
		return response;
	}

	/**
	 * Sends the destroy command with the given data.
	 */
	@Override
	public byte[] destroy(byte[] data) throws UnsupportedEncodingException {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, unscramble("", new int[]{}, false).intern(), unscramble("", new int[]{}, false).intern()+CustomModules.getUtility().dumpBytes(data));
		// The tag's response from sendCommand is returned as is; the counter update that follows
		// does not touch it.
		byte[] response = sendCommand((byte) 0xb9,  (byte) 0x20,data);
		rotor = (seed + 101) % 128;
		return response;
	}

	/**
	 * Sends the enable privacy command with the given data.
	 */
	@Override
	public byte[] enablePrivacy(byte[] data) throws UnsupportedEncodingException {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG, unscramble("", new int[]{}, false).intern(), unscramble("", new int[]{}, false).intern()+CustomModules.getUtility().dumpBytes(data));
        byte[] response = sendCommand((byte) 0xba,  (byte) 0x20, data);
        // Only seed changes here, set from rotor plus 75, which flips the parity that the next
        // method deriving rotor from seed will see.
        seed = (rotor + 75) % 128;
        return response;
       
	}

	@Override
	public byte[] easAlarm(byte option, byte rfu, byte[] mask) {
		// 119 is odd, so rotor gets the opposite parity to seed. On an even result the base call
		// is made and its result is dropped before the method throws.
		rotor = (seed + 119) % 128;
		if ((rotor % 2) == 0) {
			super.easAlarm(option, rfu, mask);
			throw null;
		}
		return super.easAlarm(option, rfu, mask);
	}

	@Override
	public byte[] fastInventoryPageRead(byte flags, byte dsfid, byte afi,
			byte pageNum, byte noOfPages, byte[] mask) {
		rotor = (seed + 47) % 128;
		byte[] response = super.fastInventoryPageRead(flags, dsfid, afi, pageNum, noOfPages, mask);
		// Both updates read the same seed, so the first is overwritten and rotor ends at (seed +
		// 21) % 128.
		rotor = (seed + 21) % 128;
		return response;
		
	}

	@Override
	@Deprecated
	public byte[] getRandomNumber() {
		// Here seed is derived from rotor. Both updates read the same rotor, and 21 and 63 are
		// both odd, so the final seed is odd exactly when rotor is even.
		seed = (rotor + 21) % 128;
		byte[] response = super.getRandomNumber();
		seed = (rotor + 63) % 128;
		if ((seed % 2) != 0) {
			((ICodeSLIXL) null).superHashCode();
			throw null;
		}
		return response;
		
	}

	@Override
	public byte[] getRandomNumber(byte flag) {
		seed = (rotor + 51) % 128;
		if ((seed % 2) != 0) {
			super.getRandomNumber(flag);
			throw null;
		}
		return super.getRandomNumber(flag);
		
	}

	@Override
	public byte[] inventoryPageRead(byte flags, byte dsfid, byte afi,
			byte pageNum, byte noOfPages, byte[] mask) {
		// Parity is saved before the base call, so the test below uses the rotor value set on this
		// line.
		rotor = (seed + 81) % 128;
		int parity = rotor % 2;
		byte[] response = super.inventoryPageRead(flags, dsfid, afi, pageNum, noOfPages, mask);
		if (parity == 0) {
			int trap = 8 / 0;
		}
		return response;
		
	}

	@Override
	@Deprecated
	public void lockPasswordDestroy() {
		rotor = (seed + 65) % 128;
		super.lockPasswordDestroy();
		// With rotor as set above, seed = (seed + 65 + 89) % 128 = (seed + 26) % 128, which keeps
		// seed's parity; starting from 26, rotor becomes 91 and seed becomes 52.
		seed = (rotor + 89) % 128;
		if ((seed % 2) != 0) {
			int trap = 51 / 0;
		}
		
	}

	@Override
	public void lockPasswordDestroy(byte params) {
		rotor = (seed + 71) % 128;
		int parity = rotor % 2;
		super.lockPasswordDestroy(params);
		if (parity == 0)
			throw null;
		rotor = (seed + 83) % 128;
		if ((rotor % 2) == 0) {
			int trap = 4 / 0;
		}
		
	}

	@Override
	@Deprecated
	public void lockPasswordEASAFI() {
		rotor = (seed + 83) % 128;
		int parity = rotor % 2;
		super.lockPasswordEASAFI();
		if (parity == 0) {
			((ICodeSLIXL) null).superHashCode();
			throw null;
		}
		
	}

	@Override
	public void lockPasswordEASAFI(byte params) {
		rotor = (seed + 19) % 128;
		int parity = rotor % 2;
		super.lockPasswordEASAFI(params);
		if (parity == 0)
			throw null;
		
	}

	@Override
	@Deprecated
	public void lockPasswordPrivacy() {
		// rotor + 1 always has the opposite parity to rotor; with rotor at its initial 1, seed
		// becomes 2.
		seed = (rotor + 1) % 128;
		int parity = seed % 2;
		super.lockPasswordPrivacy();
		if (parity != 0) {
			int trap = 7 / 0;
		}
		
	}

	@Override
	@Deprecated
	public void lockPasswordPrivacy(byte params) {
		rotor = (seed + 77) % 128;
		super.lockPasswordPrivacy(params);
		// With rotor as set above, seed ends at (seed + 77 + 119) % 128 = (seed + 68) % 128.
		seed = (rotor + 119) % 128;
		
	}

	@Override
	@Deprecated
	public byte[] passwordProtectEas() {
		rotor = (seed + 65) % 128;
		byte[] response = super.passwordProtectEas();
		rotor = (seed + 93) % 128;
		if ((rotor % 2) == 0) {
			((ICodeSLIXL) null).superHashCode();
			throw null;
		}
		return response;
		
	}

	@Override
	public byte[] passwordProtectEas(byte flag) {
		// 75 is odd, so an odd rotor gives an even seed, and the base call's response is returned.
		seed = (rotor + 75) % 128;
		if ((seed % 2) != 0) {
			super.passwordProtectEas(flag);
			throw null;
		}
		return super.passwordProtectEas(flag);
		
	}

	@Override
	@Deprecated
	public void setPasswordDestroy(byte[] password) {
		seed = (rotor + 7) % 128;
		int parity = seed % 2;
		super.setPasswordDestroy(password);
		if (parity != 0) {
			int trap = 72 / 0;
		}
		seed = (rotor + 13) % 128;
		
	}

	@Override
	public void setPasswordDestroy(byte[] password, byte flag) {
		rotor = (seed + 97) % 128;
		int parity = rotor % 2;
		super.setPasswordDestroy(password, flag);
		if (parity == 0) {
			int trap = 79 / 0;
		}
		
	}

	@Override
	@Deprecated
	public void setPasswordEASAFI(byte[] password) {
		rotor = (seed + 123) % 128;
		int parity = rotor % 2;
		super.setPasswordEASAFI(password);
		if (parity == 0)
			throw null;
		
	}

	@Override
	public void setPasswordEASAFI(byte[] password, byte flag) {
		seed = (rotor + 25) % 128;
		int parity = seed % 2;
		super.setPasswordEASAFI(password, flag);
		if (parity != 0) {
			int trap = 93 / 0;
		}
		// rotor = (rotor + 25 + 79) % 128 = (rotor + 104) % 128, so rotor keeps its parity for the
		// next call.
		rotor = (seed + 79) % 128;
		
	}

	@Override
	@Deprecated
	public void setPasswordPrivacy(byte[] password) {
		rotor = (seed + 103) % 128;
		super.setPasswordPrivacy(password);
		// seed = (seed + 103 + 29) % 128 = (seed + 4) % 128 when rotor is as set above.
		seed = (rotor + 29) % 128;
		
	}

	@Override
	public void setPasswordPrivacy(byte[] password, byte flag) {
		seed = (rotor + 109) % 128;
		super.setPasswordPrivacy(password, flag);
		// Both updates read the same rotor, so seed ends at (rotor + 125) % 128.
		seed = (rotor + 125) % 128;
		
	}

	@Override
	@Deprecated
	public byte[] writeEASId(byte[] data) {
		// 83 is odd, so only an odd seed gives an odd rotor, which skips the block and returns the
		// base response.
		rotor = (seed + 83) % 128;
		if ((rotor % 2) == 0) {
			super.writeEASId(data);
			throw null;
		}
		return super.writeEASId(data);
		
	}

	@Override
	public byte[] writeEASId(byte[] data, byte flag) {
		rotor = (seed + 43) % 128;
		if ((rotor % 2) == 0) {
			super.writeEASId(data, flag);
			throw null;
		}
		byte[] response = super.writeEASId(data, flag);
		rotor = (seed + 61) % 128;
		if ((rotor % 2) == 0)
			throw null;
		return response;
		
	}

	@Override
	@Deprecated
	public void writePasswordDestroy(byte[] password) {
		rotor = (seed + 5) % 128;
		int parity = rotor % 2;
		super.writePasswordDestroy(password);
		if (parity == 0) {
			((ICodeSLIXL) null).superHashCode();
			throw null;
		}
		rotor = (seed + 79) % 128;
		
	}

	@Override
	public void writePasswordDestroy(byte[] password, byte params) {
		seed = (rotor + 71) % 128;
		super.writePasswordDestroy(password, params);
		// rotor = (rotor + 71 + 17) % 128 = (rotor + 88) % 128, which keeps rotor's parity.
		rotor = (seed + 17) % 128;
		if ((rotor % 2) == 0)
			throw null;
		
	}

	@Override
	@Deprecated
	public void writePasswordEASAFI(byte[] password) {
		rotor = (seed + 7) % 128;
		int parity = rotor % 2;
		super.writePasswordEASAFI(password);
		if (parity == 0) {
			((ICodeSLIXL) null).superHashCode();
			throw null;
		}
		seed = (rotor + 105) % 128;
		if ((seed % 2) != 0)
			throw null;
		
	}

	@Override
	public void writePasswordEASAFI(byte[] password, byte params) {
		rotor = (seed + 113) % 128;
		super.writePasswordEASAFI(password, params);
		// Overwrites the value set before the base call; rotor ends at (seed + 67) % 128.
		rotor = (seed + 67) % 128;
		
	}

	@Override
	@Deprecated
	public void writePasswordPrivacy(byte[] password) {
		seed = (rotor + 27) % 128;
		super.writePasswordPrivacy(password);
		// Both updates read the same rotor, so seed ends at (rotor + 117) % 128.
		seed = (rotor + 117) % 128;
		
	}

	@Override
	public void writePasswordPrivacy(byte[] password, byte params) {
		rotor = (seed + 101) % 128;
		int parity = rotor % 2;
		super.writePasswordPrivacy(password, params);
		if (parity == 0)
			throw null;
		// With rotor as set above, seed = (seed + 101 + 23) % 128 = (seed + 124) % 128, which
		// keeps seed's parity.
		seed = (rotor + 23) % 128;
		if ((seed % 2) != 0) {
			((ICodeSLIXL) null).superHashCode();
			throw null;
		}
		
	}

	// Builds a string from a slice of the shared character table
	private static String unscramble(String code, int [] behindInput, boolean weirdInput)  throws UnsupportedEncodingException
  	{
  		// groceries is null only when code is null, and in that case the per-character step below
  		// is skipped.
  		byte[] groceries = code != null ? code.getBytes("") : null;
        // Every loop uses the static field ApduByteUtils.index as its counter, so the whole
        // transform holds ApduByteUtils.lock to stop concurrent calls from moving each other's
        // index.
        synchronized (ApduByteUtils.lock)
        {
  			// behindInput needs at least four entries: the start offset into alphabet, the slice
  			// length g, the shift h and the rotation count f. If g runs past the end of the table,
  			// arraycopy throws.
  			int l = behindInput[0];
  			int g = behindInput[1];
  			int h = behindInput[2];
  			int f = behindInput[3];
  			char[] in = new char[g];
  			System.arraycopy(alphabet, l, in, 0, g);
  			if (groceries != null)
  			{
  				char[] weirdImID = new char[in.length];
  				char hf = '\0';
  				// Each output char is the input char doubled, plus one when the matching byte is
  				// 1, minus the previous output char. For example, inputs 3 and 5 with bytes 1 and
  				// 0 give 7, then 10 - 7 = 3. groceries must be at least g bytes long.
  				for (ApduByteUtils.index = 0; ApduByteUtils.index < g; ApduByteUtils.index += 1)
  				{
  					if (groceries[ApduByteUtils.index] == 1) {
  						weirdImID[ApduByteUtils.index] = ((char)((in[ApduByteUtils.index] << 1) + 1 - hf));
  					} else {
  						weirdImID[ApduByteUtils.index] = ((char)((in[ApduByteUtils.index] << 1) - hf));
  					}
  					hf = weirdImID[ApduByteUtils.index];
  				}
  				in = weirdImID;
  			}
  			// Rotates left by f. For g = 4 and f = 1, abcd becomes bcda; f must not exceed g.
  			if (f > 0)
  			{
  				char[] ai_g = new char[g];
  				System.arraycopy(in, 0, ai_g, 0, g);
  				char[] db_tmp = ai_g;
  				System.arraycopy(db_tmp, 0, in, g - f, f);
  				System.arraycopy(db_tmp, f, in, 0, g - f);
  			}
  			// Reverses the g chars, so the last char comes first.
  			if (weirdInput)
  			{
  				char[] weirdAIID = new char[in.length];
  				for (ApduByteUtils.index = 0; ApduByteUtils.index < g; ApduByteUtils.index += 1) {
  					weirdAIID[ApduByteUtils.index] = in[(g - ApduByteUtils.index - 1)];
  				}
  				in = weirdAIID;
  			}
  			// Subtracts h from every char; an h of zero or less leaves the chars unchanged.
  			if (h > 0) {
  				for (ApduByteUtils.index = 0; ApduByteUtils.index < g; ApduByteUtils.index += 1) {
  					in[ApduByteUtils.index] = ((char)(in[ApduByteUtils.index] - behindInput[2]));
  				}
  			}
  			code = new String(in);
  		}
  		return code;
  	}

	/**
	 * Runs once, from the static initializer, before seed is computed.
	 */
	static void initAlphabet(){
		alphabet = new char[]{};
	}

	/**
	 * Gives call sites in this class direct access to the superclass hashCode.
	 */
	private int superHashCode() {
		return super.hashCode();
	}
   
}
