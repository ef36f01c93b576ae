package com.elverel.server.status.reporting;

/**
 * Unique Tableau Error Code: an immutable unique full 32-bit int associated with an error.
 */
public final class TableauErrorCode {

  /**
   * Unique full 32-bit int associated with the error.
   */
  private final int m_uniqueFullHexInt;

  /**
   * Creates an error code.
   *
   * @param uniqueFullHexInt unique full 32-bit hexadecimal int associated with the error code
   */
  public TableauErrorCode(int uniqueFullHexInt) {
    // Any int is accepted, including zero and negative values.
    m_uniqueFullHexInt = uniqueFullHexInt;
  }

  /**
   * Returns the code as {@code 0x} and eight upper-case hex digits, e.g. {@code 0x3DC01965}.
   */
  @Override
  public String toString() {
    // %08X pads to eight digits and prints negative ints as their two's-complement bits, so 0x10
    // gives 0x00000010 and -1 gives 0xFFFFFFFF.
    return String.format("0x%08X", m_uniqueFullHexInt);
  }
}
