/*
 * Robolectric shadow, part of the stand-in for React Native's native libraries: see
 * ShadowReadableNativeMap.
 */
package jshost;

import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WritableNativeMap.class)
public class ShadowWritableNativeMap extends ShadowReadableNativeMap {
  @Implementation
  public void putString(String key, String value) {
    entries.put(key, value);
  }
}
