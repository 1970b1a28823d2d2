package com.calvovex.rtc.bean

/**
 * 混流音频的 CSRC 数据
 */
class AudioData
