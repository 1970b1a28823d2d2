/*
 * Reports failure with the numeric server code in the message.
 */
package com.torsazo.ticdevice.network

internal inline fun failServerCode(
    crossinline callback: (Boolean, String?) -> Unit,
    code: Int,
) = callback(false, "Server error: code=$code")
