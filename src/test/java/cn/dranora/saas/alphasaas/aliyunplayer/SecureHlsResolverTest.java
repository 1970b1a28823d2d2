/*
 * Checks SecureHlsResolver against a local HlsMediaServer whose playlist uses more than one key.
 * preparePlayback yields a local manifest file in which segment URLs stay remote but each key
 * points at a local keys/N.key file, and the first key's bytes are already written. A later key
 * that the server answers with 404 reaches the error listener given to the constructor, not
 * onPrepared. stopPlaybackSession deletes the manifest's folder and resets the typical segment
 * duration to 0. Blocking queues and a latch hand the asynchronous callbacks back to the test
 * thread, each waited on for at most five seconds.
 */
package cn.dranora.saas.alphasaas.aliyunplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hlsmedia.HlsMediaServer;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jshost.HostTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostTestRunner.class)
public class SecureHlsResolverTest {
  private HlsMediaServer server;
  private File cache;

  @Before
  public void start() throws Exception {
    server = HlsMediaServer.start(0);
    cache = RuntimeEnvironment.getApplication().getCacheDir();
  }

  @After
  public void stop() {
    server.stop();
  }

  @Test
  public void laterKeyFailureReachesTheErrorListenerUntilTheSessionStops() throws Exception {
    LinkedBlockingQueue<SecureHlsResolver.ResolverException> errors = new LinkedBlockingQueue<>();
    // errors::add is the listener; the LinkedBlockingQueue lets whichever thread reports the error
    // hand it safely to the test thread.
    SecureHlsResolver resolver = new SecureHlsResolver(cache, errors::add);
    // Key URIs are resolved against /api/ on the same server, so the first key's bytes must match
    // the server's /api/keys/av.key file.
    resolver.setKeyBaseUrl(server.url("/api/"));
    LinkedBlockingQueue<String> prepared = new LinkedBlockingQueue<>();
    CountDownLatch probed = new CountDownLatch(1);
    resolver.preparePlayback(new URL(server.url("/rotating/index.m3u8")), new SecureHlsResolver.PlaybackCallback() {
      @Override
      public void onPrepared(String playbackUrl, Boolean transportHasVideo, SecureHlsResolver.ResolverException error) {
        prepared.add(playbackUrl);
      }

      @Override
      public void onProbeResult(Boolean transportHasVideo) {
        probed.countDown();
      }
    });
    // poll gives null after five seconds, so a prepare that never calls back fails here, because
    // new File(null) throws a NullPointerException.
    File manifest = new File(prepared.poll(5, TimeUnit.SECONDS));
    String text = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
    // Segments stay remote; keys are local files, the first one fetched before playback.
    assertTrue(text.contains("URI=\"keys/0.key\"\n#EXTINF:2.000,\n" + server.url("/rotating/seg0.ts")));
    assertTrue(text.contains("URI=\"keys/1.key\""));
    assertArrayEquals(server.file("/api/keys/av.key"), Files.readAllBytes(new File(manifest.getParentFile(), "keys/0.key").toPath()));
    // The wait matters because the second key is fetched after onPrepared; checking earlier would
    // race that fetch.
    SecureHlsResolver.ResolverException error = errors.poll(5, TimeUnit.SECONDS);
    assertEquals("key", error.stage);
    assertEquals("HTTP_404", error.code);
    // 2000 ms matches the EXTINF:2.000 duration written into the manifest.
    assertEquals(2000, resolver.typicalSegmentDurationMs());
    assertTrue(probed.await(5, TimeUnit.SECONDS));

    // Stopping both removes the session folder and clears the duration back to 0.
    resolver.stopPlaybackSession();
    assertFalse(manifest.getParentFile().exists());
    assertEquals(0, resolver.typicalSegmentDurationMs());
  }
}
