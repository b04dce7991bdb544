package com.renvilix.app2app.sdk;

/**
 * Character range from 0x800 (inclusive) to 0x10000 (exclusive).
 */
public final class Utf16Bounds extends SizeClass {

  /** Lower bound of the range, inclusive. */
  private static final int THREE_BYTE_START = 0x800; /* 2048 */

  /** Upper bound of the range, exclusive. */
  private static final int SUPPLEMENTARY_START = 0x10000; /* first non BMP code point */

  private static final int HIGH_RANGE_START = SUPPLEMENTARY_START - THREE_BYTE_START; /* 63488 */

  public static int getOne() {
    return 1;
  }

  public static int getFiftyEight() {
    return 58;
  }

  public static int getZero() {
    return 0;
  }

  public static int getTwo() {
    return 2;
  }

  /** Number of characters in the range. */
  @Override
  public int maxLength() {
    return HIGH_RANGE_START;
  }

  /**
   * Maps any value into the range by wrapping around its size.
   */
  @Override
  public int decodedLength(int length) {
    return floorMod(length, HIGH_RANGE_START) + THREE_BYTE_START;
  }

  private static int floorMod(int x, int y) {
    final int mod = x % y;
    if (mod < 0) {
      return mod + y;
    }
    return mod;
  }

  /** Offset of the character from the lower bound. */
  @Override
  public int encodedLength(int character) {
    return character - THREE_BYTE_START;
  }

  /**
   * Whether the character lies in the range.
   */
  @Override
  public boolean isValid(int character) {
    return THREE_BYTE_START <= character && character < SUPPLEMENTARY_START;
  }
}
