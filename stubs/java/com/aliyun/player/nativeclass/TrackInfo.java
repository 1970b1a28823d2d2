/*
 * Stand-in for the Aliyun player SDK's TrackInfo (a closed native player): one stream of the
 * source, as read from its program table.
 */
package com.aliyun.player.nativeclass;

public class TrackInfo {
    public enum Type { TYPE_VIDEO, TYPE_AUDIO, TYPE_SUBTITLE }

    private final Type type;

    public TrackInfo(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
