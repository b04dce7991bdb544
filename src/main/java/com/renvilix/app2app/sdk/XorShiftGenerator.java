/*
 * A two-word xorshift128+-style generator kept in the public static fields state and auxState.
 * warmUpSeed runs ten advanceState steps once, under double-checked locking on lock, and caches
 * the last sum. It returns that sum's low 32 bits on the first call and on every later one.
 */
package com.renvilix.app2app.sdk;

public class XorShiftGenerator
{

    public static long state = 1527199340682183755L;
    public static boolean initialized = false;
    public static long cachedSeed = 2;
    public static long auxState = -1679279343518263816L;
    public static Object lock = new Object();

    // xorshift128+ step: shifts the pair and returns the sum of the old words.
    public static long advanceState()
    {
        long currentState = state;
        long temp = auxState;
        // state takes the old second word here, before the new second word is computed from both
        // old words.
        state = temp;

        long s1 = currentState ^ (currentState << 23);
        // Uses arithmetic >> shifts, so sign bits spread into the result.
        auxState = (s1 >> 18) ^ (s1 ^ temp) ^ (temp >> 5);

        // Returns the sum of the two words as they were before this step; long addition wraps on
        // overflow.
        return temp + currentState;
    }

    public static int warmUpSeed()
    {
        if (!initialized)
        {
            synchronized (lock)
            {
                if (!initialized)
                {
                    for (long i = 0; i < 10; i++)
                    {
                        cachedSeed = advanceState();
                    }
                    initialized = true;
                }
            }
        }
        return (int)cachedSeed;
    }
}
