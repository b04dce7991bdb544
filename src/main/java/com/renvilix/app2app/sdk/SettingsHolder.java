/*
 * Process-wide settings. A string value is decoded once at class initialization, and a global
 * enabled flag starts as true.
 */
package com.renvilix.app2app.sdk;

public class SettingsHolder
{
    private static String value = StringDecoder.decodeInterned("", (char)(XorShift1024Random.getSeed() ^ 0x4cd0134e), (char)(XorShiftGenerator.warmUpSeed() ^ 0x638fa967), (char)(XorShift1024Random.getSeed() ^ 0x4cd01317));
    private static boolean enabled = true;

    /**
     * The parameter named value sets only the enabled flag, not the stored string.
     */
    public static void setEnabled(boolean value)
    {
        enabled = value;
    }

    public static boolean isEnabled()
    {
        return enabled;
    }

    public static String getValue()
    {
        return value;
    }
}
