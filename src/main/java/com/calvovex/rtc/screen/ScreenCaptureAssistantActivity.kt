/*
 * Hosts the system screen-capture consent dialog. onCreate launches the MediaProjection intent,
 * and onActivityResult either hands the granted result Intent to ScreenSharingClient's service or
 * reports a cancelled screen-cast publish to the RTC event handler. The activity then finishes.
 */
package com.calvovex.rtc.screen

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import com.calvovex.rtc.RtcClient
import com.calvovex.rtc.constants.CANCEL_PUBLISH
import com.calvovex.rtc.constants.CANCEL_PUBLISH_DESC
import com.calvovex.rtc.internal.VideoSourceType
import com.calvovex.rtm.base.LogUtil

/**
 * 向用户申请屏幕录制授权；同意后交给 ScreenSharingService 发布屏幕流，拒绝时回调发布失败
 */
class ScreenCaptureAssistantActivity : Activity() {
    private val TAG = "ScreenCaptureAssistant"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null saved state means the activity was recreated while the dialog was already
        // pending, so the request is not launched a second time.
        if (savedInstanceState == null) {
            val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            startActivityForResult(manager.createScreenCaptureIntent(), ScreenSharingClient.MEDIA_PROJECTION_REQUEST_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A denial, a missing result Intent or an absent service all end as CANCEL_PUBLISH; finish
        // runs whatever the request code.
        if (requestCode == ScreenSharingClient.MEDIA_PROJECTION_REQUEST_CODE) {
            val service = ScreenSharingClient.mScreenSharingService
            if (resultCode == RESULT_OK && data != null && service != null) {
                service.startPublishScreen(data)
            } else {
                LogUtil.d(TAG, "screen capture not granted")
                RtcClient.getRtcClient()?.mRtcEventHandler?.onPublishFailed(VideoSourceType.SCREEN_CAST, CANCEL_PUBLISH, CANCEL_PUBLISH_DESC)
            }
        }
        finish()
    }
}
