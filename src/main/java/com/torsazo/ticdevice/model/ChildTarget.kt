package com.torsazo.ticdevice.model

/**
 * 子设备目标：左耳、右耳或充电盒。
 */
enum class ChildTarget {
    /** 左耳。 */
    LEFT_EARPHONE,

    /** 右耳。*/
    RIGHT_EARPHONE,

    /** 充电盒。*/
    CASE,
}
