package com.aliyun.im.interaction.stream;

/**
 * What a stream message carries, with the value the engine takes.
 */
public enum ImStreamDataType {
    TEXT(0), BINARY(1);

    private final int value;

    ImStreamDataType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
