/*
 * A xorshift1024*-style generator whose sixteen 64-bit state words are separate static fields,
 * reached by index through getState and setState, with stateIndex as the rotating position.
 * getSeed runs ten nextValue steps once, under double-checked locking on lock, and caches the last
 * output. Every later call returns that cached value truncated to 32 bits. All of this state is
 * public and static, so any code that reads or writes these fields shares and moves the same
 * sequence.
 */
package com.renvilix.app2app.sdk;

public class XorShift1024Random {

    public static long state0 = 8358059967040914789L;
    public static long state1 = 1165545870248193614L;
    public static long state2 = -8651778741952591549L;
    public static long state3 = -2668966794394956298L;
    public static long state4 = 5228183438049246253L;
    public static long state5 = -4177314172707644143L;
    public static long state6 = 2421618807174076408L;
    public static long state7 = -3039318749408132909L;
    public static long state8 = 2896497172499637219L;
    public static long state9 = 5007442741003964790L;
    public static long state10 = 3620761634446286244L;
    public static long state11 = 4434994728751430512L;
    public static long state12 = 1198998296880832444L;
    public static long state13 = -6713486298935377945L;
    public static long state14 = -4145913960124180205L;
    public static long state15 = 2779479257205327972L;

    /**
     * nextValue keeps this in 0..15 through its & 15 mask.
     */
    public static int stateIndex = 0;
    public static long cachedSeed = 16;
    /**
     * Set only after all ten warm-up steps have finished inside the lock.
     */
    public static boolean initialized = false;
    public static Object lock = new Object();

    // One xorshift1024* step over the sixteen state words.
    public static long nextValue() {
        long s0 = getState(stateIndex);
        // At the end it wraps: (15 + 1) & 15 = 0, so the sixteen words form a ring.
        stateIndex = (stateIndex + 1) & 15;
        long s1 = getState(stateIndex);

        s1 ^= s1 << 31;
        // The >> shifts are arithmetic, so a negative word copies its sign bit into the shifted-in
        // positions.
        s1 = s1 ^ s0 ^ (s1 >> 11) ^ (s0 >> 30);

        setState(stateIndex, s1);

        // Multiplies the updated word by the constant; long multiplication wraps modulo 2^64 on
        // overflow.
        return getState(stateIndex) * 1181783497276652981L;
    }

    /**
     * Any index outside 0..15 returns 0 instead of throwing.
     */
    public static long getState(int index) {
        switch (index) {
            case 0: return state0;
            case 1: return state1;
            case 2: return state2;
            case 3: return state3;
            case 4: return state4;
            case 5: return state5;
            case 6: return state6;
            case 7: return state7;
            case 8: return state8;
            case 9: return state9;
            case 10: return state10;
            case 11: return state11;
            case 12: return state12;
            case 13: return state13;
            case 14: return state14;
            case 15: return state15;
            default: return 0;
        }
    }

    /**
     * An index outside 0..15 matches no case and writes nothing.
     */
    public static void setState(int index, long value) {
        switch (index) {
            case 0: state0 = value; break;
            case 1: state1 = value; break;
            case 2: state2 =  value; break;
            case 3: state3 = value; break;
            case 4: state4 = value; break;
            case 5: state5 = value; break;
            case 6: state6 = value; break;
            case 7: state7 = value; break;
            case 8: state8 = value; break;
            case 9: state9 = value; break;
            case 10: state10 = value; break;
            case 11: state11 = value; break;
            case 12: state12 = value; break;
            case 13: state13 = value; break;
            case 14: state14 = value; break;
            case 15: state15 = value; break;
        }
    }

    public static int getSeed()
    {
        if (!initialized)
        {
            synchronized (lock)
            {
                if (!initialized)
                {
                    // Each step moves stateIndex by one, so from index 0 the ten steps end at
                    // index 10 and the cached value is derived from state10.
                    for (long i = 0; i < 10; i++)
                    {
                        cachedSeed = nextValue();
                    }
                    initialized = true;
                }
            }
        }
        // The cast keeps only the low 32 bits of the cached long.
        return (int)cachedSeed;
    }
}
