/*
 * Robolectric shadow, part of the stand-in for React Native's native libraries: a native map
 * (such as Arguments.makeNativeMap makes) keeps its entries in C++ (reactnativejni), which does not
 * load here, so they are kept in a Java map; ShadowWritableNativeMap fills it.
 */
package jshost;

import com.facebook.react.bridge.ReadableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;

@Implements(ReadableNativeMap.class)
public class ShadowReadableNativeMap {
  final HashMap<String, Object> entries = new HashMap<>();

  @Implementation
  public HashMap<String, Object> toHashMap() {
    return new HashMap<>(entries);
  }
}
