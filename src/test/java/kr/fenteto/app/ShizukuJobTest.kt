/*
 * Runs advanced mode end to end: a Shizuku server that first needs permission, the permission
 * button, the app list showing PSS for a live process, and the row's kill button. appProcess is a
 * real OS process named com.example.leaky, matching the launcher app the device rule installs. It
 * starts when the test instance is created, and stopAppProcess force-kills it after each test
 * whether or not the app already did. The test then checks the stored cleanup record and that
 * process samples were saved.
 */
package kr.fenteto.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import kr.fenteto.app.AppTestSupport.GB
import kr.fenteto.core.model.CleanupAction
import kr.fenteto.stubs.ShizukuServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Advanced mode: Shizuku permission from the button, per-app PSS, and a Shizuku kill from the row. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ShizukuJobTest {
    /**
     * exec -a sets the process name to the package name so it can be matched to the installed app;
     * sleep 300 keeps it alive well past the test's waits.
     */
    private val appProcess = ProcessBuilder("bash", "-c", "exec -a com.example.leaky sleep 300").start()

    @get:Rule(order = 0)
    val device = AppTestSupport.device {
        AppTestSupport.setMemory(totalBytes = 8 * GB, availableBytes = 4 * GB)
        AppTestSupport.installLauncherApp("com.example.leaky", "Leaky")
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stopAppProcess() {
        appProcess.destroyForcibly()
    }

    /**
     * Unlike assertExists, this returns false instead of failing, so it can serve as a polling
     * condition inside waitUntil.
     */
    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun shizukuPermissionTurnsOnAdvancedModeAndTheRowKillsTheApp() {
        // permissionGranted = false makes the tab first report a running server that still needs
        // permission.
        ShizukuServerStandIn.start(AppTestSupport.app, permissionGranted = false)
        compose.onNodeWithText("권한·모드").performClick()
        AppTestSupport.runFor(compose)
        compose.onNodeWithText("Shizuku 상태: 실행 중 · 권한 허용 필요").assertExists()
        compose.onNodeWithText("Shizuku 권한 요청").performClick()
        // The connected status is polled rather than asserted right after the click, so the test
        // does not depend on when it appears.
        AppTestSupport.waitUntil { shows("Shizuku 상태: 연결됨 (고급 모드 활성)") }
        compose.onNodeWithText("현재 고급 모드 (Shizuku)로 동작 중입니다.", substring = true).assertExists()

        compose.onNodeWithText("앱").performClick()
        compose.onNodeWithText("앱 이름 또는 패키지 검색").performTextInput("com.example.leaky")
        // Each poll runs a frame so the filtered list can recompose; the PSS label is expected
        // only once the row has per-app PSS, with up to 20 seconds allowed.
        AppTestSupport.waitUntil(20_000) {
            AppTestSupport.runFor(compose, 1)
            shows("앱 몫 메모리 (PSS)", substring = true)
        }
        compose.onNodeWithText("Leaky").assertExists()
        compose.onNodeWithText("끄기").performClick()
        // The kill, then the 3-second settle before the second reading.
        AppTestSupport.waitUntil(20_000) {
            AppTestSupport.runFor(compose, 1)
            // latestCleanup fails while no record exists, so runCatching turns it into a condition
            // that becomes true once the record is written.
            runCatching { AppTestSupport.latestCleanup() }.isSuccess
        }
        assertFalse(appProcess.isAlive)
        val record = AppTestSupport.latestCleanup()
        // Exactly one action, the Shizuku kill, is recorded, and the note carries the app's label.
        assertEquals(listOf(CleanupAction.SHIZUKU_KILL), record.actions)
        assertEquals("Leaky", record.note)

        // Connected ticks store the minute's process samples.
        assertTrue(runBlocking { AppTestSupport.app.repository.dao.getProcessSamplesSince(0L) }.isNotEmpty())
    }
}
