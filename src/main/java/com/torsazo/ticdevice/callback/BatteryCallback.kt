package com.torsazo.ticdevice.callback

import com.torsazo.ticdevice.model.TicDeviceError

/**
 * 电量查询回调。
 */
interface BatteryCallback {
    /**
     * 电量查询成功。
     *
     * @param leftLevel 左耳电量百分比
     * @param rightLevel 右耳电量百分比
     * @param caseLevel 充电盒电量百分比
     */
    fun onBattery(leftLevel: Int, rightLevel: Int, caseLevel: Int)

    /**
     * 电量查询失败。
     *
     * @param error 错误信息
     */
    fun onError(error: TicDeviceError)
}
