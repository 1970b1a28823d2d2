/*
 * Checks GSCloudLiveManager under FreshSdkApp, so each test begins with no manager instance and an
 * unset first-frame flag. The first test starts MainActivity and expects exactly one first-frame
 * init, counted from the GSCloudLiveManager log lines. It then checks that leave and reset each
 * make the SDK send one normal leave event, and that reset keeps the same GSCloudLive object. The
 * second test calls prepareCcSdkCachePathsOnMainThread directly and checks which entries of the db
 * folder survive. Both tests write config.db with configDb before anything reads it.
 */
package cn.dranora.saas.alphasaas.gscloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import cn.dranora.saas.alphasaas.MainActivity;

import com.gensee.cloudsdk.SDKConfig;
import com.gensee.cloudsdk.core.GSCloudLive;
import com.gensee.cloudsdk.core.GSLiveEvent;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jshost.HostTestRunner;
import jshost.JsHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(HostTestRunner.class)
@Config(application = FreshSdkApp.class)
public class GSCloudLiveManagerTest {
  private Application app;
  private File db;

  @Before
  public void newProcess() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // The external cache dir is used when there is one, else the internal cache; the user folders
    // are expected in its db subfolder.
    File cache = app.getExternalCacheDir() != null ? app.getExternalCacheDir() : app.getCacheDir();
    db = new File(cache, "db");
    db.mkdirs();
  }

  /** config.db as the CC SDK leaves it: the session's cid and logged-in users. */
  private void configDb(String cid, String... lognames) {
    // Each call creates the tables without IF NOT EXISTS, so it can run only once per fresh
    // config.db.
    SQLiteDatabase config = SQLiteDatabase.openOrCreateDatabase(new File(db, "config.db"), null);
    config.execSQL("CREATE TABLE session (cid TEXT)");
    config.execSQL("INSERT INTO session VALUES (?)", new Object[] {cid});
    config.execSQL("CREATE TABLE t_user (logname TEXT)");
    for (String logname : lognames) config.execSQL("INSERT INTO t_user VALUES (?)", new Object[] {logname});
    config.close();
  }

  private static long firstFrameInits() {
    // Counts the logged lines under that tag that mention the first-frame init callback.
    return ShadowLog.getLogsForTag("GSCloudLiveManager").stream()
      .filter(item -> item.msg.contains("first-frame init callback")).count();
  }

  @Test
  public void theSdkInitializesOnceAfterTheFirstFrame() throws Exception {
    configDb("U12345678", "00112233445566778899aabbccddeeff", "not-a-hex-name");
    JsHost host = new JsHost(null).start(MainActivity.class);
    GSCloudLiveManager manager = GSCloudLiveManager.getInstance();
    assertEquals(1, firstFrameInits());
    assertTrue(manager.isInitialized());
    assertEquals("cloud_meet", SDKConfig.YB_APP_ID);
    assertFalse(SDKConfig.isTest);
    // The user folder of the last login is made from config.db; a non-hex name gives none.
    assertTrue(new File(db, "U1234567800112233445566778899aabbccddeeff").isDirectory());
    // Exactly one entry starts with U; on failure the message lists everything in db.
    assertEquals(java.util.Arrays.toString(db.list()), 1, db.list((dir, name) -> name.startsWith("U")).length);

    // Scheduling again after init must not log a second first-frame init.
    GSCloudLiveManager.scheduleInitAfterFirstFrame(app);
    host.idle(100);
    assertEquals(1, firstFrameInits());
    assertTrue(manager.ensureInitialized(app, 1000));

    List<String> events = new CopyOnWriteArrayList<>();
    GSCloudLive live = manager.getGSCloudLive();
    // A dynamic proxy records each GSLiveEvent call as the method name plus its first argument.
    live.registerGSLiveEvent((GSLiveEvent) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {GSLiveEvent.class},
      (proxy, method, args) -> {
        events.add(method.getName() + (args == null ? "" : " " + args[0]));
        return null;
      }));
    manager.leave();
    // Events arrive asynchronously, so the host idles in 50 ms steps for at most 60 rounds, about
    // three seconds.
    for (int i = 0; i < 60 && events.isEmpty(); i++) host.idle(50);
    // List equality demands exactly one event, with the normal leave reason.
    assertEquals(List.of("onLiveLeave YBLeaveReason_Normal"), events);

    // reset leaves again and clears only the manager's state; the next ensure inits the same SDK.
    events.clear();
    manager.reset();
    assertFalse(manager.isInitialized());
    assertTrue(manager.ensureManagerInitialized(app));
    assertTrue(manager.isInitialized());
    assertSame(live, manager.getGSCloudLive());
    for (int i = 0; i < 60 && events.isEmpty(); i++) host.idle(50);
    assertEquals(List.of("onLiveLeave YBLeaveReason_Normal"), events);
  }

  @Test
  public void preparingWithScrubKeepsConfigDbAndRemakesTheUserFolders() throws Exception {
    configDb("x-not-u", "0123456789abcdef");
    // A stale U folder with content and a stray file are planted; preparing removes both but keeps
    // config.db.
    new File(db, "U000000019999999999999999/old").mkdirs();
    new File(db, "stray.tmp").createNewFile();
    GSCloudLiveManager.prepareCcSdkCachePathsOnMainThread(app);
    // A cid not starting with U falls back to the default prefix.
    assertTrue(new File(db, "U000000010123456789abcdef").isDirectory());
    assertTrue(new File(db, "config.db").isFile());
    assertFalse(new File(db, "U000000019999999999999999").exists());
    assertFalse(new File(db, "stray.tmp").exists());
  }
}
