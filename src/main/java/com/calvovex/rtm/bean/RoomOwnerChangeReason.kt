package com.calvovex.rtm.bean

// 主持人变更原因
enum class RoomOwnerChangeReason {
    /** 被指定为主持人 */
    ASSIGNED,
    /** 创建者收回主持人 */
    REGAINED
}
