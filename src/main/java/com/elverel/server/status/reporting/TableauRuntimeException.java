package com.elverel.server.status.reporting;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tableau base runtime exception which nicely pairs to {@link ServerStatusInfo} providing
 * all the information needed for error reporting.
 * <p>
 * The class can be instantiated directly or subclassed for even more context.
 * <p>
 * {@link IStatusException} interface provides easy access to {@link ServerStatusInfo}
 * for error reporting. It is implemented by default.
 */
public class TableauRuntimeException extends RuntimeException implements IStatusException {

  private static final Logger LOGGER = LoggerFactory.getLogger(TableauRuntimeException.class);

  /**
   * Holds complete information for reporting status back to the end-user or
   * for logging purposes.
   * <p>
   * Never {@code null}.
   */
  private final ServerStatusInfo m_serverStatusInfo;

  /**
   * Creates a runtime exception with non-null error information.
   *
   * @param serverStatusInfo complete server status information for this exception
   */
  public TableauRuntimeException(@Nonnull ServerStatusInfo serverStatusInfo) {
    super();
    // Routing through ensureServerStatusInfo keeps m_serverStatusInfo non-null, as
    // getServerStatusInfo's @Nonnull requires, even when a caller passes null.
    m_serverStatusInfo = ensureServerStatusInfo(serverStatusInfo);
  }

  /**
   * Creates a runtime exception with non-null error information.
   *
   * @param serverStatusInfo complete server status information for this exception
   * @param cause the cause of this exception
   */
  public TableauRuntimeException(@Nonnull ServerStatusInfo serverStatusInfo, Throwable cause) {
    super(cause);
    m_serverStatusInfo = ensureServerStatusInfo(serverStatusInfo);
  }

  /**
   * Creates a runtime exception with non-null error information.
   *
   * @param message error message for this exception
   * @param serverStatusInfo complete server status information for this exception
   */
  public TableauRuntimeException(String message, @Nonnull ServerStatusInfo serverStatusInfo) {
    super(message);
    m_serverStatusInfo = ensureServerStatusInfo(serverStatusInfo);
  }

  /**
   * Creates a runtime exception with non-null error information.
   *
   * @param message error message for this exception
   * @param serverStatusInfo complete server status information for this exception
   * @param cause the cause of this exception
   */
  public TableauRuntimeException(String message, @Nonnull ServerStatusInfo serverStatusInfo, Throwable cause) {
    super(message, cause);
    m_serverStatusInfo = ensureServerStatusInfo(serverStatusInfo);
  }

  private ServerStatusInfo ensureServerStatusInfo(ServerStatusInfo serverStatusInfo) {
    if (serverStatusInfo != null) {
      return serverStatusInfo;
    }
    // This is called from the constructors after super(), so passing this logs the partly built
    // exception, with its message and cause, as the throwable. The fallback uses a fixed error
    // code with NeedsClassification/UNKNOWN, which maps to HTTP 500.
    LOGGER.warn("A TableauRuntimeException was instantiated with null ServerStatusInfo, it must be fixed.", this);
    return new ServerStatusInfo(new TableauErrorCode(0x1EE74F52),
        TableauErrorSource.NeedsClassification,
        TableauStatusCode.UNKNOWN);
  }

  @Override
  @Nonnull
  public ServerStatusInfo getServerStatusInfo() {
    return m_serverStatusInfo;
  }

  /**
   * Returns a builder for {@link TableauRuntimeException} instances allowing
   * control over the {@link ServerStatusInfo} used internally and other bits, like {@code message}
   * and {@code cause}.
   *
   * @return A {@link TableauRuntimeException} builder, never {@code null}.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Returns a builder for {@link TableauRuntimeException} instances, primed by the provided unique error code.
   * <p>
   * Allows full control over building the {@link ServerStatusInfo} object.
   *
   * @param uniqueFullHexInt unique full 32-bit hexadecimal int associated with the error code
   *
   * @return A {@link TableauRuntimeException} builder, never {@code null}.
   */
  public static Builder builder(int uniqueFullHexInt) {
    return new Builder(uniqueFullHexInt);
  }

  public static final class Builder {

    private final ServerStatusInfo.Builder m_statusBuilder;

    private ServerStatusInfo m_statusInfo = null;

    private String m_message = null;

    private Throwable m_cause = null;

    private Builder() {
      m_statusBuilder = ServerStatusInfo.builder();
    }

    private Builder(int uniqueFullHexInt) {
      m_statusBuilder = ServerStatusInfo.builder(uniqueFullHexInt);
    }

    public TableauRuntimeException build() {
      // An explicit ServerStatusInfo takes precedence, and every status field set through this
      // builder is then ignored. Otherwise the inner builder's build throws
      // IllegalArgumentException if no error code was given.
      if (m_statusInfo != null) {
        return new TableauRuntimeException(m_message, m_statusInfo, m_cause);
      }
      return new TableauRuntimeException(m_message, m_statusBuilder.build(), m_cause);
    }

    public Builder withMessage(String message) {
      m_message = message;
      return this;
    }

    public Builder withCause(Throwable cause) {
      m_cause = cause;
      return this;
    }

    /**
     * Passing null here reverts build to the inner status builder. It does not produce the
     * constructor's null fallback.
     */
    public Builder withServerStatusInfo(ServerStatusInfo serverStatusInfo) {
      m_statusInfo = serverStatusInfo;
      return this;
    }

    public Builder withTableauErrorCode(int uniqueFullHexInt) {
      m_statusBuilder.withTableauErrorCode(uniqueFullHexInt);
      return this;
    }

    public Builder withTableauErrorCode(TableauErrorCode tableauErrorCode) {
      m_statusBuilder.withTableauErrorCode(tableauErrorCode);
      return this;
    }

    public Builder withErrorSource(TableauErrorSource errorSource) {
      m_statusBuilder.withErrorSource(errorSource);
      return this;
    }

    public Builder withStatusCode(TableauStatusCode statusCode) {
      m_statusBuilder.withStatusCode(statusCode);
      return this;
    }

    public Builder withStatusCode(int grpcStatusCode) {
      m_statusBuilder.withStatusCode(grpcStatusCode);
      return this;
    }

    public Builder withServiceName(@Nullable String serviceName) {
      m_statusBuilder.withServiceName(serviceName);
      return this;
    }

    public Builder withAuxAttr(String key,
        String value) {
      m_statusBuilder.withAuxAttr(key, value);
      return this;
    }

    public Builder withAuxAttrs(Map<String, String> auxAttrs) {
      m_statusBuilder.withAuxAttrs(auxAttrs);
      return this;
    }

    /**
     * This forwards to the inner builder, which replaces its attributes with a copy of the passed
     * map. Later withAuxAttr calls leave the passed map as it was.
     */
    public Builder setAuxAttrs(Map<String, String> auxAttrs) {
      m_statusBuilder.setAuxAttrs(auxAttrs);
      return this;
    }
  }
}
