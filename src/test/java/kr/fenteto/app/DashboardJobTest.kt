/*
 * Checks that the dashboard shows ActivityManager's numbers with 8 GB total and 2 GB available: 6
 * GB used gives 6 / 8 = 75.0%, "6.0 GB / 8.0 GB", and the total and available sizes as separate
 * texts.
 */
package kr.fenteto.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import kr.fenteto.app.AppTestSupport.GB
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class DashboardJobTest {
    @get:Rule(order = 0)
    val device = AppTestSupport.device { AppTestSupport.setMemory(totalBytes = 8 * GB, availableBytes = 2 * GB) }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun dashboardShowsTheMemoryThatActivityManagerReports() {
        AppTestSupport.runFor(compose, 2)
        // Each text must match exactly one node, so a second "8.0 GB" or "2.0 GB" on the dashboard
        // would fail the test.
        compose.onNodeWithText("75.0%").assertExists()
        compose.onNodeWithText("6.0 GB / 8.0 GB").assertExists()
        compose.onNodeWithText("8.0 GB").assertExists()
        compose.onNodeWithText("2.0 GB").assertExists()
    }
}
