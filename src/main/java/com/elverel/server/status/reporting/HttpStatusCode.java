package com.elverel.server.status.reporting;

/**
 * HTTP status codes that {@link ServerStatusInfo} maps status codes to.
 */
public enum HttpStatusCode {
  /**
   * Only codes the mapping can produce are listed. Unmapped codes fall back to 400 for client-side
   * sources and 500 for the others.
   */
  SC_OK(200),
  SC_BAD_REQUEST(400),
  SC_UNAUTHORIZED(401),
  SC_FORBIDDEN(403),
  SC_NOT_FOUND(404),
  SC_CONFLICT(409),
  SC_TOO_MANY_REQUESTS(429),
  /**
   * Used for CANCELLED from a client-side source. It is not among the registered HTTP codes.
   */
  SC_CLIENT_CLOSED_REQUEST(499),
  SC_INTERNAL_SERVER_ERROR(500),
  SC_NOT_IMPLEMENTED(501),
  SC_SERVICE_UNAVAILABLE(503),
  SC_GATEWAY_TIMEOUT(504);

  /**
   * HTTP numeric value of this status code.
   */
  private final int m_code;

  HttpStatusCode(int code) {
    m_code = code;
  }

  /**
   * Returns the HTTP numeric value of this status code.
   *
   * @return HTTP status code, e.g. 404
   */
  public int getCode() {
    return m_code;
  }
}
