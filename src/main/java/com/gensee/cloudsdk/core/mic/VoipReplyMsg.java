/*
 * Carries a mic-request reply's status and token; openMic uses the token in place of the stored
 * one whenever it is non-null.
 */
package com.gensee.cloudsdk.core.mic;

/**
 * 连麦申请的回复（cmd=7125, event voIPReply）：status 0 拒绝，2 同意
 */
public class VoipReplyMsg {
    private int status;
    private String token;

    public int getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }
}
