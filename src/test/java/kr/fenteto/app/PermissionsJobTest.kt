/*
 * Drives the permissions tab of MainActivity under Robolectric in one flow: the status lines, the
 * usage-access settings button, the notification permission request, a refresh after usage access
 * changes, and clearing the app's cache files. The device rule has order 0 and the compose rule
 * order 1, so the memory figures and the denied usage-access mode are in place before the activity
 * starts. setUsageAccess changes the app-op mode for this process's uid, and the screen shows a
 * new mode only after the refresh button is pressed.
 */
package kr.fenteto.app

import android.Manifest
import android.app.AppOpsManager
import android.os.Process
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import kr.fenteto.app.AppTestSupport.GB
import kr.fenteto.core.format.MemoryFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The permissions tab: its buttons, the refresh, and clearing the app's temp files. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class PermissionsJobTest {
    @get:Rule(order = 0)
    val device = AppTestSupport.device {
        AppTestSupport.setMemory(totalBytes = 8 * GB, availableBytes = 4 * GB)
        setUsageAccess(AppOpsManager.MODE_IGNORED)
    }

    private fun setUsageAccess(mode: Int) {
        val app = AppTestSupport.app
        app.getSystemService(AppOpsManager::class.java)
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun permissionButtonsRefreshAndTempFiles() {
        val app = AppTestSupport.app
        compose.onNodeWithText("권한·모드").performClick()
        AppTestSupport.runFor(compose)
        compose.onNodeWithText("Shizuku 상태: 미설치 (기본 모드로 동작)").assertExists()
        compose.onNodeWithText("사용 기록 접근: 허용 안 됨", substring = true).assertExists()

        compose.onNodeWithText("사용 기록 접근 설정 열기").performClick()
        // The button only launches an activity; Robolectric's shadow application records the
        // started intent, so its action can be checked without a settings screen.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        compose.onNodeWithText("알림 권한 요청").performClick()
        AppTestSupport.runFor(compose, 1)
        // Robolectric records the permission request instead of showing a dialog; the frame run
        // after the click lets the request be made before it is read.
        val requested = shadowOf(compose.activity).lastRequestedPermission
        assertTrue(requested.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))

        // Only the app-op changes here; the status line is not expected to change until the
        // refresh click and one more frame.
        setUsageAccess(AppOpsManager.MODE_ALLOWED)
        compose.onNodeWithText("권한·연결 상태 새로 고침").performClick()
        AppTestSupport.runFor(compose, 1)
        compose.onNodeWithText("사용 기록 접근: 허용됨", substring = true).assertExists()

        val temp = File(app.cacheDir, "temp.bin").apply { writeBytes(ByteArray(4096)) }
        val recentExport = File(app.cacheDir, "exports/recent.json").apply {
            parentFile!!.mkdirs()
            writeText("{}")
        }
        // Everything in the cache but the recent export goes.
        val expected = app.cacheDir.walk().filter { it.isFile && it != recentExport }.toList()
        // The size is formatted with the same MemoryFormatter the app uses, so the expected
        // message matches its rounding and units.
        val freed = MemoryFormatter.formatBytes(expected.sumOf { it.length() })
        compose.onNodeWithText("FenteTo 임시 파일 지우기").performClick()
        // The test polls until the file is gone, then runs one more frame so the result message is
        // drawn before it is checked.
        AppTestSupport.waitUntil { !temp.exists() }
        AppTestSupport.runFor(compose, 1)
        compose.onNodeWithText("FenteTo 임시 파일 ${expected.size}개 (${freed})를 지웠습니다.").assertExists()
        assertFalse(temp.exists())
        assertTrue(recentExport.exists())
    }
}
