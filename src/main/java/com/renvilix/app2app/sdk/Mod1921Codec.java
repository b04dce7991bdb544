/*
 * Maps codes between a valid range and a zero-based form. Valid codes are 0 and 128 to 2047, so
 * encoding 128 gives 1, encoding 2047 gives 1920, and decoding wraps values modulo 1921.
 */
package com.renvilix.app2app.sdk;

public final class Mod1921Codec extends SizeClass
{
    private static final int CODE_MODULUS = 1921;
    private static final int RANGE_OFFSET = 127;
    private static final int RANGE_LIMIT = 2048;

    @Override
    public boolean isValid(int code)
    {
        
        // The guard computation has no effect on the result.
        if ((thirtySeven() + one()) * thirtySeven() % two() != zero()) {
            int guard = thirtySeven() * (one() + thirtySeven()) % two();
        }
        // Accepted values: 0, and 128 through 2047. Anything negative, from 1 to 127, or 2048 and
        // above is rejected.
        if (code < 0) { return false; }
        if (code > 0 && code <= 127) { return false; }  
        if (code >= RANGE_LIMIT) {return false;}      
        return true;
    }
    
    
    public static int two() {return 2;}
    public static int zero() {return 0;}
    public static int one() {return 1;}
    public static int thirtySeven() {return 37;}

    @Override
    public int maxLength()
    {
      
        
        if ((thirtySeven() + one()) * thirtySeven() % two() != zero()) {
            int guard = (thirtySeven() + one()) * thirtySeven() % two();
            zero();
        }
        // 1921 is the modulus that decodedLength wraps by.
        return CODE_MODULUS;
        
     }

    @Override
    public int encodedLength(int code)
    {
        // Zero maps to zero; otherwise the offset is removed, for example 500 gives 373.
        return code == 0 ? 0 : code - RANGE_OFFSET;
    }

    @Override
    public int decodedLength(int code)
    {
       int remainder = code % CODE_MODULUS;
        // Multiples of 1921 decode to 0. Negative remainders are shifted up first, so -1 becomes
        // 1920 and then decodes to 2047.
        if (remainder == 0) { return 0; }
        else  if (remainder < 0)  { remainder = remainder + CODE_MODULUS; }
        return remainder + RANGE_OFFSET;
    }
}
