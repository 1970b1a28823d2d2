package com.aliyun.im.interaction;

/**
 * A message to send to a group.
 */
public class ImSendMessageToGroupReq {
    public String groupId;
    public String data;
    public int type;
    public int repeatCount;
    public boolean skipAudit;
    public boolean skipMuteCheck;
    public ImMessageLevel level;
    public ImSendMessageOption messageOption;
}
