/*
 * Stand-in for expo-modules-core's ReactActivityDelegateWrapper (expo-modules-core is a native
 * C++/JSI library that does not build here). It has no Expo modules to notify: it hands every call
 * on to the wrapped delegate, reaching the delegate's protected members by reflection as a class in
 * another package must.
 */
package expo.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.PermissionListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Each override hands the call straight to the wrapped delegate, so none of the lifecycle
 * listeners of installed Expo packages are called from onCreate, onResume, onPause, onDestroy,
 * onNewIntent or onBackPressed, as they are in the Expo class.
 */
public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
  private final ReactActivityDelegate delegate;

  public ReactActivityDelegateWrapper(ReactActivity activity, boolean isNewArchitectureEnabled,
                                      ReactActivityDelegate delegate) {
    super(activity, delegate.getMainComponentName());
    this.delegate = delegate;
  }

  private Object call(String name, Class<?>[] types, Object... args) {
    try {
      Method method = ReactActivityDelegate.class.getDeclaredMethod(name, types);
      method.setAccessible(true);
      return method.invoke(delegate, args);
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (cause instanceof RuntimeException) throw (RuntimeException) cause;
      if (cause instanceof Error) throw (Error) cause;
      throw new RuntimeException(cause);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override protected Bundle getLaunchOptions() { return (Bundle) call("getLaunchOptions", new Class<?>[0]); }
  @Override protected ReactRootView createRootView() { return (ReactRootView) call("createRootView", new Class<?>[0]); }
  @Override protected ReactNativeHost getReactNativeHost() { return (ReactNativeHost) call("getReactNativeHost", new Class<?>[0]); }
  @Override public ReactInstanceManager getReactInstanceManager() { return delegate.getReactInstanceManager(); }
  @Override public String getMainComponentName() { return delegate.getMainComponentName(); }
  @Override protected void onCreate(Bundle savedInstanceState) { call("onCreate", new Class<?>[] {Bundle.class}, savedInstanceState); }
  @Override protected void loadApp(String appKey) { call("loadApp", new Class<?>[] {String.class}, appKey); }
  @Override protected void onPause() { call("onPause", new Class<?>[0]); }
  @Override protected void onResume() { call("onResume", new Class<?>[0]); }
  @Override protected void onDestroy() { call("onDestroy", new Class<?>[0]); }
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { delegate.onActivityResult(requestCode, resultCode, data); }
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) { return delegate.onKeyDown(keyCode, event); }
  @Override public boolean onKeyUp(int keyCode, KeyEvent event) { return delegate.onKeyUp(keyCode, event); }
  @Override public boolean onKeyLongPress(int keyCode, KeyEvent event) { return delegate.onKeyLongPress(keyCode, event); }
  @Override public boolean onBackPressed() { return delegate.onBackPressed(); }
  @Override public boolean onNewIntent(Intent intent) { return delegate.onNewIntent(intent); }
  @Override public void onWindowFocusChanged(boolean hasFocus) { delegate.onWindowFocusChanged(hasFocus); }
  @Override public void onConfigurationChanged(Configuration newConfig) { delegate.onConfigurationChanged(newConfig); }
  @Override public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) { delegate.requestPermissions(permissions, requestCode, listener); }
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { delegate.onRequestPermissionsResult(requestCode, permissions, grantResults); }
  @Override protected Context getContext() { return (Context) call("getContext", new Class<?>[0]); }
  @Override protected Activity getPlainActivity() { return (Activity) call("getPlainActivity", new Class<?>[0]); }
  @Override protected boolean isConcurrentRootEnabled() { return (Boolean) call("isConcurrentRootEnabled", new Class<?>[0]); }
}
