/*
 * React Native module, exposed to JavaScript as MediaRecorder, whose four methods each turn a call
 * into an Intent for MediaRecorderService with the command in the type extra and, for starting,
 * the output path and display name. The service's onStartCommand compares that string exactly, so
 * these values must match it.
 */
package cn.dranora.saas.alphasaas;

import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class MediaRecorderModule extends ReactContextBaseJavaModule {

    // 初始化ReactContext的变量，声明为private
    private ReactApplicationContext context;

    // 构造函数，接收一个ReactApplicationContext参数，并调用父类构造函数
    public MediaRecorderModule(ReactApplicationContext reactContext) {
        // The provider is filled here, before any command starts the service, because the
        // service's onCreate reads the React context from it.
        super(reactContext);
        // 将传入的ReactApplicationContext赋值给当前对象的context
        this.context = reactContext;
        // 初始化RecoderReactContextProvider，以便在其他地方获取ReactApplicationContext实例
        RecoderReactContextProvider.initialize(context);
    }

    @ReactMethod
    public void startRecorder(String path, String name) {
        Intent intent = new Intent(context, MediaRecorderService.class);
        intent.putExtra("type", "startRecorder");
        intent.putExtra("path", path);
        intent.putExtra("name", name);
        context.startService(intent);
    }

    @ReactMethod
    public void stopRecorder() {
        Intent intent = new Intent(context, MediaRecorderService.class);
        intent.putExtra("type", "stopRecorder");
        context.startService(intent);
    }

    @ReactMethod
    public void pauseRecording() {
        Intent intent = new Intent(context, MediaRecorderService.class);
        intent.putExtra("type", "pauseRecording");
        context.startService(intent);
    }

    @ReactMethod
    public void resumeRecording() {
        Intent intent = new Intent(context, MediaRecorderService.class);
        intent.putExtra("type", "resumeRecording");
        context.startService(intent);
    }

    @Override
    public String getName() {
        // JavaScript reaches these methods as NativeModules.MediaRecorder.
        return "MediaRecorder";
    }
}
