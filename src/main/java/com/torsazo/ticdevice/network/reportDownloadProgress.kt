/*
 * Forwards a download progress value unchanged to the progress callback.
 */
package com.torsazo.ticdevice.network

internal fun reportDownloadProgress(onProgress: (Int) -> Unit, progress: Int) = onProgress(progress)
