package com.torsazo.ticdevice.model

/**
 * 文件类型。
 */
enum class FileType {
    /** 音频文件。*/
    AUDIO,

    /** 其他文件。*/
    OTHER,
}
