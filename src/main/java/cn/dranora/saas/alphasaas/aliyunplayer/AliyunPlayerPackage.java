/*
 * Registers the player bridge with React Native: one native module, SecureHlsMediaProbe, and two
 * view managers, AliyunPlayerViewManager and SecureHlsPlayerViewManager. Each call builds new
 * instances bound to the given context, so nothing is shared between React contexts.
 */
package cn.dranora.saas.alphasaas.aliyunplayer;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

public class AliyunPlayerPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(new SecureHlsMediaProbe(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList(
            new AliyunPlayerViewManager(),
            new SecureHlsPlayerViewManager()
        );
    }
}
