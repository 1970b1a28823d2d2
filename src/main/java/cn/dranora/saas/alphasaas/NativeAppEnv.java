/*
 * Reads the JSON environment config bundled in the app's assets once, caches it in a static field,
 * and uses it to decide whether the app targets the test environment and which API base URL to
 * call. configuration() uses double-checked locking. The first call that gets past the lock
 * decides the cache for the rest of the process. A null context, an unreadable file or bad JSON
 * all cache an empty object, which sends both lookups to the production defaults.
 */
package cn.dranora.saas.alphasaas;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/**
 * APK 打包进去的环境配置，读取 assets 中的 {@code env.json}。
 * <p>
 * <b>使用测试环境</b>：{@code "environment": "test"}（或 {@code dev}、{@code development}）。
 * <br><b>使用正式环境</b>：{@code "environment": "production"}（或 {@code prod}）；文件缺失或无效时也走正式环境。
 * <br><b>可选</b>：{@code apiBaseURL} — 填完整 http(s) 根地址（含端口）；有效时优先采用，不按 {@code environment} 映射。
 * <br>兼容旧写法：{@code useTestEnvironment}（boolean），仅在未设置非空 {@code environment} 时生效。
 */
public final class NativeAppEnv {

  public static final String ASSET_FILE = "env.json";
  private static final String KEY_USE_TEST = "useTestEnvironment";
  private static final String TAG = "NativeAppEnv";

  /**
   * Volatile so the unlocked fast path sees a fully built object once another thread has published
   * it.
   */
  private static volatile JSONObject cachedConfiguration;

  private NativeAppEnv() {
  }

  @NonNull
  private static JSONObject configuration(@Nullable Context context) {
    // Read once into a local so the common path returns without taking the lock.
    JSONObject existing = cachedConfiguration;
    if (existing != null) {
      return existing;
    }
    synchronized (NativeAppEnv.class) {
      // Second check inside the lock, because another thread may have filled the cache while this
      // one waited.
      if (cachedConfiguration != null) {
        return cachedConfiguration;
      }
      JSONObject fallback = new JSONObject();
      if (context != null) {
        try (InputStream inputStream = context.getAssets().open(ASSET_FILE);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
          byte[] buffer = new byte[4096];
          int read;
          // Copies the asset in 4096-byte chunks until read stops returning a positive count (-1
          // at end of stream).
          while ((read = inputStream.read(buffer)) > 0) {
            output.write(buffer, 0, read);
          }
          fallback =
            new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
          Log.w(TAG, ASSET_FILE + " missing or invalid, default production: " + e.getMessage());
        }
      }
      // Cached even when empty, so a missing or broken file is not retried.
      cachedConfiguration = fallback;
      return fallback;
    }
  }

  public static boolean useTestEnvironment(@Nullable Context context) {
    JSONObject root = configuration(context);
    // Example: " Prod " becomes "prod" and gives false, while "uat" or "staging" give true,
    // because any other non-empty value counts as test.
    String env = root.optString("environment", "").trim().toLowerCase(Locale.ROOT);
    if (!env.isEmpty()) {
      return !"production".equals(env) && !"prod".equals(env);
    }
    // The legacy boolean is consulted only when environment is blank.
    return root.optBoolean(KEY_USE_TEST, false);
  }

  @NonNull
  public static String apiBaseURL(@Nullable Context context) {
    JSONObject root = configuration(context);
    String explicit = root.optString("apiBaseURL", "").trim();
    if (isValidHttpBaseURL(explicit)) {
      return explicit;
    }
    String env = root.optString("environment", "").trim().toLowerCase(Locale.ROOT);
    if ("uat".equals(env)) {
      return "https://uat.service.example";
    }
    if ("test".equals(env) || "dev".equals(env) || "development".equals(env)) {
      return "https://test.service.example";
    }
    // Reached for a non-empty environment other than uat, test, dev, development, production and
    // prod (such as "staging"), or for the legacy boolean when environment is blank.
    if (useTestEnvironment(context)) {
      return "https://test.service.example";
    }
    return "https://www.service.example";
  }

  private static boolean isValidHttpBaseURL(@NonNull String value) {
    if (value.isEmpty()) {
      return false;
    }
    try {
      // new URL throws for an unknown protocol or bad syntax, which the catch turns into false.
      URL url = new URL(value);
      return ("https".equalsIgnoreCase(url.getProtocol()) || "http".equalsIgnoreCase(url.getProtocol()))
        && url.getHost() != null
        && !url.getHost().isEmpty();
    } catch (Exception e) {
      return false;
    }
  }
}
