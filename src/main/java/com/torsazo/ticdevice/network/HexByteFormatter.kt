package com.torsazo.ticdevice.network

/** 将字节格式化为两位小写十六进制字符串 */
private val hexByte: (Byte) -> String = { "%02x".format(it) }
