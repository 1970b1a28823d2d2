/*
 * Part of the stand-in for React Native's JavaScript side: the promise handed to a @ReactMethod.
 * It reports "resolve <json>" or "reject <code> <message>", once, as JavaScript would see it.
 */
package jshost;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

final class ReportingPromise implements Promise {
  private static final String DEFAULT_CODE = "EUNSPECIFIED";
  private final JsHost host;
  private boolean settled;

  ReportingPromise(JsHost host) {
    this.host = host;
  }

  private synchronized boolean settle() {
    if (settled) return false;
    settled = true;
    return true;
  }

  @Override public void resolve(Object value) {
    if (settle()) host.report("resolve " + JsHost.Json.write(value));
  }

  private void fail(String code, String message, Throwable throwable) {
    if (!settle()) return;
    if (message == null && throwable != null) message = throwable.getMessage();
    host.report("reject " + (code == null ? DEFAULT_CODE : code) + " " + message);
  }

  @Override public void reject(String code, String message) { fail(code, message, null); }
  @Override public void reject(String code, Throwable throwable) { fail(code, null, throwable); }
  @Override public void reject(String code, String message, Throwable throwable) { fail(code, message, throwable); }
  @Override public void reject(Throwable throwable) { fail(null, null, throwable); }
  /**
   * Here and in the overloads below, the userInfo argument is ignored, whereas React Native's own
   * promise passes it on to JavaScript as the error's userInfo.
   */
  @Override public void reject(Throwable throwable, WritableMap userInfo) { fail(null, null, throwable); }
  @Override public void reject(String code, WritableMap userInfo) { fail(code, null, null); }
  @Override public void reject(String code, Throwable throwable, WritableMap userInfo) { fail(code, null, throwable); }
  @Override public void reject(String code, String message, WritableMap userInfo) { fail(code, message, null); }
  @Override public void reject(String code, String message, Throwable throwable, WritableMap userInfo) { fail(code, message, throwable); }
  @Override public void reject(String message) { fail(null, message, null); }
}
