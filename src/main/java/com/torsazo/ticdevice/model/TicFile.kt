/*
 * Holds metadata for one audio file on the device and builds display text from its raw fields:
 * size with units, mm:ss duration, uppercase extension, and mode and transfer-status labels.
 */
package com.torsazo.ticdevice.model

/**
 * Tic 设备文件信息
 *
 * 表示设备上的音频文件元数据
 */
data class TicFile(
    val fileId: String,             // 文件ID
    val fileName: String,           // 文件名
    val fileSize: Long,             // 文件大小（字节）
    val duration: Int,              // 音频时长（秒）
    val createTime: Long,           // 创建时间（时间戳）
    val index: Int = 0,             // 文件索引
    val mode: Int = 0,              // 录音模式: 0=会议, 其他=通话
    val transferStatus: Int = 0,    // 传输状态: 0=待传输, 1=传输中, 2=已完成, 3=失败
    var isDownloaded: Boolean = false,  // 是否已下载到手机（本地标记）
    var localPath: String? = null       // 本地文件路径（如已下载）
) {
    /**
     * 获取格式化的文件大小
     */
    fun getFormattedSize(): String {
        return when {
            fileSize < 1024 -> "${fileSize}B"
            // Integer division drops the remainder, so 1536 bytes gives 1KB; from 1048576 bytes
            // up, the size is shown in MB with two decimals.
            fileSize < 1024 * 1024 -> "${fileSize / 1024}KB"
            else -> String.format("%.2fMB", fileSize / (1024.0 * 1024.0))
        }
    }

    /**
     * 获取格式化的时长
     */
    fun getFormattedDuration(): String {
        // For example, 125 seconds gives 02:05; minutes are not split into hours, so 3725 seconds
        // gives 62:05.
        val minutes = duration / 60
        val seconds = duration % 60
        return String.format("%02d:%02d", minutes, seconds)
    }

    /**
     * 获取文件扩展名（不含点号，大写）
     */
    fun getFileExtension(): String {
        // A file name without a dot gives an empty string.
        return fileName.substringAfterLast('.', "").uppercase()
    }

    /**
     * 获取录音模式名称
     */
    fun getModeName(): String {
        return if (mode == 0) "会议" else "通话"
    }

    /**
     * 获取传输状态名称
     */
    fun getTransferStatusName(): String {
        // Any value outside 0 to 3 gets the unknown label.
        return when (transferStatus) {
            0 -> "4G:待传输"
            1 -> "4G:传输中"
            2 -> "4G:已完成"
            3 -> "4G:失败"
            else -> "4G:未知"
        }
    }
}
