/*
 * Drives the auto-clean tab and checks each saved setting by polling the settings snapshot with
 * runBlocking and waitUntil, rather than waiting a fixed time. Before the tab opens, Mail is put
 * on the auto-clean list and a manual cleanup one second old is stored. Because of that recent
 * cleanup, the rule status shows a resting state whose minutes left follow the cooldown setting:
 * first 10, then 15. The test also checks that choosing the 15-minute period re-enqueues the
 * unique periodic work with that interval, and that removing Mail empties the list.
 */
package kr.fenteto.app

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import kr.fenteto.app.AppTestSupport.GB
import kr.fenteto.app.data.prefs.UserSettingsState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The auto-clean tab: switch, steppers, period chips and the lists, and the rule status. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class AutoCleanJobTest {
    @get:Rule(order = 0)
    val device = AppTestSupport.device {
        AppTestSupport.setMemory(totalBytes = 8 * GB, availableBytes = 4 * GB)
        AppTestSupport.installLauncherApp("com.example.mail", "Mail")
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter, so the repository is looked up on each use rather than once when the test
     * class is built.
     */
    private val repository get() = AppTestSupport.app.repository

    private fun settings(): UserSettingsState = runBlocking { repository.settingsRepository.getSnapshot() }

    /**
     * The wait gives up after waitUntil's default 10 seconds and fails through its check with a
     * "condition not met" message.
     */
    private fun awaitSettings(condition: (UserSettingsState) -> Boolean) =
        AppTestSupport.waitUntil { condition(settings()) }

    @Test
    fun autoCleanControlsSaveTheRuleAndTheStatusFollowsIt() {
        // Both are stored before the tab is opened, so the first state the tab reads already
        // contains Mail on the list and the recent cleanup.
        runBlocking {
            repository.settingsRepository.toggleAutoCleanupPackage("com.example.mail", true)
            AppTestSupport.insertManualCleanup(System.currentTimeMillis() - 1_000L)
        }
        compose.onNodeWithText("자동 정리").performClick()
        AppTestSupport.runFor(compose)
        compose.onNodeWithText("Mail").assertExists()

        // isToggleable must match exactly one node, the auto-clean switch. A second toggleable
        // control on this tab would make this call fail.
        compose.onNode(isToggleable()).performClick()
        awaitSettings { it.autoCleanupEnabled }
        // With the cleanup a second old, the remaining cooldown is shown as 10 minutes.
        AppTestSupport.waitUntil { compose.onAllNodesWithText("쉬는 중 (10분 남음)").fetchSemanticsNodes().isNotEmpty() }

        // The "+" buttons are addressed by their composition order: index 0 raises the
        // used-percent threshold to 90, and index 2 raises the cooldown.
        compose.onAllNodesWithText("+")[0].performClick()
        awaitSettings { it.usedPercentAtLeast == 90 }
        compose.onNodeWithText("15분").performClick()
        awaitSettings { it.backgroundPeriodMinutes == 15 }
        // The interval has to reach WorkManager itself, not only the settings: 15 × 60,000 =
        // 900,000 ms on the single work under "fenteto_periodic_check".
        AppTestSupport.waitUntil {
            WorkManager.getInstance(AppTestSupport.app).getWorkInfosForUniqueWork("fenteto_periodic_check").get()
                .single().periodicityInfo?.repeatIntervalMillis == 15 * 60_000L
        }
        compose.onAllNodesWithText("+")[2].performClick()
        awaitSettings { it.cooldownMinutes == 15 }
        // The cooldown left follows the saved number.
        AppTestSupport.waitUntil { compose.onAllNodesWithText("쉬는 중 (15분 남음)").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("90% 이상").assertExists()

        // "빼기" removes Mail from the list. forMinutes must still read 0 afterwards.
        compose.onNodeWithText("빼기").performClick()
        awaitSettings { it.autoCleanupPackages.isEmpty() }
        assertEquals(0, settings().forMinutes)
    }
}
