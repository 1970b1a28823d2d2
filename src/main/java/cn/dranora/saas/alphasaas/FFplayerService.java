/*
 * Plays one audio item at a time and runs one persisted secure-HLS download. Both report to React
 * Native as "audio_setMessage" events. For playback, initPlay records the page's selection and
 * playAudio resumes or starts it. Remote sources go to CHMediaEngine unless the play type is a
 * meeting recording; local .ts/.ehls files and meeting recordings go to AliPlayer, with EHLS
 * decryption or remote manifest resolution first. Downloads run plan, fetch each resource,
 * package, then finish, mirroring every step into task.json under downloadLock so work resumes
 * after a restart or device unlock. Playback and download share the foreground notification slot.
 */
package cn.dranora.saas.alphasaas;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import cn.dranora.saas.alphasaas.aliyunplayer.SecureHlsResolver;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.PlayerConfig;
import com.aliyun.player.source.UrlSource;
import com.alphapaiapp.ffplayerService.EhlsManager;
import com.chuhe.chmediaengine.CHMediaEngine;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound and started service. The main thread owns the playback fields. The download fields are
 * shared with the single download thread and must be read or written under downloadLock.
 */
public class FFplayerService extends Service {
  private static final String CHANNEL_ID = "FFPlayerServiceChannel";
  private static final String DOWNLOAD_CHANNEL_ID = "FFPlayerDownloadChannel";
  /**
   * Playback and download use separate notification ids, so each can be posted or cancelled
   * without touching the other.
   */
  private static final int PLAYBACK_NOTIFICATION_ID = 1;
  private static final int DOWNLOAD_NOTIFICATION_ID = 2;
  private static final String DOWNLOAD_DIRECTORY = "secure-hls-download";
  private static final String TASK_RECORD = "task.json";
  /**
   * Used as the cap for manifest preparation attempts and, separately, for the fetch attempts of
   * each resource.
   */
  private static final int MAX_NETWORK_ATTEMPTS = 3;
  /**
   * Log tag for the AliPlayer prepare timing lines, which measure from playerPrepareStartedAtMs.
   */
  private static final String PERF_TAG = "[OFFLINE-AUDIO-PERF]";

  private final IBinder binder = new LocalBinder();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Guards currentDownloadTask, activeDownloadListener and downloadPipelineActive, which the main
   * thread, resolver callbacks and the download executor all touch.
   */
  private final Object downloadLock = new Object();
  /**
   * One thread, so download steps run strictly one after another. EHLS playback startup shares
   * this queue and waits behind any download step already queued.
   */
  private final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
  private NotificationManager notificationManager;
  /**
   * Playback resolver; its error callback is posted to the main thread and surfaces as a playback
   * error event. downloadResolver has no such callback and reports through prepareDownload's
   * callback only.
   */
  private SecureHlsResolver resolver;
  private EhlsManager ehlsManager;
  private AliPlayer player;
  private SecureHlsResolver downloadResolver;
  /**
   * One of "none", "ali" or "ch". Engine callbacks check it so events from an engine that is no
   * longer current are dropped.
   */
  private String activePlaybackEngine = "none";
  private CHMediaEngine chMediaEngine;
  /**
   * Zero means no CHMediaEngine player is open; releasePlaybackSession only closes a nonzero
   * handle.
   */
  private long chPlayerHandle;
  private int chRetryCount;
  /**
   * Incremented by each AliPlayer-path start and by every release. Async callbacks compare the
   * value they captured and quit on mismatch. Volatile because the download thread reads it before
   * background decryption.
   */
  private volatile int playbackRequestToken;
  private long playerPrepareStartedAtMs;
  private File downloadRoot;
  private File taskRecordFile;
  /**
   * In-memory copy of task.json. Non-null means a task exists: "planning", "downloading",
   * "packaging", or "terminal" with an undelivered result. While it is non-null, new downloads are
   * refused as busy.
   */
  private JSONObject currentDownloadTask;
  private Listener activeDownloadListener;
  /**
   * True while a chain of download steps is queued or running. It stops resumePersistedDownload
   * from starting a second chain for the same task.
   */
  private boolean downloadPipelineActive;
  private boolean unlockReceiverRegistered;
  /**
   * Root of the decrypted EHLS session used by the current AliPlayer playback; removed on release.
   */
  private File ehlsSessionRoot;
  private EhlsManager.StartupSession ehlsPlaybackSession;

  /**
   * The current* fields hold what the page last selected. playUrl, contentId, activationId,
   * audioTitle and audioPlayType describe what is actually loaded; comparing the two sets drives
   * playAudio.
   */
  private String currentPageUrl = "";
  private String playUrl = "";
  private String contentId = "";
  private String activationId = "";
  /**
   * "free" (nothing playing), "play" or "pause".
   */
  private String playStatus = "free";
  /**
   * Position in seconds to seek to once the next prepared player reports ready; zero means none.
   */
  private long seekToNext;
  private String currentTitle = "";
  private String audioTitle = "";
  private String currentContentId = "";
  private String currentActivationId = "";
  private String currentPlayType = "";
  private String audioPlayType = "";
  private float audioSpeed = 1f;
  private long audioDuration;
  /**
   * Last known playback position in seconds, fed by the position tick and AliPlayer info events.
   */
  private long currentDuation;
  private boolean loading;

  @Override
  public void onCreate() {
    super.onCreate();
    notificationManager = (NotificationManager)
      getSystemService(NOTIFICATION_SERVICE);
    createNotificationChannels();
    SecureHlsResolver.installHlsKeyGenerator();
    ehlsManager = new EhlsManager(getCacheDir());
    resolver = new SecureHlsResolver(
      getCacheDir(),
      errorInfo -> mainHandler.post(() ->
        emitPlaybackError(
          errorInfo.stage,
          errorInfo.code,
          errorInfo.getMessage()
        )
      )
    );
    // Separate instance so download planning does not share playback session state with resolver.
    downloadResolver = new SecureHlsResolver(getCacheDir());
    try {
      // Removes EHLS sessions left from an earlier process; failure is ignored and startup
      // continues.
      ehlsManager.cleanupStaleSessions();
    } catch (IOException ignored) {}
    // Kept in the no-backup files dir, so the task record and staging are not part of device
    // backups.
    downloadRoot = new File(getNoBackupFilesDir(), DOWNLOAD_DIRECTORY);
    taskRecordFile = new File(downloadRoot, TASK_RECORD);
    JSONObject persistedTask;
    synchronized (downloadLock) {
      currentDownloadTask = loadTaskRecord();
      persistedTask = currentDownloadTask;
    }
    // An active task takes the foreground and listens for unlock before resuming. A terminal task
    // skips that, and resumePersistedDownload only clears its staging.
    if (persistedTask != null) {
      if (hasActiveDownload()) {
        ensureDownloadForeground(0, "正在恢复离线音频");
        registerUnlockReceiverIfNeeded();
      }
      resumePersistedDownload();
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    PushAutoTrackHelper.onServiceStartCommand(this, intent, flags, startId);
    if (intent == null) {
      resumePersistedDownload();
      return START_STICKY;
    }
    // Unknown or missing types fall through the switch and do nothing.
    String type = safe(intent.getStringExtra("type"));
    switch (type) {
      case "initPlay":
        initPlay(
          intent.getStringExtra("currentPageUrl"),
          intent.getStringExtra("currentContentId"),
          intent.getStringExtra("currentActivationId"),
          intent.getStringExtra("currentTitle"),
          intent.getStringExtra("currentPlayType")
        );
        break;
      case "playAudio":
        playAudio();
        break;
      case "pauseAudio":
        pauseAudio();
        break;
      case "closeAudio":
        closeAudio();
        break;
      case "leaveAudioPage":
        leaveAudioPage();
        break;
      case "setRate":
        setRate(intent.getFloatExtra("speed", 1f));
        break;
      case "seekTo":
        seekTo(intent.getIntExtra("time", 0));
        break;
      case "download":
        // Goes foreground before validation, so even an immediately rejected request has a
        // notification that finishDownload then removes.
        ensureDownloadForeground(0, "正在准备离线音频");
        download(
          intent.getStringExtra("path"),
          intent.getStringExtra("outPath")
        );
        break;
    }
    return START_STICKY;
  }

  /**
   * Both channels use low importance; below Android O channels do not exist and the builder's
   * channel id is ignored.
   */
  private void createNotificationChannels() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationChannel playback = new NotificationChannel(
      CHANNEL_ID,
      "音频播放",
      NotificationManager.IMPORTANCE_LOW
    );
    playback.setDescription("Alpha派后台音频播放");
    notificationManager.createNotificationChannel(playback);

    NotificationChannel download = new NotificationChannel(
      DOWNLOAD_CHANNEL_ID,
      "离线音频",
      NotificationManager.IMPORTANCE_LOW
    );
    download.setDescription("Alpha派离线音频下载");
    notificationManager.createNotificationChannel(download);
  }

  /**
   * Tapping either notification opens MainActivity. The tracking helper is told about the intent
   * before and after getActivity, and the PendingIntent itself is unchanged.
   */
  private PendingIntent contentIntent() {
    Intent intent = new Intent(this, MainActivity.class);
    int flags = PendingIntent.FLAG_UPDATE_CURRENT
      | PendingIntent.FLAG_IMMUTABLE;
    PushAutoTrackHelper.hookIntentGetActivity(this, 0, intent, flags);
    PendingIntent pd = PendingIntent.getActivity(this, 0, intent, flags);
    PushAutoTrackHelper.hookPendingIntentGetActivity(
      pd,
      this,
      0,
      intent,
      flags
    );
    return pd;
  }

  private Notification playbackNotification(String title) {
    return new NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle("Alpha派")
      .setContentText("正在播放--" + safe(title))
      .setSmallIcon(R.drawable.logo)
      .setContentIntent(contentIntent())
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOngoing(true)
      .build();
  }

  /**
   * A positive progress shows a determinate bar capped at 100, so 45 shows 45 of 100 and 130 shows
   * 100. Zero or less shows an indeterminate bar.
   */
  private Notification downloadNotification(int progress, String title) {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(
      this,
      DOWNLOAD_CHANNEL_ID
    )
      .setContentTitle("Alpha派离线音频")
      .setContentText(title)
      .setSmallIcon(R.drawable.logo)
      .setContentIntent(contentIntent())
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setOngoing(true)
      .setOnlyAlertOnce(true);
    if (progress > 0) {
      builder.setProgress(100, Math.min(100, progress), false);
    } else {
      builder.setProgress(0, 0, true);
    }
    return builder.build();
  }

  /**
   * Playback holds the foreground only while an engine exists and it is playing, paused or
   * loading. After an error or completion sets "free", the slot goes back to the download.
   */
  private boolean playbackOwnsForeground() {
    return (player != null || chMediaEngine != null) &&
      ("play".equals(playStatus) ||
        "pause".equals(playStatus) ||
        loading);
  }

  /**
   * Playback takes the foreground with its own id. An active download's notification is then
   * re-posted as an ordinary notification so it stays visible with current progress.
   */
  private void showLockScreenWidget(String title) {
    startForeground(
      PLAYBACK_NOTIFICATION_ID,
      playbackNotification(title)
    );
    if (hasActiveDownload()) {
      NotificationManager manager = notificationManager;
      Notification notification =
        downloadNotification(downloadPercent(), "正在下载离线音频");
      manager.notify(DOWNLOAD_NOTIFICATION_ID, notification);
      PushAutoTrackHelper.onNotify(
        manager,
        DOWNLOAD_NOTIFICATION_ID,
        notification
      );
    }
  }

  /**
   * When playback holds the foreground, the download only updates its ordinary notification;
   * otherwise it becomes the foreground notification itself.
   */
  private void ensureDownloadForeground(int progress, String title) {
    Notification notification = downloadNotification(progress, title);
    if (playbackOwnsForeground()) {
      NotificationManager manager = notificationManager;
      manager.notify(DOWNLOAD_NOTIFICATION_ID, notification);
      PushAutoTrackHelper.onNotify(
        manager,
        DOWNLOAD_NOTIFICATION_ID,
        notification
      );
    } else {
      startForeground(DOWNLOAD_NOTIFICATION_ID, notification);
    }
  }

  /**
   * Hands the foreground back to playback if it still qualifies. Otherwise it leaves the
   * foreground and stops the service when nothing else is running.
   */
  private void finishDownloadForeground() {
    notificationManager.cancel(DOWNLOAD_NOTIFICATION_ID);
    if (playbackOwnsForeground()) {
      startForeground(
        PLAYBACK_NOTIFICATION_ID,
        playbackNotification(audioTitle)
      );
    } else {
      stopForeground(true);
      stopSelfIfIdle();
    }
  }

  /**
   * Mirror of finishDownloadForeground: an active download keeps the service foreground with its
   * current percentage.
   */
  private void stopPlaybackForeground() {
    notificationManager.cancel(PLAYBACK_NOTIFICATION_ID);
    if (hasActiveDownload()) {
      ensureDownloadForeground(downloadPercent(), "正在下载离线音频");
    } else {
      stopForeground(true);
      stopSelfIfIdle();
    }
  }

  private void stopSelfIfIdle() {
    // Both conditions are re-checked here, so callers may call this freely without stopping work
    // that is still in progress.
    if (!playbackOwnsForeground() && !hasActiveDownload()) stopSelf();
  }

  /**
   * Snapshot of the loaded item sent with every event. Null strings become "", and callers add
   * event-specific keys on top.
   */
  private HashMap<String, String> getMsgObj(String msgType) {
    HashMap<String, String> msgObj = new HashMap<>();
    msgObj.put("msgType", safe(msgType));
    msgObj.put("playUrl", safe(playUrl));
    msgObj.put("currentPageUrl", safe(currentPageUrl));
    msgObj.put("status", safe(playStatus));
    msgObj.put("contentId", safe(contentId));
    msgObj.put("activationId", safe(activationId));
    msgObj.put("audioTitle", safe(audioTitle));
    msgObj.put("currentTitle", safe(currentTitle));
    msgObj.put("audioPlayType", safe(audioPlayType));
    msgObj.put("currentPlayType", safe(currentPlayType));
    msgObj.put("audioSpeed", String.valueOf(audioSpeed));
    msgObj.put("audioDuration", String.valueOf(audioDuration));
    return msgObj;
  }

  public String getAudioInfo() {
    return toJson(getMsgObj("message"));
  }

  /**
   * Values are made non-null again. On a JSONException the caller gets "{}" rather than a partial
   * object.
   */
  private static String toJson(Map<String, String> values) {
    JSONObject object = new JSONObject();
    try {
      for (Map.Entry<String, String> entry : values.entrySet()) {
        object.put(entry.getKey(), safe(entry.getValue()));
      }
      return object.toString();
    } catch (JSONException error) {
      return "{}";
    }
  }

  /**
   * The payload is serialized now, on the calling thread, so it reflects state at this moment.
   * Emission is posted to the main thread and is dropped when React has no active instance.
   */
  private void setEvent(HashMap<String, String> msgObj) {
    if (msgObj == null) return;
    String payload = toJson(msgObj);
    mainHandler.post(() -> {
      ReactApplicationContext context =
        FFplayerReactContextProvider.getReactContext();
      if (context == null || !context.hasActiveCatalystInstance()) return;
      context
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit("audio_setMessage", payload);
    });
  }

  /**
   * Reposts itself every second only while playing. Returning early when loading, paused or
   * without an engine ends the chain until startPositionTimer starts it again.
   */
  private final Runnable positionTick = new Runnable() {
    @Override
    public void run() {
      if (loading || !"play".equals(playStatus)) return;
      if ("ali".equals(activePlaybackEngine) && player != null) {
        // AliPlayer reports milliseconds, so 125400 becomes 125 seconds; the CHMediaEngine value
        // is used as seconds directly.
        currentDuation = Math.max(0, player.getCurrentPosition() / 1000);
      } else if (
        "ch".equals(activePlaybackEngine) && chMediaEngine != null
      ) {
        currentDuation = Math.max(
          0,
          chMediaEngine.getCurrentDuration(chPlayerHandle)
        );
      } else return;
      HashMap<String, String> msgObj = getMsgObj("positionChange");
      msgObj.put("isPlay", "true");
      msgObj.put("position", String.valueOf(currentDuation));
      setEvent(msgObj);
      mainHandler.postDelayed(this, 1000);
    }
  };

  private void startPositionTimer() {
    // Cancelling first keeps at most one tick chain alive, even when this is called repeatedly
    // from state callbacks.
    cancelPositionTimer();
    if (
      !loading &&
        "play".equals(playStatus) &&
        (player != null || chMediaEngine != null)
    ) {
      HashMap<String, String> msgObj = getMsgObj("playStatusChange");
      msgObj.put("isPlay", "true");
      setEvent(msgObj);
      mainHandler.postDelayed(positionTick, 1000);
    }
  }

  private void cancelPositionTimer() {
    mainHandler.removeCallbacks(positionTick);
  }

  /**
   * Only records the page's selection and emits "init". It starts nothing; playAudio decides
   * whether to resume or load.
   */
  public void initPlay(
    String pageUrl,
    String nextContentId,
    String nextActivationId,
    String title,
    String playType
  ) {
    currentPageUrl = safe(pageUrl);
    currentContentId = safe(nextContentId);
    currentActivationId = safe(nextActivationId);
    currentTitle = safe(title);
    currentPlayType = safe(playType);
    loading = false;
    seekToNext = 0;
    // When the page reopens the item that is already playing or paused, the loaded ids take the
    // new activation so later events carry it.
    if (
      !currentActivationId.isEmpty() &&
        isCurrentSelection() &&
        (player != null || chMediaEngine != null) &&
        ("play".equals(playStatus) || "pause".equals(playStatus))
    ) {
      contentId = currentContentId;
      activationId = currentActivationId;
    }
    setEvent(getMsgObj("init"));
  }

  /**
   * Matches on title and play type only, ignoring the URL, so the same item reached through
   * another URL can still be resumed. An empty title never matches.
   */
  private boolean isSameContentLoaded() {
    return (player != null || chMediaEngine != null) &&
      !currentTitle.isEmpty() &&
      audioTitle.equals(currentTitle) &&
      audioPlayType.equals(currentPlayType);
  }

  /**
   * Branches in order: resume a paused current item; load when a URL is given and differs, nothing
   * is loaded, or status is free; resume a paused item when no URL is given; report an invalid URL
   * when there is nothing to resume. Playing the current item again changes nothing but the
   * events.
   */
  public void playAudio() {
    // The foreground is taken before branching. The error branch gives it back through
    // stopPlaybackForeground.
    showLockScreenWidget(currentTitle);
    boolean hasUrl = !currentPageUrl.isEmpty();
    boolean playerReady = player != null || chMediaEngine != null;
    if (
      hasUrl &&
        "pause".equals(playStatus) &&
        playerReady &&
        (isCurrentSelection() || isSameContentLoaded())
    ) {
      if (!currentActivationId.isEmpty()) {
        contentId = currentContentId;
        activationId = currentActivationId;
      }
      playStatus = "play";
      resumeActivePlayback();
      startPositionTimer();
    } else if (
      hasUrl &&
        !loading &&
        (!isCurrentSelection() ||
          !playerReady ||
          "free".equals(playStatus))
    ) {
      beginPlaybackForCurrentSelection();
    } else if (!hasUrl && "pause".equals(playStatus) && playerReady) {
      playStatus = "play";
      resumeActivePlayback();
      startPositionTimer();
    } else if (!hasUrl && (!playerReady || "free".equals(playStatus))) {
      failPlaybackBeforePlayer(
        "validation",
        "INVALID_URL",
        "Audio source URL is invalid."
      );
    }
    setEvent(getMsgObj("initPlay"));
  }

  /**
   * Only the engine named by activePlaybackEngine is started, so a leftover reference to the other
   * engine is never resumed.
   */
  private void resumeActivePlayback() {
    if ("ali".equals(activePlaybackEngine) && player != null) {
      player.start();
    }
    if (
      "ch".equals(activePlaybackEngine) && chMediaEngine != null
    ) {
      chMediaEngine.play(chPlayerHandle);
    }
  }

  /**
   * Requires URL, title and play type to match the loaded item; any empty-vs-set difference counts
   * as a different selection.
   */
  private boolean isCurrentSelection() {
    return playUrl.equals(currentPageUrl) &&
      audioTitle.equals(currentTitle) &&
      audioPlayType.equals(currentPlayType);
  }

  /**
   * Releases any current session, marks the new item loaded and loading, and emits "loading". It
   * then picks the engine and source preparation path; ready or error events arrive later through
   * callbacks.
   */
  private void beginPlaybackForCurrentSelection() {
    String sourceUrl = currentPageUrl;
    // Replaying the same title and type without an explicit seek continues from the last position,
    // e.g. currentDuation 120 gives seekToNext 120 and playback resumes at 120 s.
    if (seekToNext <= 0 && currentDuation > 0 &&
      audioTitle.equals(currentTitle) &&
      audioPlayType.equals(currentPlayType) &&
      !currentTitle.isEmpty()) {
      seekToNext = currentDuation;
    }
    // Release runs before the new state is assigned. It bumps the token, so callbacks still
    // pending from the old session see a mismatch and stop.
    releasePlaybackSession();
    loading = true;
    playStatus = "play";
    playUrl = sourceUrl;
    contentId = currentContentId;
    activationId = currentActivationId;
    audioTitle = currentTitle;
    audioPlayType = currentPlayType;
    audioSpeed = audioSpeed > 0 ? audioSpeed : 1f;
    setEvent(getMsgObj("loading"));

    Uri uri = Uri.parse(sourceUrl);
    // A string with no scheme is treated as a plain file path.
    boolean local = uri.getScheme() == null ||
      "file".equalsIgnoreCase(uri.getScheme());
    boolean legacyCompatibility = shouldUseAliPlayer(uri, currentPlayType);
    // The CHMediaEngine path does not take a request token; its callbacks are matched by player
    // handle instead.
    if (!legacyCompatibility) {
      startCHMediaEngine(sourceUrl);
      return;
    }

    int requestToken = ++playbackRequestToken;
    if (local) {
      File source = new File(
        uri.getScheme() == null ? sourceUrl : uri.getPath()
      );
      // An .ehls package is a directory; a regular file or missing path is reported as corrupted
      // before any work is queued.
      if ("ehls".equals(extension(source.getName()))) {
        if (!source.isDirectory()) {
          failPlaybackBeforePlayer(
            "decrypt",
            "PACKAGE_CORRUPTED",
            "EHLS cache directory is missing."
          );
          return;
        }
        // Decrypting the startup part runs on the download thread; only the result is handed back
        // to the main thread, which starts AliPlayer on the session manifest.
        downloadExecutor.execute(() -> {
          try {
            EhlsManager.StartupSession session =
              ehlsManager.prepareStartupPlayback(source);
            mainHandler.post(() -> {
              // A newer play request or a close happened while the EHLS startup was being
              // prepared, so this session is not started and its files are removed.
              if (requestToken != playbackRequestToken) {
                try {
                  ehlsManager.cleanupSession(session.sessionRoot);
                } catch (IOException ignored) {}
                return;
              }
              ehlsSessionRoot = session.sessionRoot;
              ehlsPlaybackSession = session;
              startAliPlayer(
                Uri.fromFile(session.manifestPath).toString(),
                requestToken
              );
            });
            // Queued after the startup task, so the rest of the package decrypts while playback
            // begins. It is skipped once a newer request or a release has changed the token.
            downloadExecutor.execute(() -> {
              try {
                Thread.sleep(50);
                if (requestToken != playbackRequestToken) return;
                ehlsManager.decryptRemaining(session);
              } catch (Exception decryptError) {
                Log.e("[EHLS]", "background.decrypt.failed", decryptError);
              }
            });
          } catch (Exception error) {
            // EHLS errors keep their own code; any other failure is reported as PACKAGE_CORRUPTED.
            String code = error instanceof EhlsManager.EhlsException
              ? ((EhlsManager.EhlsException) error).code
              : "PACKAGE_CORRUPTED";
            mainHandler.post(() ->
              failPlaybackBeforePlayer("decrypt", code, error.getMessage())
            );
          }
        });
        return;
      }
      startAliPlayer(
        Uri.fromFile(source).toString(),
        requestToken
      );
      return;
    }

    URL source;
    try {
      source = new URL(sourceUrl);
    } catch (MalformedURLException error) {
      failPlaybackBeforePlayer(
        "validation",
        "INVALID_URL",
        "Audio source URL is invalid."
      );
      return;
    }
    // Remote sources reach this point only for meeting recordings. Anything not ending in .m3u8 or
    // .m3u is handed to AliPlayer unchanged.
    if (!isRemoteHlsManifest(source)) {
      startAliPlayer(source.toString(), requestToken);
      return;
    }
    // Key requests made while resolving use the current API base URL, so it is set before each
    // preparation.
    resolver.setKeyBaseUrl(NativeAppEnv.apiBaseURL(this));
    resolver.preparePlayback(
      source,
      (path, transportHasVideo, error) -> mainHandler.post(() -> {
        if (requestToken != playbackRequestToken) return;
        // A null path without an error is still a failure, reported as an invalid manifest.
        if (error != null || path == null) {
          failPlaybackBeforePlayer(
            error == null
              ? "manifest"
              : normalizeStage(error.stage),
            error == null
              ? "MANIFEST_INVALID"
              : error.code,
            error == null
              ? "Unable to prepare HLS playback."
              : error.getMessage()
          );
          return;
        }
        File manifest = new File(path);
        // An absolute resolver path is a local file and becomes a file URI. Anything else is
        // passed to the player as given.
        startAliPlayer(
          manifest.isAbsolute()
            ? Uri.fromFile(manifest).toString()
            : path,
          requestToken
        );
      })
    );
  }

  private boolean shouldUseAliPlayer(Uri uri, String playType) {
    // Meeting recordings always play through AliPlayer.
    if ("meetingRecord".equals(playType)) return true;
    boolean local = uri.getScheme() == null ||
      "file".equalsIgnoreCase(uri.getScheme());
    if (!local) return false;
    String ext = extension(uri.getPath());
    return "ts".equals(ext) || "ehls".equals(ext);
  }

  /**
   * Creates a fresh engine and player handle per load. Delegate callbacks arrive off the main
   * thread and are posted to it, carrying the handle so stale players can be recognised.
   */
  private void startCHMediaEngine(String sourceUrl) {
    chMediaEngine = new CHMediaEngine(new CHMediaEngine.CHEngineDelegate() {
      @Override public void videoStartRender(long handle) {}
      @Override public void videoStopRender(long handle) {}
      @Override public void audioStartRender(long handle) {
        mainHandler.post(() -> onCHAudioStart(handle));
      }
      @Override public void audioStopRender(long handle) {
        mainHandler.post(() -> onCHAudioStop(handle));
      }
      @Override public void downloadSuccess(long handle) {}
      @Override public void downloadFail(long handle) {}
      @Override public void downloadProgress(long handle, long total, long current) {}
      @Override public void error(long handle, int code, String message) {
        mainHandler.post(() -> onCHError(handle, code, message));
      }
      @Override public void startDownload(long handle) {}
      @Override public void stopDownload(long handle) {}
      @Override public void log(long handle, String message) {}
    });
    chPlayerHandle = chMediaEngine.initPlayer();
    chRetryCount = 0;
    activePlaybackEngine = "ch";
    chMediaEngine.openAudio(chPlayerHandle, sourceUrl, "", 0);
  }

  /**
   * Runs when audio begins: clears loading and the retry count, reports duration, applies a
   * pending seek, and applies a non-default speed.
   */
  private void onCHAudioStart(long handle) {
    if (!"ch".equals(activePlaybackEngine) || chMediaEngine == null
      || handle != chPlayerHandle) return;
    chRetryCount = 0;
    loading = false;
    audioDuration = Math.max(0, chMediaEngine.getDuration(chPlayerHandle));
    HashMap<String, String> msgDuration = getMsgObj("duration");
    msgDuration.put("duration", String.valueOf(audioDuration));
    setEvent(msgDuration);
    // The pending seek is passed in seconds, the same unit currentDuation stores, and the event
    // becomes "readySeek" instead of "ready".
    if (seekToNext > 0) {
      chMediaEngine.seek(chPlayerHandle, seekToNext);
      seekToNext = 0;
      setEvent(getMsgObj("readySeek"));
    } else {
      setEvent(getMsgObj("ready"));
    }
    if (audioSpeed > 0 && audioSpeed != 1f) {
      chMediaEngine.speed(chPlayerHandle, audioSpeed);
    }
    startPositionTimer();
  }

  /**
   * On an end outside loading, status returns to free and the position resets. Unlike AliPlayer
   * completion, the engine and foreground notification stay in place.
   */
  private void onCHAudioStop(long handle) {
    if (!"ch".equals(activePlaybackEngine) || handle != chPlayerHandle) return;
    // intermediate stop, ignore during loading
    if (loading) return;
    playStatus = "free";
    currentDuation = 0;
    seekToNext = 0;
    cancelPositionTimer();
    setEvent(getMsgObj("stop"));
  }

  /**
   * Ignores errors from a handle that is no longer current.
   */
  private void onCHError(long handle, int code, String message) {
    if (!"ch".equals(activePlaybackEngine) || chMediaEngine == null
      || handle != chPlayerHandle) return;
    // Error 13 reopens the same source at the last position, up to three times.
    if (code == 13 && chRetryCount < 3) {
      chRetryCount++;
      loading = true;
      // Setting loading makes onCHAudioStop ignore the stop caused by closeAudio, and
      // onCHAudioStart later resets the retry count and seeks back to this position.
      seekToNext = currentDuation;
      cancelPositionTimer();
      setEvent(getMsgObj("loading"));
      chMediaEngine.closeAudio(chPlayerHandle);
      chMediaEngine.openAudio(chPlayerHandle, playUrl, "", 0);
      return;
    }
    // Any other code, or a fourth code 13, ends the session and reports the numeric code as text.
    releasePlaybackSession();
    stopPlaybackForeground();
    emitPlaybackError("playback", String.valueOf(code), message);
  }

  /**
   * Builds a new AliPlayer and sets it as current before prepare. Every listener checks that its
   * player is still current, so events from a replaced player are ignored.
   */
  private void startAliPlayer(String sourceUrl, int requestToken) {
    if (requestToken != playbackRequestToken || sourceUrl == null) return;
    final AliPlayer currentPlayer = AliPlayerFactory.createAliPlayer(this);
    currentPlayer.setMaxAccurateSeekDelta(310000);
    UrlSource source = new UrlSource();
    source.setUri(sourceUrl);
    currentPlayer.setDataSource(source);
    PlayerConfig config = currentPlayer.getConfig();
    // Makes the player emit CurrentPosition info once a second; the info listener below stores it.
    config.mPositionTimerIntervalMs = 1000;
    currentPlayer.setConfig(config);
    player = currentPlayer;
    activePlaybackEngine = "ali";
    currentPlayer.setOnPreparedListener(() -> mainHandler.post(() -> {
      // Both the player identity and the request token must still match, so a ready event after a
      // release or a newer request does nothing.
      if (player != currentPlayer || requestToken != playbackRequestToken) {
        return;
      }
      Log.i(PERF_TAG, "player.prepare.ready elapsedMs="
        + (SystemClock.elapsedRealtime() - playerPrepareStartedAtMs));
      loading = false;
      // Duration arrives in milliseconds and is reported in whole seconds, e.g. 185700 gives 185.
      audioDuration = Math.max(0, player.getDuration() / 1000);
      HashMap<String, String> duration = getMsgObj("duration");
      duration.put("duration", String.valueOf(audioDuration));
      setEvent(duration);
      setEvent(getMsgObj("ready"));
      // Speed is applied before start, and a pending seek after it, converting seconds back to
      // milliseconds for an accurate seek.
      player.setSpeed(audioSpeed);
      player.start();
      if (seekToNext > 0) {
        player.seekTo(seekToNext * 1000, IPlayer.SeekMode.Accurate);
        seekToNext = 0;
      }
      startPositionTimer();
    }));
    // Reports "stop" first, then releases in a later post. The release is skipped if another
    // player took over or status left "free" in between.
    currentPlayer.setOnCompletionListener(() -> mainHandler.post(() -> {
      if (player != currentPlayer) return;
      loading = false;
      playStatus = "free";
      currentDuation = 0;
      seekToNext = 0;
      cancelPositionTimer();
      setEvent(getMsgObj("stop"));
      mainHandler.post(() -> {
        if (player != currentPlayer || !"free".equals(playStatus)) return;
        releasePlaybackSession();
        stopPlaybackForeground();
      });
    }));
    currentPlayer.setOnErrorListener(alertInfo -> mainHandler.post(() -> {
      if (player != currentPlayer) return;
      Log.i(PERF_TAG, "player.error elapsedSincePrepareMs="
        + (SystemClock.elapsedRealtime() - playerPrepareStartedAtMs)
        + " code=" + (alertInfo == null ? "" : alertInfo.getCode().name()));
      // Errors on a .ts source get their own code so the page can tell a legacy file failed; all
      // others are PLAYER_FAILED.
      String code = "ts".equals(extension(Uri.parse(playUrl).getPath()))
        ? "LEGACY_TS_INVALID" : "PLAYER_FAILED";
      String message = alertInfo == null
        ? "AliPlayer failed." : alertInfo.getMsg();
      releasePlaybackSession();
      stopPlaybackForeground();
      emitPlaybackError("playback", code, message);
    }));
    currentPlayer.setOnStateChangedListener(state -> mainHandler.post(() -> {
      if (player != currentPlayer) return;
      // 3: started, 4: paused
      if (state == 3) {
        playStatus = "play";
        startPositionTimer();
      } else if (state == 4) {
        playStatus = "pause";
        cancelPositionTimer();
      }
    }));
    // Unlike the other listeners, this one is not posted to the main handler; it writes
    // currentDuation on the thread the player calls it from.
    currentPlayer.setOnInfoListener(infoBean -> {
      if (infoBean == null) return;
      if (infoBean.getCode() == InfoCode.CurrentPosition) {
        currentDuation = Math.max(0, infoBean.getExtraValue() / 1000);
      }
    });
    try {
      // Start time is taken just before prepare so the ready and error logs can report elapsed
      // milliseconds.
      playerPrepareStartedAtMs = SystemClock.elapsedRealtime();
      Log.i(PERF_TAG, "player.prepare.start mainThread="
        + (Looper.myLooper() == Looper.getMainLooper()));
      currentPlayer.prepare();
    } catch (RuntimeException error) {
      Log.i(PERF_TAG, "player.prepare.failed elapsedMs="
        + (SystemClock.elapsedRealtime() - playerPrepareStartedAtMs));
      releasePlaybackSession();
      stopPlaybackForeground();
      emitPlaybackError("playback", "PLAYER_FAILED", error.getMessage());
    }
  }

  /**
   * Used when no player could be started: releases whatever was partly set up, drops the playback
   * foreground, then reports.
   */
  private void failPlaybackBeforePlayer(
    String stage,
    String code,
    String message
  ) {
    releasePlaybackSession();
    stopPlaybackForeground();
    emitPlaybackError(stage, code, message);
  }

  /**
   * Resets loading and status before taking the snapshot, so the error event reports status
   * "free". The message is sent under both "message" and "error".
   */
  private void emitPlaybackError(
    String stage,
    String code,
    String message
  ) {
    loading = false;
    playStatus = "free";
    cancelPositionTimer();
    HashMap<String, String> error = getMsgObj("error");
    error.put("stage", safe(stage));
    error.put("code", safe(code));
    error.put("message", safe(message));
    error.put("error", safe(message));
    setEvent(error);
  }

  private void releasePlaybackSession() {
    // The token is bumped first so any in-flight resolver, EHLS or prepare callback is discarded.
    playbackRequestToken++;
    cancelPositionTimer();
    AliPlayer current = player;
    // Fields are cleared before stop and release, so listener posts caused by stopping see a
    // different player and return.
    player = null;
    if (current != null) {
      current.stop();
      current.release();
    }
    CHMediaEngine chCurrent = chMediaEngine;
    long chHandle = chPlayerHandle;
    chMediaEngine = null;
    chPlayerHandle = 0;
    activePlaybackEngine = "none";
    if (chCurrent != null && chHandle != 0) {
      chCurrent.closeAudio(chHandle);
      chCurrent.deInitPlayer(chHandle);
    }
    // Also stops the resolver's current playback session and deletes the decrypted EHLS session,
    // so nothing from this item outlives it.
    resolver.stopPlaybackSession();
    if (ehlsSessionRoot != null) {
      try {
        ehlsManager.cleanupSession(ehlsSessionRoot);
      } catch (IOException ignored) {}
      ehlsSessionRoot = null;
    }
    ehlsPlaybackSession = null;
  }

  /**
   * Only acts while playing with an engine and not loading. A pause during loading is ignored, and
   * the player starts once it becomes ready.
   */
  public void pauseAudio() {
    if (
      !"play".equals(playStatus) ||
        loading ||
        (player == null && chMediaEngine == null)
    ) return;
    if ("ali".equals(activePlaybackEngine) && player != null) {
      player.pause();
    }
    if (
      "ch".equals(activePlaybackEngine) && chMediaEngine != null
    ) {
      chMediaEngine.pause(chPlayerHandle);
    }
    playStatus = "pause";
    cancelPositionTimer();
    HashMap<String, String> msgObj = getMsgObj("playStatusChange");
    msgObj.put("isPlay", "false");
    setEvent(msgObj);
  }

  /**
   * Time is in seconds, with negatives clamped to 0. Seeking while loading is ignored.
   */
  public void seekTo(int time) {
    long seconds = Math.max(0, time);
    if (isCurrentSelection() && player != null && !loading) {
      player.seekTo(seconds * 1000, IPlayer.SeekMode.Accurate);
      currentDuation = seconds;
      setEvent(getMsgObj("readySeek"));
    } else if (isCurrentSelection() && chMediaEngine != null && !loading) {
      chMediaEngine.seek(chPlayerHandle, seconds);
      currentDuation = seconds;
      setEvent(getMsgObj("readySeek"));
    } else if (!loading) {
      seekToNext = seconds;
      playAudio();
    }
  }

  /**
   * A non-positive speed becomes 1. With nothing loaded and not loading, this starts playback,
   * which applies the stored speed when ready.
   */
  public void setRate(float speed) {
    audioSpeed = speed > 0 ? speed : 1f;
    if (player == null && chMediaEngine == null && !loading) playAudio();
    // The loaded engine only changes speed when it is the page's current selection; otherwise the
    // value waits for the next load.
    if (player != null && isCurrentSelection()) player.setSpeed(audioSpeed);
    if (
      chMediaEngine != null && isCurrentSelection()
    ) {
      chMediaEngine.speed(chPlayerHandle, audioSpeed);
    }
  }

  public void closeAudio() {
    // The ids are kept before everything is cleared, because the snapshot taken below would
    // otherwise report them empty.
    String previousContentId = contentId;
    String previousActivationId = activationId;
    releasePlaybackSession();
    currentDuation = 0;
    seekToNext = 0;
    audioDuration = 0;
    loading = false;
    playUrl = "";
    currentPageUrl = "";
    contentId = "";
    activationId = "";
    audioTitle = "";
    currentTitle = "";
    currentContentId = "";
    currentActivationId = "";
    currentPlayType = "";
    audioPlayType = "";
    audioSpeed = 1f;
    playStatus = "free";
    stopPlaybackForeground();
    HashMap<String, String> close = getMsgObj("closeAudio");
    close.put("contentId", safe(previousContentId));
    close.put("activationId", safe(previousActivationId));
    setEvent(close);
  }

  /**
   * A paused or idle item is closed outright. A playing item keeps playing, but the page selection
   * is cleared so the next playAudio with no URL takes the resume branch.
   */
  public void leaveAudioPage() {
    if (!"play".equals(playStatus)) {
      closeAudio();
    } else {
      currentPageUrl = "";
      currentTitle = "";
      currentPlayType = "";
      setEvent(getMsgObj("pageChange"));
    }
  }

  public void download(String source, String destination) {
    // A null destination becomes a relative empty path, which validation rejects as an invalid
    // output path.
    startDownload(source, new File(safe(destination)), createDownloadListener());
  }

  /**
   * Progress is forwarded as whole seconds. Success and failure both re-emit the persisted
   * terminal event, so the page receives the same record it could later consume.
   */
  private Listener createDownloadListener() {
    return new Listener() {
      @Override
      public void onProgress(double total, double current) {
        HashMap<String, String> msgObj = getMsgObj("download");
        msgObj.put("total", formatSeconds(total));
        msgObj.put("downloadedDuration", formatSeconds(current));
        setEvent(msgObj);
      }

      @Override
      public void onSuccess(File output) {
        emitPendingDownloadEvent();
      }

      @Override
      public void onFailure(
        String stage,
        String code,
        String message
      ) {
        emitPendingDownloadEvent();
      }
    };
  }

  /**
   * Callbacks for one download task; called from the download thread, not the main thread.
   */
  interface Listener {
    void onProgress(double total, double current);

    void onSuccess(File output);

    void onFailure(String stage, String code, String message);
  }

  /**
   * Accepts a task only when no task, active or awaiting delivery, exists; otherwise it emits a
   * busy event for the new request. The task is created in "planning", validated, given a staging
   * dir and persisted, then planning starts.
   */
  synchronized void startDownload(
    String source,
    File output,
    Listener listener
  ) {
    JSONObject identity = identity(source, output);
    synchronized (downloadLock) {
      if (currentDownloadTask != null) {
        emitBusyEvent(identity);
        return;
      }
      currentDownloadTask = identity;
      activeDownloadListener = listener;
      downloadPipelineActive = true;
      try {
        // Staging lives under the download root in a directory named by the task id, so parallel
        // leftovers cannot collide.
        currentDownloadTask.put("status", "planning");
        currentDownloadTask.put(
          "stagingPath",
          new File(downloadRoot, currentDownloadTask.optString("taskIdentifier"))
            .getAbsolutePath()
        );
      } catch (JSONException error) {
        emitBusyEvent(identity);
        currentDownloadTask = null;
        downloadPipelineActive = false;
        return;
      }
      DownloadFailure invalid = validateDownload(source, output);
      // A rejected request still goes through finishDownload, so the rejection is stored as a
      // terminal event the page can consume.
      if (invalid != null) {
        finishDownload(null, invalid);
        return;
      }
      try {
        File staging = new File(currentDownloadTask.optString("stagingPath"));
        if (!staging.exists() && !staging.mkdirs()) {
          throw new IOException("Unable to create download staging.");
        }
        persistCurrentTask();
      } catch (IOException error) {
        finishDownload(
          null,
          new DownloadFailure(
            "validation",
            "INSUFFICIENT_STORAGE",
            error.getMessage(),
            false
          )
        );
        return;
      }
    }
    // Runs outside the lock, because preparation may call back into locked sections from other
    // threads.
    registerUnlockReceiverIfNeeded();
    prepareDownload(currentDownloadTask.optString("taskIdentifier"));
  }

  /**
   * Each call draws a new random task id, so two identical requests still get distinct ids.
   */
  private JSONObject identity(String source, File output) {
    JSONObject identity = new JSONObject();
    try {
      identity.put("taskIdentifier", UUID.randomUUID().toString());
      identity.put("sourceURL", safe(source));
      identity.put(
        "outputPath",
        output == null ? "" : output.getAbsolutePath()
      );
    } catch (JSONException ignored) {}
    return identity;
  }

  /**
   * Returns null when valid. Otherwise it returns the first failure: non-http(s) URL, bad output
   * name or location, or too little space.
   */
  private DownloadFailure validateDownload(String source, File output) {
    try {
      URL url = new URL(safe(source));
      if (
        !"http".equalsIgnoreCase(url.getProtocol()) &&
          !"https".equalsIgnoreCase(url.getProtocol())
      ) {
        return new DownloadFailure(
          "validation",
          "INVALID_URL",
          "Download URL is invalid.",
          false
        );
      }
    } catch (MalformedURLException error) {
      return new DownloadFailure(
        "validation",
        "INVALID_URL",
        "Download URL is invalid.",
        false
      );
    }
    // The output must be an absolute path to a .ehls entry with a parent directory.
    if (
      output == null ||
        !output.isAbsolute() ||
        !"ehls".equals(extension(output.getName())) ||
        output.getParentFile() == null
    ) {
      return new DownloadFailure(
        "validation",
        "ACCOUNT_MISMATCH",
        "EHLS output path is invalid.",
        false
      );
    }
    File root = getExternalFilesDir(null);
    // Normalizing removes ".." segments before the prefix test. For example
    // "<ext>/alpha-local-summary/u1/a.ehls" passes, while "<ext>/alpha-local-summary/../x/a.ehls"
    // normalizes outside and fails. A missing external dir always fails.
    Path allowedRoot = root == null
      ? null
      : new File(root, "alpha-local-summary")
        .toPath()
        .toAbsolutePath()
        .normalize();
    Path selected = output.toPath().toAbsolutePath().normalize();
    if (allowedRoot == null || !selected.startsWith(allowedRoot)) {
      return new DownloadFailure(
        "validation",
        "ACCOUNT_MISMATCH",
        "Download output path is outside app-private storage.",
        false
      );
    }
    File parent = output.getParentFile();
    // The parent is created if needed and must have at least 1048576 bytes (1 MiB) free.
    if (
      (!parent.exists() && !parent.mkdirs()) ||
        parent.getUsableSpace() < 1048576L
    ) {
      return new DownloadFailure(
        "validation",
        "INSUFFICIENT_STORAGE",
        "Insufficient storage for secure HLS download.",
        false
      );
    }
    return null;
  }

  /**
   * Increments and persists the attempt count before calling the resolver, so attempts interrupted
   * by a restart still count. With a cap of 3, the fourth call fails with the last recorded stage,
   * code and message.
   */
  private void prepareDownload(String taskId) {
    URL source;
    int attempt;
    synchronized (downloadLock) {
      if (!ownsTask(taskId)) return;
      try {
        source = new URL(currentDownloadTask.optString("sourceURL"));
      } catch (MalformedURLException error) {
        finishDownload(
          null,
          new DownloadFailure(
            "validation",
            "INVALID_URL",
            "Download URL is invalid.",
            false
          )
        );
        return;
      }
      attempt = currentDownloadTask.optInt("prepareAttempts") + 1;
      if (
        attempt > MAX_NETWORK_ATTEMPTS
      ) {
        String stage =
          currentDownloadTask.optString("lastPrepareStage");
        String code = currentDownloadTask.optString("lastPrepareCode");
        String message =
          currentDownloadTask.optString("lastPrepareMessage");
        finishDownload(
          null,
          new DownloadFailure(
            stage.isEmpty() ? "manifest" : stage,
            code.isEmpty() ? "NETWORK_FAILED" : code,
            message.isEmpty()
              ? "Secure HLS preparation exhausted its network attempts."
              : message,
            false
          )
        );
        return;
      }
      try {
        currentDownloadTask.put("prepareAttempts", attempt);
        persistCurrentTask();
      } catch (Exception error) {
        finishDownload(
          null,
          new DownloadFailure(
            "manifest",
            "MANIFEST_INVALID",
            "Unable to persist secure HLS preparation progress.",
            false
          )
        );
        return;
      }
    }
    downloadResolver.setKeyBaseUrl(NativeAppEnv.apiBaseURL(this));
    downloadResolver.prepareDownload(
      source,
      (plan, error) -> downloadExecutor.execute(() -> {
        if (error != null || plan == null) {
          // The failure is persisted first so an exhausted retry later reports this error rather
          // than a generic one.
          if (error != null) {
            String stage = normalizeStage(error.stage);
            synchronized (downloadLock) {
              if (!ownsTask(taskId)) return;
              try {
                currentDownloadTask.put("lastPrepareStage", stage);
                currentDownloadTask.put("lastPrepareCode", error.code);
                currentDownloadTask.put(
                  "lastPrepareMessage",
                  error.getMessage()
                );
                persistCurrentTask();
              } catch (Exception persistFailure) {
                finishDownload(
                  null,
                  new DownloadFailure(
                    stage,
                    error.code,
                    error.getMessage(),
                    false
                  )
                );
                return;
              }
            }
            // When DownloadRetryPolicy allows it, the whole preparation runs again and increments
            // the attempt count.
            if (DownloadRetryPolicy.shouldRetry(attempt, error.code)) {
              prepareDownload(taskId);
              return;
            }
          }
          finishDownload(
            null,
            new DownloadFailure(
              error == null ? "manifest" : normalizeStage(error.stage),
              error == null ? "MANIFEST_INVALID" : error.code,
              error == null ? "Unable to prepare HLS download." : error.getMessage(),
              false
            )
          );
          return;
        }
        applyDownloadPlan(taskId, plan);
      })
    );
  }

  /**
   * Writes the resolved manifest into staging, records every resource with duration and
   * completion, and switches the task to "downloading". A failure ends the task as
   * MANIFEST_INVALID.
   */
  private void applyDownloadPlan(
    String taskId,
    SecureHlsResolver.DownloadPlan plan
  ) {
    synchronized (downloadLock) {
      if (!ownsTask(taskId)) return;
      try {
        File staging = new File(currentDownloadTask.optString("stagingPath"));
        writeAtomically(
          new File(staging, "index.m3u8"),
          plan.manifest.getBytes(StandardCharsets.UTF_8)
        );
        JSONArray records = new JSONArray();
        double total = 0;
        for (SecureHlsResolver.Resource resource : plan.resources) {
          JSONObject record = new JSONObject();
          record.put("localPath", resource.localPath);
          record.put(
            "remoteURL",
            resource.remoteUrl == null ? "" : resource.remoteUrl.toString()
          );
          record.put("duration", resource.durationSeconds);
          record.put("attempts", 0);
          // totalDuration is the sum of all resource durations; progress later divides completed
          // duration by it.
          total += resource.durationSeconds;
          File output = new File(staging, resource.localPath);
          // Resources that came with inline data are written now. A non-empty file already in
          // staging also counts as complete, so a resumed plan does not refetch it.
          byte[] data = resource.getData();
          if (data != null) writeAtomically(output, data);
          record.put("completed", data != null || output.isFile() && output.length() > 0);
          records.put(record);
        }
        currentDownloadTask.put("resources", records);
        currentDownloadTask.put("totalDuration", total);
        currentDownloadTask.put("status", "downloading");
        persistCurrentTask();
      } catch (Exception error) {
        finishDownload(
          null,
          new DownloadFailure(
            "manifest",
            "MANIFEST_INVALID",
            error.getMessage(),
            false
          )
        );
        return;
      }
    }
    downloadNextResource(taskId);
  }

  /**
   * Each call queues one step. It finds the first incomplete resource and fetches it, or packages
   * when none remain. A task without a resources list, for example after a restart in that state,
   * goes back to planning.
   */
  private void downloadNextResource(String taskId) {
    downloadExecutor.execute(() -> {
      JSONObject pending = null;
      int index = -1;
      synchronized (downloadLock) {
        if (!ownsTask(taskId)) return;
        JSONArray resources =
          currentDownloadTask.optJSONArray("resources");
        if (resources == null) {
          prepareDownload(taskId);
          return;
        }
        for (int i = 0; i < resources.length(); i++) {
          JSONObject resource = resources.optJSONObject(i);
          if (resource != null && !resource.optBoolean("completed")) {
            pending = resource;
            index = i;
            break;
          }
        }
      }
      if (pending == null || index < 0) {
        packageCurrentDownload(taskId);
        return;
      }
      downloadOneResource(taskId, index);
    });
  }

  /**
   * Per-resource attempts are persisted before the fetch. A retryable failure under the cap
   * requeues the scan, which picks this same resource again because earlier ones are complete. Two
   * retryable failures are retried; the third ends the task.
   */
  private void downloadOneResource(String taskId, int index) {
    JSONObject resource;
    int attempt;
    File output;
    String source;
    synchronized (downloadLock) {
      if (!ownsTask(taskId)) return;
      resource = currentDownloadTask
        .optJSONArray("resources")
        .optJSONObject(index);
      if (resource == null) {
        finishDownload(
          null,
          new DownloadFailure(
            "download",
            "NETWORK_FAILED",
            "Download resource record is missing.",
            false
          )
        );
        return;
      }
      attempt = resource.optInt("attempts") + 1;
      try {
        resource.put("attempts", attempt);
        persistCurrentTask();
      } catch (Exception error) {
        finishDownload(
          null,
          new DownloadFailure(
            "download",
            "NETWORK_FAILED",
            "Unable to persist download progress.",
            false
          )
        );
        return;
      }
      output = new File(
        currentDownloadTask.optString("stagingPath"),
        resource.optString("localPath")
      );
      source = currentDownloadTask.optString("sourceURL");
    }
    DownloadFailure error = fetchResource(
      resource.optString("remoteURL"),
      output,
      resource.optString("localPath").startsWith("keys/"),
      source
    );
    if (error != null) {
      if (error.retryable && attempt < MAX_NETWORK_ATTEMPTS) {
        downloadNextResource(taskId);
      } else {
        finishDownload(null, error);
      }
      return;
    }
    double total;
    double downloaded;
    synchronized (downloadLock) {
      if (!ownsTask(taskId)) return;
      try {
        resource.put("completed", true);
        persistCurrentTask();
      } catch (Exception persistFailure) {
        finishDownload(
          null,
          new DownloadFailure(
            "download",
            "NETWORK_FAILED",
            "Unable to persist download progress.",
            false
          )
        );
        return;
      }
      total = currentDownloadTask.optDouble("totalDuration");
      downloaded = completedDuration(
        currentDownloadTask.optJSONArray("resources")
      );
    }
    // The listener is read outside the lock; finishDownload clears it under the lock when the task
    // ends.
    Listener listener = activeDownloadListener;
    if (listener != null) {
      listener.onProgress(total, downloaded);
    }
    // Progress is a rounded percentage of duration, e.g. 30 of 120 seconds downloaded gives 25.
    ensureDownloadForeground(
      total <= 0 ? 0 : (int) Math.round(downloaded * 100 / total),
      "正在下载离线音频"
    );
    downloadNextResource(taskId);
  }

  /**
   * Streams one resource into a ".partial" file and renames it over the output only after the
   * whole body is read. It returns null on success or a DownloadFailure describing the error.
   */
  private DownloadFailure fetchResource(
    String remoteUrl,
    File output,
    boolean key,
    String sourceUrl
  ) {
    HttpURLConnection connection = null;
    File partial = new File(output.getParentFile(), output.getName() + ".partial");
    try {
      connection = (HttpURLConnection) new URL(remoteUrl).openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(30000);
      connection.setInstanceFollowRedirects(true);
      // The User-Agent is derived from the task's source URL; an empty result leaves the default
      // header.
      if (sourceUrl != null && !sourceUrl.isEmpty()) {
        String signedAgent = SecureHlsResolver.signedUserAgent(
          new URL(sourceUrl)
        );
        if (!signedAgent.isEmpty()) {
          connection.setRequestProperty("User-Agent", signedAgent);
        }
      }
      int status = connection.getResponseCode();
      // A 5xx status is retryable NETWORK_FAILED. Other non-2xx statuses are final: KEY_INVALID
      // for a key resource and NETWORK_FAILED otherwise, e.g. 403 on a key gives KEY_INVALID.
      if (status < 200 || status >= 300) {
        boolean retryable = status >= 500;
        return new DownloadFailure(
          key ? "key" : "download",
          retryable || !key ? "NETWORK_FAILED" : "KEY_INVALID",
          "HLS resource request failed with HTTP " + status + ".",
          retryable
        );
      }
      if (!output.getParentFile().exists() && !output.getParentFile().mkdirs()) {
        return new DownloadFailure(
          "download",
          "INSUFFICIENT_STORAGE",
          "Unable to create resource staging.",
          false
        );
      }
      long length = connection.getContentLengthLong();
      // Space is only checked when the server declares a length; an unknown length skips the
      // check.
      if (length > 0 && output.getParentFile().getUsableSpace() < length) {
        return new DownloadFailure(
          "download",
          "INSUFFICIENT_STORAGE",
          "Insufficient storage for HLS resource.",
          false
        );
      }
      try (InputStream input = new BufferedInputStream(connection.getInputStream());
        BufferedOutputStream partialOut =
          new BufferedOutputStream(new FileOutputStream(partial))
      ) {
        byte[] buffer = new byte[65536];
        int count;
        while ((count = input.read(buffer)) >= 0) {
          partialOut.write(buffer, 0, count);
        }
      }
      moveAtomically(partial.toPath(), output.toPath());
      return null;
    } catch (IOException error) {
      return new DownloadFailure(
        key ? "key" : "download",
        "NETWORK_FAILED",
        error.getMessage(),
        true
      );
    } finally {
      if (connection != null) connection.disconnect();
      // Any leftover partial file is removed whether the fetch succeeded, failed or returned
      // early.
      if (partial.exists()) partial.delete();
    }
  }

  /**
   * Marks the task "packaging" and builds the .ehls output from staging. The task ends in success
   * or failure, or it waits for unlock when the keystore key is locked.
   */
  private void packageCurrentDownload(String taskId) {
    synchronized (downloadLock) {
      if (!ownsTask(taskId)) return;
      try {
        currentDownloadTask.put("status", "packaging");
        currentDownloadTask.remove("waitingForKey");
        persistCurrentTask();
      } catch (Exception error) {
        finishDownload(
          null,
          new DownloadFailure(
            "package",
            "PACKAGE_CORRUPTED",
            "Unable to persist packaging state.",
            false
          )
        );
        return;
      }
    }
    try {
      File staging;
      File output;
      synchronized (downloadLock) {
        if (!ownsTask(taskId)) return;
        staging = new File(currentDownloadTask.optString("stagingPath"));
        output = new File(currentDownloadTask.optString("outputPath"));
      }
      // The owner scope is the name of the output's grandparent directory, e.g.
      // "…/acct/items/a.ehls" gives "acct". A missing ancestor throws and ends up as
      // PACKAGE_CORRUPTED.
      String ownerScope = output
        .getParentFile()
        .getParentFile()
        .getName();
      // Partial packages from earlier attempts for this output are cleared before packaging again.
      ehlsManager.cleanupPartialPackages(output);
      ehlsManager.packageDirectory(
        staging,
        output,
        ownerScope
      );
      finishDownload(output, null);
    } catch (EhlsManager.EhlsException error) {
      // A locked key keeps the task in "packaging" with waitingForKey set. The pipeline stops, the
      // notification shows 100 with a waiting title, and the unlock broadcast resumes packaging.
      if (isKeyTemporarilyUnavailable(error)) {
        synchronized (downloadLock) {
          if (!ownsTask(taskId)) return;
          try {
            currentDownloadTask.put("waitingForKey", true);
            persistCurrentTask();
          } catch (Exception persistenceFailure) {
            finishDownload(
              null,
              new DownloadFailure(
                "package",
                "KEY_INVALID",
                persistenceFailure.getMessage(),
                false
              )
            );
            return;
          }
          downloadPipelineActive = false;
        }
        registerUnlockReceiverIfNeeded();
        ensureDownloadForeground(100, "等待设备解锁后完成离线音频");
        return;
      }
      finishDownload(
        null,
        new DownloadFailure(
          "package",
          error.code,
          error.getMessage(),
          false
        )
      );
    } catch (Exception error) {
      if (isKeyTemporarilyUnavailable(error)) {
        synchronized (downloadLock) {
          if (!ownsTask(taskId)) return;
          try {
            currentDownloadTask.put("waitingForKey", true);
            persistCurrentTask();
          } catch (Exception persistenceFailure) {
            finishDownload(
              null,
              new DownloadFailure(
                "package",
                "KEY_INVALID",
                persistenceFailure.getMessage(),
                false
              )
            );
            return;
          }
          downloadPipelineActive = false;
        }
        registerUnlockReceiverIfNeeded();
        ensureDownloadForeground(100, "等待设备解锁后完成离线音频");
        return;
      }
      String code = error instanceof EhlsManager.EhlsException
        ? ((EhlsManager.EhlsException) error).code
        : "PACKAGE_CORRUPTED";
      finishDownload(
        null,
        new DownloadFailure(
          "package",
          code,
          error.getMessage(),
          false
        )
      );
    }
  }

  /**
   * Does nothing without a task. Otherwise it persists a terminal event and drops the resource
   * list, so the task waits as "terminal" until the page consumes it. It then cleans staging,
   * restores the foreground, and notifies the listener or re-emits the event.
   */
  private void finishDownload(File output, DownloadFailure error) {
    JSONObject completedTask = null;
    JSONObject terminal;
    Listener listener;
    synchronized (downloadLock) {
      if (currentDownloadTask == null) return;
      downloadPipelineActive = false;
      terminal = terminalEvent(currentDownloadTask, output, error);
      boolean recorded = false;
      completedTask = currentDownloadTask;
      try {
        terminal.put("durable", "YES");
        currentDownloadTask.put("status", "terminal");
        currentDownloadTask.put("terminalEvent", terminal);
        currentDownloadTask.remove("resources");
        persistCurrentTask();
        recorded = true;
      } catch (Exception ignored) {}
      // When the terminal state could not be saved, a published output is deleted and the event is
      // emitted directly as non-durable. A success becomes a PACKAGE_CORRUPTED failure, and the
      // task is cleared so new downloads can start.
      if (!recorded) {
        if (output != null && error == null) {
          deletePublishedOutput(output);
        }
        try {
          terminal.put("durable", "NO");
          terminal.put("persistenceError", "YES");
          if (error == null) {
            terminal.put("msgType", "downloadFail");
            terminal.put("stage", "package");
            terminal.put("code", "PACKAGE_CORRUPTED");
            terminal.put(
              "message",
              "Unable to persist secure HLS terminal state."
            );
          }
        } catch (JSONException ignored) {}
        deleteTaskRecord();
        currentDownloadTask = null;
        emitTerminalEvent(terminal);
      }
      listener = activeDownloadListener;
      activeDownloadListener = null;
    }
    // Staging is removed outside the lock, and only after the terminal state was recorded or the
    // task dropped.
    cleanupTaskStaging(completedTask);
    finishDownloadForeground();
    if (listener != null) {
      if (error == null && output != null) listener.onSuccess(output);
      else
        listener.onFailure(
          error == null ? "download" : error.stage,
          error == null ? "NETWORK_FAILED" : error.code,
          error == null ? "Download failed." : error.getMessage()
        );
    } else {
      emitPendingDownloadEvent();
    }
  }

  /**
   * Builds the event for the page from a task record; a null error with an output means success.
   * Missing failure details get the download/NETWORK_FAILED defaults.
   */
  private JSONObject terminalEvent(
    JSONObject task,
    File output,
    DownloadFailure error
  ) {
    JSONObject event = new JSONObject();
    try {
      event.put("taskIdentifier", task.optString("taskIdentifier"));
      event.put("outputPath", task.optString("outputPath"));
      event.put("sourceURL", task.optString("sourceURL"));
      if (error == null && output != null) {
        event.put("msgType", "downloadSuccess");
        event.put("localPath", output.getAbsolutePath());
      } else {
        event.put("msgType", "downloadFail");
        event.put("stage", error == null ? "download" : error.stage);
        event.put("code", error == null ? "NETWORK_FAILED" : error.code);
        event.put(
          "message",
          error == null ? "Download failed." : safe(error.getMessage())
        );
      }
    } catch (JSONException ignored) {}
    return event;
  }

  /**
   * The busy event carries the rejected request's identity and is marked non-durable; the existing
   * task is left untouched. If that task is already terminal, the foreground started for this
   * request is dropped.
   */
  private void emitBusyEvent(JSONObject identity) {
    JSONObject busy = terminalEvent(
      identity,
      null,
      new DownloadFailure(
        "validation",
        "DOWNLOAD_BUSY",
        "Another secure HLS download is active or awaiting delivery.",
        false
      )
    );
    try {
      busy.put("durable", "NO");
    } catch (JSONException ignored) {}
    emitTerminalEvent(busy);
    if (!hasActiveDownload()) {
      finishDownloadForeground();
    }
  }

  /**
   * Starts from the current playback snapshot, so the event's own keys, including msgType,
   * override any snapshot field with the same name.
   */
  private void emitTerminalEvent(JSONObject event) {
    if (event == null) return;
    HashMap<String, String> msgObj = getMsgObj(event.optString("msgType"));
    Iterator<String> keys = event.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      msgObj.put(key, event.optString(key));
    }
    setEvent(msgObj);
  }

  /**
   * Emits the stored terminal event without consuming it, so it can be delivered repeatedly until
   * consumePendingDownloadEvent removes it. When memory is empty, it reads the record from disk
   * first.
   */
  public void emitPendingDownloadEvent() {
    JSONObject terminal;
    synchronized (downloadLock) {
      if (currentDownloadTask == null) currentDownloadTask = loadTaskRecord();
      terminal = currentDownloadTask == null
        ? null
        : currentDownloadTask.optJSONObject("terminalEvent");
    }
    emitTerminalEvent(terminal);
  }

  /**
   * Returns and removes the terminal event only when its output path equals the expected one.
   * Staging and the task record must both be deleted first; otherwise it returns null and the task
   * stays for a later attempt.
   */
  public HashMap<String, String> consumePendingDownloadEvent(
    String expectedOutputPath
  ) {
    synchronized (downloadLock) {
      if (currentDownloadTask == null) {
        currentDownloadTask = loadTaskRecord();
      }
      if (currentDownloadTask == null) return null;
      JSONObject terminal =
        currentDownloadTask.optJSONObject("terminalEvent");
      if (terminal == null ||
        !safe(expectedOutputPath).equals(
          terminal.optString("outputPath")
        )) {
        return null;
      }
      if (!cleanupTaskStaging(currentDownloadTask)) return null;
      if (!deleteTaskRecord()) return null;
      HashMap<String, String> msgObj = new HashMap<>();
      Iterator<String> keys = terminal.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        msgObj.put(key, terminal.optString(key));
      }
      currentDownloadTask = null;
      stopSelfIfIdle();
      return msgObj;
    }
  }

  /**
   * Restarts the chain from the persisted status: "planning" prepares, "downloading" continues
   * fetching, and any other non-terminal status packages. A terminal task only has its staging
   * removed, and a running chain is left alone.
   */
  private void resumePersistedDownload() {
    String taskId;
    String status;
    synchronized (downloadLock) {
      if (currentDownloadTask == null) {
        currentDownloadTask = loadTaskRecord();
      }
      if (currentDownloadTask == null) return;
      status = currentDownloadTask.optString("status");
      if ("terminal".equals(status)) {
        cleanupTaskStaging(currentDownloadTask);
        return;
      }
      if (downloadPipelineActive) return;
      downloadPipelineActive = true;
      taskId = currentDownloadTask.optString("taskIdentifier");
      // After a restart no listener exists, so one is created to keep progress and result events
      // flowing.
      if (activeDownloadListener == null) {
        activeDownloadListener = createDownloadListener();
      }
    }
    ensureDownloadForeground(downloadPercent(), "正在恢复离线音频");
    if ("planning".equals(status)) prepareDownload(taskId);
    else if ("downloading".equals(status)) downloadNextResource(taskId);
    else packageCurrentDownload(taskId);
  }

  /**
   * Every asynchronous step checks this under the lock, so steps from a finished or replaced task
   * stop quietly.
   */
  private boolean ownsTask(String taskId) {
    return currentDownloadTask != null &&
      taskId.equals(currentDownloadTask.optString("taskIdentifier")) &&
      !"terminal".equals(currentDownloadTask.optString("status"));
  }

  private boolean hasActiveDownload() {
    synchronized (downloadLock) {
      return currentDownloadTask != null &&
        !"terminal".equals(currentDownloadTask.optString("status"));
    }
  }

  /**
   * Rounded percentage of completed duration, e.g. 45 of 90 seconds gives 50. It is 0 without a
   * task or total.
   */
  private int downloadPercent() {
    synchronized (downloadLock) {
      if (currentDownloadTask == null) return 0;
      double total = currentDownloadTask.optDouble("totalDuration");
      double done = completedDuration(currentDownloadTask.optJSONArray("resources"));
      return total <= 0 ? 0 : (int) Math.round(done * 100 / total);
    }
  }

  /**
   * Sums the durations of resources marked completed; a null array gives 0.
   */
  private static double completedDuration(JSONArray resources) {
    double completed = 0;
    for (int i = 0; resources != null && i < resources.length(); i++) {
      JSONObject resource = resources.optJSONObject(i);
      if (resource != null && resource.optBoolean("completed")) {
        completed += resource.optDouble("duration");
      }
    }
    return completed;
  }

  /**
   * Any missing file, read error or invalid JSON gives null, which callers treat as no task.
   */
  private JSONObject loadTaskRecord() {
    if (taskRecordFile == null || !taskRecordFile.isFile()) return null;
    try (FileInputStream input = new FileInputStream(taskRecordFile)) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int count;
      while ((count = input.read(buffer)) >= 0) output.write(buffer, 0, count);
      return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
    } catch (Exception error) {
      return null;
    }
  }

  /**
   * Rewrites the whole record atomically on every state change, so a crash leaves either the old
   * or the new record.
   */
  private void persistCurrentTask() throws IOException {
    if (currentDownloadTask == null) {
      throw new IOException("Download task is missing.");
    }
    writeAtomically(
      taskRecordFile,
      currentDownloadTask.toString().getBytes(StandardCharsets.UTF_8)
    );
  }

  /**
   * Deletes only the path DownloadStagingPolicy.validatedPath returns for this task. A null result
   * or a delete error returns false; a null task returns true.
   */
  private boolean cleanupTaskStaging(JSONObject task) {
    if (task == null) return true;
    Path staging = DownloadStagingPolicy.validatedPath(
      downloadRoot,
      task.optString("taskIdentifier"),
      task.optString("stagingPath")
    );
    if (staging == null) return false;
    try {
      deleteTree(staging);
      return true;
    } catch (IOException error) {
      return false;
    }
  }

  /**
   * Returns true when no record file is configured, it was deleted, or it is already absent.
   */
  private boolean deleteTaskRecord() {
    try {
      return taskRecordFile == null ||
        Files.deleteIfExists(taskRecordFile.toPath()) ||
        !taskRecordFile.exists();
    } catch (IOException error) {
      return false;
    }
  }

  /**
   * Writes to a uniquely named temporary file, syncs it to disk, then renames it over the target.
   * The temporary file is removed if the rename fails.
   */
  private static void writeAtomically(File output, byte[] data) throws IOException {
    File parent = output.getParentFile();
    if (parent == null || !parent.exists() && !parent.mkdirs()) {
      throw new IOException("Unable to create private download storage.");
    }
    File temporary = new File(
      parent,
      output.getName() + "." + UUID.randomUUID() + ".partial"
    );
    try (FileOutputStream stream = new FileOutputStream(temporary)) {
      stream.write(data);
      stream.getFD().sync();
    }
    try {
      moveAtomically(temporary.toPath(), output.toPath());
    } finally {
      if (temporary.exists()) temporary.delete();
    }
  }

  /**
   * There is no fallback to a plain copy; a filesystem without atomic rename fails the write.
   */
  private static void moveAtomically(Path source, Path target) throws IOException {
    try {
      Files.move(source, target,
        StandardCopyOption.ATOMIC_MOVE,
        StandardCopyOption.REPLACE_EXISTING);
    } catch (AtomicMoveNotSupportedException error) {
      throw new IOException("Atomic file publication is unavailable.", error);
    }
  }

  /**
   * Deletes files before their directories. The existence check does not follow links, and a
   * directory read error stops the walk by rethrowing.
   */
  private static void deleteTree(Path path) throws IOException {
    if (path == null || !Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return;
    Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
      @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attributes)
        throws IOException {
        Files.delete(file);
        return FileVisitResult.CONTINUE;
      }
      @Override public FileVisitResult postVisitDirectory(Path directory, IOException error)
        throws IOException {
        if (error != null) throw error;
        Files.delete(directory);
        return FileVisitResult.CONTINUE;
      }
    });
  }

  /**
   * Resumes a task that was waiting for the device to unlock, e.g. packaging blocked by a locked
   * key.
   */
  private final BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
      if (Intent.ACTION_USER_UNLOCKED.equals(intent.getAction())) {
        resumePersistedDownload();
      }
    }
  };

  /**
   * Registers at most once and only on API 24+, where ACTION_USER_UNLOCKED exists; onDestroy
   * unregisters it.
   */
  private void registerUnlockReceiverIfNeeded() {
    if (unlockReceiverRegistered || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      return;
    }
    registerReceiver(unlockReceiver,
      new IntentFilter(Intent.ACTION_USER_UNLOCKED));
    unlockReceiverRegistered = true;
  }

  /**
   * True whenever the user is still locked on API 24+, regardless of the error. Otherwise it walks
   * the cause chain for keystore exceptions whose message mentions locked, unavailable or not
   * initialized.
   */
  private boolean isKeyTemporarilyUnavailable(Throwable error) {
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
    ) {
      UserManager userManager = (UserManager) getSystemService(USER_SERVICE);
      if (userManager != null && !userManager.isUserUnlocked()) {
        return true;
      }
    }
    Throwable current = error;
    while (current != null) {
      if (current instanceof UnrecoverableKeyException ||
        current instanceof KeyStoreException) {
        String message = safe(current.getMessage()).toLowerCase(Locale.US);
        if (message.contains("locked") ||
          message.contains("unavailable") ||
          message.contains("not initialized")) {
          return true;
        }
      }
      current = current.getCause();
    }
    return false;
  }

  /**
   * Collapses any "manifest…" stage into "manifest", e.g. "manifest.fetch"; other values pass
   * through and null becomes "".
   */
  private static String normalizeStage(String stage) {
    String value = safe(stage);
    return value.startsWith("manifest") ? "manifest" : value;
  }

  /**
   * Removes an output that was published but whose terminal state could not be recorded; directory
   * packages are deleted bottom-up and errors are ignored.
   */
  private static void deletePublishedOutput(File output) {
    if (output == null) return;
    try {
      if (output.isDirectory()) {
        Files.walkFileTree(output.toPath(), new SimpleFileVisitor<Path>() {
          @Override
          public FileVisitResult visitFile(Path file,
            BasicFileAttributes attributes) throws IOException {
            Files.delete(file);
            return FileVisitResult.CONTINUE;
          }

          @Override
          public FileVisitResult postVisitDirectory(Path directory,
            IOException error) throws IOException {
            if (error != null) throw error;
            Files.delete(directory);
            return FileVisitResult.CONTINUE;
          }
        });
      } else {
        Files.deleteIfExists(output.toPath());
      }
    } catch (IOException ignored) {}
  }

  /**
   * Failure carried through the download pipeline; retryable decides whether a resource fetch may
   * be attempted again. Null stage, code or message become "".
   */
  private static final class DownloadFailure extends IOException {
    final String stage;
    final String code;
    final boolean retryable;

    DownloadFailure(
      String stage,
      String code,
      String message,
      boolean retryable
    ) {
      super(safe(message));
      this.stage = safe(stage);
      this.code = safe(code);
      this.retryable = retryable;
    }
  }

  /**
   * Lower-case text after the last dot, ignoring any query, e.g. "a/B.M3U8?x=1" gives "m3u8". No
   * dot gives "".
   */
  private static String extension(String value) {
    String path = safe(value);
    int query = path.indexOf('?');
    if (query >= 0) path = path.substring(0, query);
    int dot = path.lastIndexOf('.');
    return dot < 0
      ? ""
      : path.substring(dot + 1).toLowerCase(Locale.US);
  }

  private static boolean isRemoteHlsManifest(URL source) {
    String extension = extension(source.getPath());
    return "m3u8".equals(extension) || "m3u".equals(extension);
  }

  /**
   * Whole seconds for progress events, with negatives shown as 0, e.g. 12.6 gives "13".
   */
  private static String formatSeconds(double seconds) {
    return String.format(Locale.US, "%.0f", Math.max(0, seconds));
  }

  @Override
  public void onDestroy() {
    cancelPositionTimer();
    releasePlaybackSession();
    if (unlockReceiverRegistered) {
      unregisterReceiver(unlockReceiver);
      unlockReceiverRegistered = false;
    }
    downloadExecutor.shutdownNow();
    super.onDestroy();
  }

  private static String safe(String value) {
    return value == null ? "" : value;
  }

  /**
   * Lets bound clients call the public playback and download methods on this instance directly.
   */
  public final class LocalBinder extends Binder {
    public FFplayerService getService() {
      return FFplayerService.this;
    }
  }
}
