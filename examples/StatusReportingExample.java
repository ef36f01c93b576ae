/*
 * Sets a process-wide default service name, throws a status-carrying exception built in one chain,
 * hides it inside a plain RuntimeException, then recovers its status from the cause chain and
 * prints it with the HTTP code it maps to.
 */
import com.elverel.server.status.reporting.ServerStatusInfo;
import com.elverel.server.status.reporting.TableauErrorSource;
import com.elverel.server.status.reporting.TableauRuntimeException;
import com.elverel.server.status.reporting.TableauStatusCode;

/**
 * Describes an error once, throws it, and turns it back into an HTTP status code.
 */
public class StatusReportingExample {

  public static void main(String[] args) {
    // No service name is given to the builder below, so the built status reports this default,
    // "catalog".
    ServerStatusInfo.setDefaultServiceNameForProcess("catalog");
    try {
      try {
        throw TableauRuntimeException.builder(0x2A7F03C1)
            .withErrorSource(TableauErrorSource.Client)
            .withStatusCode(TableauStatusCode.NOT_FOUND)
            .withAuxAttr("itemId", "42")
            .withMessage("Item 42 does not exist")
            .build();
      }
      catch (TableauRuntimeException ex) {
        // Wrapping leaves the status only in the cause chain, so the lookup below has to walk the
        // causes.
        throw new RuntimeException("Lookup failed", ex);
      }
    }
    catch (RuntimeException ex) {
      // orElseThrow is safe to use only because a TableauRuntimeException is known to be in the
      // chain; otherwise the empty Optional would throw.
      ServerStatusInfo status = ServerStatusInfo.getOutermostStatusInfo(ex).orElseThrow();
      // Client with NOT_FOUND maps to 404, so this prints the status fields followed by ", HTTP
      // 404".
      System.out.println(status + ", HTTP " + status.getHttpStatusCode());
    }
  }
}
