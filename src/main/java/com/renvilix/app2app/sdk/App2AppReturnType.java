/*
 * Maps integer result codes to enum constants, each paired with a description string built once
 * when the enum class initializes. Callers look a constant up either by its name through
 * EnumRegistry or by its numeric code, where a code that no constant carries yields CODE_500.
 * getCode and getDesc then expose the stored pair.
 */
package com.renvilix.app2app.sdk;

public enum App2AppReturnType {

    /**
     * Each description comes from a StringDecoder call given an empty string and two or three
     * chars, each char being a seed method's result XORed with a constant and cast to char, so
     * only the low 16 bits count. These calls run during enum initialization, before any constant
     * is usable.
     */
    CODE_500(500, StringDecoder.decodeString("", (char) (SplitMixRandom.getSeed() ^ 0x5ed54345), (char) (Xoroshiro128Random.getSeed() ^ 0xfc7d996))),
    CODE_501(501, StringDecoder.decodeInterned("", (char) (XorShiftGenerator.warmUpSeed() ^ 0x638fa938), (char) (SplitMixRandom.getSeed() ^ 0x5ed54330), (char) (Xoroshiro128Random.getSeed() ^ 0xfc7d993))),
    CODE_502(502, StringDecoder.decodeString("", (char) (XorShift1024Random.getSeed() ^ 0x4cd013ea), (char) (XorShiftGenerator.warmUpSeed() ^ 0x638fa9e3))),
    CODE_503(503, StringDecoder.decodeInterned("", (char) (SplitMixRandom.getSeed() ^ 0x5ed54379), (char) (XorShift1024Random.getSeed() ^ 0x4cd0138d), (char) (Xoroshiro128Random.getSeed() ^ 0xfc7d994))),
    CODE_1002(1002, StringDecoder.decodeInterned("", (char) (Xoroshiro128Random.getSeed() ^ 0xfc7d9aa), (char) (SplitMixRandom.getSeed() ^ 0x5ed543bd), (char) (XorShift1024Random.getSeed() ^ 0x4cd01311))),
    CODE_1003(1003, StringDecoder.decodeString("", (char) (XorShiftGenerator.warmUpSeed() ^ 0x638fa97a), (char) (XorShiftGenerator.warmUpSeed() ^ 0x638fa9e0))),
    CODE_1004(1004, StringDecoder.decodeString("", (char) (XorShiftGenerator.warmUpSeed() ^ 0x638fa9a7), (char) (XorShift1024Random.getSeed() ^ 0x4cd01314))),
    CODE_1005(1005, StringDecoder.decodeString("", (char) (XorShiftGenerator.warmUpSeed() ^ 0x638fa95f), (char) (SplitMixRandom.getSeed() ^ 0x5ed54369))),
    CODE_1006(1006, StringDecoder.decodeInterned("", (char) (XorShift1024Random.getSeed() ^ 0x4cd01325), (char) (XorShiftGenerator.warmUpSeed() ^ 0x638fa922), (char) (SplitMixRandom.getSeed() ^ 0x5ed5436e))),
    CODE_1007(1007, StringDecoder.decodeString("", (char) (XorShiftGenerator.warmUpSeed() ^ 0x638fa9c0), (char) (0x4cd01311 ^ XorShift1024Random.getSeed()))),
    CODE_1008(1008, StringDecoder.decodeString("", (char) (XorShiftGenerator.warmUpSeed() ^ 0x638fa97b), (char) (Xoroshiro128Random.getSeed() ^ 0xfc7d993))),
    CODE_1009(1009, StringDecoder.decodeInterned("", (char) (XorShift1024Random.getSeed() ^ 0x4cd0138f), (char) (SplitMixRandom.getSeed() ^ 0x5ed543e2), (char) (Xoroshiro128Random.getSeed() ^ 0xfc7d993))),
    CODE_1010(1010, StringDecoder.decodeString("", (char) (Xoroshiro128Random.getSeed() ^ 0xfc7d958), (char) (XorShift1024Random.getSeed() ^ 0x4cd01317))),
    CODE_1011(1011, StringDecoder.decodeString("", (char) (SplitMixRandom.getSeed() ^ 0x5ed54392), (char) (XorShiftGenerator.warmUpSeed() ^ 0x638fa9e5))),
    CODE_1012(1012, StringDecoder.decodeString("", (char) (Xoroshiro128Random.getSeed() ^ 0xfc7d914), (char) (Xoroshiro128Random.getSeed() ^ 0xfc7d994))),
    CODE_1013(1013, StringDecoder.decodeString("", (char) (Xoroshiro128Random.getSeed() ^ 0xfc7d9e0), (char) (SplitMixRandom.getSeed() ^ 0x5ed5436e))),
    CODE_1014(1014, StringDecoder.decodeString("", (char) (SplitMixRandom.getSeed() ^ 0x5ed543da), (char) (SplitMixRandom.getSeed() ^ 0x5ed54361))),
    CODE_1015(1015, StringDecoder.decodeInterned("", (char) (SplitMixRandom.getSeed() ^ 0x5ed5434b), (char) (Xoroshiro128Random.getSeed() ^ 0xfc7d900), (char) (XorShift1024Random.getSeed() ^ 0x4cd01312)));


    /**
     * Codes are distinct across all constants, so fromCode can match at most one.
     */
    private final int code;
    private final String description;

    App2AppReturnType(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return description;
    }

    /**
     * Looks a constant up by its declared name, such as CODE_1003, through EnumRegistry rather
     * than by numeric code.
     */
    public static App2AppReturnType fromName(String name) {
        return EnumRegistry.enumValueOf(App2AppReturnType.class, name);
    }

    // Unknown codes fall back to CODE_500
    public static App2AppReturnType fromCode(int code) {
        // Linear scan in declaration order over a fresh values() array, which is cheap with 18
        // constants. Example: fromCode(1005) returns CODE_1005 on the eighth pass, after 500, 501,
        // 502, 503, 1002, 1003 and 1004.
        for (App2AppReturnType status : App2AppReturnType.values()) {
            if(status.getCode() == code) {
                return status;
            }
        }
        // Any unmatched code, such as 0, 404 or 1001, returns CODE_500 rather than null, so the
        // result is never null and an unknown code looks the same as a real 500.
        return CODE_500;
    }
}
