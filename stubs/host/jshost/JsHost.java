/*
 * Stand-in for React Native's JavaScript side (the app's JS bundle is not part of this
 * repository). Under Robolectric it starts the program (MainApplication, then MainActivity),
 * takes the native modules and view managers from MainApplication's own ReactNativeHost packages,
 * and then plays JavaScript's part: it calls @ReactMethods with converted arguments, creates views
 * from view managers and sets their @ReactProps, and reports every promise, callback and event as
 * one line. The Console reads such calls from standard input; tests drive it directly.
 */
package jshost;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.modules.core.ReactChoreographer;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.soloader.SoLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

public final class JsHost {
  /** Every line the host reports, in order. */
  public final List<String> lines = new CopyOnWriteArrayList<>();
  private final java.util.function.Consumer<String> printer;

  public ReactApplicationContext reactContext;
  public ActivityController<? extends Activity> activity;
  public final Map<String, NativeModule> modules = new LinkedHashMap<>();
  public final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();
  private final Map<String, ReactModuleInfo> lazyModules = new LinkedHashMap<>();
  private final Map<String, TurboReactPackage> lazyPackages = new LinkedHashMap<>();
  private UIManagerModule uiManager;
  private NativeViewHierarchyManager viewHierarchy;
  private ThemedReactContext themedContext;
  private int rootTag;
  private int nextTag = 3;

  public JsHost(java.util.function.Consumer<String> printer) {
    this.printer = printer;
  }

  void report(String line) {
    lines.add(line);
    if (printer != null) printer.accept(line);
  }

  /** Starts the program: MainActivity created and resumed, the React context attached to it. */
  public JsHost start(Class<? extends Activity> mainActivity) throws Exception {
    // A new process: no service of an earlier run (test) is running (Robolectric calls no resetter of host shadows).
    ShadowServiceHost.reset();
    // The live-class backend's host names lead to its stand-in on this machine.
    livebackend.LiveBackend.start();
    // A device's keystore provider.
    androidkeystore.AndroidKeyStoreProvider.install();
    startAudioService();
    SoLoader.setInTestMode();
    // Frames follow the looper's clock (one each 16 ms) instead of moving it on by themselves.
    ShadowChoreographer.setPaused(true);
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    ReactApplication app = (ReactApplication) RuntimeEnvironment.getApplication();
    startContentProviders();
    activity = Robolectric.buildActivity(mainActivity).setup();
    reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    ReactQueueConfiguration queues = ReactQueueConfigurationImpl.create(
      ReactQueueConfigurationSpec.createDefault(), e -> report("error " + e));
    reactContext.initializeWithInstance((CatalystInstance) Proxy.newProxyInstance(
      getClass().getClassLoader(), new Class<?>[] {CatalystInstance.class},
      (proxy, method, args) -> catalyst(queues, method, args)));
    // Each run (test) has a new main looper and Choreographer: React's frame scheduler is made anew,
    // else UI operations wait on the last run's frames.
    java.lang.reflect.Field choreographer = ReactChoreographer.class.getDeclaredField("sInstance");
    choreographer.setAccessible(true);
    choreographer.set(null, null);
    ReactChoreographer.initialize();
    // React Native's instance manager holds the context it made as the current one.
    java.lang.reflect.Field current = com.facebook.react.ReactInstanceManager.class.getDeclaredField("mCurrentReactContext");
    current.setAccessible(true);
    current.set(app.getReactNativeHost().getReactInstanceManager(), reactContext);

    Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
    getPackages.setAccessible(true);
    @SuppressWarnings("unchecked")
    List<ReactPackage> packages = (List<ReactPackage>) getPackages.invoke(app.getReactNativeHost());
    List<ViewManager> managers = new ArrayList<>();
    for (ReactPackage reactPackage : packages) {
      if (reactPackage instanceof TurboReactPackage) {
        // React Native makes these modules when JavaScript first asks for them.
        TurboReactPackage turbo = (TurboReactPackage) reactPackage;
        for (ReactModuleInfo info : turbo.getReactModuleInfoProvider().getReactModuleInfos().values()) {
          if (!info.isTurboModule()) lazyModules.put(info.name(), info);
          lazyPackages.put(info.name(), turbo);
        }
      } else {
        for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
          modules.put(module.getName(), module);
        }
      }
      for (ViewManager manager : reactPackage.createViewManagers(reactContext)) {
        viewManagers.put(manager.getName(), manager);
        managers.add(manager);
      }
    }
    uiManager = new UIManagerModule(reactContext, managers, -1);
    modules.put(uiManager.getName(), uiManager);
    for (NativeModule module : modules.values()) {
      module.initialize();
    }
    Object queue = invoke(uiManager.getUIImplementation(), "getUIViewOperationQueue");
    viewHierarchy = (NativeViewHierarchyManager) invoke(queue, "getNativeViewHierarchyManager");
    ReactRootView root = new ReactRootView(activity.get());
    activity.get().addContentView(root, new ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    rootTag = 1;
    root.setId(rootTag);
    viewHierarchy.addRootView(rootTag, root);
    // The UIManager dispatches UI operations (UI blocks) only while it counts a root view; this root
    // is placed without Yoga's shadow tree (native), so it is counted here.
    java.lang.reflect.Field roots = UIManagerModule.class.getDeclaredField("mNumRootViews");
    roots.setAccessible(true);
    roots.setInt(uiManager, 1);
    themedContext = new ThemedReactContext(reactContext, activity.get(), null, rootTag);
    // React Native tells the manager's instance event listeners once the context is set up.
    java.lang.reflect.Field listeners = com.facebook.react.ReactInstanceManager.class.getDeclaredField("mReactInstanceEventListeners");
    listeners.setAccessible(true);
    for (Object listener : (Collection<?>) listeners.get(app.getReactNativeHost().getReactInstanceManager())) {
      ((com.facebook.react.ReactInstanceEventListener) listener).onReactContextInitialized(reactContext);
    }
    reactContext.onHostResume(activity.get());
    idle(50);
    return this;
  }

  /**
   * Android creates the app's declared content providers (androidx.startup's among them) as its
   * process starts; Robolectric does not.
   */
  @SuppressWarnings("unchecked")
  private static void startContentProviders() throws Exception {
    android.app.Application app = RuntimeEnvironment.getApplication();
    android.content.pm.ProviderInfo[] providers = app.getPackageManager()
      .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS).providers;
    for (android.content.pm.ProviderInfo info : providers == null ? new android.content.pm.ProviderInfo[0] : providers) {
      Robolectric.buildContentProvider((Class<? extends android.content.ContentProvider>) Class.forName(info.name)).create(info);
    }
  }

  /**
   * Android's audio service registers the audio policy that playback capture (screen-share audio)
   * asks for; Robolectric's answers no registration, so it is given one here.
   */
  private static void startAudioService() throws Exception {
    java.lang.reflect.Field cached = android.media.AudioManager.class.getDeclaredField("sService");
    cached.setAccessible(true);
    cached.set(null, null);
    Method getService = android.media.AudioManager.class.getDeclaredMethod("getService");
    getService.setAccessible(true);
    Object service = getService.invoke(null);
    Class<?> type = Class.forName("android.media.IAudioService");
    cached.set(null, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      if (method.getName().equals("registerAudioPolicy")) return "audio-policy-" + System.identityHashCode(args[1]);
      try {
        return method.invoke(service, args);
      } catch (java.lang.reflect.InvocationTargetException e) {
        throw e.getCause();
      }
    }));
  }

  private static Object invoke(Object target, String name) throws Exception {
    Method method = target.getClass().getDeclaredMethod(name);
    method.setAccessible(true);
    return method.invoke(target);
  }

  private Object catalyst(ReactQueueConfiguration queues, Method method, Object[] args) {
    switch (method.getName()) {
      case "getReactQueueConfiguration":
        return queues;
      case "getJSModule":
        return jsModule((Class<?>) args[0]);
      case "getNativeModule":
        if (args[0] instanceof String) return module((String) args[0]);
        for (NativeModule module : modules.values()) {
          if (((Class<?>) args[0]).isInstance(module)) return module;
        }
        for (ReactModuleInfo info : lazyModules.values()) {
          if (info.className().equals(((Class<?>) args[0]).getName())) return module(info.name());
        }
        return null;
      case "hasNativeModule":
        return catalyst(queues, methodNamed("getNativeModule"), args) != null;
      case "getNativeModules":
        return new ArrayList<>(modules.values());
      case "hashCode":
        return System.identityHashCode(this);
      case "equals":
        return args[0] == this;
      case "toString":
        return "JsHost catalyst";
      default:
        Class<?> type = method.getReturnType();
        if (type == boolean.class) return false;
        if (type.isPrimitive() && type != void.class) return 0;
        return null;
    }
  }

  private static Method methodNamed(String name) {
    for (Method method : CatalystInstance.class.getMethods()) {
      if (method.getName().equals(name)) return method;
    }
    throw new IllegalArgumentException(name);
  }

  /** A JavaScript module whose calls are reported: emit and receiveEvent as events. */
  private Object jsModule(Class<?> type) {
    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      switch (method.getName()) {
        case "emit":
          report("event " + args[0] + " " + Json.write(args.length > 1 ? args[1] : null));
          break;
        case "receiveEvent":
          // (targetTag, eventName, event) or (surfaceId, targetTag, eventName, event)
          int name = args[1] instanceof String ? 1 : 2;
          report("event " + args[name] + " " + Json.write(args[name + 1]));
          break;
        case "hashCode":
          return System.identityHashCode(proxy);
        case "equals":
          return proxy == args[0];
        case "toString":
          return type.getSimpleName();
        default:
          report("event " + type.getSimpleName() + "." + method.getName() + " " + Json.write(args == null ? new Object[0] : args));
      }
      return null;
    });
  }

  /** Lets time pass on the app's loopers and threads. */
  public void idle(long millis) {
    long end = System.currentTimeMillis() + millis;
    do {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      ShadowServiceHost.reapStoppedServices();
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    } while (System.currentTimeMillis() < end);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs one console line; problems are reported as "error ..." lines. */
  public void run(String line) {
    line = line.trim();
    if (line.isEmpty() || line.startsWith("#")) return;
    try {
      int space = line.indexOf(' ');
      String head = space < 0 ? line : line.substring(0, space);
      String rest = space < 0 ? "" : line.substring(space + 1).trim();
      if (head.equals("wait")) {
        idle(Long.parseLong(rest));
      } else if (head.equals("view")) {
        int brace = rest.indexOf('{');
        String viewName = (brace < 0 ? rest : rest.substring(0, brace)).trim();
        int tag = createView(viewName, brace < 0 ? new JSONObject() : new JSONObject(rest.substring(brace)));
        report("view " + tag);
      } else if (head.equals("grant")) {
        // The user allowing runtime permissions, as in the system's permission dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(rest.split("\\s+"));
      } else if (head.equals("props")) {
        int brace = rest.indexOf('{');
        setProps(Integer.parseInt(rest.substring(0, brace).trim()), new JSONObject(rest.substring(brace)));
      } else if (head.equals("static")) {
        // A stand-in of the outside world (a remote user, a server) plays its part.
        int split = (rest + " ").indexOf(' ');
        String target = rest.substring(0, split);
        callStatic(target.substring(0, target.lastIndexOf('.')), target.substring(target.lastIndexOf('.') + 1),
          split >= rest.length() ? new JSONArray() : new JSONArray(new JSONTokener(rest.substring(split))));
      } else if (head.contains(".")) {
        JSONArray args = rest.isEmpty() ? new JSONArray() : new JSONArray(new JSONTokener(rest));
        call(head.substring(0, head.indexOf('.')), head.substring(head.indexOf('.') + 1), args);
      } else {
        report("error unknown command: " + line);
      }
    } catch (Throwable e) {
      Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
      report("error " + cause);
    }
    idle(20);
  }

  /** The module JavaScript knows by that name, made on first use as React Native makes it. */
  public synchronized NativeModule module(String name) {
    NativeModule module = modules.get(name);
    if (module == null && lazyModules.containsKey(name)) {
      module = lazyPackages.get(name).getModule(name, reactContext);
      modules.put(name, module);
      module.initialize();
    }
    return module;
  }

  /** Calls a @ReactMethod as the bridge would, then completes the batch. */
  public void call(String moduleName, String methodName, JSONArray json) throws Exception {
    NativeModule module = module(moduleName);
    if (module == null) throw new IllegalArgumentException("no module " + moduleName);
    Method target = null;
    for (Method method : module.getClass().getMethods()) {
      if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) target = method;
    }
    if (target == null) throw new IllegalArgumentException("no @ReactMethod " + moduleName + "." + methodName);
    // As React Native's JavaMethodWrapper does, so methods of non-public module classes can be called.
    target.setAccessible(true);
    Class<?>[] types = target.getParameterTypes();
    Object[] args = new Object[types.length];
    int next = 0;
    for (int i = 0; i < types.length; i++) {
      if (types[i] == Promise.class) {
        args[i] = new ReportingPromise(this);
      } else if (types[i] == Callback.class) {
        args[i] = (Callback) values -> report("callback " + Json.write(values));
      } else {
        args[i] = convert(next < json.length() ? json.get(next) : JSONObject.NULL, types[i]);
        next++;
      }
    }
    Object result = target.invoke(module, args);
    if (target.getReturnType() != void.class) report("return " + Json.write(result));
    uiManager.onBatchComplete();
  }

  /** Calls a public static method of a stand-in of the outside world and reports what it returns. */
  public void callStatic(String className, String methodName, JSONArray json) throws Exception {
    for (Method method : Class.forName(className).getMethods()) {
      if (method.getName().equals(methodName) && java.lang.reflect.Modifier.isStatic(method.getModifiers())
          && method.getParameterCount() == json.length()) {
        Object[] args = new Object[json.length()];
        for (int i = 0; i < args.length; i++) args[i] = convert(json.get(i), method.getParameterTypes()[i]);
        Object result = method.invoke(null, args);
        report("return " + Json.write(result));
        return;
      }
    }
    throw new IllegalArgumentException("no static method " + className + "." + methodName);
  }

  static Object convert(Object value, Class<?> type) throws Exception {
    boolean isNull = value == null || value == JSONObject.NULL;
    if (type == int.class || type == Integer.class) return isNull ? (type == int.class ? 0 : null) : ((Number) value).intValue();
    if (type == double.class || type == Double.class) return isNull ? (type == double.class ? 0d : null) : ((Number) value).doubleValue();
    if (type == float.class || type == Float.class) return isNull ? (type == float.class ? 0f : null) : ((Number) value).floatValue();
    if (type == long.class || type == Long.class) return isNull ? (type == long.class ? 0L : null) : ((Number) value).longValue();
    if (type == boolean.class || type == Boolean.class) return isNull ? (type == boolean.class ? false : null) : (Boolean) value;
    if (isNull) return null;
    if (type == String.class) return value.toString();
    if (type == ReadableMap.class) return Json.toMap((JSONObject) value);
    if (type == ReadableArray.class) return Json.toArray((JSONArray) value);
    throw new IllegalArgumentException("cannot pass " + value + " as " + type.getSimpleName());
  }

  /** Creates a view from the view manager named viewName and sets its props; returns its tag. */
  public int createView(String viewName, JSONObject props) throws Exception {
    if (!viewManagers.containsKey(viewName)) throw new IllegalArgumentException("no view manager " + viewName);
    int tag = nextTag;
    nextTag += 2;
    viewHierarchy.createView(themedContext, tag, viewName, new ReactStylesDiffMap(Json.toMap(props)));
    View view = viewHierarchy.resolveView(tag);
    ((ViewGroup) viewHierarchy.resolveView(rootTag)).addView(view, new ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    return tag;
  }

  public void setProps(int tag, JSONObject props) throws Exception {
    viewHierarchy.updateProperties(tag, new ReactStylesDiffMap(Json.toMap(props)));
  }

  public View view(int tag) {
    return viewHierarchy.resolveView(tag);
  }

  /** The first reported line starting with prefix, waiting up to timeoutMs for it. */
  public String await(String prefix, long timeoutMs) {
    long end = System.currentTimeMillis() + timeoutMs;
    while (true) {
      for (String line : lines) {
        if (line.startsWith(prefix)) return line;
      }
      if (System.currentTimeMillis() > end) throw new AssertionError("no line " + prefix + " in " + lines);
      idle(20);
    }
  }

  /** Runs a line and returns the first new line starting with prefix. */
  public String runAndAwait(String line, String prefix, long timeoutMs) {
    int before = lines.size();
    run(line);
    long end = System.currentTimeMillis() + timeoutMs;
    while (true) {
      for (int i = before; i < lines.size(); i++) {
        if (lines.get(i).startsWith(prefix)) return lines.get(i);
      }
      if (System.currentTimeMillis() > end) throw new AssertionError("no line " + prefix + " after " + line + " in " + lines.subList(before, lines.size()));
      idle(20);
    }
  }

  /** JSON in and out, as React Native converts it. */
  public static final class Json {
    static JavaOnlyMap toMap(JSONObject json) throws Exception {
      JavaOnlyMap map = new JavaOnlyMap();
      for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
        String key = keys.next();
        Object value = json.get(key);
        if (value == JSONObject.NULL) map.putNull(key);
        else if (value instanceof Boolean) map.putBoolean(key, (Boolean) value);
        else if (value instanceof Number) map.putDouble(key, ((Number) value).doubleValue());
        else if (value instanceof JSONObject) map.putMap(key, toMap((JSONObject) value));
        else if (value instanceof JSONArray) map.putArray(key, toArray((JSONArray) value));
        else map.putString(key, value.toString());
      }
      return map;
    }

    static JavaOnlyArray toArray(JSONArray json) throws Exception {
      JavaOnlyArray array = new JavaOnlyArray();
      for (int i = 0; i < json.length(); i++) {
        Object value = json.get(i);
        if (value == JSONObject.NULL) array.pushNull();
        else if (value instanceof Boolean) array.pushBoolean((Boolean) value);
        else if (value instanceof Number) array.pushDouble(((Number) value).doubleValue());
        else if (value instanceof JSONObject) array.pushMap(toMap((JSONObject) value));
        else if (value instanceof JSONArray) array.pushArray(toArray((JSONArray) value));
        else array.pushString(value.toString());
      }
      return array;
    }

    public static String write(Object value) {
      Object wrapped = wrap(value);
      if (wrapped == null) return "null";
      if (wrapped instanceof String) return JSONObject.quote((String) wrapped);
      return wrapped.toString();
    }

    private static Object wrap(Object value) {
      if (value == null) return null;
      if (value instanceof ReadableMap) return wrap(((ReadableMap) value).toHashMap());
      if (value instanceof ReadableArray) return wrap(((ReadableArray) value).toArrayList());
      if (value instanceof Map) {
        JSONObject object = new JSONObject();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
          try {
            object.put(String.valueOf(entry.getKey()), entry.getValue() == null ? JSONObject.NULL : wrap(entry.getValue()));
          } catch (Exception e) {
            throw new IllegalStateException(e);
          }
        }
        return object;
      }
      if (value instanceof Object[]) return wrap(java.util.Arrays.asList((Object[]) value));
      if (value instanceof Collection) {
        JSONArray array = new JSONArray();
        for (Object item : (Collection<?>) value) array.put(item == null ? JSONObject.NULL : wrap(item));
        return array;
      }
      if (value instanceof Double && ((Double) value) == Math.rint((Double) value) && !Double.isInfinite((Double) value)) {
        return ((Double) value).longValue();
      }
      if (value instanceof Number || value instanceof Boolean || value instanceof String) return value;
      return String.valueOf(value);
    }
  }
}
