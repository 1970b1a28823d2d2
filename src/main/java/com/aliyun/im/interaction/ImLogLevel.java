/*
 * Log levels whose declared order gives ordinals NONE=0 through ERROR=4.
 */
package com.aliyun.im.interaction;

public enum ImLogLevel {
    NONE, DEBUG, INFO, WARN, ERROR
}
