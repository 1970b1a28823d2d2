/*
 * Hosts the React Native app named AlphaSaasApp, showing a splash screen before React starts and
 * using a nested delegate that turns off Fabric and the concurrent root. The callbacks from
 * onCreate to onDestroy each log the current intent under one debug tag, so their order can be
 * followed in logcat. Configuration changes are passed on to the rest of the app as a broadcast.
 */
package cn.dranora.saas.alphasaas;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;

import expo.modules.ReactActivityDelegateWrapper;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {
  private static final String LIVE_RETURN_TAG = "DEBUG-live-return";

  /**
   * Null-tolerant summary used by every log line; flags print as the raw int.
   */
  private String describeIntent(Intent intent) {
    if (intent == null) {
      return "intent=null";
    }
    return "action=" + intent.getAction() + ", data=" + intent.getData() + ", flags=" + intent.getFlags();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.i(LIVE_RETURN_TAG, "MainActivity.onCreate before super savedInstanceState=" + (savedInstanceState != null) + ", " + describeIntent(getIntent()));
    // Shown before super.onCreate, so it is up before anything the React base class creates.
    SplashScreen.show(this);
    // 不恢复保存的状态
    super.onCreate(null);
    Intent launchIntent = getIntent();
    Log.i(LIVE_RETURN_TAG, "MainActivity.onCreate after super appLinkAction=" + launchIntent.getAction() + ", appLinkData=" + launchIntent.getData());
  }

  @Override
  public void onNewIntent(Intent intent) {
    Log.i(LIVE_RETURN_TAG, "MainActivity.onNewIntent before super " + describeIntent(intent));
    // Logging before and after super shows whether handling the new intent changed what getIntent
    // returns.
    super.onNewIntent(intent);
    Log.i(LIVE_RETURN_TAG, "MainActivity.onNewIntent after super currentIntent=" + describeIntent(getIntent()));
  }

  @Override
  protected void onResume() {
    Log.i(LIVE_RETURN_TAG, "MainActivity.onResume " + describeIntent(getIntent()));
    super.onResume();
  }

  @Override
  protected void onPause() {
    Log.i(LIVE_RETURN_TAG, "MainActivity.onPause " + describeIntent(getIntent()));
    super.onPause();
  }

  @Override
  protected void onStop() {
    Log.i(LIVE_RETURN_TAG, "MainActivity.onStop " + describeIntent(getIntent()));
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    Log.i(LIVE_RETURN_TAG, "MainActivity.onDestroy " + describeIntent(getIntent()));
    super.onDestroy();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // 广播配置更改
    Intent intent = new Intent("onConfigurationChanged");
    // Configuration is Parcelable, so the whole object travels as the newConfig extra; receivers
    // must register for the action string onConfigurationChanged.
    intent.putExtra("newConfig", newConfig);
    this.sendBroadcast(intent);
  }

  /**
   * Returns the name of the main component registered from JavaScript.
   */
  @Override
  protected String getMainComponentName() {
    // Must equal the name registered on the JavaScript side, or React has no component to mount.
    return "AlphaSaasApp";
  }

  /**
   * Returns the {@link ReactActivityDelegate}, wrapped for Expo modules.
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegateWrapper(
      this,
      false,
      new MainActivityDelegate(this, getMainComponentName())
      );
  }

  public static class MainActivityDelegate extends ReactActivityDelegate {
    public MainActivityDelegate(ReactActivity activity, String mainComponentName) {
      super(activity, mainComponentName);
    }

    @Override
    protected ReactRootView createRootView() {
      // The view is built here so the Fabric flag is set before the base delegate receives it.
      ReactRootView reactRootView = new ReactRootView(getContext());
      // Fabric 渲染器关闭
      reactRootView.setIsFabric(false);
      return reactRootView;
    }

    @Override
    protected boolean isConcurrentRootEnabled() {
      return false;
    }
  }
}
