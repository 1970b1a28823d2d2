package cn.dranora.saas.alphasaas.gscloud;

import cn.dranora.saas.alphasaas.MainApplication;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app as started in a new process: Robolectric runs every test in one process, so the SDK
 * manager and its first-frame flag (process-wide) are cleared before MainApplication starts.
 */
public class FreshSdkApp extends MainApplication {
  @Override
  public void onCreate() {
    try {
      Field instance = GSCloudLiveManager.class.getDeclaredField("instance");
      instance.setAccessible(true);
      instance.set(null, null);
      Field scheduled = GSCloudLiveManager.class.getDeclaredField("FIRST_FRAME_INIT_SCHEDULED");
      scheduled.setAccessible(true);
      ((AtomicBoolean) scheduled.get(null)).set(false);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    super.onCreate();
  }
}
