/*
 * Runs the periodic check through WorkManager's test driver, with 0.25 GB of 8 GB available and
 * auto cleanup switched on. The first run must post exactly one low-memory notification and store
 * the alert time. The second run must post nothing, because that stored time still falls within
 * the cooldown. Before the runs, two raw device samples are seeded within one minute 25 hours
 * back. After the runs, that minute must hold a single aggregated sample with their average. No
 * activity is started: the test waits until the app has enqueued the unique work and then drives
 * it directly.
 */
package kr.fenteto.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import kr.fenteto.app.AppTestSupport.GB
import kr.fenteto.app.data.db.DeviceSampleEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The periodic check, run by WorkManager through AutoCleanupWorker, in Android 14+ basic mode. */
@RunWith(RobolectricTestRunner::class)
class BackgroundCheckJobTest {
    @get:Rule
    val device = AppTestSupport.device()

    @Test
    fun periodicCheckAlertsOnceWithinTheCooldownAndCompactsOldSamples() {
        val app = AppTestSupport.app
        val repository = app.repository
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // 0.25 GB free of 8 GB means 7.75 / 8 = 96.875% used, which the notification text is
        // expected to show as 96.8%.
        AppTestSupport.setMemory(totalBytes = 8 * GB, availableBytes = GB / 4)
        // The time is floored to a whole minute. For example, 10:15:42.300 becomes 10:15:00.000,
        // so both seeded samples, at +1 s and +30 s, fall in the same minute.
        val oldMinute = (System.currentTimeMillis() - 25 * 3_600_000L) / 60_000L * 60_000L
        runBlocking {
            repository.settingsRepository.setAutoCleanupEnabled(true)
            repository.dao.insertDeviceSamples(
                listOf(sample(oldMinute + 1_000L, availableBytes = 2 * GB), sample(oldMinute + 30_000L, availableBytes = 4 * GB)),
            )
        }
        val workManager = WorkManager.getInstance(app)
        AppTestSupport.waitUntil { workManager.getWorkInfosForUniqueWork("fenteto_periodic_check").get().isNotEmpty() }
        val workId = workManager.getWorkInfosForUniqueWork("fenteto_periodic_check").get().single().id
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        // single() fails on zero or several notifications, so this checks that the first run
        // alerts exactly once.
        runCheck(workManager, workId)
        val alert = notifications.allNotifications.single()
        assertEquals("메모리가 부족합니다", alert.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("현재 메모리 사용률 96.8% · 앱을 열어 현황을 확인해 보세요.", alert.extras.getString(Notification.EXTRA_TEXT))
        assertNotNull(runBlocking { repository.settingsRepository.getSnapshot() }.lastLowMemoryAlertEpochMillis)

        // Clearing the notifications leaves the stored alert time in place, so an empty list after
        // the second run can only come from the cooldown.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        runCheck(workManager, workId)
        assertTrue(notifications.allNotifications.isEmpty())

        val all = runBlocking { repository.dao.getAllDeviceSamples() }
        // Only samples before the end of the old minute are kept. The 2 GB and 4 GB readings must
        // have become one row at the minute's start with (2 + 4) / 2 = 3 GB available, flagged as
        // aggregated.
        val old = all.filter { it.epochMillis < oldMinute + 60_000L }
        assertEquals(1, old.size)
        assertEquals(oldMinute, old.single().epochMillis)
        assertEquals(3 * GB, old.single().availableBytes)
        assertTrue(old.single().isAggregatedOneMinute)
    }

    /**
     * setPeriodDelayMet lets the periodic work run without waiting out its interval. The loop then
     * polls until the work is no longer RUNNING.
     */
    private fun runCheck(workManager: WorkManager, workId: java.util.UUID) {
        WorkManagerTestInitHelper.getTestDriver(AppTestSupport.app)!!.setPeriodDelayMet(workId)
        AppTestSupport.waitUntil { workManager.getWorkInfoById(workId).get()!!.state != WorkInfo.State.RUNNING }
    }

    /**
     * Only the time and the sizes matter for compaction. usedPercent is set to 0.0 and every
     * optional reading to null.
     */
    private fun sample(epochMillis: Long, availableBytes: Long) = DeviceSampleEntity(
        epochMillis = epochMillis,
        totalBytes = 8 * GB,
        availableBytes = availableBytes,
        usedPercent = 0.0,
        thresholdBytes = null,
        lowMemory = null,
        cachedBytes = null,
        swapTotalBytes = null,
        swapFreeBytes = null,
        ownPssBytes = null,
    )
}
