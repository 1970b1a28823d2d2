/*
 * Part of the stand-in for the earbuds cloud service (TicCloud): the console's way to it. A run
 * starts the service for an environment, adds the accounts whose auth codes it will log in with
 * and publishes firmware, one `static` line each, e.g.
 * `static ticcloud.TicCloudRun.start ["sit"]`, `static ticcloud.TicCloudRun.account ["code-1"]`,
 * `static ticcloud.TicCloudRun.publish ["pods", "1.0.7", 4096, "fixes"]`. VIP stays unpaid.
 */
package ticcloud;

import com.torsazo.ticdevice.model.ServerEnvironment;

import java.io.IOException;
import java.util.Locale;

public final class TicCloudRun {
  private static TicCloud cloud;

  private TicCloudRun() {
  }

  /** Starts the service at the API host of that ServerEnvironment (prd, pre, sit); returns its base URL. */
  public static synchronized String start(String environment) throws IOException {
    if (cloud != null) cloud.stop();
    String baseUrl = ServerEnvironment.valueOf(environment.toUpperCase(Locale.ROOT)).getBaseUrl();
    cloud = TicCloud.start(baseUrl);
    return baseUrl;
  }

  /** Adds an account that logs in with authCode; returns the auth code. */
  public static synchronized String account(String authCode) {
    return cloud.addAccount(authCode).authCode;
  }

  /** Publishes size bytes of firmware for "case", "pods" or "4g" (made from the version); returns its URL. */
  public static synchronized String publish(String component, String version, int size, String note) {
    byte[] image = new byte[size];
    int seed = version.hashCode();
    for (int i = 0; i < size; i++) image[i] = (byte) (seed + i * 31);
    return cloud.publish(component, version, image, note);
  }
}
