package com.torsazo.ticdevice.model

import java.io.ByteArrayOutputStream

/**
 * OSS streaming multipart upload state.
 */
class OssStreamUploadState(
    val ossConfig: OssConfig,
    val uploadId: String,
    val fileUrl: String,
    val fileSN: Int
) {
    companion object {
        /** COS part size: 1MB (1024 * 1024 bytes). */
        const val CHUNK_SIZE = 1024 * 1024
    }

    /** Chunk accumulation buffer. */
    val chunkBuffer = ByteArrayOutputStream()

    /** Parts uploaded so far, keyed by part number. */
    val uploadedParts = mutableListOf<Pair<Int, String>>()

    /**
     * Part numbers start at 1.
     */
    var nextPartNumber = 1
    /**
     * Int total overflows past Int.MAX_VALUE bytes.
     */
    var totalBytesReceived: Int = 0

    /**
     * Volatile gives visibility across threads, not an atomic check-then-set.
     */
    @Volatile
    var isUploadingChunk = false

    @Volatile
    var pendingFlush = false

    val cdnUrl: String get() = "${ossConfig.getCdnBaseURL()}/${fileUrl}"
}
