/*
 * Routes audio-extrapolation notifications from the SDK to a single listener through one
 * process-wide instance. A notification goes through FlvLatencyCompensator only when the role is
 * 5, audio talk is closed and the live delay is 1. Otherwise it goes straight to the bridge. Both
 * paths end in a throttle on the main thread that passes at most one notification every
 * RN_BRIDGE_INTERVAL_MS and keeps only the newest one waiting.
 */
package cn.dranora.saas.alphasaas.gscloud;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.gensee.cloudsdk.entity.RtcAudioExtrapolationNotify;

/**
 * 音频兜底过渡：按角色 / 直播延时决定是否缓冲，再统一经 {@link DeliverListener} 投递到 RN 层。
 */
public final class RtcAudioExtrapolationCoordinator {

    /**
     * Called on the main thread from flushBridge.
     */
    public interface DeliverListener {
        void onDeliver(RtcAudioExtrapolationNotify notify);
    }

    private static final long RN_BRIDGE_INTERVAL_MS = 2000L;
    private static final RtcAudioExtrapolationCoordinator INSTANCE = new RtcAudioExtrapolationCoordinator();

    public static RtcAudioExtrapolationCoordinator getInstance() {
        return INSTANCE;
    }

    private final Handler bridgeHandler = new Handler(Looper.getMainLooper());
    private final FlvLatencyCompensator flvCompensator;
    /**
     * Volatile because it may be set from any thread and is read at flush time.
     */
    private volatile DeliverListener deliverListener;

    /**
     * reset() restores this value, and only role 5 enables compensation.
     */
    private int selfRole = 100;

    /**
     * Compensation needs this to be 1, and any change of value clears the compensator's buffers.
     */
    private int liveTimeDelay = 0;

    private boolean isAudioTalkOpen = false;

    private boolean shouldCompensate() {
        return selfRole == 5 && !isAudioTalkOpen && liveTimeDelay == 1;
    }

    // Throttling 相关字段：保持 JS 调用频率不超过 RN_BRIDGE_INTERVAL_MS
    private long lastBridgeDeliverMs = 0;
    /**
     * Holds only the latest waiting notification, so newer arrivals overwrite older ones that have
     * not been delivered yet.
     */
    private RtcAudioExtrapolationNotify pendingBridgeNotify = null;
    private Runnable bridgeFlushRunnable = null;

    private RtcAudioExtrapolationCoordinator() {
        // The compensator's output goes back through the same throttle, so both paths share one
        // rate limit.
        flvCompensator = new FlvLatencyCompensator(this::deliverFromCompensator);
    }

    public void setDeliverListener(DeliverListener listener) {
        deliverListener = listener;
    }

    public void setSelfRole(int role) {
        selfRole = role;
    }

    public void setLiveTimeDelay(int delay) {
        int prev = liveTimeDelay;
        liveTimeDelay = delay;

        // Setting the same value again leaves the buffered data in place.
        if (prev != delay) {
            resetBuffers();
        }
    }

    public void setAudioTalkOpen(boolean audioTalkOpen) {
        isAudioTalkOpen = audioTalkOpen;
    }

    public void onSdkNotify(RtcAudioExtrapolationNotify notify) {
        if (notify == null) {
            return;
        }
        if (shouldCompensate()) {
            flvCompensator.onAudioExtrapolationNotify(notify);
        } else {
            deliverToBridgeThrottled(notify);
        }
    }

    public void resetBuffers() {
        flvCompensator.destroy();
    }

    public void reset() {
        resetBuffers();
        resetBridgeThrottle();
        selfRole = 100;
        liveTimeDelay = 0;
        isAudioTalkOpen = false;
    }

    // ==================== Throttled bridge 投递 ====================

    private void resetBridgeThrottle() {
        pendingBridgeNotify = null;
        lastBridgeDeliverMs = 0;
        if (bridgeFlushRunnable != null) {
            bridgeHandler.removeCallbacks(bridgeFlushRunnable);
            bridgeFlushRunnable = null;
        }
    }

    private void deliverToBridgeThrottled(RtcAudioExtrapolationNotify notify) {
        if (notify == null) {
            return;
        }
        // Calls from other threads are reposted to the main looper, so all throttle state is only
        // read and written on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            bridgeHandler.post(() -> deliverToBridgeThrottled(notify));
            return;
        }
        pendingBridgeNotify = notify;
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - lastBridgeDeliverMs;

        // A lastBridgeDeliverMs of 0 means nothing has been delivered yet, so the first
        // notification goes out at once. Example: the last delivery was at 10000 and a
        // notification arrives at 10500, so elapsed is 500. A flush is then scheduled 1500 ms
        // later, and the newest notification is delivered at 12000.
        if (lastBridgeDeliverMs <= 0 || elapsed >= RN_BRIDGE_INTERVAL_MS) {
            flushBridge(now);
            return;
        }

        // Only one flush is scheduled at a time, and later arrivals just replace
        // pendingBridgeNotify.
        if (bridgeFlushRunnable != null) {
            return;
        }

        long delayMs = RN_BRIDGE_INTERVAL_MS - elapsed;
        bridgeFlushRunnable = () -> {
            bridgeFlushRunnable = null;
            flushBridge(SystemClock.elapsedRealtime());
        };
        bridgeHandler.postDelayed(bridgeFlushRunnable, delayMs);
    }

    private void flushBridge(long now) {
        // Any scheduled flush is cancelled, because the pending notification is being delivered
        // now.
        if (bridgeFlushRunnable != null) {
            bridgeHandler.removeCallbacks(bridgeFlushRunnable);
            bridgeFlushRunnable = null;
        }

        RtcAudioExtrapolationNotify notify = pendingBridgeNotify;
        pendingBridgeNotify = null;
        // The timestamp advances even if no listener is set, in which case the notification is
        // dropped.
        lastBridgeDeliverMs = now;

        DeliverListener target = deliverListener;
        if (target != null && notify != null) {
            target.onDeliver(notify);
        }
    }

    /** 补偿器输出：收敛到 bridge 节流 */
    private void deliverFromCompensator(RtcAudioExtrapolationNotify notify) {
        deliverToBridgeThrottled(notify);
    }
}
