/*
 * Holds the last ReactApplicationContext passed to initialize in a static field; getReactContext
 * returns null until then.
 */
package cn.dranora.saas.alphasaas;

import com.facebook.react.bridge.ReactApplicationContext;

public class FFplayerReactContextProvider {
  private static ReactApplicationContext reactContext;

  public static void initialize(ReactApplicationContext context) {
    reactContext = context;
  }

  public static ReactApplicationContext getReactContext() {
    return reactContext;
  }
}
