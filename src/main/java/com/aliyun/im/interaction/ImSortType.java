package com.aliyun.im.interaction;

public enum ImSortType {
    ASC, DESC
}
