/*
 * Plain JUnit checks of two policy helpers. DownloadRetryPolicy decides from the attempt number
 * and the error code whether a failed download is tried again. DownloadStagingPolicy accepts a
 * staging path only when it resolves to exactly root/taskId.
 */
package cn.dranora.saas.alphasaas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class DownloadPoliciesTest {
  @Test
  public void retriesTransientFailuresBelowTheAttemptLimit() {
    // Fetch failures, 408, 425, 429 and the whole 500 to 599 range count as transient: a retry is
    // allowed at attempt 2 but not once the attempt number reaches MAX_ATTEMPTS.
    for (String code : new String[] {"FETCH_FAILED", "HTTP_408", "HTTP_425", "HTTP_429", "HTTP_500", "HTTP_599"}) {
      assertTrue(code, DownloadRetryPolicy.shouldRetry(2, code));
      assertFalse(code, DownloadRetryPolicy.shouldRetry(DownloadRetryPolicy.MAX_ATTEMPTS, code));
    }
    // A 404, codes above 599, a non-numeric status, a key error and null are never retried, even
    // on the first attempt.
    for (String code : new String[] {"HTTP_404", "HTTP_600", "HTTP_abc", "KEY_INVALID", null}) {
      assertFalse(String.valueOf(code), DownloadRetryPolicy.shouldRetry(1, code));
    }
  }

  @Test
  public void stagingIsOnlyTheTaskFolderDirectlyUnderTheRoot() {
    File root = new File("/data/no_backup/secure-hls-download");
    String id = "0f8fad5b-d9cb-469f-a165-70867728950e";
    assertEquals(new File(root, id).toPath(), DownloadStagingPolicy.validatedPath(root, id, root + "/" + id));
    // The x/.. segment normalises away, so this path equals root/id and is accepted.
    assertEquals(new File(root, id).toPath(), DownloadStagingPolicy.validatedPath(root, id, root + "/x/../" + id));
    // A path inside the task folder is refused; only the folder itself passes.
    assertNull(DownloadStagingPolicy.validatedPath(root, id, root + "/" + id + "/keys"));
    assertNull(DownloadStagingPolicy.validatedPath(root, id, "/data/no_backup/" + id));
    // An id that climbs out of the root is refused, even though the path given is the root itself.
    assertNull(DownloadStagingPolicy.validatedPath(root, "../secure-hls-download", root.getPath()));
    assertNull(DownloadStagingPolicy.validatedPath(root, id, null));
  }
}
