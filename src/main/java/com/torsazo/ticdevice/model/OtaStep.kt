package com.torsazo.ticdevice.model

/**
 * 升级步骤常量
 */
enum class OtaStep {
    /** Pods（耳机）升级 */
    PODS,
    /** 4G 模组升级 */
    MODULE_4G,
    /** Case（充电仓）升级 */
    CASE
}
