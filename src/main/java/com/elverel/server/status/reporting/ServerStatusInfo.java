package com.elverel.server.status.reporting;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class centralizes the information required when reporting status or
 * creating Tableau Exceptions:
 * <ul>
 * <li>Unique Tableau Error Code</li>
 * <li>Tableau Error Source</li>
 * <li>Tableau Status Code (from gRPC, applied to REST too)</li>
 * <li>(Optional) Service Name</li>
 * <li>(Optional) Auxiliary attr-value pairs</li>
 * </ul>
 * <p>
 * A Service Name can be set globally for a given process. Then, the presence
 * of a Service Name attribute per instance is optional and may be used when
 * there are various "logical" services coming from the same process.
 * <p>
 * Service name can be set to a default for all instances of this class by
 * setting {@link #s_defaultServiceName}.
 * <p>
 * Here how the Status Codes are mapped to HTTP Status Codes by {@link ServerStatusInfo}
 * <table>
 * <tr style="text-align:left"><th>Error Source</th><th>gRPC Status</th><th>HTTP Code</th></tr>
 * <tr><td>Client, Content, DataSource</td><td>OK</td>                  <td>200</td></tr>
 * <tr><td>Client, Content, DataSource</td><td>CANCELLED</td>           <td>499</td></tr>
 * <tr><td>Client, Content, DataSource</td><td>NOT_FOUND</td>           <td>404</td></tr>
 * <tr><td>Client, Content, DataSource</td><td>PERMISSION_DENIED</td>   <td>403</td></tr>
 * <tr><td>Client, Content, DataSource</td><td>RESOURCE_EXHAUSTED</td>  <td>429</td></tr>
 * <tr><td>Client, Content, DataSource</td><td>UNAUTHENTICATED</td>     <td>401</td></tr>
 * <tr><td>Client, Content, DataSource</td><td>ABORTED, ALREADY_EXISTS</td><td>409</td></tr>
 * <tr><td>Client, Content, DataSource</td><td>any other</td>           <td>400</td></tr>
 * <tr><td>System, Configuration, NeedsClassification</td><td>OK</td>                <td>200</td></tr>
 * <tr><td>System, Configuration, NeedsClassification</td><td>DEADLINE_EXCEEDED</td> <td>504</td></tr>
 * <tr><td>System, Configuration, NeedsClassification</td><td>UNIMPLEMENTED</td>     <td>501</td></tr>
 * <tr><td>System, Configuration, NeedsClassification</td><td>UNAVAILABLE</td>       <td>503</td></tr>
 * <tr><td>System, Configuration, NeedsClassification</td><td>any other</td>         <td>500</td></tr>
 * <tr><td>any other</td><td>any</td>                                                 <td>500</td></tr>
 * </table>
 *
 */

public final class ServerStatusInfo {

  private static final Logger LOGGER = LoggerFactory.getLogger(ServerStatusInfo.class);

  private static final ImmutableMap<String, String> EMPTY_MAP = ImmutableMap.of();

  /**
   * Default service name used by all {@link ServerStatusInfo} instances that
   * have no service name of their own.
   */
  @VisibleForTesting
  protected static String s_defaultServiceName = "Unknown_Service";

  /**
   * Name of the service reporting the status. May be {@code null} or empty.
   */
  private final String m_serviceName;

  /**
   * Tableau Error Code (likely) associated with an error. Never {@code null}.
   */
  private final TableauErrorCode m_tableauErrorCode;

  /**
   * Tableau Error Source (likely) associated with an error. Never {@code null}.
   */
  private final TableauErrorSource m_errorSource;

  /**
   * Status Code presented to end-user, which mimics gRPC though used also by REST. Never {@code null}.
   */
  private final TableauStatusCode m_statusCode;

  /**
   * Auxiliary attributes. Useful to hold any other info about the error.
   */
  private final ImmutableMap<String, String> m_auxAttrs;

  /**
   * Constructor with non-null Tableau Error Code, Source and Status Codes and no Auxiliary Attributes.
   *
   * @param uniqueFullHexInt unique full 32-bit hexadecimal int associated with the error code
   * @param errorSource Tableau error source
   * @param statusCode status code mapping to a gRPC status code or an HTTP status code
   */
  public ServerStatusInfo(int uniqueFullHexInt,
      @Nonnull TableauErrorSource errorSource,
      @Nonnull TableauStatusCode statusCode) {
    this(new TableauErrorCode(uniqueFullHexInt), errorSource, statusCode);
  }

  /**
   * Constructor with non-null Tableau Error Code, Source and Status Codes and no Auxiliary Attributes.
   *
   * @param tableauErrorCode Tableau Error Code
   * @param errorSource Tableau error source
   * @param statusCode status code mapping to a gRPC status code or an HTTP status code
   */
  public ServerStatusInfo(@Nonnull TableauErrorCode tableauErrorCode,
      @Nonnull TableauErrorSource errorSource,
      @Nonnull TableauStatusCode statusCode) {
    this(tableauErrorCode, errorSource, statusCode, null, null);
  }

  /**
   * Constructor with non-null Tableau Error Code, Source and Status Codes and no Auxiliary Attributes.
   *
   * @param uniqueFullHexInt unique full 32-bit hexadecimal int associated with the error code
   * @param errorSource Tableau error source
   * @param statusCode status code mapping to a gRPC status code or an HTTP status code
   * @param serviceName name of the service used to compute the error, default. Can be an empty string.
   */
  public ServerStatusInfo(int uniqueFullHexInt,
      @Nonnull TableauErrorSource errorSource,
      @Nonnull TableauStatusCode statusCode,
      String serviceName) {
    this(new TableauErrorCode(uniqueFullHexInt), errorSource, statusCode, serviceName);
  }

  /**
   * Constructor with non-null Tableau Error Code, Source and Status Codes and no Auxiliary Attributes.
   *
   * @param tableauErrorCode Tableau Error Code
   * @param errorSource Tableau error source
   * @param statusCode status code mapping to a gRPC status code or an HTTP status code
   * @param serviceName name of the service used to compute the error, default. Can be an empty string.
   */
  public ServerStatusInfo(@Nonnull TableauErrorCode tableauErrorCode,
      @Nonnull TableauErrorSource errorSource,
      @Nonnull TableauStatusCode statusCode,
      String serviceName) {
    this(tableauErrorCode, errorSource, statusCode, serviceName, null);
  }

  /**
   * Constructor with non-null Tableau Error Code, Source and Status Codes and the given Auxiliary Attributes if any.
   *
   * @param uniqueFullHexInt unique full 32-bit hexadecimal int associated with the error code
   * @param errorSource Tableau error source
   * @param statusCode status code mapping to a gRPC status code or an HTTP status code
   * @param auxAttrs auxiliary information to be attached to the status info instance.
   */
  public ServerStatusInfo(int uniqueFullHexInt,
      @Nonnull TableauErrorSource errorSource,
      @Nonnull TableauStatusCode statusCode,
      Map<String, String> auxAttrs) {
    this(new TableauErrorCode(uniqueFullHexInt), errorSource, statusCode, auxAttrs);
  }

  /**
   * Constructor with non-null Tableau Error Code, Source and Status Codes and the given Auxiliary Attributes if any.
   *
   * @param tableauErrorCode Tableau Error Code
   * @param errorSource Tableau error source
   * @param statusCode status code mapping to a gRPC status code or an HTTP status code
   * @param auxAttrs auxiliary information to be attached to the status info instance.
   */
  public ServerStatusInfo(@Nonnull TableauErrorCode tableauErrorCode,
      @Nonnull TableauErrorSource errorSource,
      @Nonnull TableauStatusCode statusCode,
      Map<String, String> auxAttrs) {
    this(tableauErrorCode, errorSource, statusCode, null, auxAttrs);
  }

  /**
   * Constructor with non-null Tableau Error Code, Source and Status Codes and the given Auxiliary Attributes if any.
   *
   * @param uniqueFullHexInt unique full 32-bit hexadecimal int associated with the error code
   * @param errorSource Tableau error source
   * @param statusCode status code mapping to a gRPC status code or an HTTP status code
   * @param serviceName name of the service used to compute the error, default. Can be an empty string.
   * @param auxAttrs auxiliary information to be attached to the status info instance.
   */
  public ServerStatusInfo(int uniqueFullHexInt,
      @Nonnull TableauErrorSource errorSource,
      @Nonnull TableauStatusCode statusCode,
      String serviceName,
      Map<String, String> auxAttrs) {
    this(new TableauErrorCode(uniqueFullHexInt), errorSource, statusCode, serviceName, auxAttrs);
  }

  /**
   * Constructor with non-null Tableau Error Code, Source and Status Codes and the given Auxiliary Attributes if any.
   *
   * @param tableauErrorCode Tableau Error Code
   * @param errorSource Tableau error source
   * @param statusCode status code mapping to a gRPC status code or an HTTP status code
   * @param serviceName name of the service used to compute the error, default. Can be an empty string.
   * @param auxAttrs auxiliary information to be attached to the status info instance.
   */
  public ServerStatusInfo(@Nonnull TableauErrorCode tableauErrorCode,
      @Nonnull TableauErrorSource errorSource,
      @Nonnull TableauStatusCode statusCode,
      String serviceName,
      Map<String, String> auxAttrs) {
    if (tableauErrorCode == null) {
      // Should never be the case, it is a bug
      LOGGER.warn("ServerStatusInfo is instantiated with a null error code. It is a bug and it must be fixed.");
      // A null error code is swapped for a fixed fallback code and a warning is logged, so
      // construction never fails and the getter keeps its never-null promise.
      tableauErrorCode = new TableauErrorCode(0x3DC01965);
    }
    m_tableauErrorCode = tableauErrorCode;

    if (errorSource == null) {
      // Should never be the case, it is a bug
      LOGGER.warn("ServerStatusInfo is instantiated with a null error source. It is a bug and it must be fixed. Error code: {}",
          m_tableauErrorCode);
      errorSource = TableauErrorSource.NeedsClassification;
    }
    m_errorSource = errorSource;

    if (statusCode == null) {
      // Should never be the case, it is a bug
      LOGGER.warn("ServerStatusInfo is instantiated with a null status code. It is a bug and it must be fixed. Error code: {}",
          m_tableauErrorCode);
      statusCode = TableauStatusCode.UNKNOWN;
    }
    m_statusCode = statusCode;

    // The name is stored as given, null or empty included. The process default is applied only
    // when getServiceName is read.
    m_serviceName = serviceName;

    // The input map is copied into an immutable map, so later edits to the caller's map (for
    // example a builder's HashMap) do not change this instance. A null map becomes the shared
    // empty map, so getAuxAttrs never returns null. ImmutableMap.copyOf rejects null keys and
    // values, so a caller-supplied map holding them makes the constructor throw.
    m_auxAttrs = (auxAttrs == null) ? EMPTY_MAP : ImmutableMap.copyOf(auxAttrs);
  }

  /**
   * Return the HTTP status code associated with this status info object. See {@link #getHttpStatusCode(TableauStatusCode,
   * TableauErrorSource)}.
   *
   * @return the HTTP status code.
   */
  public int getHttpStatusCode() {
    return getHttpStatusCode(m_statusCode, m_errorSource);
  }

  /**
   * Computes an HTTP status code equivalent from Tableau status code and error source pair. Tableau status codes are gRPC status codes.
   *
   * @param tabStatusCode {@link TableauStatusCode} that is gRPC compatible.
   * @param errorSrc {@link TableauErrorSource} value
   * @return HTTP status code for the gRPC status code.
   */
  public static int getHttpStatusCode(TableauStatusCode tabStatusCode,
      TableauErrorSource errorSrc) {
    // A null errorSrc makes this switch throw NullPointerException. Instance fields are never
    // null, so getHttpStatusCode() is not affected, but direct static callers must pass non-null
    // values.
    switch (errorSrc) {
      case Client:
      case Content:
      case DataSource:
        return getHttpStatusFromTabStatusCodeClientContentDataSource(tabStatusCode).getCode();
      case System:
      case Configuration:
      case NeedsClassification:
        return getHttpStatusFromTabStatusCodeSystemConfigNeedsClassification(tabStatusCode).getCode();
      default:
        // The default branch covers any error source not listed above, so adding a new
        // TableauErrorSource value maps it to 500 until a case is added here.
        return HttpStatusCode.SC_INTERNAL_SERVER_ERROR.getCode();
    }
  }

  /**
   * Returns the HTTP status code for values {@link TableauErrorSource} {Client, Content, DataSource}.
   *
   * @param tabStatusCode {@link TableauStatusCode}
   * @return HTTP status code
   */
  private static HttpStatusCode getHttpStatusFromTabStatusCodeClientContentDataSource(TableauStatusCode tabStatusCode) {
    switch (tabStatusCode) {
      case OK:
        return HttpStatusCode.SC_OK;
      case CANCELLED:
        return HttpStatusCode.SC_CLIENT_CLOSED_REQUEST;
      case NOT_FOUND:
        return HttpStatusCode.SC_NOT_FOUND;
      case PERMISSION_DENIED:
        return HttpStatusCode.SC_FORBIDDEN;
      case RESOURCE_EXHAUSTED:
        return HttpStatusCode.SC_TOO_MANY_REQUESTS;
      case UNAUTHENTICATED:
        return HttpStatusCode.SC_UNAUTHORIZED;
      case ABORTED:
      case ALREADY_EXISTS:
        return HttpStatusCode.SC_CONFLICT;
      // OK maps to 200 here, but every unlisted client-side code falls to 400. A new status code
      // that should not be a client error needs its own case.
      default:
        // INVALID_ARGUMENT, FAILED_PRECONDITION, OUT_OF_RANGE and all others
        return HttpStatusCode.SC_BAD_REQUEST;
    }
  }

  /**
   * Returns the HTTP status code for values {@link TableauErrorSource} {System, Configuration, NeedsClassification}.
   *
   * @param tabStatusCode {@link TableauStatusCode}
   * @return HTTP status code
   */
  private static HttpStatusCode getHttpStatusFromTabStatusCodeSystemConfigNeedsClassification(TableauStatusCode tabStatusCode) {
    switch (tabStatusCode) {
      case OK:
        return HttpStatusCode.SC_OK;
      case DEADLINE_EXCEEDED:
        return HttpStatusCode.SC_GATEWAY_TIMEOUT;
      case UNIMPLEMENTED:
        return HttpStatusCode.SC_NOT_IMPLEMENTED;
      case UNAVAILABLE:
        return HttpStatusCode.SC_SERVICE_UNAVAILABLE;
      // Unlisted codes, UNKNOWN included, map to 500. UNKNOWN is the fallback the constructor and
      // builder use.
      default:
        return HttpStatusCode.SC_INTERNAL_SERVER_ERROR;
    }
  }

  /**
   * Returns non-null by design.
   *
   * @return Tableau Error Source
   */
  public TableauErrorSource getTableauErrorSource() {
    return m_errorSource;
  }

  /**
   * Returns non-null by design. Never {@code null}.
   *
   * @return Tableau Status Code
   */
  public TableauStatusCode getTableauStatusCode() {
    return m_statusCode;
  }

  /**
   * Returns non-null by design. Never {@code null}.
   *
   * @return Tableau Error Code
   */
  public TableauErrorCode getTableauErrorCode() {
    return m_tableauErrorCode;
  }

  /**
   * Returns the service name of this instance, or the process default if it has none.
   *
   * @return Name of the service computing the status, default
   */
  public String getServiceName() {
    // Both null and empty names fall back to the process default. A whitespace-only name is kept
    // as is, unlike in Builder.withServiceName.
    if (Strings.isNullOrEmpty(m_serviceName)) {
      return s_defaultServiceName;
    }
    return m_serviceName;
  }

  /**
   * Sets the name of the service for this whole process, default.
   *
   * @see #s_defaultServiceName
   */
  public static void setDefaultServiceNameForProcess(String serviceName) {
    // This is a static field shared by the whole process and is not synchronized. Instances with
    // no name of their own, built by constructor or by builder, pick up the new value on their next
    // getServiceName call. Builder.DEFAULT_SERVICE_NAME keeps the value copied when Builder was
    // initialized.
    s_defaultServiceName = serviceName;
  }

  /**
   * Returns non-null by design.
   *
   * @return map of attribute-value pairs.
   */
  public Map<String, String> getAuxAttrs() {
    return m_auxAttrs;
  }

  @Override
  public String toString() {
    return String.format("TableauErrorCode: %s, ErrorSource: %s, StatusCode: %s, Service Name: %s",
        m_tableauErrorCode,
        m_errorSource,
        m_statusCode,
        getServiceName());
  }

  /**
   * Returns the outermost exception that implements {@link IStatusException} interface. It searches through the
   * exceptions stack until it finds the first {@link IStatusException}-implementing exception. Returns an empty
   * {@link Optional} if there is no such exception.
   *
   * @return A {@link IStatusException} instance, if any.
   */
  public static Optional<IStatusException> getOutermostStatusException(Throwable ex) {
    // This follows getCause links and stops at the first match, so the wrapper closest to ex wins.
    // A null ex gives an empty Optional. A cause chain that loops back on itself and holds no
    // IStatusException would never end this loop.
    while (ex != null && !(ex instanceof IStatusException)) {
      ex = ex.getCause();
    }
    // When the loop ends, ex is either null or an IStatusException, so the cast is always valid.
    return Optional.ofNullable((IStatusException) ex);
  }

  /**
   * Returns the innermost exception that implements {@link IStatusException} interface. It searches through the
   * exceptions stack and returns the last one. Returns an empty {@link Optional} if there is no such exception.
   *
   * @return The last {@link IStatusException} instance, if any.
   */
  public static Optional<IStatusException> getInnermostStatusException(Throwable ex) {
    IStatusException result = null;
    // This walks the whole chain and keeps overwriting result, so the last match, the deepest
    // cause, is returned. A cyclic cause chain would never end this loop.
    while (ex != null) {
      if (ex instanceof IStatusException) {
        result = (IStatusException) ex;
      }
      ex = ex.getCause();
    }
    return Optional.ofNullable(result);
  }

  /**
   * Return the {@link ServerStatusInfo} associated with the outermost exception that implements {@link IStatusException} interface. It searches
   * through the exceptions stack until it finds the first {@link IStatusException}-implementing exception. Returns an empty {@link Optional}
   * if there is no such exception.
   *
   * @return A {@link ServerStatusInfo} instance, if any.
   */
  public static Optional<ServerStatusInfo> getOutermostStatusInfo(Throwable ex) {
    // getServerStatusInfo is declared non-null. If it returned null anyway, map would give an
    // empty Optional.
    return getOutermostStatusException(ex).map(IStatusException::getServerStatusInfo);
  }

  /**
   * Return the {@link ServerStatusInfo} associated with the innermost exception that implements {@link IStatusException} interface. It searches
   * through the exceptions stack and returns the last one. Returns an empty {@link Optional} if there is no such exception.
   *
   * @return The {@link ServerStatusInfo} instance associated with the innermost {@link IStatusException}, if any.
   */
  public static Optional<ServerStatusInfo> getInnermostStatusInfo(Throwable ex) {
    return getInnermostStatusException(ex).map(IStatusException::getServerStatusInfo);
  }

  /**
   * Returns a new builder for {@link ServerStatusInfo} instances.
   *
   * @return A {@link ServerStatusInfo} builder, never {@code null}.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Returns a new builder for {@link ServerStatusInfo} instances, primed by the provided unique error code.
   *
   * @param uniqueFullHexInt unique full 32-bit hexadecimal int associated with the error code
   *
   * @return A {@link ServerStatusInfo} builder, never {@code null}.
   */
  public static Builder builder(int uniqueFullHexInt) {
    return new Builder(uniqueFullHexInt);
  }

  public static final class Builder {

    public static final TableauErrorSource DEFAULT_ERROR_SOURCE = TableauErrorSource.NeedsClassification;

    public static final TableauStatusCode DEFAULT_STATUS_CODE = TableauStatusCode.UNKNOWN;

    /**
     * This is read once, when Builder is initialized. A later setDefaultServiceNameForProcess does
     * not update it. Builders do not use it: built instances with no name of their own read the
     * process default.
     */
    public static final String DEFAULT_SERVICE_NAME = s_defaultServiceName;

    private TableauErrorCode m_tableauErrorCode = null;

    private TableauErrorSource m_errorSource = DEFAULT_ERROR_SOURCE;

    private TableauStatusCode m_statusCode = DEFAULT_STATUS_CODE;

    /**
     * This starts null, so an instance built with no withServiceName call has no name of its own
     * and getServiceName falls back to the process default when read.
     */
    private String m_serviceName = null;

    /**
     * A new HashMap is created per builder. The constructor copies it on build, so further builder
     * edits do not change instances already built.
     */
    private Map<String, String> m_auxAttrs = new HashMap<>();

    public ServerStatusInfo build() {
      // Only the error code is mandatory. Source, status and service name all have defaults, and
      // this throws rather than using the constructor's null fallback.
      if (m_tableauErrorCode == null) {
        throw new IllegalArgumentException("An error code is required when creating a ServerStatusInfo.");
      }
      return new ServerStatusInfo(m_tableauErrorCode, m_errorSource, m_statusCode, m_serviceName, m_auxAttrs);
    }

    private Builder() {
    }

    private Builder(int uniqueFullHexInt) {
      m_tableauErrorCode = new TableauErrorCode(uniqueFullHexInt);
    }

    public Builder withTableauErrorCode(int uniqueFullHexInt) {
      return withTableauErrorCode(new TableauErrorCode(uniqueFullHexInt));
    }

    public Builder withTableauErrorCode(TableauErrorCode tableauErrorCode) {
      // The with* setters ignore null, so passing null keeps the previous or default value instead
      // of clearing it.
      if (tableauErrorCode != null) {
        m_tableauErrorCode = tableauErrorCode;
      }
      return this;
    }

    public Builder withErrorSource(TableauErrorSource errorSource) {
      if (errorSource != null) {
        m_errorSource = errorSource;
      }
      return this;
    }

    public Builder withStatusCode(TableauStatusCode statusCode) {
      if (statusCode != null) {
        m_statusCode = statusCode;
      }
      return this;
    }

    /**
     * The int is resolved through TableauStatusCode.fromCodeValue. If that returns null, the null
     * check in withStatusCode keeps the current value.
     */
    public Builder withStatusCode(int grpcStatusCode) {
      return withStatusCode(TableauStatusCode.fromCodeValue(grpcStatusCode));
    }

    public Builder withServiceName(@Nullable String serviceName) {
      // Null, empty and whitespace-only names are ignored, so once set, a name cannot be cleared
      // back to the default through this method.
      if (serviceName != null && !serviceName.trim().isEmpty()) {
        m_serviceName = serviceName;
      }
      return this;
    }

    public Builder withAuxAttr(String key,
        String value) {
      // A null value removes the key instead of storing it. A null key with a non-null value is
      // ignored.
      if (key != null && value != null) {
        m_auxAttrs.put(key, value);
      }
      else if (value == null) {
        m_auxAttrs.remove(key);
      }
      return this;
    }

    public Builder withAuxAttrs(Map<String, String> auxAttrs) {
      if (auxAttrs != null) {
        m_auxAttrs.putAll(auxAttrs);
      }
      return this;
    }

    public Builder setAuxAttrs(Map<String, String> auxAttrs) {
      if (auxAttrs != null) {
        // The builder's attributes are replaced by a copy, so later withAuxAttr calls leave the
        // caller's map as it was.
        m_auxAttrs = new HashMap<>(auxAttrs);
      }
      return this;
    }
  }
}
