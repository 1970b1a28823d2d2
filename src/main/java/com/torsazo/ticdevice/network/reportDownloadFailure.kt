/*
 * Reports a download failure using the exception message or a default.
 */
package com.torsazo.ticdevice.network

internal fun reportDownloadFailure(onError: (String) -> Unit, e: Exception) =
    onError(e.message ?: "Download failed")
