/*
 * Produces 64-bit values from two state words in the xoroshiro128+ style, and caches a lazily
 * computed 32-bit seed.
 */
package com.renvilix.app2app.sdk;

public class Xoroshiro128Random
{
	public static long state0 = -8680974040707646292L;
	public static long state1 = 9078927421120731955L;
	public static long seedValue = 2L;
	public static boolean initialized;
	public static Object lock = new Object();

	public static long rotateLeft(long value, int shift)
	{
		// ORs the value shifted left by shift with the value shifted right by 64 minus shift,
		// using the sign-extending >> operator.
		return value << shift | value >> (64 - shift);
	}

	public static long nextLong()
	{
		long value0 = state0;
		long value1 = state1;
		// The output is the sum of the old state words, computed before either word is updated.
		long result = value0 + value1;
		value1 ^= value0;
		// Both new words come from the old words only, so the order of these two assignments does
		// not matter.
		state0 = rotateLeft(value0, 55) ^ value1 ^ (value1 << 14);
		state1 = rotateLeft(value1, 36);
		return result;
	}

	public static int getSeed()
	{
		if (!initialized)
		{
			synchronized (lock)
			{
				if (initialized)
					return (int) seedValue;
				// The first caller draws ten values and keeps the last. Later calls return its low
				// 32 bits without drawing again.
				for (long index = 0; index < 10L; index++)
					seedValue = nextLong();
				initialized = true;
			}
		}
		return (int) seedValue;
	}
}
