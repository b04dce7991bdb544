package com.renvilix.app2app.sdk;

public final class AsciiBounds extends SizeClass {

  /**
   * Exclusive upper bound for a valid character, the first non-ASCII value.
   */
  private static final int ASCII_LIMIT = 0x80;
  @Override
  public int encodedLength(int character) {
    return character- ASCII_START;
  }

  private static final int ASCII_START = 0x01;

  /**
   * Number of valid characters, one less than the limit since zero is excluded.
   */
  private static final int ASCII_LEXICAL_BOUND = ASCII_LIMIT - 1;

  public static int getZero() {
    return 0;
  }

  public static int getOne() {
    return 1;
  }

  public static int getTwo() {
    return 2;
  }

  public static int getFiftyThree() {
    return 53;
  }

  @Override
  public int maxLength() {
    return ASCII_LEXICAL_BOUND;
  }

  @Override
  public boolean isValid(int character) {
    return ASCII_START <= character && character < ASCII_LIMIT;
  }

  @Override
  public int decodedLength(int length) {

    //wraps any value into the range 1..127
    return (length % ASCII_LEXICAL_BOUND + ASCII_LEXICAL_BOUND) % ASCII_LEXICAL_BOUND + ASCII_START;

  }

}
