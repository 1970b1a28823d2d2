/*
 * Eagerly created, process-wide holder for the latest mixed remote stream and share stream. Both
 * references are volatile, so a set on one thread is seen by later gets on other threads. Each
 * starts null, and setting null clears it.
 */
package com.calvovex.rtc.data;

import com.calvovex.owt.conference.RemoteStream;

/**
 * 房间中最新的混流与共享流
 */
public class StreamDataProvider {
    private static final StreamDataProvider streamData = new StreamDataProvider();

    private volatile RemoteStream remoteStream;
    private volatile RemoteStream shareStream;

    public static StreamDataProvider getStreamData() {
        return streamData;
    }

    public RemoteStream getRemoteStream() {
        return remoteStream;
    }

    public void setRemoteStream(RemoteStream remoteStream) {
        this.remoteStream = remoteStream;
    }

    public RemoteStream getShareStream() {
        return shareStream;
    }

    public void setShareStream(RemoteStream shareStream) {
        this.shareStream = shareStream;
    }
}
