/*
 * Entry point for screen sharing. startScreen checks that a room has been joined and stores the
 * stream configuration. It then binds ScreenSharingService, whose connection callback passes that
 * configuration to the service, or calls the service directly if it is already bound. stopScreen
 * reverses this by unpublishing, unbinding and stopping the service. The shared queue carries
 * captured playback-audio frames from the service's capture thread to their consumer.
 */
package com.calvovex.rtc.screen

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.calvovex.owt.base.AudioData
import com.calvovex.rtc.RtcClient
import com.calvovex.rtc.constants.NOT_JOIN_ROOM
import com.calvovex.rtc.constants.NOT_JOIN_ROOM_DESC
import com.calvovex.rtc.internal.LocalStreamConfiguration
import com.calvovex.rtc.internal.RoomManager
import com.calvovex.rtc.internal.VideoSourceType
import com.calvovex.rtm.base.LogUtil
import java.util.concurrent.LinkedBlockingQueue

object ScreenSharingClient {


  const val MEDIA_PROJECTION_REQUEST_CODE = 1001

  const val STREAM_CONFIGURATION = "streamConfiguration"
  /**
   * Used by the service both for its notification channel and as its foreground notification id.
   */
  const val SERVICE_ID = 123
  const val NOTIFICATION_CHANNEL_NAME = "Generic"
  const val NOTIFICATION_CHANNEL_ID = "AudioCapture channel"
  var mScreenSharingService: ScreenSharingService? = null
  /**
   * Read by the connection callback, so startScreen sets it before calling bindService.
   */
  var streamConfiguration: LocalStreamConfiguration? = null

  private val mScreenShareConn: ServiceConnection = object : ServiceConnection {
    override fun onServiceConnected(className: ComponentName?, binder: IBinder?) {

      // The cast holds because this connection only binds ScreenSharingService, whose onBind
      // returns a LocalBinder.
      mScreenSharingService = (binder as ScreenSharingService.LocalBinder).service
      mScreenSharingService!!.startScreen(streamConfiguration)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
      // Cleared so the next startScreen binds again instead of calling a lost service.
      mScreenSharingService = null
    }
  }
  /**
   * Capacity is 8 frames. At 960 bytes per frame that is about 80 ms of audio.
   */
  var mAudioDataRecorded = LinkedBlockingQueue<AudioData>(8)
  fun startScreen(context: Context, channelName: String, channelID: String, streamConfiguration: LocalStreamConfiguration) {

    // An empty room id means no room has been joined. The failure goes to the event handler rather
    // than being thrown.
    if (RoomManager.getInstance().roomId.isEmpty()){
      RtcClient.getRtcClient()?.mRtcEventHandler?.onPublishFailed(VideoSourceType.SCREEN_CAST,NOT_JOIN_ROOM,NOT_JOIN_ROOM_DESC)
      return
    }

    this.streamConfiguration = streamConfiguration
    if (null == mScreenSharingService) {
      val intent = Intent(context.applicationContext, ScreenSharingService::class.java).apply {
        putExtra(NOTIFICATION_CHANNEL_NAME, channelName)
        putExtra(NOTIFICATION_CHANNEL_ID, channelID)
      }
      // BIND_AUTO_CREATE creates the service if needed. Its startScreen call then happens in
      // onServiceConnected, not here.
      context.applicationContext.bindService(intent, mScreenShareConn, Context.BIND_AUTO_CREATE)
    } else {
      mScreenSharingService!!.startScreen(streamConfiguration)
    }
  }


  fun stopScreen(context: Context) {

    LogUtil.i("TAG","stopScreen")
    // Without a joined room nothing is torn down, even if the service is still bound.
    if (RoomManager.getInstance().roomId.isEmpty()) {
      return
    }
    mScreenSharingService?.let {

      it.stopScreen()
      context.applicationContext.unbindService(mScreenShareConn)
      context.applicationContext.stopService(Intent(context.applicationContext,ScreenSharingService::class.java))
      mScreenSharingService=null

    }
  }
}
