/*
 * Robolectric shadow, part of the stand-in for the host: the app has no native library folder
 * under Robolectric, so SoLoader starts in its test mode, as React Native's own tests start it.
 */
package jshost;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {
  @Implementation
  public static void init(Context context, boolean nativeExopackage) {
    SoLoader.setInTestMode();
  }
}
