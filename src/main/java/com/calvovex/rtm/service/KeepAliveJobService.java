/*
 * Runs as a scheduled job whose only work is to send a keep-alarm broadcast limited to this app's
 * own package, then report the job as finished.
 */
package com.calvovex.rtm.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.calvovex.rtm.base.LogUtil;

public class KeepAliveJobService extends JobService {

    public static final String TAG = "KeepAliveJobService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.e(TAG, "KeepAliveJobService onStartCommand");
        return START_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        LogUtil.e(TAG, "KeepAliveJobService onStartJob");
        Intent i = new Intent("android.intent.action.keep_alarm");
        i.setPackage(getPackageName());
        sendBroadcast(i);
        // false tells the scheduler the work is already done, so no jobFinished call is needed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        LogUtil.e(TAG, "KeepAliveJobService onStopJob");
        // true asks the scheduler to reschedule the job if it is stopped early.
        return true;
    }
}
