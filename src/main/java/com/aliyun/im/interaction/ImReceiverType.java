package com.aliyun.im.interaction;

/**
 * Who a stream message goes to, with the value the engine takes.
 */
public enum ImReceiverType {
    USER(0), GROUP(1);

    private final int value;

    ImReceiverType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
