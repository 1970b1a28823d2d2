package com.calvovex.rtc.util

/**
 * 32 位二进制字符串，高位补 0
 */
fun to32bitString(value: Int): String = Integer.toBinaryString(value).padStart(32, '0')

/**
 * 二进制字符串转十进制字符串
 */
fun toDecimal(binary: String): String = binary.toLong(2).toString()
