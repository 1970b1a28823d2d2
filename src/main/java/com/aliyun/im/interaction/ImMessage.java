package com.aliyun.im.interaction;

/**
 * A message as the engine delivers it.
 */
public class ImMessage {
    public String groupId;
    public String messageId;
    public int type;
    public String data;
    public long seqnum;
    public long timestamp;
    public ImMessageLevel level;
    public int repeatCount;
    public long totalMsgs;
    public ImUser sender;
}
