/*
 * Robolectric shadow, part of the stand-in for the host: Robolectric only records the services an
 * app starts or binds, so here they are created, started, bound, unbound and destroyed as Android
 * would, on the main looper.
 */
package jshost;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceHost extends ShadowContextImpl {
  private static final class Running {
    ServiceController<? extends Service> controller;
    IBinder binder;
    boolean started;
    int startId;
  }

  private static final Map<ComponentName, Running> RUNNING = new LinkedHashMap<>();
  private static final Map<ServiceConnection, ComponentName> BINDINGS = new LinkedHashMap<>();

  @Resetter
  public static synchronized void reset() {
    RUNNING.clear();
    BINDINGS.clear();
  }

  /** The running instance of a service class, or null. */
  public static synchronized <T extends Service> T running(Class<T> type) {
    for (Running r : RUNNING.values()) {
      if (type.isInstance(r.controller.get())) return type.cast(r.controller.get());
    }
    return null;
  }

  /** Destroys the services that called stopSelf, as Android does. */
  public static synchronized void reapStoppedServices() {
    for (ComponentName name : new ArrayList<>(RUNNING.keySet())) {
      Running r = RUNNING.get(name);
      if (r.started && shadowOf(r.controller.get()).isStoppedBySelf() && !BINDINGS.containsValue(name)) {
        destroy(name);
      }
    }
  }

  private static ComponentName resolve(Intent intent) {
    if (intent.getComponent() != null) return intent.getComponent();
    ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
    return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
  }

  @SuppressWarnings("unchecked")
  private static Running create(ComponentName name, Intent intent) {
    Running r = RUNNING.get(name);
    if (r == null) {
      try {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(name.getClassName());
        r = new Running();
        RUNNING.put(name, r);
        r.controller = Robolectric.buildService(type, intent).create();
      } catch (ClassNotFoundException e) {
        RUNNING.remove(name);
        return null;
      }
    }
    return r;
  }

  private static void destroy(ComponentName name) {
    Running r = RUNNING.remove(name);
    if (r != null) r.controller.destroy();
  }

  private static synchronized ComponentName start(Intent intent) {
    ComponentName name = resolve(intent);
    Running r = name == null ? null : create(name, intent);
    if (r == null) return null;
    r.started = true;
    r.controller.withIntent(intent).startCommand(0, ++r.startId);
    return name;
  }

  @Override
  @Implementation
  protected ComponentName startService(Intent service) {
    return start(service);
  }

  @Override
  @Implementation
  protected ComponentName startForegroundService(Intent service) {
    // Nothing checks that the started service then calls startForeground, unlike Android, which
    // fails the app if a service started this way does not do so in time.
    return start(service);
  }

  @Override
  @Implementation
  protected boolean stopService(Intent intent) {
    synchronized (ShadowServiceHost.class) {
      ComponentName name = resolve(intent);
      Running r = name == null ? null : RUNNING.get(name);
      if (r == null) return false;
      r.started = false;
      if (!BINDINGS.containsValue(name)) destroy(name);
      return true;
    }
  }

  @Override
  @Implementation
  protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
    return bind(intent, connection, flags, null);
  }

  @Override
  @Implementation
  protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
    return bind(intent, connection, flags, executor);
  }

  private static boolean bind(Intent intent, ServiceConnection connection, int flags, Executor executor) {
    final ComponentName name;
    final IBinder binder;
    synchronized (ShadowServiceHost.class) {
      name = resolve(intent);
      Running r = name == null ? null : RUNNING.get(name);
      if (r == null && name != null && (flags & Context.BIND_AUTO_CREATE) != 0) r = create(name, intent);
      if (r == null) return false;
      if (r.binder == null) r.binder = r.controller.get().onBind(intent);
      binder = r.binder;
      BINDINGS.put(connection, name);
    }
    Runnable connect = () -> connection.onServiceConnected(name, binder);
    if (executor != null) executor.execute(connect); else new Handler(Looper.getMainLooper()).post(connect);
    return true;
  }

  @Override
  @Implementation
  protected void unbindService(ServiceConnection connection) {
    synchronized (ShadowServiceHost.class) {
      // A connection that was never bound is silently ignored here, whereas Android throws
      // IllegalArgumentException for it.
      ComponentName name = BINDINGS.remove(connection);
      Running r = name == null ? null : RUNNING.get(name);
      if (r != null && !BINDINGS.containsValue(name)) {
        // onUnbind gets a new intent holding only the component, and its return value is ignored,
        // so a later bind always calls onBind again; Android passes the intent the service was
        // bound with and can call onRebind instead.
        r.controller.get().onUnbind(new Intent().setComponent(name));
        r.binder = null;
        if (!r.started) destroy(name);
      }
    }
  }
}
