/*
 * Splits a comma-separated information string from the service into six string fields by position.
 * A field the string is too short to supply becomes an empty string.
 */
package com.android.fiscal;

public class Information {
  public final String firmwareName;
  public final String firmwareVersion;
  public final String serialNumber;
  public final String fiscalMemory;
  public final String cpuSerialNumber;
  public final String flashIdentifier;

  private Information(String info) {
      // String.split drops trailing empty strings, so "A,B,,," gives two parts and the last four
      // fields become "".
      String[] parts = info.split(",");

      this.firmwareName = this.getStringOfDefault(parts, 0, "");
      this.firmwareVersion = this.getStringOfDefault(parts, 1, "");
      this.serialNumber = this.getStringOfDefault(parts, 2, "");
      this.fiscalMemory = this.getStringOfDefault(parts, 3, "");
      this.cpuSerialNumber = this.getStringOfDefault(parts, 4, "");
      this.flashIdentifier = this.getStringOfDefault(parts, 5, "");
  }

  /**
   * Returns the part at the position, or the default when the array is shorter than that.
   */
  private String getStringOfDefault(String[] parts, int position, String defaultValue) {
      return position < parts.length ? parts[position] : defaultValue;
  }

  // convert string to information object
  static Information parse(String info) {
      // Only null input gives null, and any non-null string produces an object.
      return info == null ? null : new Information(info);
  }
}
