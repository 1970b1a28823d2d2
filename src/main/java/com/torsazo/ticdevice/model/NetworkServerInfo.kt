/*
 * Immutable record of region, type and interval integers plus an optional URL string.
 */
package com.torsazo.ticdevice.model

data class NetworkServerInfo(
    val serverRegion: Int,
    val serverType: Int,
    val url: String?,
    val uploadInterval: Int
)
