/*
 * Message priority; the ordinals run LOW=0, NORMAL=1 and HIGH=2.
 */
package com.aliyun.im.interaction;

public enum ImMessageLevel {
    LOW, NORMAL, HIGH
}
