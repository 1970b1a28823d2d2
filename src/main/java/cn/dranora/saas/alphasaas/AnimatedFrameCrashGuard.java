/*
 * Installs a per-context JS exception handler that recognizes one specific IllegalStateException
 * raised from the frame-based Animated driver and recovers from it instead of passing it on.
 * Detection walks the cause chain. A match needs both the exact message and a stack frame in the
 * driver's runAnimationStep; every other exception goes to a DefaultJSExceptionHandler. A match is
 * logged at most once per throttle window. Recovery is then posted to the UI thread, where driver
 * start times are rewritten through reflection and the Animated module is paused and resumed. The
 * throttle timestamp is the only mutable state shared across calls.
 */
package cn.dranora.saas.alphasaas;

import android.util.SparseArray;

import com.facebook.react.ReactInstanceEventListener;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.animated.NativeAnimatedModule;
import com.facebook.react.bridge.DefaultJSExceptionHandler;
import com.facebook.react.bridge.JSExceptionHandler;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.common.LifecycleState;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 拦截 Animated 中 {@code FrameBasedAnimationDriver.runAnimationStep} 抛出的
 * “Calculated frame index should never be lower than 0” IllegalStateException。
 *
 * 识别到该异常后：
 *   1. 在 UI 线程把活跃的 FrameBasedAnimationDriver 的 {@code mStartFrameTimeNanos}
 *      置为 -1，使下一帧重新锚定起始时间；
 *   2. 在前台时调用一次 onHostPause + onHostResume，重新订阅帧回调。
 * 每次拦截都记录到 {@link LocalLogUtils}（限频）。其他异常交给默认 handler。
 */
public final class AnimatedFrameCrashGuard {

  private static final String TAG = "AnimatedFrameCrashGuard";
  private static final String NEGATIVE_FRAME_MESSAGE = "Calculated frame index should never be lower than 0";
  private static final String DRIVER_CLASS = "com.facebook.react.animated.FrameBasedAnimationDriver";
  private static final String DRIVER_METHOD = "runAnimationStep";
  // 同类异常的日志最小间隔，避免持续动画期间大量重复写日志
  private static final long LOG_THROTTLE_MS = 5_000L;

  /**
   * Shared by all contexts. It receives every exception that is not the negative-frame case, so
   * other errors keep the default behavior.
   */
  private static final JSExceptionHandler DEFAULT_HANDLER =
    new DefaultJSExceptionHandler();

  /**
   * Wall-clock time of the last written log. Starting at 0 means the first interception always
   * logs. It is read and written without synchronization.
   */
  private static long sLastLoggedAt = 0L;

  private AnimatedFrameCrashGuard() {}

  /**
   * 在 {@link ReactInstanceManager} 上挂上 {@link ReactInstanceEventListener}，
   * 确保每个 {@link ReactContext} 初始化后都设置本类的异常 handler。
   */
  public static void install(ReactInstanceManager instanceManager) {
    // A null manager makes installation a silent no-op.
    if (instanceManager == null) {
      return;
    }
    instanceManager.addReactInstanceEventListener(new ReactInstanceEventListener() {
      @Override
      public void onReactContextInitialized(ReactContext reactContext) {
        // Each newly initialized context gets its own handler. That handler captures the context
        // instance, which recover later uses to find the Animated module.
        reactContext.setJSExceptionHandler(
          new JSExceptionHandler() {
            @Override
            public void handleException(Exception exception) {
              AnimatedFrameCrashGuard.handleException(reactContext, exception);
            }
          }
        );
      }
    });
  }

  private static void handleException(ReactContext reactContext, Exception exception) {
    if (!isNegativeFrameIndex(exception)) {
      // 非目标异常，按默认语义交给原生 handler
      DEFAULT_HANDLER.handleException(exception);
      return;
    }
    logThrottled(exception);
    // Logging happens on the calling thread. Recovery is posted to the UI thread because it
    // changes driver fields and pauses and resumes the module. Throttling limits only logging;
    // recovery runs for every match.
    UiThreadUtil.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        recover(reactContext);
      }
    });
  }

  private static boolean isNegativeFrameIndex(Throwable throwable) {
    // Checks the exception itself and then each nested cause, so a wrapped instance still matches.
    for (Throwable current = throwable; current != null; current = current.getCause()) {
      if (current instanceof IllegalStateException
        && NEGATIVE_FRAME_MESSAGE.equals(current.getMessage())
        && thrownByFrameBasedDriver(current)) {
        return true;
      }
    }
    return false;
  }

  private static boolean thrownByFrameBasedDriver(Throwable throwable) {
    // Any frame that matches both the class name and the method name counts, wherever it sits in
    // the trace.
    for (StackTraceElement frame : throwable.getStackTrace()) {
      if (DRIVER_CLASS.equals(frame.getClassName()) && DRIVER_METHOD.equals(frame.getMethodName())) {
        return true;
      }
    }
    return false;
  }

  private static void logThrottled(Exception exception) {
    long now = System.currentTimeMillis();
    // Example: a log at 10000 ms followed by a match at 12000 gives 2000 < 5000, so it is skipped.
    // A match at 15000 gives 5000, so it is logged and the mark moves to 15000.
    if (now - sLastLoggedAt < LOG_THROTTLE_MS) {
      return;
    }
    sLastLoggedAt = now;
    LocalLogUtils.saveLog(
      "Error",
      TAG,
      "negativeFrameIndex",
      "已拦截动画负帧崩溃: " + exception.getMessage()
    );
  }

  private static void recover(ReactContext reactContext) {
    NativeAnimatedModule animatedModule;
    try {
      // The module is looked up on each recovery. A null module or any failure in the lookup ends
      // recovery with nothing changed.
      animatedModule = reactContext.getNativeModule(NativeAnimatedModule.class);
      if (animatedModule == null) {
        return;
      }
    } catch (Throwable ignored) {
      // 兜底：拿不到 Animated 模块时不做后续操作，避免二次异常
      return;
    }
    // Start times are reset before the pause and resume, so drivers are already marked when the
    // module resumes.
    resetFrameBasedDrivers(animatedModule);
    reenqueueFrameCallback(reactContext, animatedModule);
  }

  /**
   * 将 mActiveAnimations 内 FrameBasedAnimationDriver 的 mStartFrameTimeNanos 重置为 -1，
   * 使下一帧重新锚定起始时间。在 UI 线程执行。
   */
  private static void resetFrameBasedDrivers(NativeAnimatedModule animatedModule) {
    try {
      SparseArray<?> activeAnimations = readActiveAnimations(animatedModule);
      if (activeAnimations == null) {
        return;
      }
      // Any reflective failure here, such as a missing class or field or refused access, drops
      // into the catch below and ends the reset.
      Class<?> driverClass = Class.forName(DRIVER_CLASS);
      Field startTimeField = driverClass.getDeclaredField("mStartFrameTimeNanos");
      startTimeField.setAccessible(true);
      // 优先只重置起始时间晚于当前时钟的 driver（它们会算出负的帧序号）
      long runningClockNanos = System.nanoTime();
      // The fallback pass uses Long.MIN_VALUE as the bound. It therefore resets every driver whose
      // start value is above that, including ones already at -1.
      if (!resetDriversStartedAfter(activeAnimations, driverClass, startTimeField, runningClockNanos)) {
        // 没有这样的 driver 时，全部重置兜底
        resetDriversStartedAfter(activeAnimations, driverClass, startTimeField, Long.MIN_VALUE);
      }
    } catch (Throwable t) {
      // 反射失败时不抛出，恢复动作本身不能再叠加崩溃
    }
  }

  private static SparseArray<?> readActiveAnimations(NativeAnimatedModule animatedModule)
    throws Exception {
    // mNodesManager 是 AtomicReference，其中节点管理器的 mActiveAnimations 是 SparseArray
    Field managerField = animatedModule.getClass().getDeclaredField("mNodesManager");
    managerField.setAccessible(true);
    Object managerRef = managerField.get(animatedModule);
    // Null means the module's fields are not shaped as expected, and the caller then skips the
    // reset. A missing field instead throws NoSuchFieldException to the caller.
    if (!(managerRef instanceof AtomicReference)) {
      return null;
    }
    Object manager = ((AtomicReference<?>) managerRef).get();
    if (manager == null) {
      return null;
    }
    Field activeField = manager.getClass().getDeclaredField("mActiveAnimations");
    activeField.setAccessible(true);
    Object activeRaw = activeField.get(manager);
    return activeRaw instanceof SparseArray ? (SparseArray<?>) activeRaw : null;
  }

  private static boolean resetDriversStartedAfter(
    SparseArray<?> activeAnimations,
    Class<?> driverClass,
    Field startTimeField,
    long minStartTimeExclusive
  ) throws IllegalAccessException {
    boolean reset = false;
    for (int i = 0; i < activeAnimations.size(); i++) {
      Object driver = activeAnimations.valueAt(i);
      if (driver == null || !driverClass.isInstance(driver)) {
        // 只处理 FrameBasedAnimationDriver
        continue;
      }
      // The comparison is strictly greater, so a driver whose start value equals the bound is left
      // alone. Returning whether anything changed lets the caller decide whether to run the
      // fallback pass.
      if (startTimeField.getLong(driver) > minStartTimeExclusive) {
        startTimeField.setLong(driver, -1L);
        reset = true;
      }
    }
    return reset;
  }

  /**
   * 主动 onHostPause + onHostResume 一次，让 NativeAnimatedModule 重新订阅帧回调。
   */
  private static void reenqueueFrameCallback(
    ReactContext reactContext,
    NativeAnimatedModule animatedModule
  ) {
    // Outside RESUMED the module is left untouched, so a paused or destroyed host is not resumed
    // by the guard.
    if (reactContext.getLifecycleState() != LifecycleState.RESUMED) {
      // 仅在前台状态下重新订阅
      return;
    }
    try {
      // Pause runs before resume, mirroring a real background-to-foreground cycle. Anything either
      // call throws is swallowed.
      animatedModule.onHostPause();
      animatedModule.onHostResume();
    } catch (Throwable ignored) {
      // 恢复动作本身不能再抛出
    }
  }
}
