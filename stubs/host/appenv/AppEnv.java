/*
 * Stands in for the build settings of a run on this machine, for runs and tests: the app reads
 * assets/env.json once per process (NativeAppEnv) and keeps what it read; use() puts the given
 * configuration there instead, so that apiBaseURL points at a server stand-in on 127.0.0.1.
 * externalFilesDir() tells where the app's external files are in this run (download targets).
 */
package appenv;

import cn.dranora.saas.alphasaas.NativeAppEnv;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

public final class AppEnv {
  private AppEnv() {}

  /** The configuration as env.json would hold it; null goes back to reading the real file. */
  public static void use(String envJson) throws Exception {
    Field cached = NativeAppEnv.class.getDeclaredField("cachedConfiguration");
    cached.setAccessible(true);
    cached.set(null, envJson == null ? null : new JSONObject(envJson));
  }

  public static String externalFilesDir() {
    return RuntimeEnvironment.getApplication().getExternalFilesDir(null).getAbsolutePath();
  }
}
