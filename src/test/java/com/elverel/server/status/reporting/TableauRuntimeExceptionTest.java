/*
 * Checks TableauRuntimeException: its constructors carry message, cause and status; a null status
 * gets a fallback; its builder passes status fields into the built status unless an explicit
 * status replaces them; and ServerStatusInfo finds the outermost and innermost status exceptions
 * in a cause chain.
 */
package com.elverel.server.status.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class TableauRuntimeExceptionTest {

  /**
   * A client-side NOT_FOUND status shared by several tests.
   */
  private static final ServerStatusInfo STATUS =
      new ServerStatusInfo(0x40, TableauErrorSource.Client, TableauStatusCode.NOT_FOUND);

  @Test
  void constructorsCarryMessageCauseAndStatus() {
    Throwable cause = new IllegalStateException("io");

    TableauRuntimeException full = new TableauRuntimeException("missing", STATUS, cause);
    assertEquals("missing", full.getMessage());
    assertSame(cause, full.getCause());
    assertSame(STATUS, full.getServerStatusInfo());
    // The status-and-cause constructor keeps the cause too.
    assertSame(cause, new TableauRuntimeException(STATUS, cause).getCause());
    assertEquals("missing", new TableauRuntimeException("missing", STATUS).getMessage());
    assertSame(STATUS, new TableauRuntimeException(STATUS).getServerStatusInfo());
  }

  @Test
  void nullStatusFallsBack() {
    // A null status is replaced by a fallback with its own error code, distinct from the one
    // ServerStatusInfo uses for null arguments.
    ServerStatusInfo status = new TableauRuntimeException("no status", null).getServerStatusInfo();

    assertEquals("0x1EE74F52", status.getTableauErrorCode().toString());
    assertEquals(500, status.getHttpStatusCode());
  }

  @Test
  void builderPassesStatusFieldsOnAndAnExplicitStatusWins() {
    Throwable cause = new IllegalStateException("io");
    // One builder takes both the status fields and the exception's message and cause.
    TableauRuntimeException.Builder builder = TableauRuntimeException.builder(0x41)
        .withErrorSource(TableauErrorSource.DataSource)
        .withStatusCode(TableauStatusCode.ALREADY_EXISTS)
        .withServiceName("catalog")
        .setAuxAttrs(Map.of("a", "1"))
        .withAuxAttr("b", "2")
        .withMessage("duplicate")
        .withCause(cause);

    TableauRuntimeException ex = builder.build();
    ServerStatusInfo status = ex.getServerStatusInfo();
    assertEquals("duplicate", ex.getMessage());
    assertSame(cause, ex.getCause());
    assertEquals("0x00000041", status.getTableauErrorCode().toString());
    assertEquals(TableauErrorSource.DataSource, status.getTableauErrorSource());
    assertEquals("catalog", status.getServiceName());
    assertEquals(Map.of("a", "1", "b", "2"), status.getAuxAttrs());
    // DataSource is client-side and ALREADY_EXISTS maps to 409.
    assertEquals(409, status.getHttpStatusCode());

    // An explicit status overrides the fields set earlier on the same builder and is passed on as
    // the same instance.
    assertSame(STATUS, builder.withServerStatusInfo(STATUS).build().getServerStatusInfo());
    // With neither an error code nor a status, build fails.
    assertThrows(IllegalArgumentException.class, () -> TableauRuntimeException.builder().build());
  }

  @Test
  void statusIsFoundInTheCauseChain() {
    TableauRuntimeException inner = new TableauRuntimeException(STATUS);
    ServerStatusInfo outerStatus = new ServerStatusInfo(0x42, TableauErrorSource.System, TableauStatusCode.INTERNAL);
    TableauRuntimeException outer = new TableauRuntimeException(outerStatus, inner);
    // The chain runs from wrapper to outer to inner; the top wrapper carries no status.
    RuntimeException wrapper = new RuntimeException(outer);

    // Outermost is the first status exception met from the top of the chain, innermost the deepest
    // one.
    assertSame(outer, ServerStatusInfo.getOutermostStatusException(wrapper).get());
    assertSame(inner, ServerStatusInfo.getInnermostStatusException(wrapper).get());
    assertSame(outerStatus, ServerStatusInfo.getOutermostStatusInfo(wrapper).get());
    assertSame(STATUS, ServerStatusInfo.getInnermostStatusInfo(wrapper).get());

    Throwable plain = new RuntimeException(new IllegalStateException());
    // A chain with no status exception gives an empty Optional.
    assertEquals(Optional.empty(), ServerStatusInfo.getOutermostStatusInfo(plain));
    assertEquals(Optional.empty(), ServerStatusInfo.getInnermostStatusInfo(plain));
    // A null throwable gives an empty result rather than throwing.
    assertTrue(ServerStatusInfo.getOutermostStatusException(null).isEmpty());
    assertTrue(ServerStatusInfo.getInnermostStatusException(null).isEmpty());
  }
}
