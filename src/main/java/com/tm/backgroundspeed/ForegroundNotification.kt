package com.tm.backgroundspeed

import android.app.Notification

/**
 * The notification a foreground service shows, under its own id.
 */
interface ForegroundNotification {
    fun notificationId(): Int

    fun notification(): Notification
}
