package com.elverel.server.status.reporting;

/**
 * Where an error comes from. {@link ServerStatusInfo} maps Client, Content and DataSource to
 * client-side HTTP codes, and System, Configuration and NeedsClassification to server-side ones.
 */
public enum TableauErrorSource {
  Client,
  Content,
  DataSource,
  System,
  Configuration,
  /**
   * Used when no source is given, and maps to server-side codes.
   */
  NeedsClassification
}
