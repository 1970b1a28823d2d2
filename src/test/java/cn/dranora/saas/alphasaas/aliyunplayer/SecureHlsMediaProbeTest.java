/*
 * Calls SecureHlsMediaProbe.probeHasVideo on playlists from a local HlsMediaServer. A master
 * playlist resolves true and an audio-only one resolves false, while an invalid URL and a 404
 * reject with their own codes. The second argument is a key base URL or null, and the await prefix
 * "re" matches both resolve and reject lines.
 */
package cn.dranora.saas.alphasaas.aliyunplayer;

import static org.junit.Assert.assertEquals;

import cn.dranora.saas.alphasaas.MainActivity;

import hlsmedia.HlsMediaServer;

import jshost.HostTestRunner;
import jshost.JsHost;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostTestRunner.class)
public class SecureHlsMediaProbeTest {
  @Test
  public void probeHasVideoReadsTheFirstSegment() throws Exception {
    HlsMediaServer server = HlsMediaServer.start(0);
    try {
      JsHost host = new JsHost(null).start(MainActivity.class);
      String keys = "\"" + server.url("/api/") + "\"";
      assertEquals("resolve true", host.runAndAwait(
          "SecureHlsMediaProbe.probeHasVideo [\"" + server.url("/master/index.m3u8") + "\", " + keys + "]", "re", 5000));
      assertEquals("resolve false", host.runAndAwait(
          "SecureHlsMediaProbe.probeHasVideo [\"" + server.url("/audio/index.m3u8") + "\", " + keys + "]", "re", 5000));
      assertEquals("reject INVALID_SOURCE_URL Secure HLS source URL is invalid", host.runAndAwait(
          "SecureHlsMediaProbe.probeHasVideo [\"not a url\", null]", "re", 5000));
      assertEquals("reject HTTP_404 HLS request failed with HTTP 404.", host.runAndAwait(
          "SecureHlsMediaProbe.probeHasVideo [\"" + server.url("/gone/index.m3u8") + "\", null]", "re", 5000));
    } finally {
      // Stops the server even when an assertion fails.
      server.stop();
    }
  }
}
