/*
 * Immutable record of an integer rsrp reading and four nullable identifier strings.
 */
package com.torsazo.ticdevice.model

data class NetworkInfo(
    val rsrp: Int,
    val iccid: String?,
    val imei: String?,
    val imsi: String?,
    val moduleModel: String?
)
