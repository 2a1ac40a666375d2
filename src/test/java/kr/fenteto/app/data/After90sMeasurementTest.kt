/*
 * Checks that a single-app action run through FenteToRepository gets its later reading written
 * onto the cleanup record. A second repository is built from the app repository's own parts with
 * both delays at zero, so the readings happen at once instead of after 3 and 90 seconds. Available
 * memory is set to 2 GB before the action and never changed, so the stored after-90-seconds value
 * must be that same 2 GB.
 */
package kr.fenteto.app.data

import kotlinx.coroutines.runBlocking
import kr.fenteto.app.AppTestSupport
import kr.fenteto.app.AppTestSupport.GB
import kr.fenteto.app.data.prefs.UserSettingsState
import kr.fenteto.app.system.MemoryNotificationHelper
import kr.fenteto.core.android.AppListItemModel
import kr.fenteto.core.android.AppPrimaryAction
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The second reading after a cleanup lands on its record when it falls in the 90-second window. */
@RunWith(RobolectricTestRunner::class)
class After90sMeasurementTest {
    @get:Rule
    val device = AppTestSupport.device()

    @Test
    fun ninetySecondReadingIsStoredOnTheCleanupRecord() {
        val app = AppTestSupport.app
        val parts = app.repository
        // The app's own parts, with the waits shortened from 3 s and 90 s to none.
        val repository = FenteToRepository(
            app, parts.dao, parts.settingsRepository, parts.memoryReader, parts.packageInspector, parts.systemActions,
            parts.shizukuGateway, MemoryNotificationHelper(app), cleanupMeasureDelayMillis = 0L, after90sMeasureDelayMillis = 0L,
        )
        AppTestSupport.setMemory(totalBytes = 8 * GB, availableBytes = 2 * GB)
        val row = AppListItemModel("com.example.mail", "Mail", null, false, null, null, false, true, false, false, null, AppPrimaryAction.KILL_BACKGROUND)
        runBlocking { repository.runSingleAppAction(row, UserSettingsState()) }
        // The field may be filled after runSingleAppAction returns, so the test polls the newest
        // record until it is set.
        AppTestSupport.waitUntil { AppTestSupport.latestCleanup().availableAfter90sBytes != null }

        val record = AppTestSupport.latestCleanup()
        assertEquals(2 * GB, record.availableAfter90sBytes)
        assertEquals("Mail", record.note)
        // Closes the second repository, which this test created itself.
        repository.close()
    }
}
