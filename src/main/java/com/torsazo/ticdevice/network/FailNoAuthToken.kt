/*
 * Reports a missing token as failure with a fixed message.
 */
package com.torsazo.ticdevice.network

internal inline fun failNoAuthToken(crossinline callback: (Boolean, String?) -> Unit) =
    callback(false, "No auth token")
