/*
 * Hands the downloaded file's absolute path to the completion callback.
 */
package com.torsazo.ticdevice.network

import java.io.File

internal fun reportDownloadComplete(onComplete: (String) -> Unit, destFile: File) =
    onComplete(destFile.absolutePath)
