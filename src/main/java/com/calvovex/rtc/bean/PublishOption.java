/*
 * Holds four boolean flags with plain getters and setters, each true until a setter changes it, so
 * a new instance asks to publish and merge both video and audio.
 */
package com.calvovex.rtc.bean;

/**
 * 发布音视频的配置：publish 决定是否采集，merge 决定发布后是否打开
 */
public class PublishOption {
    private boolean publishVideo = true;
    private boolean publishAudio = true;
    /**
     * Nothing here ties mergeVideo to publishVideo: either can be set alone, for example
     * mergeVideo true while publishVideo is false.
     */
    private boolean mergeVideo = true;
    private boolean mergeAudio = true;

    public boolean getPublishVideo() {
        return publishVideo;
    }

    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
    }

    public boolean getPublishAudio() {
        return publishAudio;
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public boolean getMergeVideo() {
        return mergeVideo;
    }

    public void setMergeVideo(boolean mergeVideo) {
        this.mergeVideo = mergeVideo;
    }

    public boolean getMergeAudio() {
        return mergeAudio;
    }

    public void setMergeAudio(boolean mergeAudio) {
        this.mergeAudio = mergeAudio;
    }
}
