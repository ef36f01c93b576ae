/*
 * Checks ServerStatusInfo through its constructors and builder: the copy of auxiliary attributes,
 * the HTTP mapping for every source and status pair, the process-wide default service name, how
 * builder calls set, merge, replace or ignore values, and the fallbacks for null arguments.
 */
package com.elverel.server.status.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ServerStatusInfoTest {

  @Test
  void constructorKeepsAnUnchangeableCopyOfTheAuxAttrs() {
    // A mutable map, so the later put can show that the status kept its own copy rather than the
    // caller's map.
    Map<String, String> attrs = new HashMap<>(Map.of("id", "42"));
    ServerStatusInfo status = new ServerStatusInfo(0x2A7F03C1, TableauErrorSource.Client, TableauStatusCode.NOT_FOUND,
        "catalog", attrs);
    attrs.put("later", "x");

    assertEquals(Map.of("id", "42"), status.getAuxAttrs());
    // The returned attributes map must refuse changes.
    assertThrows(UnsupportedOperationException.class, () -> status.getAuxAttrs().put("k", "v"));
    assertEquals("TableauErrorCode: 0x2A7F03C1, ErrorSource: Client, StatusCode: NOT_FOUND, Service Name: catalog",
        status.toString());
  }

  @Test
  void httpStatusCodeFollowsTheTable() {
    // Expected HTTP codes for the client-side sources; any status not listed must give 400, and
    // ABORTED and ALREADY_EXISTS both give 409.
    Map<TableauStatusCode, Integer> client = Map.of(TableauStatusCode.OK, 200, TableauStatusCode.CANCELLED, 499,
        TableauStatusCode.NOT_FOUND, 404, TableauStatusCode.PERMISSION_DENIED, 403,
        TableauStatusCode.RESOURCE_EXHAUSTED, 429, TableauStatusCode.UNAUTHENTICATED, 401,
        TableauStatusCode.ABORTED, 409, TableauStatusCode.ALREADY_EXISTS, 409);
    // Expected HTTP codes for the other sources; any status not listed must give 500, for example
    // INTERNAL and UNKNOWN.
    Map<TableauStatusCode, Integer> system = Map.of(TableauStatusCode.OK, 200,
        TableauStatusCode.DEADLINE_EXCEEDED, 504, TableauStatusCode.UNIMPLEMENTED, 501,
        TableauStatusCode.UNAVAILABLE, 503);
    for (TableauErrorSource source : TableauErrorSource.values()) {
      // Client, Content and DataSource use the client table; every other source uses the system
      // table.
      boolean clientSide = source == TableauErrorSource.Client || source == TableauErrorSource.Content
          || source == TableauErrorSource.DataSource;
      for (TableauStatusCode code : TableauStatusCode.values()) {
        // For example, NOT_FOUND gives 404 under Client but 500 under System, because the system
        // table does not list it.
        int expected = clientSide ? client.getOrDefault(code, 400) : system.getOrDefault(code, 500);
        assertEquals(expected, ServerStatusInfo.getHttpStatusCode(code, source), source + "/" + code);
        // The instance path must agree with the static one; the message names the failing source
        // and status pair.
        assertEquals(expected, new ServerStatusInfo(1, source, code).getHttpStatusCode(), source + "/" + code);
      }
    }
  }

  @Test
  void processDefaultServiceNameServesStatusesWithNoNameOfTheirOwn() {
    // The default is static state shared by all tests, so it is saved here and restored in the
    // finally block.
    String saved = ServerStatusInfo.s_defaultServiceName;
    try {
      // The cast selects the String-typed constructor overload.
      ServerStatusInfo unnamed = new ServerStatusInfo(1, TableauErrorSource.Client, TableauStatusCode.OK, (String) null);
      ServerStatusInfo empty = new ServerStatusInfo(2, TableauErrorSource.Client, TableauStatusCode.OK, "");
      ServerStatusInfo built = ServerStatusInfo.builder(3).build();
      ServerStatusInfo named = ServerStatusInfo.builder(4).withServiceName("search").build();
      // The default is set after the four statuses exist, yet they still report it, so a missing
      // or empty name is not fixed at construction.
      ServerStatusInfo.setDefaultServiceNameForProcess("billing");

      assertEquals("billing", unnamed.getServiceName());
      assertEquals("billing", empty.getServiceName());
      assertEquals("billing", built.getServiceName());
      assertEquals("billing", ServerStatusInfo.builder(5).build().getServiceName());
      // A status's own name wins over the process default.
      assertEquals("search", named.getServiceName());
    }
    finally {
      ServerStatusInfo.setDefaultServiceNameForProcess(saved);
    }
  }

  @Test
  void builderSetsEachField() {
    // withStatusCode(7) takes a gRPC number, which resolves to PERMISSION_DENIED.
    ServerStatusInfo status = ServerStatusInfo.builder()
        .withTableauErrorCode(0x10)
        .withErrorSource(TableauErrorSource.Content)
        .withStatusCode(7)
        .withServiceName("catalog")
        .withAuxAttr("a", "1")
        .withAuxAttrs(Map.of("b", "2"))
        .build();

    assertEquals("0x00000010", status.getTableauErrorCode().toString());
    assertEquals(TableauErrorSource.Content, status.getTableauErrorSource());
    assertEquals(TableauStatusCode.PERMISSION_DENIED, status.getTableauStatusCode());
    assertEquals("catalog", status.getServiceName());
    // withAuxAttr and withAuxAttrs add to the same map.
    assertEquals(Map.of("a", "1", "b", "2"), status.getAuxAttrs());

    // setAuxAttrs drops "a" and replaces the map, and the later withAuxAttr adds to the
    // replacement, giving c and d.
    ServerStatusInfo replaced = ServerStatusInfo.builder(0x11).withAuxAttr("a", "1")
        .setAuxAttrs(Map.of("c", "3")).withAuxAttr("d", "4").build();
    assertEquals(Map.of("c", "3", "d", "4"), replaced.getAuxAttrs());
  }

  @Test
  void nullConstructorArgumentsFallBack() {
    // The cast selects the TableauErrorCode overload; every null argument takes a fallback value.
    ServerStatusInfo status = new ServerStatusInfo((TableauErrorCode) null, null, null);

    assertEquals("0x3DC01965", status.getTableauErrorCode().toString());
    assertEquals(TableauErrorSource.NeedsClassification, status.getTableauErrorSource());
    assertEquals(TableauStatusCode.UNKNOWN, status.getTableauStatusCode());
    // NeedsClassification is server-side and UNKNOWN is unlisted, so the result is 500.
    assertEquals(500, status.getHttpStatusCode());
  }

  @Test
  void builderIgnoresNullBlankAndUnknownValues() {
    // A builder with no error code fails on build.
    assertThrows(IllegalArgumentException.class, () -> ServerStatusInfo.builder().build());

    // Each later null, blank or unknown value leaves the earlier setting in place; 99 matches no
    // gRPC value, and withAuxAttr with a null value removes that key.
    ServerStatusInfo status = ServerStatusInfo.builder(0x20)
        .withErrorSource(TableauErrorSource.System)
        .withStatusCode(TableauStatusCode.UNAVAILABLE)
        .withServiceName("catalog")
        .withTableauErrorCode(null)
        .withErrorSource(null)
        .withStatusCode(null)
        .withStatusCode(99)
        .withServiceName("  ")
        .withAuxAttrs(null)
        .setAuxAttrs(null)
        .withAuxAttr("a", "1")
        .withAuxAttr("b", "2")
        .withAuxAttr("a", null)
        .build();

    assertEquals("0x00000020", status.getTableauErrorCode().toString());
    assertEquals(TableauErrorSource.System, status.getTableauErrorSource());
    assertEquals(TableauStatusCode.UNAVAILABLE, status.getTableauStatusCode());
    assertEquals("catalog", status.getServiceName());
    assertEquals(Map.of("b", "2"), status.getAuxAttrs());
  }

  @Test
  void builderEditsAfterBuildDoNotReachTheBuiltStatus() {
    ServerStatusInfo.Builder builder = ServerStatusInfo.builder(0x30).withAuxAttr("a", "1");
    ServerStatusInfo status = builder.build();
    // The builder is reused after build to show that the built status no longer depends on it.
    builder.withAuxAttr("b", "2").withStatusCode(TableauStatusCode.INTERNAL);

    assertEquals(Map.of("a", "1"), status.getAuxAttrs());
    // UNKNOWN is the status a builder gives when none is set.
    assertEquals(TableauStatusCode.UNKNOWN, status.getTableauStatusCode());
  }
}
