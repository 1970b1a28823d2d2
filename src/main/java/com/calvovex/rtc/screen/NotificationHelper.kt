/*
 * Makes sure a notification channel exists for screen sharing and returns its id, falling back to
 * the ScreenSharingClient constants when the caller gives no id or name.
 */
package com.calvovex.rtc.screen

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * 屏幕共享前台通知的渠道
 */
object NotificationHelper {

    /**
     * 创建（或沿用）通知渠道并返回其 id；未给出 id 与名称时使用默认值
     */
    fun generateChannelId(context: Context, serviceId: Int, channelId: String?, channelName: String?): String {
        val id = channelId ?: ScreenSharingClient.NOTIFICATION_CHANNEL_ID
        // Notification channels exist only from Android O; on older versions the id is returned
        // without creating anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // An existing channel with this id is kept as it is, so a different name or serviceId
            // passed later does not change it.
            if (manager.getNotificationChannel(id) == null) {
                val channel = NotificationChannel(id, channelName ?: ScreenSharingClient.NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT)
                channel.description = "screen share $serviceId"
                manager.createNotificationChannel(channel)
            }
        }
        return id
    }
}
