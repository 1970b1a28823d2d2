/*
 * Checks NativeAppEnv, which reads env.json from the app's assets and keeps its answer in a static
 * cache. The environment name picks a test or production API host, and an explicit apiBaseURL with
 * an accepted scheme overrides that host. The legacy useTestEnvironment flag counts only when no
 * environment is named, and a missing or unparsable file means production. Each test clears the
 * cache by reflection. withEnvJson builds a context whose assets come from a throwaway zip, so
 * each case can ship its own file.
 */
package cn.dranora.saas.alphasaas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jshost.HostTestRunner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class NativeAppEnvTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Before
  public void forgetCachedFile() throws Exception {
    // The cached configuration would otherwise survive from earlier tests in the same JVM and make
    // every call reuse the first file read.
    Field cached = NativeAppEnv.class.getDeclaredField("cachedConfiguration");
    cached.setAccessible(true);
    cached.set(null, null);
  }

  /** A context whose assets hold only env.json with this text (or nothing when null). */
  private Context withEnvJson(String json) throws Exception {
    // Builds a small zip with an assets/ entry that AssetManager can open as an asset path, as it
    // would an APK.
    File apk = folder.newFile();
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
      // With null, a different asset keeps the zip non-empty while env.json stays absent.
      zip.putNextEntry(new ZipEntry(json == null ? "assets/other.txt" : "assets/" + NativeAppEnv.ASSET_FILE));
      zip.write((json == null ? "" : json).getBytes(StandardCharsets.UTF_8));
    }
    // The constructor and addAssetPath are reached by reflection, since the test uses them outside
    // the public API.
    AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
    AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
    // Only getAssets is overridden; everything else comes from the application.
    return new ContextWrapper(RuntimeEnvironment.getApplication()) {
      @Override
      public AssetManager getAssets() {
        return assets;
      }
    };
  }

  @Test
  public void shippedFileIsProduction() {
    Context app = RuntimeEnvironment.getApplication();
    // The shipped env.json selects production.
    assertFalse(NativeAppEnv.useTestEnvironment(app));
    assertEquals("https://www.service.example", NativeAppEnv.apiBaseURL(app));
  }

  @Test
  public void environmentNamesMapToHosts() throws Exception {
    // Names are trimmed and matched without regard to case, dev and staging both map to the test
    // host, and a false flag is ignored once a name is given.
    String[][] cases = {
      {"uat", "true", "https://uat.service.example"},
      {"Dev", "true", "https://test.service.example"},
      {"staging", "true", "https://test.service.example"},
      {" prod ", "false", "https://www.service.example"},
    };
    for (String[] c : cases) {
      // Each case needs a fresh cache, or the first case's answer would be returned for all of
      // them.
      forgetCachedFile();
      Context context = withEnvJson("{\"environment\":\"" + c[0] + "\",\"useTestEnvironment\":false}");
      assertEquals(c[0], Boolean.parseBoolean(c[1]), NativeAppEnv.useTestEnvironment(context));
      assertEquals(c[0], c[2], NativeAppEnv.apiBaseURL(context));
    }
  }

  @Test
  public void validExplicitUrlWinsAndInvalidOneIsIgnored() throws Exception {
    // An explicit http URL is returned exactly as given.
    assertEquals("http://127.0.0.1:8080",
      NativeAppEnv.apiBaseURL(withEnvJson("{\"environment\":\"test\",\"apiBaseURL\":\"http://127.0.0.1:8080\"}")));
    forgetCachedFile();
    // An ftp URL is ignored and the environment's host is used instead.
    assertEquals("https://test.service.example",
      NativeAppEnv.apiBaseURL(withEnvJson("{\"environment\":\"test\",\"apiBaseURL\":\"ftp://files.example\"}")));
  }

  @Test
  public void legacyFlagCountsOnlyWithoutEnvironment() throws Exception {
    Context legacy = withEnvJson("{\"useTestEnvironment\":true}");
    assertTrue(NativeAppEnv.useTestEnvironment(legacy));
    // With no environment named, the legacy flag alone selects the test host.
    assertEquals("https://test.service.example", NativeAppEnv.apiBaseURL(legacy));
    forgetCachedFile();
    // A named production environment overrides the legacy flag.
    assertFalse(NativeAppEnv.useTestEnvironment(withEnvJson("{\"environment\":\"production\",\"useTestEnvironment\":true}")));
  }

  @Test
  public void missingOrInvalidFileIsProductionAndStaysCached() throws Exception {
    // No env.json in the assets at all falls back to the production host.
    assertEquals("https://www.service.example", NativeAppEnv.apiBaseURL(withEnvJson(null)));
    // The first answer is kept for the process, even when a later context has a test file.
    assertFalse(NativeAppEnv.useTestEnvironment(withEnvJson("{\"environment\":\"test\"}")));
    forgetCachedFile();
    // Unparsable JSON also falls back to production.
    assertFalse(NativeAppEnv.useTestEnvironment(withEnvJson("{not json")));
  }
}
