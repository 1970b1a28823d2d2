/*
 * Foreground service that records microphone audio into an MPEG-4/AAC file, driven by intents
 * whose type extra names a command (start, stop, pause, resume). Starting posts an ongoing
 * notification, acquires a partial wake lock, and schedules a timer that every 200 ms, while
 * recording and while the app's process lifecycle is started, emits a recorder_update JSON event
 * with status, position and level to JavaScript. Position comes from startTime, pauseTime and
 * totalPausedTime on the elapsedRealtime clock. A failed start is released and retried after one
 * second, up to three times, before an error event is sent.
 */
package cn.dranora.saas.alphasaas;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import java.util.Timer;
import java.util.TimerTask;

public class MediaRecorderService extends Service {
    private static final String CHANNEL_ID = "MediaRecorderServiceChannel";
    /**
     * Retries after a failed start, so at most four attempts run in a row.
     */
    private static final int MAX_RETRIES = 3; // 最大重试次数
    private MediaRecorder recorder;
    private PowerManager.WakeLock wakeLock;
    private int retryCount = 0;
    /**
     * Only free, pause and recording are ever assigned; free means no recorder is active.
     */
    private String recordingStaus = "free"; // free pause recording
    private NotificationManager notificationManager;
    private Handler handler = new Handler();
    private Runnable updateMicStatusTimer;
    /**
     * Milliseconds summed over every pause since the last start, subtracted from elapsed time to
     * give the reported position.
     */
    private long totalPausedTime = 0; // 总暂停时长

    private long startTime = 0; // 录制开始时间
    private long pauseTime = 0; // 暂停时的时间戳
    /**
     * Set by the lifecycle callbacks on the main thread and read on the timer thread to decide
     * whether to emit updates.
     */
    private Boolean isForeground = true;
    private Timer timer;
    private TimerTask task;

    private MediaRecorderLifecycleObserver mediaRecorderLifecycleObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Comes from the provider that MediaRecorderModule fills in its constructor, so the module
        // must exist before the first command; it backs both the log directory and the
        // notification manager.
        Context reactContext = RecoderReactContextProvider.getReactContext();
        LocalLogUtils.init(reactContext);
        notificationManager = (NotificationManager) reactContext.getSystemService(NOTIFICATION_SERVICE);
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Created here but acquired only after a successful start and released only in onDestroy.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");

        createNotificationChannel();

        Runnable foregroundTask = () -> {
            isForeground = true;
        };

        Runnable backgroundTask = () -> {
            isForeground = false;
        };

        // Registered on the process lifecycle, so isForeground follows whether the app's
        // activities are started, not this service's state.
        mediaRecorderLifecycleObserver = new MediaRecorderLifecycleObserver(foregroundTask, backgroundTask);
        ProcessLifecycleOwner.get()
                .getLifecycle()
                .addObserver(mediaRecorderLifecycleObserver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PushAutoTrackHelper.onServiceStartCommand(this, intent, flags, startId);
        try {
            // Any exception in command handling is logged and then rethrown. A sticky restart
            // brings no intent, and so no command.
            String type = intent != null && intent.hasExtra("type") ? intent.getStringExtra("type") : "";
            Log.d("[MediaRecorder-onStart]", type);
            if(type.equals("startRecorder")) {
                String path = intent.getStringExtra("path");
                String name = intent.getStringExtra("name");

                startRecorder(path, name);
            }

            if(type.equals("stopRecorder")) {
                stopRecorder();
            }

            if(type.equals("pauseRecording")) {
                pauseRecording();
            }

            if(type.equals("pauseRecording")) {
                pauseRecording();
            }

            if(type.equals("resumeRecording")) {
                resumeRecording();
            }

            // START_STICKY asks the system to recreate the service if its process is killed while
            // started.
            return START_STICKY;
        } catch (Exception e) {
            Log.d("[------ERROR------]", e.getMessage());
            throw e;
        }

    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8 and later this channel importance, not the builder's PRIORITY_HIGH,
            // sets how the notification alerts.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "后台录音", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("This is the recorder notification channel");

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    // 显示锁屏通知
    private void showLockScreenWidget(String course) {
        // 获取 React Context 引用
        ReactApplicationContext context = RecoderReactContextProvider.getReactContext();

        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for
        // PendingIntents when targeting Android 12 or later.
        Intent intent = new Intent(this, MainActivity.class);
        PushAutoTrackHelper.hookIntentGetActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PushAutoTrackHelper.hookPendingIntentGetActivity(pendingIntent, this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Alpha派")
                .setContentText("正在录制--" + course)
                .setSmallIcon(R.drawable.logo)
                .setContentIntent(pendingIntent) // 设置点击通知时打开 MainActivity
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(false) // 点击后不移除通知
                .setOngoing(true) // 不能滑动移除
                .build();
        // ID 1 is shared by notify, startForeground and the cancel in hideLockScreenWidget, so all
        // three act on one notification.
        notificationManager.notify(1, notification);

        PushAutoTrackHelper.onNotify(notificationManager, 1, notification);
        // 显示前台服务通知
        startForeground(1, notification);
    }

    // 在录制结束时取消通知并停止服务
    private void hideLockScreenWidget() {
        notificationManager.cancel(1);
        try {
            stopSelf();
        } catch (Exception e) {
            Log.d("[------ERROR------]", e.getMessage());
        }
    }

    /**
     * One-off status on the same recorder_update event the timer uses; dropped when no React
     * context is available.
     */
    private void setMessage(String message) {
        ReactApplicationContext context = RecoderReactContextProvider.getReactContext();
        if (context != null) {
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("recorder_update", message);
        }
    }

    // 开始录音
    private void startRecorder(String audioPath, String courseName) {
        LocalLogUtils.saveLog("info", "AudioRecorder", "startRecorder", " path: " + audioPath + " name: " + courseName);
        try {
            Log.d("[Recorder-start]", "1");
            // The notification and foreground state come first and stay in place if the setup
            // below throws and is retried.
            showLockScreenWidget(courseName);

            recorder = new MediaRecorder();

            // MediaRecorder requires this order: source, output format, encoder and its
            // parameters, output file, prepare, start; calls out of order throw
            // IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            recorder.setAudioSamplingRate(128000);

            recorder.setAudioChannels(1);

            recorder.setAudioEncodingBitRate(96000);

            recorder.setOutputFile(audioPath);

            recorder.prepare();

            recorder.start();

            // Set before updateMicStatus runs, which returns early unless the status is recording.
            recordingStaus = "recording";
            
            // 记录录制开始时间
            startTime = SystemClock.elapsedRealtime();
            
            // The elapsedRealtime clock keeps counting in deep sleep and ignores wall-clock
            // changes; paused time restarts from zero for each recording.
            totalPausedTime = 0;
            // 获取 WakeLock，防止锁屏后应用挂起
            wakeLock.acquire();
            // 启动录音监听器
            updateMicStatus();
            setMessage("{\"recordingStaus\":\"RECORDER_START\"}");
        } catch (Exception e) {
            LocalLogUtils.saveLog("Error", "AudioRecorder", "startRecorder", e.getMessage());
            Log.e("AudioRecorder", "prepare() 失败: " + e.getMessage());
            // The failed recorder is released before retryRecording either schedules a new attempt
            // or reports RECORDER_START_ERROR.
            releaseMediaRecorder();
            retryRecording(audioPath, courseName);
            e.printStackTrace();
        }
    }

    // 释放录音资源
    private void releaseMediaRecorder() {
        LocalLogUtils.saveLog("Info", "AudioRecorder", "releaseMediaRecorder", "进入释放资源");
        if (recorder != null) {
            LocalLogUtils.saveLog("Info", "AudioRecorder", "releaseMediaRecorder", "开始释放资源");
            // Reached only from startRecorder's failure path; reset returns the recorder to idle
            // from whatever state the failed setup left, so release can follow.
            try {
                // 不调用 stop，直接 reset 后释放
                recorder.reset();
                recorder.release();
                LocalLogUtils.saveLog("Info", "AudioRecorder", "releaseMediaRecorder", "释放资源成功");
            } catch (Exception e) {
                Log.e("AudioRecorder", "释放资源失败: " + e.getMessage());
                setMessage("{\"recordingStaus\":\"RECORDER_RELEASE_ERROR\"}");
                LocalLogUtils.saveLog("Error", "AudioRecorder", "releaseMediaRecorder", "释放资源失败: " + e.getMessage());
            }
            recorder = null; // 置空，避免重复释放
        }
    }

    // 重试录音
    private void retryRecording(String audioPath, String courseName) {
        LocalLogUtils.saveLog("Info", "AudioRecorder", "retryRecording", "重试" + retryCount + "次");
        // Trace: failures seeing 0, 1 and 2 schedule retries 1 to 3; the fourth consecutive
        // failure sees 3, reports RECORDER_START_ERROR and resets the count to 0.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            Log.w("AudioRecorder", "尝试重新录音（第 " + retryCount + " 次）");

            // 延迟 1 秒后重试
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // Runs on the main looper, the same thread that delivers onStartCommand.
                startRecorder(audioPath, courseName);
            }, 1000);

        } else {
            setMessage("{\"recordingStaus\":\"RECORDER_START_ERROR\"}");
            Log.e("AudioRecorder", "超过最大重试次数，停止录音");
            retryCount = 0; // 重置重试计数
            LocalLogUtils.saveLog("Error", "AudioRecorder", "retryRecording", "重试失败，重试次数达到上限: ");
        }
    }

    // 停止录音
    private void stopRecorder() {
        LocalLogUtils.saveLog("Info", "AudioRecorder", "stopRecorder", "停止录音开始");
        try {
            if(recordingStaus == "free") {
                LocalLogUtils.saveLog("Info", "AudioRecorder", "stopRecorder", "recordingStaus: " + recordingStaus + "停止录音");
            }

            if(recorder == null) {
                LocalLogUtils.saveLog("Info", "AudioRecorder", "stopRecorder", "停止录音recorder实例为空");
            }
            // Only a paused or active recorder is stopped; otherwise the call just logs.
            if(recordingStaus != "free" && recorder != null) {
                // stopSelf inside only requests destruction; onDestroy runs later, so the stop and
                // release below still happen first.
                hideLockScreenWidget(); // 录制结束时取消通知
                // stop throws when no audio was recorded yet; the recorder is released all the same.
                try {
                    recorder.stop();
                } finally {
                    recorder.release();
                    // Runs even when stop throws, returning the service to free and cancelling the
                    // timer; the stop exception then reaches the outer catch and is logged.
                    recordingStaus = "free";
                    recorder = null;
                    resetTimer();
                }
            }
            LocalLogUtils.saveLog("Info", "AudioRecorder", "stopRecorder", "停止录音结束");
        } catch (Exception e) {
            LocalLogUtils.saveLog("Error", "AudioRecorder", "stopRecorder", "停止录音失败: " + e.getMessage());
        }

    }

    private void pauseRecording() {
        LocalLogUtils.saveLog("Info", "AudioRecorder", "pauseRecording", "暂停录音start");
        try {
            // MediaRecorder.pause exists only from API 24; on older devices, or when not
            // recording, the call only logs.
            if (recordingStaus.equals("recording") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                recorder.pause();
                pauseTime = SystemClock.elapsedRealtime();
                recordingStaus = "pause";
                // No position updates are emitted while paused; resumeRecording starts a new
                // timer.
                resetTimer();
            }

            LocalLogUtils.saveLog("Info", "AudioRecorder", "pauseRecording", "暂停录音end");
        } catch (Exception e) {
            LocalLogUtils.saveLog("Error", "AudioRecorder", "pauseRecording", "暂停录音失败: " + e.getMessage());
        }

    }

    private void resumeRecording() {
        LocalLogUtils.saveLog("Info", "AudioRecorder", "resumeRecording", "恢复录音start");
        try {
            if (recordingStaus.equals("pause") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // 恢复时累加本次暂停时长
                recorder.resume();
                // Example: start at 0 ms, pause at 10,000, resume at 13,000 gives totalPausedTime
                // 3,000, so at 20,000 the position is 20,000 - 0 - 3,000 = 17,000 ms.
                totalPausedTime += SystemClock.elapsedRealtime() - pauseTime;
                recordingStaus = "recording";
                updateMicStatus();
            }

            LocalLogUtils.saveLog("Info", "AudioRecorder", "resumeRecording", "恢复录音end");
        } catch (Exception e) {
            LocalLogUtils.saveLog("Error", "AudioRecorder", "resumeRecording", "恢复录音失败: " + e.getMessage());
        }
    }

    private void updateMicStatus() {
        LocalLogUtils.saveLog("Info", "AudioRecorder", "updateMicStatus", "更新麦克风状态开始");
        if (recorder == null || !recordingStaus.equals("recording")) {
            return;
        }

        try {
            ReactApplicationContext context = RecoderReactContextProvider.getReactContext();
            if (context == null) {
                return;
            }

            // The new Timer and task are kept in fields so resetTimer can cancel them.
            timer = new Timer();
            task = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread; ticks are skipped while the app is in the
                    // background or after the recorder is cleared.
                    if (recorder != null && isForeground) {
                        int amplitude = 0;
                        try {
                            // getMaxAmplitude gives the peak since its previous call, 0 to 32767;
                            // 32767 / 500 = 65 by integer division, minus 40 gives 25, and silence
                            // gives -40. A failed read sends 0.
                            amplitude = recorder.getMaxAmplitude() / 500 - 40;
                        } catch (Exception e) {
                        }
                        long currentTime = SystemClock.elapsedRealtime();
                        long duration = currentTime - startTime - totalPausedTime;
                        Boolean isRecording = recordingStaus.equals("recording");
                        String jsonString = "{\"recordingStaus\":\"" + recordingStaus + "\",\"currentPosition\":" + duration + ",\"currentMetering\":" + amplitude + ",\"isRecording\":" + isRecording + "}";
                        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("recorder_update", jsonString);
                    }
                }
            };

            // 每200毫秒执行一次任务
            timer.schedule(task, 200, 200);
        } catch (Exception e) {
            LocalLogUtils.saveLog("Error", "AudioRecorder", "updateMicStatus", "更新麦克风状态失败: " + e.getMessage());
        }
    }

    private void resetTimer() {
        // Cancelling the Timer ends its thread; nulling both fields makes repeat calls do nothing.
        if (task != null) {
            task.cancel();
            task = null;
        }

        // 释放定时器
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onDestroy() {
        LocalLogUtils.saveLog("Info", "AudioRecorder", "onDestroy", "onDestroy开始");
        super.onDestroy();

        // 释放 WakeLock
        if (wakeLock != null && wakeLock.isHeld()) {
            // isHeld guards release, since releasing a wake lock that is not held throws.
            wakeLock.release();
        }

        // After hideLockScreenWidget's stopSelf the recorder is already cleared and this only
        // logs; otherwise it stops a recording still in progress.
        stopRecorder(); // 确保在销毁时停止录音
        LocalLogUtils.saveLog("Info", "AudioRecorder", "onDestroy", "onDestroy结束");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
}
