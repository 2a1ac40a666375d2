package kr.fenteto.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kr.fenteto.app.AppTestSupport.GB
import kr.fenteto.app.data.db.ProcessSampleEntity
import kr.fenteto.stubs.ShizukuServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** In advanced mode a minute tick stores process samples and notifies a growing app once. */
@RunWith(RobolectricTestRunner::class)
class LeakNotificationJobTest {
    @get:Rule
    val device = AppTestSupport.device()

    private val repository get() = AppTestSupport.app.repository

    /** The tick binds Shizuku's user service on the main thread, so it runs off it. */
    private fun tick(nowMillis: Long) {
        // The test thread polls the flag, with a 20-second limit, while the tick runs on its own
        // thread.
        var done = false
        thread { runBlocking { repository.recordForegroundTick(nowMillis) }; done = true }
        AppTestSupport.waitUntil(20_000) { done }
    }

    @Test
    fun growingAppIsNotifiedOnceWithinTheThrottle() {
        val app = AppTestSupport.app
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppTestSupport.setMemory(totalBytes = 8 * GB, availableBytes = 4 * GB)
        ShizukuServerStandIn.start(app, permissionGranted = true)
        // The device has been up for an hour, so the last 30 minutes lie after boot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1))
        val now = System.currentTimeMillis()
        // The current time is floored to the minute, so the seeded rows and this tick's rows fall
        // on whole minutes.
        val minute = now / 60_000L * 60_000L
        runBlocking {
            // Rows are seeded for minutes −29 to −1. PSS starts at 100 MB and grows by 12 MB each
            // minute, reaching 100 + 12 × 28 = 436 MB on the last row.
            repository.dao.insertProcessSamples(
                (0 until 29).map { i ->
                    ProcessSampleEntity(
                        epochMillis = minute - (29 - i) * 60_000L,
                        packageName = "com.example.grower",
                        displayName = "Grower",
                        processCount = 1,
                        pssBytes = (100L + 12L * i) * 1024L * 1024L,
                    )
                },
            )
        }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        tick(now)
        val leak = notifications.allNotifications.single()
        assertEquals("메모리가 계속 늘어남: Grower", leak.extras.getString(Notification.EXTRA_TITLE))
        // The package's entry holds the floored minute of the tick that notified it, not the exact
        // millisecond.
        assertEquals(minute, runBlocking { repository.settingsRepository.getSnapshot() }.leakNotifiedEpochMap["com.example.grower"])
        // The dumpsys listing of this minute is stored.
        assertTrue(runBlocking { repository.dao.getProcessSamplesSince(minute) }.any { it.epochMillis == minute })

        app.getSystemService(NotificationManager::class.java).cancelAll()
        // The next minute falls within the throttle counted from the stored minute, so the
        // still-growing app is not notified again.
        tick(now + 60_000L)
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
