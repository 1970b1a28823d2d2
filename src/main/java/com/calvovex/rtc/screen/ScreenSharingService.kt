/*
 * Runs screen sharing inside a bound service. startScreen stores the configuration and opens
 * ScreenCaptureAssistantActivity. startPublishScreen later takes the screen-capture result intent,
 * goes foreground, builds a MediaProjection and publishes the SCREEN_CAST stream. On Android Q and
 * newer, when audio publishing is requested and RECORD_AUDIO is granted, a background thread reads
 * media playback audio into ScreenSharingClient.mAudioDataRecorded. stopAudioCapture tears down
 * that thread, the recorder and the projection; it runs before each new projection is made and
 * when the service is destroyed.
 */
package com.calvovex.rtc.screen

import android.annotation.TargetApi
import android.app.Activity
import android.app.ActivityManager
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Process
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.calvovex.owt.base.AudioData
import com.calvovex.rtc.RtcClient
import com.calvovex.rtc.constants.CAPTURE_ERROR
import com.calvovex.rtc.constants.CAPTURE_ERROR_DESC
import com.calvovex.rtc.internal.LocalStreamConfiguration
import com.calvovex.rtc.internal.VideoSourceType
import com.calvovex.rtm.base.LogUtil
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper
import kotlin.concurrent.thread

class ScreenSharingService : Service() {

  /**
   * Lets same-process clients get this service instance from the binder; ScreenSharingClient
   * stores it on connect.
   */
  inner class LocalBinder : Binder() {
    val service: ScreenSharingService
      get() = this@ScreenSharingService

  }

  private val TAG = "ScreenSharingService"
  val binder = LocalBinder()
  private var mediaProjection: MediaProjection? = null
  private var audioCaptureThread: Thread? = null
  var channelID: String? = null
  var channelName: String? = null
  /**
   * Bytes per read and the recorder buffer size. At 48000 Hz mono 16-bit PCM, 960 bytes is 480
   * samples, or 10 ms.
   */
  val readLength = 960
  private var audioRecord: AudioRecord? = null
  var streamConfiguration: LocalStreamConfiguration? = null
  override fun onBind(intent: Intent?): IBinder {
    return binder
  }

  /**
   * Called only when the service is started rather than only bound. It fills the channel fields
   * that getForeNotification passes to NotificationHelper.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    PushAutoTrackHelper.onServiceStartCommand(this, intent, flags, startId)
    channelID = intent?.getStringExtra(ScreenSharingClient.NOTIFICATION_CHANNEL_ID)
    channelName = intent?.getStringExtra(ScreenSharingClient.NOTIFICATION_CHANNEL_NAME)
    return super.onStartCommand(intent, flags, startId)
  }

  /**
   * FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity context.
   * Publishing itself happens later in startPublishScreen.
   */
  fun startScreen(streamConfiguration: LocalStreamConfiguration?) {
    this.streamConfiguration = streamConfiguration
    val intent = Intent(applicationContext, ScreenCaptureAssistantActivity::class.java).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    applicationContext.startActivity(intent)

  }

  @TargetApi(Build.VERSION_CODES.Q)
  private fun getForeNotification(
  ): Notification {


    val _channelID =
      NotificationHelper.generateChannelId(
        application,
        ScreenSharingClient.SERVICE_ID,
        channelID,
        channelName
      )
    val builder = NotificationCompat.Builder(this, _channelID)
      .setContentTitle("屏幕共享中")
      .setContentText("请注意隐私保护")
      .setSmallIcon(android.R.drawable.ic_media_pause)
      .setOngoing(true)
      .setPriority(Notification.PRIORITY_DEFAULT)
      .setAutoCancel(false)
    val notification = builder.build()
    notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT
    return notification
  }

  fun startPublishScreen(intent: Intent) {
    val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
    var appProcess = am.runningAppProcesses
    var currentAppProcess: ActivityManager.RunningAppProcessInfo? = null
    if (null != appProcess) {
      val it: Iterator<ActivityManager.RunningAppProcessInfo> = appProcess.iterator()
      while (it.hasNext()) {
        val info = it.next()
        if (info.pid == Process.myPid()) {
          currentAppProcess = info
          break
        }
      }
    }

    // If this process is not found in the running list, importance is -1. It then counts as not
    // foreground and publishing fails with CAPTURE_ERROR.
    val importance: Int = currentAppProcess?.importance ?: -1

    if (importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
      LogUtil.e(TAG, "系统异常进入后台，停止共享")
      RtcClient.getRtcClient()?.mRtcEventHandler?.onPublishFailed(
        VideoSourceType.SCREEN_CAST,
        CAPTURE_ERROR,
        CAPTURE_ERROR_DESC
      )
      return
    }

    // 创建前台服务notification的id
    val notificationId = ScreenSharingClient.SERVICE_ID
    val notification = getForeNotification()
    startForeground(notificationId, notification)

    // Falls back to a default configuration so the later non-null assertions hold.
    if (null == streamConfiguration) {
      streamConfiguration = LocalStreamConfiguration()
    }


    var isAudioPermissionGranted = false
    if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
        this,
        android.Manifest.permission.RECORD_AUDIO
      )
    ) {
      isAudioPermissionGranted = true
    }

    val mediaProjectionManager =
      applicationContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    // Releases any earlier thread, recorder and projection before mediaProjection is replaced, so
    // repeated calls do not leave a second capture running.
    stopAudioCapture()
    // The intent is treated as an approved capture result (RESULT_OK), so it must be the data
    // returned for that request.
    mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, intent) as MediaProjection
    streamConfiguration!!.mediaProjection = mediaProjection
    // Playback capture needs API 29. Below that, or without publishAudio or RECORD_AUDIO, only the
    // screen is published.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      if (streamConfiguration!!.option.publishAudio) {
        if (isAudioPermissionGranted) {
          startAudioCapture(intent)
        }
      }
    }
    RtcClient.getRtcClient()?.publish(VideoSourceType.SCREEN_CAST, streamConfiguration)
  }

  @TargetApi(Build.VERSION_CODES.Q)
  private fun startAudioCapture(resultData: Intent) {

    // Captures only playback tagged USAGE_MEDIA from the projection, not the microphone.
    val config: AudioPlaybackCaptureConfiguration =
      AudioPlaybackCaptureConfiguration.Builder(mediaProjection!!)
        .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
        .build()
    val audioFormat = AudioFormat.Builder()
      .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
      .setSampleRate(48000)
      .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
      .build()

    audioRecord = AudioRecord.Builder()
      .setAudioFormat(audioFormat)
      .setBufferSizeInBytes(readLength)
      .setAudioPlaybackCaptureConfig(config)
      .build()

    audioRecord?.startRecording()

    // Created unstarted so that the field is assigned before the loop reads it.
    audioCaptureThread = thread(start = false) {
      saveAudioDataToList()
    }
    audioCaptureThread?.start()
  }

  private fun saveAudioDataToList() {
    if (null == audioCaptureThread) {
      return
    }
    // Loops until stopAudioCapture interrupts this thread. Each pass allocates a fresh frame, so
    // frames already queued are never overwritten.
    while (!audioCaptureThread!!.isInterrupted) {
      try {
        val data = AudioData()
        data.mData = ByteArray(readLength)
        // read blocks until data arrives. Its return value, either a byte count or an error code,
        // becomes mLength.
        data.mLength = audioRecord?.read(data.mData!!, 0, readLength)!!

        // offer never blocks; when the queue is full the new frame is dropped and logged.
        if (!ScreenSharingClient.mAudioDataRecorded.offer(data)) {
          Log.e(TAG, "saveAudioDataToList: drop audio frame in mAudioDataRecorded.offer")
        }

      } catch (e: Exception) {
        // Exceptions are logged and the loop continues; only an interrupt ends it.
        Log.d(TAG, "read or save audio data exception")
      }
    }

    Log.d(TAG, "Audio capture finished.")
  }

  fun stopScreen() {

    // Only unpublishes. Unbinding and stopping the service are done by ScreenSharingClient.
    RtcClient.getRtcClient()?.unPublish(VideoSourceType.SCREEN_CAST)

  }
  override fun onDestroy() {

    Log.d(TAG, "Audiocapture service stoped")
    super.onDestroy()
    // Audio capture is fully stopped, including the thread join, before the stream is unpublished.
    stopAudioCapture()
    stopScreen()
  }

  private fun stopAudioCapture() {
    if (null != audioCaptureThread) {
      // join waits for the loop to notice the interrupt, so the recorder is released only after
      // reads have stopped.
      audioCaptureThread!!.interrupt()
      audioCaptureThread!!.join()
    }
    audioRecord?.stop()
    audioRecord?.release()
    audioRecord = null
    mediaProjection?.stop()
    // Leftover frames are discarded so the next session starts with an empty queue.
    ScreenSharingClient.mAudioDataRecorded.clear()
  }
}
