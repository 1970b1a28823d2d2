/*
 * Tags which stream a set of signal statistics was measured on.
 */
package com.calvovex.rtc.signal;

/**
 * 信号统计所属的流：本地摄像头、本地屏幕共享、远端流
 */
public enum EventSignalInfoType {
    LOCAL_CAMERA,
    LOCAL_SCREEN,
    REMOTE
}
