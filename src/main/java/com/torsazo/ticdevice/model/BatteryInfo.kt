package com.torsazo.ticdevice.model

/**
 * 电量信息。
 *
 * @param leftLevel 左耳电量百分比
 * @param rightLevel 右耳电量百分比
 * @param caseLevel 充电盒电量百分比
 */
data class BatteryInfo(
    val leftLevel: Int,
    val rightLevel: Int,
    val caseLevel: Int,
) {
    /**
     * 主电量（取左右耳中较高的值）。
     */
    val mainLevel: Int
        get() = maxOf(leftLevel, rightLevel)
}
