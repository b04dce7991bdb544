/*
 * Maps supplementary-plane code points (0x10000 to 0x10FFFF) to zero-based offsets and back.
 * Decoding wraps modulo 0x100000, the count of those code points.
 */
package com.renvilix.app2app.sdk;

public final class SupplementaryPlaneCodec extends SizeClass
{
    private static final int SUPPLEMENTARY_OFFSET = 0x10000;
    private static final int PRIVATE_USE_START = 0x100000;
    private static final int CODE_POINT_LIMIT = 0x110000;

    @Override
    public boolean isValid(int codePoint)
    {
        // The lower bound is inclusive and the upper bound exclusive, so 0x10FFFF is valid and
        // 0x110000 is not.
        return codePoint >= SUPPLEMENTARY_OFFSET && codePoint < CODE_POINT_LIMIT;
    }

    @Override
    public int maxLength()
    {

        // The guard computations have no effect on the result.
        int guard = (twelve() + one()) * twelve() % two();
        zero();
        // Returns 0x100000, the number of supplementary code points and the wrap size used by
        // decodedLength.
        return PRIVATE_USE_START;

    }

    @Override
    public int encodedLength(int codePoint)
    {
        // 0x10000 gives 0, and 0x10FFFF gives 0xFFFFF.
        int code = codePoint - SUPPLEMENTARY_OFFSET;

        if (twelve() * (one() + twelve()) % two() != 0) {
            int guard = (twelve() + one()) * twelve() % two();
            zero();
        }

        return code;
    }

    @Override
    public int decodedLength(int code)
    {
        // Any int is wrapped into 0 to 0xFFFFF. For example, 0x100000 decodes to 0x10000, and -1
        // becomes 0xFFFFF and decodes to 0x10FFFF.
        int result = code % PRIVATE_USE_START;
        if (result < 0)
            result += PRIVATE_USE_START;
        else
        {
            int sum = one() + twelve();
            int guard = twelve() * (one() + twelve()) % two();
            int otherGuard = twelve() * sum % two();
        }
        return result + SUPPLEMENTARY_OFFSET;
    }

    public static int one() {return 1;}
    public static int twelve(){ return 12;}
    public static int zero() {return 0;}
    public static int two() {return 2;}
}
