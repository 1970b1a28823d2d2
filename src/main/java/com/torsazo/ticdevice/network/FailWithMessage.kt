/*
 * Reports failure to the callback with a caller-supplied message.
 */
package com.torsazo.ticdevice.network

internal inline fun failWithMessage(crossinline callback: (Boolean, String?) -> Unit, msg: String) =
    callback(false, msg)
