package com.alivc.component.player.bgm;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls into the player SDK by class and method name, so nothing of it is linked at build time.
 * A class or method that can't be found, or a call that throws, is logged and gives null.
 */
final class PlayerReflection {
    private static final String TAG = "BGMPlayerDynamic";

    private PlayerReflection() {
    }

    static boolean classExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    static Object newInstance(String className) {
        try {
            return Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "new " + className + " failed", e);
            return null;
        }
    }

    /** A null target calls a static method. */
    static Object invoke(Object target, String className, String methodName) {
        return invoke(target, className, methodName, new Class[0], new Object[0]);
    }

    static Object invoke(Object target, String className, String methodName,
                         Class<?> paramType, Object arg) {
        return invoke(target, className, methodName, new Class[]{paramType}, new Object[]{arg});
    }

    static Object invoke(Object target, String className, String methodName,
                         Class<?>[] paramTypes, Object[] args) {
        try {
            Method method = Class.forName(className).getMethod(methodName, paramTypes);
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Log.e(TAG, className + "." + methodName + " failed", e.getCause());
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            Log.e(TAG, "can't call " + className + "." + methodName, e);
        }
        return null;
    }
}
