/*
 * Holds one upload's outcome: success flag, file id, local path, URL, error text and size.
 */
package com.torsazo.ticdevice.model

data class FileUploadResult(
    val success: Boolean,
    val fileId: String,
    val localPath: String?,
    val ossUrl: String?,
    val errorMessage: String?,
    val fileSize: Int,
)
