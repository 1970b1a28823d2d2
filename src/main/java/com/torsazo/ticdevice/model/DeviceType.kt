/*
 * Identifies the device type from a Bluetooth advertised name; PODS is the only type, and
 * unmatched names yield null.
 */
package com.torsazo.ticdevice.model

/**
 * 设备类型。
 */
enum class DeviceType {
    /** TWS 真无线耳机。*/
    PODS;

    companion object {
        /**
         * 根据广播名称判断设备类型。
         *
         * @param name 蓝牙广播名称
         * @return 识别出的设备类型；未知名称返回 null
         */
        fun fromDeviceName(name: String): DeviceType? {
            return when {
                // Case is ignored and any one test is enough, so "tws-x" and "pods1" both give
                // PODS.
                name.startsWith("TicPods", ignoreCase = true) ||
                    name.startsWith("Pods", ignoreCase = true) ||
                    name.contains("TWS", ignoreCase = true) -> PODS
                else -> null
            }
        }
    }
}
