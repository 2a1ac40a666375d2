/*
 * Posts the app's memory alerts through one shared channel. Each notify method returns silently
 * when notifications may not be shown, then ensures the channel exists before it builds and posts.
 * Low-memory alerts reuse one fixed id, so each replaces the last, while leak alerts get an id per
 * package.
 */
package kr.fenteto.app.system

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import kr.fenteto.core.text.UiText

class MemoryNotificationHelper(
    private val appContext: Context,
) {
    /**
     * Creating a channel whose id already exists does not reset the user's settings for it, so
     * both notify methods call this before every post.
     */
    fun ensureChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "FenteTo 메모리 알림",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "메모리 부족 안내 및 메모리가 계속 늘어남 알림"
        }
        val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    fun notifyLowMemory(message: String, usedPercentText: String) {
        if (!canPostNotifications()) return
        ensureChannel()
        val notification: Notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(message)
            .setContentText(UiText.formatLowMemoryNotificationBody(usedPercentText))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()
        // Any exception from notify, such as a SecurityException, is discarded, so a failed post
        // never reaches the caller.
        runCatching {
            NotificationManagerCompat.from(appContext).notify(LOW_MEMORY_NOTIFICATION_ID, notification)
        }
    }

    /**
     * The id is 2000 plus the low 15 bits of the package hash, so ids fall in 2000..34767 and a
     * repeat alert for the same package replaces the earlier one.
     */
    fun notifyLeakSuspect(appLabel: String, packageName: String) {
        if (!canPostNotifications()) return
        ensureChannel()
        val notification: Notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(UiText.formatLeakNotificationTitle(appLabel))
            .setContentText(UiText.formatLeakNotificationBody(appLabel, packageName))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()
        // One notification slot per package, kept apart from the low-memory id.
        val id = LEAK_NOTIFICATION_BASE_ID + (packageName.hashCode() and 0x7fff)
        runCatching {
            NotificationManagerCompat.from(appContext).notify(id, notification)
        }
    }

    /**
     * From API 33 this checks the runtime POST_NOTIFICATIONS grant; below that, it checks whether
     * the user has notifications enabled for the app.
     */
    private fun canPostNotifications(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            NotificationManagerCompat.from(appContext).areNotificationsEnabled()
        }

    companion object {
        const val CHANNEL_ID = "fenteto_alerts"
        /**
         * Lies below the leak base of 2000, so it never collides with a leak alert id.
         */
        private const val LOW_MEMORY_NOTIFICATION_ID = 1001
        private const val LEAK_NOTIFICATION_BASE_ID = 2000
    }
}
