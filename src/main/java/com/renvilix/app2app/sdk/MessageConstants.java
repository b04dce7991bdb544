/*
 * Holds shared message constants. The three string keys are built once at class initialization by
 * StringDecoder from seed-generator values XORed with fixed numbers, so loading this class also
 * triggers those generators' one-time seeding. The protocol version is 4 and debugging is off.
 */
package com.renvilix.app2app.sdk;

public final class MessageConstants
{
    public static final String REQUEST_KEY = StringDecoder.decodeInterned("", (char)(Xoroshiro128Random.getSeed() ^ 0xfc7d950), (char)(XorShiftGenerator.warmUpSeed() ^ 0x638fa9f0), (char)(SplitMixRandom.getSeed() ^ 0x5ed5436b));
    public static final String RESPONSE_KEY = StringDecoder.decodeString("", (char)(XorShiftGenerator.warmUpSeed() ^ 0x638fa9ef), (char)(SplitMixRandom.getSeed() ^ 0x5ed54361));
    public static final String ALTERNATE_TEXT = StringDecoder.decodeString("", (char)(XorShift1024Random.getSeed() ^ 0x4cd0137c), (char)(XorShiftGenerator.warmUpSeed() ^ 0x638fa9e0));
    public static final int PROTOCOL_VERSION = 4;

    public static final boolean DEBUG_ENABLED = false;
}
