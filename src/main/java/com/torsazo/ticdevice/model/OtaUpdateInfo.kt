/*
 * Describes one component update: versions, download location and an optional changelog.
 */
package com.torsazo.ticdevice.model

data class OtaUpdateInfo(
    val currentVersion: String,
    val newVersion: String,
    val downloadUrl: String,
    val changelog: List<String> = emptyList()
)
