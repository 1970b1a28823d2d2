/*
 * Wraps a native audio engine as a React Native module and reports every state change to
 * JavaScript as a JSON-like string on the "audio_setMessage" device event. JavaScript first calls
 * initPlay to name the page's audio in the "current" fields. playAudio then opens, switches or
 * resumes it, copying those into the "audio" fields that describe what the engine actually holds.
 * Delegate callbacks set up in init, a one-second position poll and the bridge methods all read
 * and write shared fields such as playStatus, loading, seekToNext and currentDuation, from timer
 * threads as well as the bridge thread. An ongoing notification is posted when playback starts and
 * cancelled on close.
 */
package cn.dranora.saas.alphasaas.ffplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import cn.dranora.saas.alphasaas.MainActivity;
import cn.dranora.saas.alphasaas.R;

import com.chuhe.chmediaengine.CHMediaEngine;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class FFPlayerModule extends ReactContextBaseJavaModule {
    /**
     * Channel ID created in the constructor and used by every notification this module posts.
     */
    private static final String CHANNEL_ID = "AlphapaiAudio";
    /**
     * Native handle returned by initPlayer in init. It is passed to every engine call and replaced
     * whenever init runs again.
     */
    private long playerHandle;
    /**
     * Null until init runs, and set back to null by closePlayerHandler or a final stop callback.
     * playAudio, download and setRate treat null as the signal to build a new engine.
     */
    private CHMediaEngine mCHMediaEngine;
    /**
     * Values used are null before the first play, "play", "pause", "free" after a close or stop,
     * and "" after an error that is not retried, which makes the next playAudio reopen the stream.
     */
    private String playStatus;
    private String operationType;
    /**
     * Counts consecutive code 13 errors. Retries stop after three, and the count returns to 0 when
     * audio starts rendering or playback is closed.
     */
    private int reTryTime;
    /**
     * playUrl, audioId, audioTitle and audioPlayType describe the audio opened in the engine. They
     * are copied from the current fields only when playAudio opens or switches.
     */
    private String playUrl;
    private String audioId;
    private String audioTitle;
    /**
     * The audio the page asked for through initPlay. It is compared with the audio fields to
     * choose between resuming and switching, and leaveAudioPage empties it.
     */
    private String currentId;
    private String currentTitle;
    private String currentPageUrl;
    private String currentPlayType;
    private String audioPlayType;
    /**
     * Rate applied to the engine. It returns to 1 on each new open and on close.
     */
    private float audioSpeed = 1;
    private long audioDuration;
    /**
     * True from openAudio until audioStartRender or an error. Most bridge methods do nothing while
     * it is set.
     */
    private Boolean loading = false;
    /**
     * Position to seek to once the next open starts rendering. 0 is treated as no pending seek.
     */
    private long seekToNext = 0;
    /**
     * Last position read by the poll. An error retry uses it as the point to resume from.
     */
    private long currentDuation;
    /**
     * The poll's task and Timer. Both are null when no poll runs, and setTimer checks this before
     * starting one.
     */
    private TimerTask task;
    private Timer timer;
    private ReactApplicationContext context;
    private NotificationManager notificationManager;

    /**
     * The channel is created at once so showLockScreenWidget can post to it. The engine itself is
     * built lazily by init.
     */
    public FFPlayerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
        notificationManager = (NotificationManager) reactContext.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel();
    }

    /**
     * Builds an engine whose delegate turns native callbacks into events, then creates a player
     * handle. Callers check mCHMediaEngine for null before calling it.
     */
    public void init() {
        this.mCHMediaEngine = new CHMediaEngine(new CHMediaEngine.CHEngineDelegate() {
            @Override
            public void log(long handle, String message) {
                Log.d("[------FFPlpayer=LOG------]", message);
            }

            @Override
            public void startDownload(long handle) {

            }

            @Override
            public void downloadProgress(long handle, long total, long downloadedDuration) {
                // Progress values are added as strings on top of the common fields.
                HashMap<String, String> downloadMsg = getMsgObj("download");
                downloadMsg.put("total", total + "");
                downloadMsg.put("downloadedDuration", downloadedDuration + "");
                setEvent(downloadMsg);
            }

            @Override
            public void downloadSuccess(long handle) {
                setEvent(getMsgObj("downloadSuccess"));
            }


            @Override
            public void stopDownload(long handle) {

            }

            @Override
            public void downloadFail(long handle) {

            }

            @Override
            public void audioStartRender(long handle) {
                // Reaching render means the open succeeded, so the retry budget is restored.
                reTryTime = 0;
                Log.d("[------FFPlpayer=audioStartRender------]", "");
                long duration = mCHMediaEngine.getDuration(playerHandle);
                HashMap<String, String> durationMsg = getMsgObj("duration");
                // Stored so later events and getAudioInfo report the duration.
                audioDuration = duration;
                durationMsg.put("duration", duration + "");
                setEvent(durationMsg);
                // loading is true only while an openAudio from playAudio or a retry is pending. The
                // reopened audio gets audioSpeed, which setRate may have set meanwhile. A seek
                // stored in seekToNext (from seekTo or a retry) is run on a separate Timer 10 ms
                // later, and "readySeek" is emitted instead of "ready".
                if (loading) {
                    loading = false;
                    mCHMediaEngine.speed(playerHandle, audioSpeed);
                    if (seekToNext != 0) {
                        Log.d("[------FFPlpayer=reayToSeekToNext------]",  handle+ ":" + seekToNext);
                        // This local Timer shadows the field, so the one-shot seek does not touch
                        // the polling timer.
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                                           @Override
                                           public void run() {
                                               Log.d("[------FFPlpayer=SeekTo------]", " mCHMediaEngine.seek(" + playerHandle + ", " + seekToNext + ")");
                                               mCHMediaEngine.seek(playerHandle, seekToNext);
                                               seekToNext = 0;
                                               setEvent(getMsgObj("readySeek"));
                                           }
                                       }
                                , 10);
                    } else {
                        HashMap<String, String> ready = getMsgObj("ready");
                        setEvent(ready);
                    }

                }
            }

            @Override
            public void audioStopRender(long handle) {
                // Null audio fields become empty strings before the checks below.
                if (audioTitle == null) {
                    audioTitle = "";
                }
                if (audioPlayType == null) {
                    audioPlayType = "";
                }
                // Closes that playAudio and retries make themselves happen with loading set to
                // true, so their stop callbacks are ignored here. This branch resets everything
                // when the active audio is still the page's audio: it stops polling, clears the
                // pending seek, marks the status "free", drops the engine and emits "stop".
                if (currentTitle == audioTitle && currentPlayType == audioPlayType && !loading) {
                    if (task != null) {
                        task.cancel();
                        task = null;
                    }
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    reTryTime = 0;
                    currentDuation = 0;
                    seekToNext = 0;
                    playStatus = "free";
                    mCHMediaEngine = null;
                    HashMap<String, String> stop = getMsgObj("stop");
                    setEvent(stop);
                }
                // Does the same reset when leaveAudioPage has emptied the page fields while audio
                // kept playing, so a stop after leaving the page also ends the session.
                if (currentTitle.equals("") && currentPlayType.equals("") && !loading) {
                    if (task != null) {
                        task.cancel();
                        task = null;
                    }
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    reTryTime = 0;
                    currentDuation = 0;
                    seekToNext = 0;
                    playStatus = "free";
                    mCHMediaEngine = null;
                    HashMap<String, String> stop = getMsgObj("stop");
                    setEvent(stop);
                }
                Log.d("[------FFPlpayer=audioStopRender------]", "handle" + handle);
            }

            @Override
            public void videoStartRender(long handle) {

            }

            @Override
            public void videoStopRender(long handle) {
                Log.d("12121", "13-13-13");
            }

            @Override
            public void error(long handle, int code, String error) {
                Log.d("[------FFPlpayer=error------]", "code" + code+error);
                // Error 13 gets up to three reopen attempts, each 10 ms later on its own Timer.
                // For example, a failure when currentDuation is 42000 reopens playUrl with
                // seekToNext set to 42000, and audioStartRender seeks back there. A fourth
                // consecutive code 13 falls to the else branch.
                if (code == 13 && reTryTime < 3) {
                    reTryTime++;
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                                       @Override
                                       public void run() {
                                           Log.d("[------FFPlpayer=loading------]", "1");
                                           loading = true;
                                           seekToNext = currentDuation;
                                           HashMap<String, String> reTry = getMsgObj("retry");
                                           setEvent(reTry);
                                           mCHMediaEngine.closeAudio(playerHandle);
                                           mCHMediaEngine.openAudio(playerHandle, playUrl, "", 0);
                                       }
                                   }
                            , 10);

                } else {
                    // Any other error, or a used-up retry budget, clears the pending open and seek
                    // and reports the code and message. Setting playStatus to "" makes the next
                    // playAudio reopen instead of resume.
                    loading = false;
                    seekToNext = 0;
                    playStatus = "";
                    HashMap<String, String> errorMsg = getMsgObj("error");
                    errorMsg.put("code", code + "");
                    errorMsg.put("error", error + "");
                    setEvent(errorMsg);
                }
            }
        });

        Log.d("[------FFPlpayer=initPlayer------]", "");
        playerHandle = mCHMediaEngine.initPlayer();
    }

    /**
     * Every event carries msgType plus a snapshot of the module's fields, with numbers turned into
     * strings. Callers add extra keys before setEvent. Null fields stay null here and become "" in
     * setEvent.
     */
    private HashMap<String, String> getMsgObj(String msgType) {
        HashMap<String, String> map = new HashMap<>();
        map.put("msgType", msgType);
        map.put("playUrl", playUrl);
        map.put("currentPageUrl", currentPageUrl);
        map.put("status", playStatus);
        map.put("audioId", audioId);
        map.put("audioTitle", audioTitle);
        map.put("currentTitle", currentTitle);
        map.put("audioPlayType", audioPlayType);
        map.put("currentPlayType", currentPlayType);
        map.put("audioSpeed", audioSpeed + "");
        map.put("audioDuration", audioDuration + "");
        return map;
    }

    private void setEvent(HashMap<String, String> map) {
        // i is the index of the last key, so a comma follows every pair but the last; with the 11
        // common keys, i is 10. Every value, numbers included, is written as a quoted string, and
        // key order follows HashMap iteration.
        int i = map.keySet().size() - 1;
        int index = 0;
        String event = "{";
        for (String key : map.keySet()) {
            String value = "";
            if (map.get(key) != null) {
                value = "" + map.get(key);
            }
            if (index == i) {
                event += ("\"" + key + "\":\"" + value + "\"");
            } else {
                event += ("\"" + key + "\":\"" + value + "\",");
            }
            index++;
        }
        event += "}";
        // The payload is sent as one string, not a map, so the JavaScript listener has to parse
        // it.
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("audio_setMessage", event);
    }

    // 创建通知通道（仅针对Android Oreo及以上版本）
    public void createNotificationChannel() {
        // Notification channels exist only from API 26. On older versions nothing is created, and
        // NotificationCompat ignores the channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Default Channel";
            String description = "This is the default notification channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    // 显示锁屏消息通知
    public void showLockScreenWidget(String title) {
        // Posts notification id 1 as ongoing and not auto-cancelled, and tapping it opens
        // MainActivity. Posting again with the same id replaces the old one, so each playAudio
        // just updates the title.
        ReactApplicationContext context = getReactApplicationContext();
        Intent mainIntent = new Intent(context, MainActivity.class);
        // The PushAutoTrackHelper calls around getActivity and notify pass the intent and
        // notification to the analytics library. The PendingIntent itself comes from the plain
        // getActivity call.
        PushAutoTrackHelper.hookIntentGetActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // FLAG_IMMUTABLE is required for PendingIntents on apps targeting API 31 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PushAutoTrackHelper.hookPendingIntentGetActivity(pendingIntent, context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle("Alpha派")
                .setContentText("正在播放--" + title)
                .setSmallIcon(R.drawable.app_logo)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(false)
                .setOngoing(true)
                .build();
        notificationManager.notify(1, notification);
        PushAutoTrackHelper.onNotify(notificationManager, 1, notification);
    }

    // 隐藏锁屏消息通知
    public void hideLockScreenWidget() {
        // Uses the same id 1 that showLockScreenWidget posts with.
        notificationManager.cancel(1);
    }

    /**
     * Starts the poll only while playing and only when no timer exists, so repeated calls do not
     * stack timers. Each start also emits playStatusChange with isPlay true. Ticks run on the
     * Timer's own thread, first after 1000 ms and then every 1000 ms.
     */
    private void setTimer() {
        Log.d("[------FFPlpayer=setTimer------]", "");
        if (this.playStatus != null && this.playStatus.equals("play") && this.timer == null) {
            // 设置定时器
            HashMap<String, String> statusMsg = getMsgObj("playStatusChange");
            statusMsg.put("isPlay", "true");
            setEvent(statusMsg);
            timer = new Timer();
            task = new TimerTask() {
                public void run() {
                    HashMap<String, String> positionMsg = getMsgObj("positionChange");
                    long currentDuation = mCHMediaEngine.getCurrentDuration(playerHandle);
                    // Kept in the field so an error retry can resume from the last polled
                    // position.
                    FFPlayerModule.this.currentDuation = currentDuation;
                    Log.d("[------getCurrentDuration------]", "mCHMediaEngine.getCurrentDuration(" + playerHandle + ")=" + currentDuation);
                    positionMsg.put("isPlay", "true");
                    positionMsg.put("position", currentDuation + "");
                    setEvent(positionMsg);
                }
            };
            timer.schedule(task, 1000, 1000); // 每1000ms执行一次
        }
    }

    /**
     * setTimer skips when a timer exists, so both are cleared first. After a seek this restarts
     * polling from a fresh one-second cycle.
     */
    private void resetTimer() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        setTimer();
    }

    /**
     * Full teardown: hides the notification, stops polling, empties all audio and page fields and
     * resets the rate. The stream is closed before deInitPlayer only in the "play" or "pause"
     * state; otherwise only deInitPlayer runs. It finishes with a "closeAudio" event carrying the
     * emptied fields and status "free".
     */
    private void closePlayerHandler() {
        hideLockScreenWidget();
        Log.d("[------FFPlpayer-rn-closePlayerHandler------]", "playerHandle:" + playerHandle);
        if (task != null) {
            task.cancel();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        reTryTime = 0;
        currentDuation = 0;
        seekToNext = 0;
        playUrl = "";
        audioId = "";
        audioTitle = "";
        currentId = "";
        currentTitle = "";
        currentPageUrl = "";
        currentPlayType = "";
        audioPlayType = "";
        audioSpeed = 1;
        Log.d("[------playStatusplayStatusplayStatusplayStatus------]", String.valueOf(playStatus));
        if (mCHMediaEngine != null) {
            if ("play".equals(playStatus) || "pause".equals(playStatus)) {
                Log.d("[------FFPlpayer=closeAudio------]", "mCHMediaEngine.closeAudio(" + playerHandle + ")");
                mCHMediaEngine.closeAudio(playerHandle);
                Log.d("[------FFPlpayer=deInitPlayer------]", "mCHMediaEngine.deInitPlayer(" + playerHandle + ")");
                if (mCHMediaEngine != null) {
                    mCHMediaEngine.deInitPlayer(playerHandle);
                }
                Log.d("[------ mCHMediaEngine = null1------]", "");
                mCHMediaEngine = null;
            } else {
                Log.d("[------FFPlpayer=deInitPlayer------]", "mCHMediaEngine.deInitPlayer(" + playerHandle + ")");
                mCHMediaEngine.deInitPlayer(playerHandle);
                mCHMediaEngine = null;
            }
        }
        playStatus = "free";
        HashMap<String, String> msgObj = getMsgObj("closeAudio");
        setEvent(msgObj);
    }

    @Override
    public String getName() {
        // Name under which JavaScript reaches this module through NativeModules.
        return "FFPlayer1";
    }

    @ReactMethod
    public void initPlay(String currentPageUrl, String currentId, String currentTitle, String currentPlayType, Promise promise) {
        this.currentId = currentId;
        this.currentPageUrl = currentPageUrl;
        this.currentTitle = currentTitle;
        this.currentPlayType = currentPlayType;
        this.loading = false;
        this.seekToNext = 0;
        HashMap<String, String> msgObj = getMsgObj("init");
        setEvent(msgObj);
    }

    @ReactMethod
    public void playAudio() {
        Log.d("[------FFPlpayer-rn-playAudio------]", "");
        // 开启播放当前音频
        if (this.currentPageUrl != null && !this.currentPageUrl.equals("") && !loading) {
            // A fresh engine takes the audio fields from the page fields, so the switch check
            // below sees the same audio.
            if (mCHMediaEngine == null) {
                init();
                this.playUrl = this.currentPageUrl;
                this.audioId = this.currentId;
                this.audioTitle = this.currentTitle;
                this.audioPlayType = this.currentPlayType;
            }
            // A null or "free" status means no stream is open, so the else branch opens one.
            if (this.playStatus != null && !this.playStatus.equals("free")) {
                // 继续播放当前音频
                if (audioTitle.equals(currentTitle) && currentPlayType.equals(audioPlayType) && this.playStatus == "pause") {
                    Log.d("[------FFPlpayer------]", "mCHMediaEngine.play" + playerHandle + ")");
                    mCHMediaEngine.play(playerHandle);
                }
                // Switching audio, or playing again after an error, polls nothing while loading.
                // The old stream is closed and the new URL is opened at offset 0, and speed returns
                // to 1. The active fields are updated after openAudio, so stop callbacks compare
                // against the new audio.
                if (!audioTitle.equals(currentTitle) || !currentPlayType.equals(audioPlayType) || this.playStatus.equals("")) {
                    this.loading = true;
                    this.operationType = "change";
                    HashMap<String, String> msgObj = getMsgObj("loading");
                    setEvent(msgObj);
                    if (task != null) {
                        task.cancel();
                        task = null;
                        task = null;
                    }
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    // 替换当前音频
                    Log.d("[------FFPlpayer------]", "mCHMediaEngine.closeAudio" + playerHandle + ")");
                    mCHMediaEngine.closeAudio(playerHandle);
                    Log.d("[------FFPlpayer------]", "mCHMediaEngine.openAudio(" + playerHandle + "," + this.currentPageUrl + ")");
                    mCHMediaEngine.openAudio(playerHandle, this.currentPageUrl, "", 0);
                    this.audioSpeed = 1;
                    this.playUrl = this.currentPageUrl;
                    this.audioId = currentId;
                    this.audioPlayType = currentPlayType;
                    this.audioTitle = currentTitle;
                }
            } else { // 开启音频播放
                Log.d("[------FFPlpayer------]", "mCHMediaEngine.openAudio(" + playerHandle + "," + this.currentPageUrl + ")");
                this.loading = true;
                mCHMediaEngine.openAudio(playerHandle, this.currentPageUrl, "", 0);
                this.audioSpeed = 1;
                Log.d("[------FFPlpayer=loading------]", "3");
                HashMap<String, String> msgObj = getMsgObj("loading");
                setEvent(msgObj);
                this.playUrl = this.currentPageUrl;
                this.audioId = this.currentId;
                this.audioTitle = this.currentTitle;
                this.audioPlayType = this.currentPlayType;
            }
            // Set even while loading. The poll starts now, and audioStartRender later emits
            // "ready" or "readySeek".
            this.playStatus = "play";
        } else {
            // Reached after leaveAudioPage has emptied the page fields. Only a paused, active
            // stream is resumed.
            if (this.playUrl != null && !this.playUrl.equals("") && this.playStatus.equals("pause") && !loading) {
                Log.d("[------FFPlpayer------]", "mCHMediaEngine.play(" + playerHandle + ")");
                mCHMediaEngine.play(playerHandle);
                this.playStatus = "play";
            }
        }
        setEvent(getMsgObj("initPlay"));
        // setTimer starts only in "play" with no timer, so calling it on every path is harmless.
        this.setTimer();
        this.showLockScreenWidget(audioTitle);
    }

    @ReactMethod
    public void pauseAudio() {
        Log.d("[------FFPlpayer-rn-pauseAudio------]", "mCHMediaEngine.play(" + playerHandle + ")");
        if (this.playStatus == "play" && !loading) {
            Log.d("[------FFPlpayer-rn-pauseAudio------]", "mCHMediaEngine.pause(" + playerHandle + ")");
            mCHMediaEngine.pause(playerHandle);
            HashMap<String, String> statusMsg = getMsgObj("playStatusChange");
            statusMsg.put("isPlay", "false");
            setEvent(statusMsg);
            if (task != null) {
                task.cancel();
            }
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
            task = null;

            this.playStatus = "pause";
        }
    }

    @ReactMethod
    public void seekTo(int time) {
        Log.d("[------FFPlpayer-rn-seekTo------]", playerHandle + ")");
        if (audioTitle == null) {
            audioTitle = "";
        }
        if (audioPlayType == null) {
            audioPlayType = "";
        }
        if (audioTitle.equals(currentTitle) && audioPlayType.equals(currentPlayType) && !loading) {
            Log.d("[------FFPlpayer-------]", "mCHMediaEngine.seek(" + playerHandle + "," + time + ")");
            if (mCHMediaEngine != null) {
                mCHMediaEngine.seek(playerHandle, time);
                this.resetTimer();
            } else {
                this.seekToNext = time;
                this.playAudio();
            }
        } else if (!loading) {
            this.seekToNext = time;
            this.playAudio();
        }
    }

    @ReactMethod
    public void closeAudio(Promise promise) {
        Log.d("[------FFPlpayer-rn-closeAudio------]", "mCHMediaEngine.pause(" + playerHandle + ")");
        this.closePlayerHandler();
    }

    @ReactMethod
    public void leaveAudioPage(Promise promise) {
        if (this.playStatus != null && !this.playStatus.equals("play")) {
            this.closePlayerHandler();
        } else {
            this.currentPageUrl = "";
            this.currentTitle = "";
            this.currentPlayType = "";
            HashMap<String, String> msgObj = getMsgObj("pageChange");
            setEvent(msgObj);
        }
    }

    @ReactMethod
    public void setRate(float rate) {
        Log.d("[------FFPlpayer-rn-setRate------]", "mCHMediaEngine.pause(" + playerHandle + ")");
        // Without an engine, playback is started first. While an open is pending, the rate is kept
        // in audioSpeed and applied by audioStartRender. With no engine, nothing is changed.
        if (mCHMediaEngine == null && !loading) {
            this.playAudio();
        }
        if (audioTitle == null) {
            audioTitle = "";
        }
        if (audioPlayType == null) {
            audioPlayType = "";
        }
        // The rate applies only when the page's audio is the active one; while loading, the type
        // check is skipped. For other audio the rate is dropped and "notPlayCurrentAudio" is
        // emitted.
        if (audioTitle.equals(currentTitle) && (audioPlayType.equals(currentPlayType) || loading)) {
            if (!loading && mCHMediaEngine != null) {
                Log.d("[------FFPlpayer-----]", "mCHMediaEngine.speed(" + playerHandle + "," + rate + ")");
                mCHMediaEngine.speed(playerHandle, rate);
                this.audioSpeed = rate;
            } else if (loading) {
                this.audioSpeed = rate;
            }
        } else {
            HashMap<String, String> msgObj = getMsgObj("notPlayCurrentAudio");
            setEvent(msgObj);
        }

    }

    @ReactMethod
    public void getAudioInfo(Promise promise) {
        HashMap<String, String> audioInfo = getMsgObj("message");
        int i = audioInfo.keySet().size() - 1;
        int index = 0;
        String event = "{";
        for (String key : audioInfo.keySet()) {
            String value = "";
            if (audioInfo.get(key) != null) {
                value = "" + audioInfo.get(key);
            }
            if (index == i) {
                event += ("\"" + key + "\":\"" + value + "\"");
            } else {
                event += ("\"" + key + "\":\"" + value + "\",");
            }
            index++;
        }
        event += "}";
        promise.resolve(event);
    }

    @ReactMethod
    public void download(String path, String outPath) {
        if(mCHMediaEngine == null) {
            init();
        }
        Log.d("[------FFPlpayer=initPlayer------]", playerHandle + "path:" + path + "outPath:" + outPath);
        mCHMediaEngine.startDownload(playerHandle, path, outPath, "");
    }
}
