package com.calvovex;

import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Records the calls made on a callback interface, in order, for tests to wait on. */
public final class Calls {
  public static final class Call {
    public final String name;
    public final Object[] args;
    boolean awaited;

    Call(String name, Object[] args) {
      this.name = name;
      this.args = args == null ? new Object[0] : args;
    }

    @Override
    public String toString() {
      return name + Arrays.toString(args);
    }
  }

  private final List<Call> calls = new ArrayList<>();

  public <T> T of(Class<T> type) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) {
        return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "Calls";
      }
      synchronized (this) {
        calls.add(new Call(method.getName(), args));
        notifyAll();
      }
      return null;
    }));
  }

  /** The first call of that name not yet awaited. */
  public synchronized Call await(String name, long timeoutMs) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMs;
    while (true) {
      for (Call call : calls) {
        if (!call.awaited && call.name.equals(name)) {
          call.awaited = true;
          return call;
        }
      }
      long left = end - System.currentTimeMillis();
      if (left <= 0) fail("no " + name + " in " + calls);
      wait(left);
    }
  }

  /** The names of the calls so far that are among the given ones, in order. */
  public synchronized List<String> names(String... among) {
    List<String> wanted = Arrays.asList(among);
    List<String> found = new ArrayList<>();
    for (Call call : calls) {
      if (wanted.contains(call.name)) found.add(call.name);
    }
    return found;
  }
}
