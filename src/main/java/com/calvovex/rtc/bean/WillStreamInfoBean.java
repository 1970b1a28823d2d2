/*
 * Public-field tree for a remote stream's source: the top-level type, the publishing user,
 * per-track status strings and the share origin. There are no accessors and every field starts
 * null, so readers must null-check each level.
 */
package com.calvovex.rtc.bean;

/**
 * 远端流的来源信息（streamSourceInfo 的 JSON）
 */
public class WillStreamInfoBean {
    public static class User {
        public String cid;
        public String uid;
        public String name;
    }

    public static class Info {
        public String type;
        public User user;
    }

    public static class Track {
        public String status;
    }

    public static class Media {
        public Track audio;
        public Track video;
    }

    public static class ShareInfo {
        public User user;
        public String platform;
    }

    public String type;
    public Info info;
    public Media media;
    public ShareInfo shareInfo;
}
