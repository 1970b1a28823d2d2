/* Stand-in for the native meeting SDK (com.meet.adapter.mtsdk, a closed SDK).
 * The meeting service's answer to a request. */
package com.meet.adapter.mtsdk;

import org.json.JSONObject;

public class MtResult {
  public final int code;
  public final String message;
  public final String errorCode;
  public final JSONObject data;

  MtResult(int code, String message, String errorCode, JSONObject data) {
    this.code = code;
    this.message = message;
    this.errorCode = errorCode;
    this.data = data;
  }

  static MtResult ok(JSONObject data) {
    return new MtResult(200, "success", "0", data);
  }

  static MtResult fail(String errorCode, String message) {
    return new MtResult(400, message, errorCode, new JSONObject());
  }
}
