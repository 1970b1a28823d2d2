/*
 * Immutable record of rsrp and state integers with a flag for whether the network is enabled.
 */
package com.torsazo.ticdevice.model

data class NetworkState(
    val rsrp: Int,
    val networkState: Int,
    val isNetworkEnable: Boolean
)
