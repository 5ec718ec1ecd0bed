/*
 * Runs a bare started service whose only job is to enter the foreground with a notification handed
 * over through the companion's static field. Callers use start, which stores the notification
 * before starting the service, and stop, which clears it before stopping; onStartCommand reads the
 * stored value.
 */
package com.tm.backgroundspeed

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class BackgroundSpeedService : Service() {
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // Without a stored notification the service keeps running but never goes foreground.
        pendingNotification?.let {
            startForeground(it.notificationId(), it.notification())
        }

        return START_STICKY
    }

    companion object ServiceControl {
        @SuppressLint("StaticFieldLeak")
        private var pendingNotification: ForegroundNotification? = null

        fun start(context: Context, notification: ForegroundNotification) {
            setNotification(notification)
            context.startService(Intent(context, BackgroundSpeedService::class.java))
        }

        fun setNotification(notification: ForegroundNotification?) {
            pendingNotification = notification
        }

        fun stop(context: Context) {
            setNotification(null)
            context.stopService(Intent(context, BackgroundSpeedService::class.java))
        }
    }
}
