/*
 * Reports failure using the exception message, or a fallback when null.
 */
package com.torsazo.ticdevice.network

internal inline fun failWithException(crossinline callback: (Boolean, String?) -> Unit, e: Exception) =
    callback(false, e.message ?: "Unknown error")
