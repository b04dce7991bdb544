/*
 * Parses a semicolon-separated information string from the service into ten string fields by
 * position. The first part is skipped, and a field the string is too short to supply becomes an
 * empty string.
 */
package com.android.pinpad;

public class Information {
    public final String serialNumber;
    public final String cpuSerialNumber;
    public final String capabilities;
    public final String firmwareName;
    public final String firmwareVersion;
    public final String applicationName;
    public final String applicationVersion;
    public final String firmwareKeysVersion;
    public final String applicationKeysVersion;
    public final String loaderKeysVersion;

    private Information(String info) {
        // String.split takes a regular expression, but ";" has no special meaning in one. Trailing
        // empty parts are dropped, so all ten fields are filled only by a string with eleven
        // parts, counting the skipped first one. For example, "x;S1;C1" sets serialNumber to "S1"
        // and cpuSerialNumber to "C1", and leaves the other eight as "".
        String[] parts = info.split(";");
        // The first part is unused
        this.serialNumber = getStringOfDefault(parts, 1, "");
        this.cpuSerialNumber = getStringOfDefault(parts, 2, "");
        this.capabilities = getStringOfDefault(parts, 3, "");
        this.firmwareName = getStringOfDefault(parts, 4, "");
        this.firmwareVersion = getStringOfDefault(parts, 5, "");
        this.applicationName = getStringOfDefault(parts, 6, "");
        this.applicationVersion = getStringOfDefault(parts, 7, "");
        this.firmwareKeysVersion = getStringOfDefault(parts, 8, "");
        this.applicationKeysVersion = getStringOfDefault(parts, 9, "");
        this.loaderKeysVersion = getStringOfDefault(parts, 10, "");
    }

    /**
     * Positions past the end of the array get the default, so a short reply never throws
     * ArrayIndexOutOfBoundsException.
     */
    private String getStringOfDefault(String[] parts, int position, String defaultValue) {
        if (position < parts.length) {
            return parts[position];
        } else {
            return defaultValue;
        }
    }

    /**
     * Convert String to Information instance
     * @param info String form of instance
     * @return Information instance
     */
    static Information parse(String info) {
        // Only null input gives null, and any non-null string produces an object.
        return info == null ? null : new Information(info);
    }
}
