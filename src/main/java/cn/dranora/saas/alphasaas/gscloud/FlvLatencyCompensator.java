/*
 * Delays each non-null audio extrapolation notification by a fixed time on the main looper, then
 * hands it to the listener, tracking posted tasks so destroy can cancel any not yet run.
 */
package cn.dranora.saas.alphasaas.gscloud;

import android.os.Handler;
import android.os.Looper;

import com.gensee.cloudsdk.entity.RtcAudioExtrapolationNotify;

import java.util.ArrayList;
import java.util.List;

public class FlvLatencyCompensator {

    public interface OnDeliverListener {
        void onDeliver(RtcAudioExtrapolationNotify notify);
    }

    // Each notification is held back by this delay before it is delivered.
    private static final long DELAY_MS = 3000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OnDeliverListener onDeliver;
    /**
     * Holds posted tasks not yet run; each task removes itself when it runs, so destroy only
     * cancels undelivered ones.
     */
    private final List<Runnable> pendingRunnables = new ArrayList<>();

    public FlvLatencyCompensator(OnDeliverListener onDeliver) {
        this.onDeliver = onDeliver;
    }

    public void onAudioExtrapolationNotify(final RtcAudioExtrapolationNotify notify) {
        // Null notifications are dropped and never delivered.
        if (notify == null) return;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                pendingRunnables.remove(this);
                onDeliver.onDeliver(notify);
            }
        };
        pendingRunnables.add(runnable);
        handler.postDelayed(runnable, DELAY_MS);
    }

    public void destroy() {
        for (Runnable runnable : pendingRunnables) {
            handler.removeCallbacks(runnable);
        }
        pendingRunnables.clear();
    }
}
