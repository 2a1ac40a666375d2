/*
 * Fakes Android 13 by setting Build.VERSION.SDK_INT to 33 before the activity starts, and sets it
 * back after the test. On the app tab it taps Mail's "Auto" chip and waits until the saved list is
 * exactly Mail. It then presses "clean now" on the dashboard. The test checks that ActivityManager
 * was asked to kill Mail's background processes and that the stored record is one manual
 * KILL_BACKGROUND cleanup with one target and no failures. Finally it checks the outcome text in
 * the snackbar and the dashboard, and the method line in history.
 */
package kr.fenteto.app

import android.app.ActivityManager
import android.os.Build
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import kr.fenteto.app.AppTestSupport.GB
import kr.fenteto.core.model.CleanupAction
import kr.fenteto.core.model.CleanupTrigger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Basic mode on Android 13: a chip puts an app on the auto-clean list, and "clean now" kills it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class CleanNowJobTest {
    /**
     * The real SDK level is read when the class is built, which happens before the device rule
     * overwrites it, so it can be restored afterwards.
     */
    private val realSdk = Build.VERSION.SDK_INT

    @get:Rule(order = 0)
    val device = AppTestSupport.device {
        // This is a static field, so the change holds for the whole process and would carry into
        // later tests without the @After restore.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
        AppTestSupport.setMemory(totalBytes = 8 * GB, availableBytes = 2 * GB)
        AppTestSupport.installLauncherApp("com.example.mail", "Mail")
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", realSdk)

    @Test
    fun cleanNowKillsTheListedAppAndRecordsTheCleanup() {
        AppTestSupport.runFor(compose)
        compose.onNodeWithText("앱").performClick()
        AppTestSupport.runFor(compose)
        // The app itself is protected, so only Mail's row offers the list chips.
        compose.onNodeWithText("정리 안 함: 이 앱 자신").assertExists()
        compose.onNodeWithText("Auto").performClick()
        val settings = AppTestSupport.app.repository.settingsRepository
        AppTestSupport.waitUntil { runBlocking { settings.getSnapshot() }.autoCleanupPackages == setOf("com.example.mail") }

        compose.onNodeWithText("현황").performClick()
        AppTestSupport.runFor(compose)
        compose.onNodeWithText("지금 정리").performClick()
        // Five seconds of looper time cover the after-3-seconds reading that the outcome text
        // mentions.
        AppTestSupport.runFor(compose, 5)
        AppTestSupport.waitUntil { compose.onAllNodesWithText("마지막 정리", substring = true).fetchSemanticsNodes().isNotEmpty() }

        val am = AppTestSupport.app.getSystemService(ActivityManager::class.java)
        // Robolectric's shadow keeps the last package passed to killBackgroundProcesses.
        assertEquals("com.example.mail", shadowOf(am).backgroundPackage)
        val record = AppTestSupport.latestCleanup()
        assertEquals(CleanupTrigger.MANUAL, record.trigger)
        assertEquals(listOf(CleanupAction.KILL_BACKGROUND), record.actions)
        assertEquals(1, record.targets)
        assertEquals(0, record.failed)
        // The snackbar shows the outcome, and the dashboard's last-cleanup line repeats it.
        val outcome = "사용 가능 메모리가 거의 그대로 (정리 전 75.0% → 3초 뒤 75.0%)"
        compose.onNodeWithText(outcome).assertExists()
        // The dashboard line has its own prefix before "직접): ", so only a substring match is used.
        compose.onNodeWithText("직접): $outcome", substring = true).assertExists()

        compose.onNodeWithText("기록").performClick()
        AppTestSupport.runFor(compose)
        compose.onNodeWithText("방법: 뒤에 있는 앱 끄기 (대상 1개, 정리 못 한 것 0개)").assertExists()
    }
}
