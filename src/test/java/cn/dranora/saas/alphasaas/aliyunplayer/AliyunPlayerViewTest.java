/*
 * Plays sources served by a local HlsMediaServer in the AliyunPlayerView native view through
 * JsHost, and checks the events the view sends to JS. The server is started before each test and
 * stopped after it. event waits for the named event and parses its JSON payload.
 */
package cn.dranora.saas.alphasaas.aliyunplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.dranora.saas.alphasaas.MainActivity;

import hlsmedia.HlsMediaServer;

import jshost.HostTestRunner;
import jshost.JsHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostTestRunner.class)
public class AliyunPlayerViewTest {
  private HlsMediaServer server;
  private JsHost host;

  @Before
  public void start() throws Exception {
    server = HlsMediaServer.start(0);
    host = new JsHost(null).start(MainActivity.class);
  }

  @After
  public void stop() {
    server.stop();
  }

  @Test
  public void playsTheSourceAndReportsItsEvents() throws Exception {
    String url = server.url("/plain/index.m3u8");
    host.createView("AliyunPlayerView", new JSONObject()
        .put("player_url", url).put("trace_id", "trace-7").put("playback_generation", 3).put("muted", true));
    JSONObject trace = event("topTraceId");
    assertEquals("trace-7", trace.getString("traceId"));
    assertEquals(3, trace.getInt("playbackGeneration"));
    JSONObject firstFrame = event("topFirstFrame");
    assertEquals(url, firstFrame.getString("playerUrl"));
    assertTrue(firstFrame.getBoolean("muted"));
    // connectInfo is the loopback address and port the player connected to.
    assertEquals("127.0.0.1:" + server.port(), firstFrame.getString("connectInfo"));
    JSONObject tracks = event("topTracksInfo");
    assertEquals(1, tracks.getInt("videoCount"));
    assertEquals(1, tracks.getInt("audioCount"));
    // Progress reaches about one second, within 0.05.
    assertEquals(1.0, event("topProgress").getDouble("currentTime"), 0.05);
  }

  @Test
  public void failingSourceSendsOnErrorAndArtcSwitchesToItsDowngrade() throws Exception {
    host.createView("AliyunPlayerView", new JSONObject()
        .put("player_url", server.url("/missing.m3u8")).put("downgrade_url", server.url("/plain/movie.ts")));
    JSONObject error = event("topError");
    assertEquals("ERROR_NETWORK_HTTP_404", error.getString("code"));
    // Clearing the lines means later awaits, and the final topError check, see only the artc
    // view's events.
    host.lines.clear();

    String artc = "artc://127.0.0.1:" + server.port() + "/live/room-1";
    host.createView("AliyunPlayerView", new JSONObject()
        .put("player_url", artc).put("downgrade_url", server.url("/plain/movie.ts")));
    // For an artc URL the view reports that it will rebuild with FLV, and then plays without any
    // topError. The first frame still reports the requested artc URL, and the server log shows the
    // downgrade file was fetched.
    JSONObject diagnostic = event("topDiagnostic");
    assertTrue(diagnostic.getBoolean("willRebuildWithFlv"));
    assertEquals(artc, diagnostic.getString("requestedUrl"));
    assertEquals(artc, event("topFirstFrame").getString("playerUrl"));
    assertFalse(host.lines.stream().anyMatch(line -> line.startsWith("event topError")));
    assertTrue(server.requests.contains("/plain/movie.ts"));
  }

  /**
   * The trailing space in the prefix stops a name from matching a longer event name that starts
   * with it.
   */
  private JSONObject event(String name) throws Exception {
    return new JSONObject(host.await("event " + name + " ", 5000).substring(("event " + name + " ").length()));
  }
}
