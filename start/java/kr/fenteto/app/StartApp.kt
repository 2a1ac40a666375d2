/*
 * The start command's harness (see README): runs the real app in its host, Robolectric, as a
 * launcher tap would, lets it run a few of its 2-second ticks, prints the text on screen and writes
 * target/fenteto-start.png. -Dfenteto.tab=APPS (any MainTab) opens that tab first;
 * -Dfenteto.shizuku=on starts the Shizuku server stand-in with permission granted (advanced mode).
 */
package kr.fenteto.app

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kr.fenteto.app.ui.model.MainTab
import kr.fenteto.core.parser.ProcMeminfoParser
import kr.fenteto.stubs.ShizukuServerStandIn
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartApp {
    /** A device reports its memory to ActivityManager; here this machine's /proc/meminfo does. */
    @get:Rule(order = 0)
    val machineMemory = object : ExternalResource() {
        override fun before() {
            val meminfo = ProcMeminfoParser.parse(File("/proc/meminfo").readText())!!
            val app = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(
                ActivityManager.MemoryInfo().apply {
                    totalMem = meminfo.memTotalBytes!!
                    availMem = meminfo.memAvailableBytes!!
                    threshold = totalMem / 20
                },
            )
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stopServer() {
        ShizukuServerStandIn.stop()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun start() {
        if (System.getProperty("fenteto.shizuku") == "on") {
            ShizukuServerStandIn.start(compose.activity.application, permissionGranted = true)
        }
        runTicks(3)
        System.getProperty("fenteto.tab")?.takeIf { it.isNotBlank() }?.let { tab ->
            compose.onNodeWithText(MainTab.valueOf(tab).shortTitle).performClick()
            runTicks(2)
        }
        println("---- FenteTo screen text ----")
        collectText(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
        val png = File(System.getProperty("fenteto.target", "target"), "fenteto-start.png")
        compose.runOnIdle {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("---- screenshot: ${png.absolutePath} ----")
    }

    /** Room and DataStore answer on their own threads; the main looper runs the 2-second ticks. */
    private fun runTicks(count: Int) = repeat(count) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        Thread.sleep(500)
        compose.waitForIdle()
    }

    private fun collectText(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::collectText)
}
