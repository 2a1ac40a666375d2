/*
 * Starts the real MainActivity under Robolectric with a mail app, a maps app and a home app
 * installed and 4 GB of 8 GB available. The test opens the app tab and checks that the app's own
 * package and the home app are listed as protected, and that the note about other apps' memory is
 * shown. It then searches for "maps" and presses "open app info". Finally it checks that the
 * started intent is the application-details settings screen for com.example.maps with
 * FLAG_ACTIVITY_NEW_TASK set, and that a confirmation naming Maps appears.
 */
package kr.fenteto.app

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kr.fenteto.app.AppTestSupport.GB
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Android 14+ basic mode: the launcher apps with their protection, search, and "open app info". */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class AppListJobTest {
    /**
     * Order 0 makes the device rule the outer one, so the memory and the packages are in place
     * before the compose rule launches the activity, and the process state is reset only after the
     * activity has closed.
     */
    @get:Rule(order = 0)
    val device = AppTestSupport.device {
        AppTestSupport.setMemory(totalBytes = 8 * GB, availableBytes = 4 * GB)
        AppTestSupport.installLauncherApp("com.example.mail", "Mail")
        AppTestSupport.installLauncherApp("com.example.maps", "Maps")
        // isHome adds CATEGORY_HOME to the launcher filter, and this is what the "정리 안 함: 홈 화면"
        // line below relies on.
        AppTestSupport.installLauncherApp("com.example.home", "Home", isHome = true)
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun appListShowsLauncherAppsWithProtectionAndOpensAppInfo() {
        compose.onNodeWithText("앱").performClick()
        AppTestSupport.runFor(compose)
        compose.onNodeWithText("kr.fenteto.app").assertExists()
        compose.onNodeWithText("Mail").assertExists()
        compose.onNodeWithText("정리 안 함: 이 앱 자신").assertExists()
        compose.onNodeWithText("정리 안 함: 홈 화면").assertExists()
        compose.onNodeWithText("안드로이드는 다른 앱이 메모리를 얼마나 쓰는지 알려 주지 않습니다.").assertExists()

        // Typing "maps" must hide Mail. After filtering, only one "앱 정보 열기" node may remain,
        // because onNodeWithText fails when its text matches more than one node.
        compose.onNodeWithText("앱 이름 또는 패키지 검색").performTextInput("maps")
        AppTestSupport.runFor(compose, 1)
        compose.onNodeWithText("Mail").assertDoesNotExist()
        compose.onNodeWithText("앱 정보 열기").performClick()
        AppTestSupport.runFor(compose, 1)

        val started = shadowOf(AppTestSupport.app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        assertEquals("package:com.example.maps", started.dataString)
        // The flags are masked, so the assertion passes whatever other flags the intent carries,
        // as long as NEW_TASK is set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        compose.onNodeWithText("Maps 앱 정보 화면을 열었습니다.").assertExists()
    }
}
