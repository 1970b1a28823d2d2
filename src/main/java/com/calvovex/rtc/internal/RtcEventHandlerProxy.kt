/*
 * Lets a dynamic proxy stand in for IRtcEventHandler: each call is forwarded to the wrapped
 * handler by reflection, and with no handler set the call returns null and does nothing.
 */
package com.calvovex.rtc.internal

import com.calvovex.rtc.callback.IRtcEventHandler
import com.calvovex.rtm.base.LogUtil
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * 转发到外部的 IRtcEventHandler；外部回调抛出的异常只记录日志，不影响 SDK 线程
 */
class RtcEventHandlerProxy(private val eventHandler: IRtcEventHandler?) : InvocationHandler {
    private val TAG = "RtcEventHandlerProxy"

    override fun invoke(proxy: Any?, method: Method, args: Array<out Any?>?): Any? {
        if (eventHandler == null) {
            return null
        }
        return try {
            // Reflection passes a null args array for methods without parameters, so an empty
            // array is spread instead.
            method.invoke(eventHandler, *(args ?: arrayOf()))
        } catch (e: InvocationTargetException) {
            LogUtil.e(TAG, "${method.name} failed", e.targetException)
            null
        }
    }
}
