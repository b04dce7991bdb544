/*
 * Produces 64-bit values by the SplitMix method, and a lazily computed 32-bit seed taken from
 * them.
 */
package com.renvilix.app2app.sdk;

public class SplitMixRandom
{
    public static long state = -5473590521516435671L;
    public static long seedValue = 1L;
    public static boolean initialized;
    public static Object lock = new Object();

    public static long nextLong()
    {
        // Advances the shared state by a fixed odd increment, and then mixes it with
        // shift-XOR-multiply steps.
        state += 0x9e3779b97f4a7c15L;
        long z = state;
        z = (z ^ (z >> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >> 31);
    }

    public static int getSeed()
    {
        if (!initialized)
        {
            synchronized (lock)
            {
                // Checked again under the lock, so only the first caller computes the seed.
                if (initialized)
                    return (int) seedValue;
                // Ten outputs are drawn and only the last is kept. The int cast returns its low 32
                // bits.
                for (long idx = 0; idx < 10L; idx++)
                    seedValue = nextLong();
                initialized = true;
            }
        }
        return (int) seedValue;
    }
}
