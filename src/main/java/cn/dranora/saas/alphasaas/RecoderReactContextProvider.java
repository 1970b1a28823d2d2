/*
 * Keeps one React application context in a static field; getReactContext returns null until
 * initialize runs, and each call replaces it.
 */
package cn.dranora.saas.alphasaas;

import com.facebook.react.bridge.ReactApplicationContext;

public class RecoderReactContextProvider {
    private static ReactApplicationContext reactContext;

    public static void initialize(ReactApplicationContext context) {
        reactContext = context;
    }

    // 获取上下文
    public static ReactApplicationContext getReactContext() {
        return reactContext;
    }
}
