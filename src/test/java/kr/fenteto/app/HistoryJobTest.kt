/*
 * Stores a manual cleanup three days old, lets the app run for three seconds so that memory
 * samples are taken, and opens the history tab. There it waits for the record's card, selects the
 * 7-day chip and waits for sample text. It then exports JSON and CSV. Each file must land in
 * cache/exports with the expected content, and each must be shared through a chooser whose inner
 * intent carries a content URI from the app's FileProvider authority and the right MIME type.
 */
package kr.fenteto.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import kr.fenteto.app.AppTestSupport.GB
import kr.fenteto.core.export.ProfileExporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The history tab: a cleanup record with its day, a range chip, and both exports shared from cache/exports. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class HistoryJobTest {
    @get:Rule(order = 0)
    val device = AppTestSupport.device { AppTestSupport.setMemory(totalBytes = 8 * GB, availableBytes = 2 * GB) }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun historyRangeAndExportsShareTheirFiles() {
        // 3 × 24 × 3,600,000 = 259,200,000 ms before now.
        val threeDaysAgo = System.currentTimeMillis() - 3 * 24 * 3_600_000L
        runBlocking { AppTestSupport.insertManualCleanup(threeDaysAgo) }
        AppTestSupport.runFor(compose, 3)
        compose.onNodeWithText("기록").performClick()
        // The time is formatted in the device's zone as "MM-dd HH:mm", the form the card header is
        // expected to start with, followed by " · ".
        val recordTime = DateTimeFormatter.ofPattern("MM-dd HH:mm").format(Instant.ofEpochMilli(threeDaysAgo).atZone(ZoneId.systemDefault()))
        AppTestSupport.waitUntil {
            compose.onAllNodes(androidx.compose.ui.test.hasText("$recordTime · ", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("7일").performClick()
        AppTestSupport.runFor(compose, 1)
        compose.onNodeWithText("7일").assertIsSelected()
        AppTestSupport.waitUntil {
            compose.onAllNodes(androidx.compose.ui.test.hasText("샘플 ", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }

        val exports = File(AppTestSupport.app.cacheDir, "exports")
        compose.onNodeWithText("JSON 내보내기").performClick()
        AppTestSupport.waitUntil { exports.listFiles().orEmpty().any { it.name.endsWith(".json") } }
        val json = exports.listFiles()!!.single { it.name.endsWith(".json") }
        val profile = ProfileExporter.decodeProfileFromJson(json.readText())
        // With 2 of 8 GB available, every sample reads 75.0% used, and the delta of 0.0 demands
        // that exact value.
        assertEquals(2, profile.intervalSec)
        assertTrue(profile.samples.isNotEmpty())
        assertEquals(75.0, profile.samples.first().usedPercent, 0.0)
        assertSharedAsContent(json.name, "application/json")

        compose.onNodeWithText("CSV 내보내기").performClick()
        AppTestSupport.waitUntil { exports.listFiles().orEmpty().any { it.name.endsWith(".csv") } }
        val csv = exports.listFiles()!!.single { it.name.endsWith(".csv") }
        // Only the CSV header row is checked: time, total, available and used percent.
        assertEquals("t,totalBytes,availableBytes,usedPercent", csv.readLines().first())
        assertSharedAsContent(csv.name, "text/csv")
    }

    /**
     * peekNextStartedActivity waits without consuming the intent, and nextStartedActivity then
     * removes it, so the CSV check later sees its own chooser and not the JSON one.
     */
    private fun assertSharedAsContent(fileName: String, mimeType: String) {
        AppTestSupport.waitUntil { shadowOf(AppTestSupport.app).peekNextStartedActivity() != null }
        val chooser = shadowOf(AppTestSupport.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(mimeType, send.type)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("kr.fenteto.app.fileprovider", uri.authority)
        assertTrue(uri.path!!.endsWith(fileName))
    }
}
