/*
 * Target for IGSStreamApi remote-stream calls: the live stream or the wall stream.
 */
package com.gensee.cloudsdk.stream;

/**
 * 订阅的远端流：直播流、视频墙（混流）
 */
public enum YBStreamType {
    YB_STREAM_TYPE_LIVE,
    YB_STREAM_TYPE_WALL
}
