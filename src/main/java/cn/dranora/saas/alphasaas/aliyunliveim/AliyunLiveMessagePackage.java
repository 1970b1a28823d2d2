/*
 * Registers the live-message bridge with React Native: each createNativeModules call returns a
 * single new AliyunLiveMessageModule bound to the given context. The package adds no view
 * managers, so it exposes no native UI components.
 */
package cn.dranora.saas.alphasaas.aliyunliveim;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class AliyunLiveMessagePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList((NativeModule) new AliyunLiveMessageModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
