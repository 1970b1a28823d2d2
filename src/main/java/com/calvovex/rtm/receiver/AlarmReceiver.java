/*
 * Restarts the network service on every broadcast this receiver gets, whatever its action: it
 * reports the broadcast to the analytics auto-track helper, logs the action, then starts the
 * service through NetManager with the application context.
 */
package com.calvovex.rtm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvovex.rtm.NetManager;
import com.calvovex.rtm.base.LogUtil;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
        LogUtil.d(getClass().getSimpleName(), "AlarmReceiver get activon : " + intent.getAction());
        NetManager.getInstance().startService(context.getApplicationContext());
    }
}
