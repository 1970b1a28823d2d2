/*
 * Registers the AlivcLivePusher module and the preview view manager with React Native; each
 * createNativeModules call builds a new module bound to the given context.
 */
package cn.dranora.saas.alphasaas.alivcpusher;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class AlivcLivePusherPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(new AlivcLivePusherModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.<ViewManager>singletonList(new AlivcLivePusherPreviewViewManager());
    }
}
