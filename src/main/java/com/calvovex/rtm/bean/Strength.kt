package com.calvovex.rtm.bean

/**
 * 信号强度
 */
class Strength
