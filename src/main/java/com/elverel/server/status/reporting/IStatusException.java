package com.elverel.server.status.reporting;

import jakarta.annotation.Nonnull;

/**
 * A contract for exception that can produce a {@link ServerStatusInfo} object.
 */
public interface IStatusException {
  /**
   * Returns the server status information. Never returns {@code null}.
   *
   */
  @Nonnull
  ServerStatusInfo getServerStatusInfo();
}
