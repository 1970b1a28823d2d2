/*
 * Immutable record of an upload id, file URL, numbered (Int, String) part pairs and a byte offset.
 */
package com.torsazo.ticdevice.model

data class FileUploadResumeState(
    val uploadId: String,
    val fileUrl: String,
    val uploadedParts: List<Pair<Int, String>>,
    val bytesOffset: Int
)
