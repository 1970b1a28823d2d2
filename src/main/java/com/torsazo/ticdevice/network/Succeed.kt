/*
 * Reports success to the callback, passing true and no message.
 */
package com.torsazo.ticdevice.network

internal inline fun succeed(crossinline callback: (Boolean, String?) -> Unit) =
    callback(true, null)
