/*
 * Holds the app id and chat-room id used when joining a chat room; both start as empty strings,
 * not null.
 */
package com.calvovex.rtm.bean;

/**
 * 聊天室配置
 */
public class ChatRoomConfig {
    private String appID = "";
    private String chatRoomID = "";

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getChatRoomID() {
        return chatRoomID;
    }

    public void setChatRoomID(String chatRoomID) {
        this.chatRoomID = chatRoomID;
    }
}
