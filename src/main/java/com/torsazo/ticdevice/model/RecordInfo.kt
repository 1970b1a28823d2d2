/*
 * Describes a recording's state and file, and derives display labels for its mode and source
 * device plus an id taken from the file name.
 */
package com.torsazo.ticdevice.model

data class RecordInfo(
    val state: RecordState,
    val status: Int = 0,
    val mode: Int = 0,            // 0: 会议, 其他: 通话
    val fileSn: Int? = null,
    val fileName: String? = null,
    val startTimestamp: Long? = null,
    val recordingElapsedMs: Long? = null,
    val isChild: Boolean = false
) {
    /**
     * Any mode other than 0, including negatives, gets the call label.
     */
    val modeName: String
        get() = when (mode) {
            0 -> "会议"
            else -> "通话"
        }

    /** 从文件名提取 uuid（去掉第一个 '.' 及之后的部分） */
    val uuid: String?
        get() = fileName?.substringBefore('.')

    /** 当前录音来自哪一台设备：主设备或子设备 */
    val deviceTypeName: String
        get() = when (isChild) {
            true -> "子设备"
            else -> "主设备"
        }
}
