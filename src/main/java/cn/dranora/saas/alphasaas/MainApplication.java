/*
 * Supplies React Native with the one host it asks this application for, whose package list decides
 * which native modules and view managers JavaScript can reach. onCreate runs its steps in a fixed
 * order: local logging, crash capture, native library loading, the animated-frame guard on the
 * host's instance manager, then a deferred SDK start.
 */
package cn.dranora.saas.alphasaas;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.soloader.SoLoader;

import cn.dranora.saas.alphasaas.aliyunliveim.AliyunLiveMessagePackage;
import cn.dranora.saas.alphasaas.alivcpusher.AlivcLivePusherPackage;
import cn.dranora.saas.alphasaas.aliyunplayer.AliyunPlayerPackage;
import cn.dranora.saas.alphasaas.eventemitter.EventEmitter;
import cn.dranora.saas.alphasaas.ffplayer.FFPlayerModule;
import cn.dranora.saas.alphasaas.gscloud.GSCloudLiveManager;
import cn.dranora.saas.alphasaas.gscloud.GSCloudVideoViewManager;
import cn.dranora.saas.alphasaas.ticdevice.TicDeviceModule;
import cn.dranora.saas.alphasaas.volcstreamingasr.VolcStreamingAsrModule;
import cn.dranora.saas.alphasaas.wechatsharemodule.WeChatShareModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The program's start: registers the native packages and modules with React Native and sets up
 * logging and crash capture before anything else runs.
 */
public class MainApplication extends Application implements ReactApplication {

  /**
   * Created along with the application, so getReactNativeHost returns this same host for the whole
   * process.
   */
  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // Developer support (dev menu, reload from the packager) is on only in debug builds.
      return BuildConfig.DEBUG;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // The core package comes first; AppModulesPackage adds the app's own modules, and the rest
      // bring their own. A module or view manager that no package here lists cannot be reached
      // from JavaScript.
      return Arrays.asList(
        new MainReactPackage(),
        new AppModulesPackage(),
        new AliyunLiveMessagePackage(),
        new AlivcLivePusherPackage(),
        new AliyunPlayerPackage()
      );
    }

    @Override
    protected String getJSMainModuleName() {
      // The JavaScript entry point that the bundle is built from.
      return "index";
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // saveLog reads the context set here, so this runs before anything can log.
    LocalLogUtils.init(this);
    // Installed before the native libraries load, so crashes from that point on pass through it.
    CrashLogWriter.install(this);
    SoLoader.init(this, /* native exopackage */ false);
    // Needs the host's instance manager, so this comes after the host field is set;
    // ReactNativeHost creates the manager on this first call.
    AnimatedFrameCrashGuard.install(getReactNativeHost().getReactInstanceManager());
    // The live-class SDK initializes after the first frame.
    GSCloudLiveManager.scheduleInitAfterFirstFrame(this);
  }

  /** The app's modules and view managers that no package of their own lists. */
  private static class AppModulesPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
      // Each module is built with the context passed in, so a fresh set is made each time React
      // Native asks for one.
      List<NativeModule> modules = new ArrayList<>();
      modules.add(new EventEmitter(reactContext));
      modules.add(new VolcStreamingAsrModule(reactContext));
      modules.add(new FFPlayerServiceModule(reactContext));
      modules.add(new FFPlayerModule(reactContext));
      modules.add(new WeChatShareModule(reactContext));
      modules.add(new MediaRecorderModule(reactContext));
      modules.add(new TicDeviceModule(reactContext));
      return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
      List<ViewManager> viewManagers = new ArrayList<>();
      // The only view manager the app adds itself; JavaScript finds it by the name the manager
      // reports.
      viewManagers.add(new GSCloudVideoViewManager());
      return viewManagers;
    }
  }
}
