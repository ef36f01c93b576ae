package com.elverel.server.status.reporting;

/**
 * Status codes presented to the end-user: the gRPC status codes with their gRPC numeric values,
 * applied to REST too.
 */
public enum TableauStatusCode {
  OK(0),
  CANCELLED(1),
  UNKNOWN(2),
  INVALID_ARGUMENT(3),
  DEADLINE_EXCEEDED(4),
  NOT_FOUND(5),
  ALREADY_EXISTS(6),
  PERMISSION_DENIED(7),
  RESOURCE_EXHAUSTED(8),
  FAILED_PRECONDITION(9),
  ABORTED(10),
  OUT_OF_RANGE(11),
  UNIMPLEMENTED(12),
  INTERNAL(13),
  UNAVAILABLE(14),
  DATA_LOSS(15),
  UNAUTHENTICATED(16);

  /**
   * gRPC numeric value of this status code.
   */
  private final int m_codeValue;

  /**
   * Values must stay unique, since fromCodeValue returns the first match.
   */
  TableauStatusCode(int codeValue) {
    m_codeValue = codeValue;
  }

  /**
   * Returns the status code with the given gRPC numeric value.
   *
   * @param codeValue gRPC numeric value
   * @return the status code, or {@code null} if no status code has that value
   */
  public static TableauStatusCode fromCodeValue(int codeValue) {
    // Linear scan over seventeen constants. values() returns a new array on every call.
    for (TableauStatusCode statusCode : values()) {
      if (statusCode.m_codeValue == codeValue) {
        return statusCode;
      }
    }
    // Unknown values such as 99 give null, which callers must handle. The builder ignores them.
    return null;
  }
}
