/*
 * Checks the GSCloudVideoView native view in a JsHost: created with mirror true it is a
 * SurfaceViewRenderer flipped by a scaleX of -1, and setting mirror to null sets scaleX back to 1.
 */
package cn.dranora.saas.alphasaas.gscloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.dranora.saas.alphasaas.MainActivity;

import jshost.HostTestRunner;
import jshost.JsHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.webrtc.SurfaceViewRenderer;

@RunWith(HostTestRunner.class)
public class GSCloudVideoViewManagerTest {

  @Test
  public void mirrorPropFlipsTheRendererAndItsRemovalTurnsItOff() throws Exception {
    JsHost host = new JsHost(null).start(MainActivity.class);
    int tag = host.createView("GSCloudVideoView", new JSONObject("{\"mirror\": true}"));
    assertTrue(host.view(tag) instanceof SurfaceViewRenderer);
    // A delta of 0f makes the float comparison exact.
    assertEquals(-1f, host.view(tag).getScaleX(), 0f);
    host.setProps(tag, new JSONObject("{\"mirror\": null}"));
    assertEquals(1f, host.view(tag).getScaleX(), 0f);
  }
}
