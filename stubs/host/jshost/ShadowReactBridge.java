/*
 * Robolectric shadow, part of the stand-in for React Native's JavaScript side: the bridge's
 * native library (reactnativejni) does not load here, so its static initialisation does nothing.
 */
package jshost;

import com.facebook.react.bridge.ReactBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ReactBridge.class)
public class ShadowReactBridge {
  @Implementation
  public static void staticInit() {
  }
}
