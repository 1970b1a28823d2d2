/*
 * Keeps a process-wide singleton that schedules a one-shot keep-alive job for KeepAliveJobService.
 * It also marks messages as read through AdapterEngine for the last logged-in user.
 */
package com.calvovex.rtm;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.calvovex.adapter.AdapterEngine;
import com.calvovex.adapter.jnipack.jniclass.LoginUser;
import com.calvovex.rtm.managers.LoginManager;
import com.calvovex.rtm.service.KeepAliveJobService;

import java.util.ArrayList;

/**
 * 与消息服务器的连接保活，以及对服务器上消息状态的修改
 */
public class NetManager {
    private static final int KEEP_ALIVE_JOB_ID = 0x7271;
    private static final long KEEP_ALIVE_INTERVAL_MS = 60 * 1000;
    private static volatile NetManager instance;

    /**
     * Double-checked locking on the volatile field creates the instance once, even when threads
     * call at the same time.
     */
    public static NetManager getInstance() {
        if (instance == null) {
            synchronized (NetManager.class) {
                if (instance == null) {
                    instance = new NetManager();
                }
            }
        }
        return instance;
    }

    /**
     * 安排保活任务：任务到时发出保活广播，AlarmReceiver 收到后再次调用这里
     */
    public void startService(Context context) {
        // With only a one-minute minimum latency the job runs once. Scheduling again with the same
        // job id replaces a pending job instead of adding a second one.
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(new JobInfo.Builder(KEEP_ALIVE_JOB_ID, new ComponentName(context, KeepAliveJobService.class))
                .setMinimumLatency(KEEP_ALIVE_INTERVAL_MS)
                .build());
    }

    /**
     * 把会话中的消息标记为当前用户已读，未登录时返回 false
     */
    public boolean setUserMsgStatusFromServer(String type, String cid, String id, ArrayList<String> msgIds, long time) {
        LoginUser user = LoginManager.getInstance().getLastLogedUser();
        // A recorded last user and a passing login check are both required; otherwise the engine's
        // markRead result is returned.
        if (user == null || !LoginManager.getInstance().checkLoginStatus()) {
            return false;
        }
        return AdapterEngine.markRead(user.m_sUid, id, msgIds);
    }
}
