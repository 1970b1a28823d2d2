/*
 * Stand-in for the Aliyun player SDK's InfoCode (a closed native player): the info kinds its
 * callers test.
 */
package com.aliyun.player.bean;

public enum InfoCode {
    CurrentPosition,
    BufferedPosition,
    DemuxerTraceID,
    DirectComponentMSG,
    AudioCodecNotSupport,
    AudioDecoderDeviceError,
    NetworkRetry,
    NetworkRetrySuccess
}
