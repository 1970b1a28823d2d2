/*
 * Reports an HTTP failure as text such as "HTTP 404" for code 404.
 */
package com.torsazo.ticdevice.network

internal fun reportHttpError(onError: (String) -> Unit, code: Int) = onError("HTTP $code")
