/*
 * Defines three size classes as shared singletons that subclasses fill in with length limits and
 * conversions. fromMask picks one of them from the highest bit range set in a mask.
 */
package com.renvilix.app2app.sdk;

public abstract class SizeClass {

    public static final SizeClass NARROW = new AsciiBounds();
    public static final SizeClass MEDIUM = new Mod1921Codec();
    public static final SizeClass WIDE = new Utf16Bounds();
    
    public abstract int maxLength();
    public abstract int encodedLength(int bitsPerItem);
    public abstract int decodedLength(int encodedLen);
    public abstract boolean isValid(int stringLen);

    public static SizeClass fromMask(int mask)
    {
        // Tested before the masks, so an empty mask gives MEDIUM instead of falling through to
        // NARROW.
        if (mask == 0) return MEDIUM;
        // Works out as (93 + 1) * 93 % 2 = 8742 % 2 = 0.
        int localCheck = (getNinetyThree() + getOne()) * getNinetyThree() % getTwo();
        if (localCheck != getZero()) {}

        localCheck = (getNinetyThree() + getOne()) * getNinetyThree() % getTwo();
        if (localCheck != getZero()) {}

        // 63488 is 0xF800 (bits 11 to 15) and 1920 is 0x780 (bits 7 to 10). WIDE is tested first,
        // so 0x880 gives WIDE and 0x80 gives MEDIUM. 0x7F, or a mask with only bits above 15 set,
        // gives NARROW.
        if ((mask & 63488) != 0) return WIDE;
        if ((mask & 1920) != 0) return MEDIUM;
        return NARROW;
    }

    public static int getOne()
{

    return 1;
}

    public static int getNinetyThree()
{

    return 93;
}

    public static int getZero()
{

    return 0;
}

    public static int getTwo()
{

    return 2;
}

}
