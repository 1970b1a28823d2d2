/*
 * Reduces a WebRTC RTCStatsReport to packet-loss rates per media kind, plus summed video bitrate
 * and frame rate, stored in a SignalInfo tagged with the stream type. fromReport walks the report
 * once, adding rtp entries into running totals and skipping every other stats type. rate() then
 * turns the totals into fractions. Objects built by fromReport have end set to false.
 */
package com.calvovex.rtc.signal;

import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

/**
 * 一次流统计的信号信息（丢包率、码率、帧率），由 RTCStatsReport 算出。end 表示流已结束、
 * 不再有统计。
 */
public class EventSignalInfo {
    private final EventSignalInfoType type;
    public final boolean end;
    private final SignalInfo signalInfo;

    public EventSignalInfo(EventSignalInfoType type, boolean end, SignalInfo signalInfo) {
        this.type = type;
        this.end = end;
        this.signalInfo = signalInfo;
    }

    public EventSignalInfoType getType() {
        return type;
    }

    public SignalInfo getSignalInfo() {
        return signalInfo;
    }

    /**
     * Sums the rtp entries of the report by kind: inbound entries count packetsReceived and
     * packetsLost, outbound ones packetsSent and the remote side's packetsLost.
     */
    public static EventSignalInfo fromReport(EventSignalInfoType type, RTCStatsReport report) {
        VideoInfo video = new VideoInfo();
        AudioInfo audio = new AudioInfo();
        long videoPackets = 0, videoLost = 0, audioPackets = 0, audioLost = 0;
        for (RTCStats stats : report.getStatsMap().values()) {
            String statsType = stats.getType();
            if (!"inbound-rtp".equals(statsType) && !"outbound-rtp".equals(statsType)
                    && !"remote-inbound-rtp".equals(statsType)) {
                continue;
            }
            Map<String, Object> members = stats.getMembers();
            // An inbound entry carries packetsReceived and an outbound one packetsSent, so their
            // sum counts each entry's packets once; a missing or non-numeric member counts as 0
            // through number().
            long packets = number(members.get("packetsReceived")) + number(members.get("packetsSent"));
            long lost = number(members.get("packetsLost"));
            if ("video".equals(members.get("kind"))) {
                videoPackets += packets;
                videoLost += lost;
                // Values are summed over all video entries, so two video streams at 15 fps report
                // 30; a fractional framesPerSecond such as 29.97 is truncated to 29 by longValue.
                video.bitrate += (int) number(members.get("bitrate"));
                video.frameRate += (int) number(members.get("framesPerSecond"));
            } else if ("audio".equals(members.get("kind"))) {
                audioPackets += packets;
                audioLost += lost;
            }
        }
        video.lostPacketRate = rate(videoLost, videoPackets);
        audio.lostPackstsRate = rate(audioLost, audioPackets);
        return new EventSignalInfo(type, false, new SignalInfo(video, audio));
    }

    private static long number(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    private static float rate(long lost, long packets) {
        // Loss is taken over lost plus counted packets: 5 lost and 95 received give 5 / 100 =
        // 0.05, and with both at 0 the rate is 0 instead of a division by zero.
        return lost + packets == 0 ? 0f : (float) lost / (lost + packets);
    }

    public static class SignalInfo {
        public final VideoInfo videoInfo;
        public final AudioInfo audioInfo;

        public SignalInfo(VideoInfo videoInfo, AudioInfo audioInfo) {
            this.videoInfo = videoInfo;
            this.audioInfo = audioInfo;
        }
    }

    public static class VideoInfo {
        public float lostPacketRate;
        /**
         * kbps
         */
        public int bitrate;
        public int frameRate;
    }

    public static class AudioInfo {
        public float lostPackstsRate;
    }
}
