/*
 * Checks that LogTracker sends its entries to the collector of a local LiveBackend in batches,
 * keeping their order, and puts entries back after a failed post. LiveBackend records each request
 * line and the body of each accepted log post. Every check reads only batches from an index taken
 * before its own logging, so entries of earlier steps are not mixed in. Waiting is done by idling
 * the JavaScript host, which gives the tracker's posts time to go out.
 */
package com.calvovex.logtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.dranora.saas.alphasaas.MainActivity;

import java.util.ArrayList;
import java.util.List;

import jshost.HostTestRunner;
import jshost.JsHost;
import livebackend.LiveBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostTestRunner.class)
public class LogTrackerTest {

  /** The entries of every batch the collector received from index from on, in order. */
  private static List<JSONObject> entriesSince(int from) throws Exception {
    List<JSONObject> entries = new ArrayList<>();
    List<String> batches = LiveBackend.logBatches();
    for (String batch : batches.subList(from, batches.size())) {
      // Each batch is a JSON object whose msg array holds the entries.
      JSONArray msg = new JSONObject(batch).getJSONArray("msg");
      for (int i = 0; i < msg.length(); i++) entries.add(msg.getJSONObject(i));
    }
    return entries;
  }

  private static JSONObject awaitEntry(JsHost host, int from, String message) throws Exception {
    // Up to 300 rounds of 50 ms, about 15 s, for an entry with that exact message.
    for (int i = 0; i < 300; i++) {
      for (JSONObject entry : entriesSince(from)) {
        if (entry.getString("message").equals(message)) return entry;
      }
      host.idle(50);
    }
    throw new AssertionError("not posted: " + message);
  }

  @Test
  public void entriesAreBatchedPostedAndRequeuedWhenThePostFails() throws Exception {

    JsHost host = new JsHost(null).start(MainActivity.class);
    // The uid set here is expected on the posted entries below.
    LogTracker.INSTANCE.setUserInfo("u1", "c1", "Ann");
    int from = LiveBackend.logBatches().size();
    // 120 entries are more than one batch can hold, so they must span two posts.
    for (int i = 0; i < 120; i++) LogTracker.INSTANCE.debug("Test", "line " + i);
    JSONObject first = awaitEntry(host, from, "[Test] : line 119");
    assertEquals("u1", first.getString("uid"));
    assertEquals("debug", first.getString("type"));
    // At most 100 entries a post: the 120 lines went out in two batches, in order.
    List<String> batches = LiveBackend.logBatches();
    assertEquals(100, new JSONObject(batches.get(from)).getJSONArray("msg").length());
    List<JSONObject> posted = entriesSince(from);
    int zero = -1;
    for (int i = 0; i < posted.size(); i++) {
      if (posted.get(i).getString("message").equals("[Test] : line 0")) zero = i;
    }
    assertEquals("[Test] : line 119", posted.get(zero + 119).getString("message"));

    // A dropped connection and an error status both fail the post.
    for (int failure : new int[] {-1, 503}) {
      LiveBackend.setLogCollectorFailure(failure);
      int failedFrom = LiveBackend.logBatches().size();
      int logPosts = count(LiveBackend.requests());
      LogTracker.INSTANCE.error("Test", "while down " + failure);
      // The loop ends once the POST /log count grows, meaning the post was tried while the failure
      // was set.
      for (int i = 0; i < 300 && count(LiveBackend.requests()) == logPosts; i++) host.idle(50);
      // A failed post adds no batch.
      assertEquals(failedFrom, LiveBackend.logBatches().size());
      // Clearing the failure lets the requeued entry go out with the next post.
      LiveBackend.setLogCollectorFailure(0);
      // The failed entry was put back and goes out with the next post.
      assertEquals("error", awaitEntry(host, failedFrom, "[Test] : while down " + failure).getString("type"));
    }

    // Equal entries past a batch of 100 are entries of their own, posted with the next one.
    int sameFrom = LiveBackend.logBatches().size();
    // 101 equal lines exceed one batch of 100, and all 101 must be posted as separate entries,
    // none merged or dropped.
    for (int i = 0; i < 101; i++) LogTracker.INSTANCE.debug("Test", "same");
    // This later entry marks the point by which the earlier ones must all have been sent.
    LogTracker.INSTANCE.debug("Test", "after same");
    awaitEntry(host, sameFrom, "[Test] : after same");
    int same = 0;
    for (JSONObject entry : entriesSince(sameFrom)) {
      if (entry.getString("message").equals("[Test] : same")) same++;
    }
    assertEquals(101, same);
  }

  private static int count(List<String> requests) {
    // Counts only POST /log request lines, the tracker's posts, ignoring other traffic to the
    // backend.
    int count = 0;
    for (String request : requests) {
      if (request.equals("POST /log")) count++;
    }
    return count;
  }
}
