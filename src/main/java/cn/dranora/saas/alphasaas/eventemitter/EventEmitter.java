/*
 * React Native module, registered to JS as GetEvent, that pushes string events to JavaScript
 * through the device event emitter; it emits one event as soon as the module initializes.
 */
package cn.dranora.saas.alphasaas.eventemitter;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class EventEmitter extends ReactContextBaseJavaModule {
    /**
     * Held so sendMessage can reach the JS event emitter; set in the constructor.
     */
    public ReactContext mContext;

    public EventEmitter(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    @Override
    public void initialize() {
        // 可以在初始化的时候首先调用发送信息的方法
        sendMessage("WeChat_Req", "需要的数据");
    }
    /**
     * 发射信息这个方法 "WeChat_Req" 是通知的名称 "需要的数据"是需要传输的数据
     */
    public void sendMessage(String key, String data) {
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(key, data);
    }
    /**
     *  必须重写的方法 同时这个也是暴露给JS的这个模块的名称.
     *  rn通过这个名字可以找到这个模块
     */
    @Override
    public String getName() {
        return "GetEvent";
    }
}
