/*
 * Runs a foreground service that keeps a live meeting going while the app is in the background,
 * driven only by start intents whose "type" extra is "start" or "stop". A start records a
 * keep-alive session id in LiveMeetingKeepAliveSession and posts an ongoing notification that
 * deep-links back to the meeting. It then takes a partial wake lock and a high-performance Wi-Fi
 * lock. A stop only tears this down when its session id matches the active one, so a late stop
 * from an earlier session cannot end a newer one. onDestroy repeats the lock and notification
 * cleanup for any other path that ends the service.
 */
package cn.dranora.saas.alphasaas.gscloud;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import cn.dranora.saas.alphasaas.MainActivity;
import cn.dranora.saas.alphasaas.R;

import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

public class LiveMeetingForegroundService extends Service {
    private static final String TAG = "LiveMeetingKeepAlive";
    private static final String CHANNEL_ID = "LiveMeetingServiceChannel";
    /**
     * The same id is used for startForeground and for every cancel, so each new start replaces the
     * one notification rather than adding another.
     */
    private static final int NOTIFICATION_ID = 1002;
    /**
     * These values are compared with the "type" extra, not with Intent.getAction().
     */
    public static final String ACTION_START = "start";
    public static final String ACTION_STOP = "stop";
    public static final String EXTRA_MEETING_TITLE = "meetingTitle";
    public static final String EXTRA_MEETING_ID = "meetingId";
    public static final String EXTRA_CHANNEL_MEETING_ID = "channelMeetingId";
    public static final String EXTRA_ROUTE_NAME = "routeName";
    public static final String EXTRA_KEEP_ALIVE_SESSION_ID = "keepAliveSessionId";

    private NotificationManager notificationManager;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * The wake lock is reference counted by default, so this flag keeps the service to at most one
     * outstanding acquire, and one release then frees it.
     */
    private boolean wakeLockHeld = false;
    /**
     * Held per service instance, so a recreated service starts with no active session.
     */
    private final LiveMeetingKeepAliveSession keepAliveSession = new LiveMeetingKeepAliveSession();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "[DEBUG-live-return] LiveMeetingForegroundService.onCreate");
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createNotificationChannel();

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            // A partial wake lock keeps the CPU running with the screen off. It is acquired
            // without a timeout, so it stays held until released.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlphaSaas::LiveMeetingKeepAlive");
        }

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wm != null) {
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "AlphaSaas::LiveMeetingWifiLock");
            // Without reference counting, one release drops the lock no matter how many acquires
            // came before.
            wifiLock.setReferenceCounted(false);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PushAutoTrackHelper.onServiceStartCommand(this, intent, flags, startId);
        // The system passes a null intent when it restarts a sticky service after killing its
        // process. The session id is gone by then, so the service stops instead of running without
        // a notification.
        if (intent == null) {
            Log.i(TAG, "[DEBUG-live-return] onStartCommand intent=null");
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        String action = intent.getStringExtra("type");
        Log.i(TAG, "[DEBUG-live-return] onStartCommand action=" + action
            + ", meetingId=" + intent.getStringExtra(EXTRA_MEETING_ID)
            + ", channelMeetingId=" + intent.getStringExtra(EXTRA_CHANNEL_MEETING_ID));

        if (ACTION_STOP.equals(action)) {
            String stopSessionId = intent.getStringExtra(EXTRA_KEEP_ALIVE_SESSION_ID);
            // A stop with a missing, blank or different id returns false here and changes nothing.
            boolean stopped = keepAliveSession.stop(stopSessionId);
            if (!stopped) {
                // Example: start "a", then start "b" makes "b" active, and a later stop "a" lands
                // here and keeps the service running.
                if (keepAliveSession.hasActiveSession()) {
                    return START_STICKY;
                }
                stopSelf(startId);
                return START_NOT_STICKY;
            }
            // Only a matching stop releases the locks and the notification and stops the service.
            stopKeepAlive();
            return START_NOT_STICKY;
        }

        if (ACTION_START.equals(action)) {
            String startSessionId = intent.getStringExtra(EXTRA_KEEP_ALIVE_SESSION_ID);
            // start overwrites any earlier active id, so the newest start owns the service. It
            // also rebuilds and reposts the notification.
            boolean accepted = keepAliveSession.start(startSessionId);
            if (!accepted) {
                Log.e(TAG, "startKeepAlive ignored: keepAliveSessionId is empty");
                stopSelf();
                return START_NOT_STICKY;
            }
            startKeepAlive(intent.getStringExtra(EXTRA_MEETING_TITLE), intent.getStringExtra(EXTRA_MEETING_ID), intent.getStringExtra(EXTRA_CHANNEL_MEETING_ID), intent.getStringExtra(EXTRA_ROUTE_NAME));
        }

        // Reached for accepted starts and for any unrecognised "type", which leaves the current
        // state as it is.
        return START_STICKY;
    }

    private void createNotificationChannel() {
        // Notification channels exist only from Android O. On older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "后台直播",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            serviceChannel.setDescription("Live meeting background keep-alive");
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(serviceChannel);
            }
        }
    }

    private void startKeepAlive(String meetingTitle, String meetingId, String channelMeetingId, String routeName) {
        String displayTitle = TextUtils.isEmpty(meetingTitle) ? "直播间" : meetingTitle;
        Log.i(TAG, "[DEBUG-live-return] startKeepAlive displayTitle=" + displayTitle
            + ", meetingId=" + meetingId
            + ", channelMeetingId=" + channelMeetingId);
        // The notification is built before startForeground because that call requires it.
        Notification notification = buildNotification(displayTitle, meetingId, channelMeetingId, routeName);
        try {
            // startForeground can throw, for example under background-start restrictions. The
            // locks are then not acquired and the service stops, discarding the recorded session.
            startForeground(NOTIFICATION_ID, notification);
        } catch (Exception e) {
            Log.e(TAG, "startForeground failed: " + e.getMessage(), e);
            stopKeepAlive();
            return;
        }
        // The locks are only taken after the service has become foreground.
        acquireWakeLockIfNeeded();
        acquireWifiLockIfNeeded();
    }

    private Notification buildNotification(String meetingTitle, String meetingId, String channelMeetingId, String routeName) {
        PendingIntent contentIntent = buildContentIntent(meetingId, channelMeetingId, routeName);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Alpha派")
                .setContentText("正在直播--" + meetingTitle)
                .setSmallIcon(R.drawable.logo)
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(false)
                .setOngoing(true)
                .build();
    }

    private PendingIntent buildContentIntent(String meetingId, String channelMeetingId, String routeName) {
        Intent openIntent;
        String resolvedRouteName = TextUtils.isEmpty(routeName) ? "LiveMeeting" : routeName;
        if (!TextUtils.isEmpty(channelMeetingId)) {
            openIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("alphasaas://" + resolvedRouteName + "?channelMeetingId=" + Uri.encode(channelMeetingId)));
        } else if (!TextUtils.isEmpty(meetingId)) {
            openIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("alphasaas://" + resolvedRouteName + "?meetingId=" + Uri.encode(meetingId)));
        } else {
            // With neither id, tapping the notification just opens MainActivity through an
            // explicit intent.
            openIntent = new Intent(this, MainActivity.class);
        }
        Log.i(TAG, "[DEBUG-live-return] buildContentIntent action=" + openIntent.getAction()
            + ", data=" + openIntent.getData());
        // Restrict the intent to this app
        openIntent.setPackage(getPackageName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Newer Android versions require an explicit mutability flag on a PendingIntent, and
            // FLAG_IMMUTABLE only exists from M.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The analytics helper calls surround PendingIntent.getActivity and receive the same
        // context, request code, intent and flags.
        PushAutoTrackHelper.hookIntentGetActivity(this, 0, openIntent, flags);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, openIntent, flags);
        PushAutoTrackHelper.hookPendingIntentGetActivity(pendingIntent, this, 0, openIntent, flags);
        return pendingIntent;
    }

    private void acquireWakeLockIfNeeded() {
        if (wakeLock != null && !wakeLockHeld) {
            wakeLock.acquire();
            wakeLockHeld = true;
        }
    }

    private void releaseWakeLockIfNeeded() {
        // Both the flag and isHeld are checked, because releasing a wake lock that is not held
        // throws.
        if (wakeLock != null && wakeLockHeld && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLockHeld = false;
        }
    }

    private void acquireWifiLockIfNeeded() {
        if (wifiLock != null && !wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    private void releaseWifiLockIfNeeded() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Releases both locks and removes the notification, then leaves foreground and stops the
     * service. Any exception thrown by startForeground also leads here.
     */
    private void stopKeepAlive() {
        Log.i(TAG, "[DEBUG-live-return] stopKeepAlive called");
        releaseWifiLockIfNeeded();
        releaseWakeLockIfNeeded();
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "[DEBUG-live-return] LiveMeetingForegroundService.onDestroy");
        // Covers endings that bypass stopKeepAlive, such as stopSelf(startId) or the system
        // stopping the service. After stopKeepAlive these calls do nothing.
        releaseWifiLockIfNeeded();
        releaseWakeLockIfNeeded();
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported. The service is controlled only through start intents.
        return null;
    }
}
