/*
 * Holds four public strings computed once when the class is initialized. Each comes from a
 * StringDecoder call whose char arguments are a generator seed XORed with a constant and cast to
 * char. Loading this class therefore calls four generators' seed getters, which in
 * XorShiftGenerator and XorShift1024Random run their one-time warm-up if it has not yet happened.
 */
package com.renvilix.app2app.sdk;

public class SdkStrings
{
    public static String firstString = StringDecoder.decodeInterned( "",(char)(SplitMixRandom.getSeed() ^ 0x5ed5431d),(char)(SplitMixRandom.getSeed() ^ 0x5ed54337),(char)(XorShiftGenerator.warmUpSeed() ^ 0x638fa9e6));
    public static String secondString = StringDecoder.decodeString( "",(char)(Xoroshiro128Random.getSeed() ^ 0xfc7d9de),(char)(XorShiftGenerator.warmUpSeed() ^ 0x638fa9e4));
    public static String thirdString = StringDecoder.decodeInterned( "",(char)(XorShiftGenerator.warmUpSeed() ^ 0x638fa96f),(char)(Xoroshiro128Random.getSeed() ^ 0xfc7d997),(char)(XorShiftGenerator.warmUpSeed() ^ 0x638fa9e2));
    public static String fourthString = StringDecoder.decodeString( "",(char)(XorShift1024Random.getSeed() ^ 0x4cd013c8),(char)(SplitMixRandom.getSeed() ^ 0x5ed54360));
}
