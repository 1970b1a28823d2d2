/*
 * Bundles a remote conference stream with its StreamType and a StreamInfo that holds the sender's
 * User and separate video and audio StreamStatus values. All fields are plain mutable properties
 * with no checks, so any of them, including stream, stays null until it is set. attach is the only
 * behavior: it passes the renderer on to the stream's own attach.
 */
package com.calvovex.rtc.bean;

import com.calvovex.owt.conference.RemoteStream;

import org.webrtc.SurfaceViewRenderer;

/**
 * 远端流及其类型与用户信息
 */
public class RemoteStreamWrapper {
    /**
     * Identity of the stream's sender; all four strings start null and are set one by one.
     */
    public static class User {
        private String cid;
        private String uid;
        private String name;
        private String platform;

        public String getCid() {
            return cid;
        }

        public void setCid(String cid) {
            this.cid = cid;
        }

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPlatform() {
            return platform;
        }

        public void setPlatform(String platform) {
            this.platform = platform;
        }
    }

    /**
     * videoStatus and audioStatus are kept apart, so one track's state can change without touching
     * the other.
     */
    public static class StreamInfo {
        private User user;
        private StreamStatus videoStatus;
        private StreamStatus audioStatus;

        public User getUser() {
            return user;
        }

        public void setUser(User user) {
            this.user = user;
        }

        public StreamStatus getVideoStatus() {
            return videoStatus;
        }

        public void setVideoStatus(StreamStatus videoStatus) {
            this.videoStatus = videoStatus;
        }

        public StreamStatus getAudioStatus() {
            return audioStatus;
        }

        public void setAudioStatus(StreamStatus audioStatus) {
            this.audioStatus = audioStatus;
        }
    }

    private RemoteStream stream;
    private StreamType streamType;
    private StreamInfo streamInfo;

    public RemoteStream getStream() {
        return stream;
    }

    public void setStream(RemoteStream stream) {
        this.stream = stream;
    }

    public StreamType getStreamType() {
        return streamType;
    }

    public void setStreamType(StreamType streamType) {
        this.streamType = streamType;
    }

    public StreamInfo getStreamInfo() {
        return streamInfo;
    }

    public void setStreamInfo(StreamInfo streamInfo) {
        this.streamInfo = streamInfo;
    }

    /**
     * 在 renderer 上显示这路流
     */
    public void attach(SurfaceViewRenderer renderer) {
        // Calling attach before setStream does nothing, and the renderer is not kept, so attach
        // has to be called again once a stream is set.
        if (stream != null) {
            stream.attach(renderer);
        }
    }
}
