package com.torsazo.ticdevice.model

/**
 * OSS configuration with temporary COS credentials.
 */
data class OssConfig(
    val expiredTime: Int,
    val expiration: String,
    val startTime: Int,
    val bucket: String,
    val cosRegion: String,
    val tmpSecretId: String,
    val tmpSecretKey: String,
    val sessionToken: String
) {
    /** Returns the base URL for uploading (COS). */
    fun getUploadBaseURL(): String {
        return "https://$bucket.cos.$cosRegion.myqcloud.com"
    }

    /** Returns the CDN base URL. */
    fun getCdnBaseURL(): String {
        // Constant, so CDN URLs ignore this config's bucket and region.
        return "https://cdn.vendor.example"
    }
}
