package kr.fenteto.app

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kr.fenteto.app.data.db.CleanupRecordEntity
import kr.fenteto.app.data.db.FenteToDatabase
import kr.fenteto.core.model.CleanupRecord
import kr.fenteto.core.model.CleanupTrigger
import kr.fenteto.stubs.ShizukuServerStandIn
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Shared steps of the app tests, which run the real application and activity. */
object AppTestSupport {
    const val GB = 1024L * 1024L * 1024L

    val app: FenteToApplication get() = ApplicationProvider.getApplicationContext()

    fun setMemory(totalBytes: Long, availableBytes: Long, lowMemory: Boolean = false) {
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(
            ActivityManager.MemoryInfo().apply {
                totalMem = totalBytes
                availMem = availableBytes
                threshold = totalBytes / 20
                this.lowMemory = lowMemory
            },
        )
    }

    /** A launcher app; a home app also answers the home category. */
    fun installLauncherApp(packageName: String, label: String, isHome: Boolean = false) {
        val pm = shadowOf(app.packageManager)
        val appInfo = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
        }
        pm.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = appInfo
        })
        val component = ComponentName(packageName, "$packageName.Main")
        pm.addActivityIfNotPresent(component).apply {
            nonLocalizedLabel = label
            applicationInfo = appInfo
        }
        val filter = IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
            if (isHome) addCategory(Intent.CATEGORY_HOME)
        }
        pm.addIntentFilterForActivity(component, filter)
    }

    /** Runs the main looper for the given seconds while Room and DataStore answer on their threads. */
    fun runFor(compose: AndroidComposeTestRule<*, *>, seconds: Long = 2) {
        repeat(seconds.toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(150)
            compose.waitForIdle()
        }
    }

    /** Waits for background work, running the main looper meanwhile. */
    fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /** Stores a manual cleanup of one app made at the given time, as a past clean-now leaves it. */
    suspend fun insertManualCleanup(epochMillis: Long) {
        app.repository.dao.insertCleanupRecord(
            CleanupRecordEntity(
                epochMillis = epochMillis,
                trigger = CleanupTrigger.MANUAL.wireValue,
                actionsCsv = "killBackground",
                beforeTotalBytes = 8 * GB,
                beforeAvailableBytes = 4 * GB,
                afterAvailableBytes = 4 * GB,
                targets = 1,
                failed = 0,
            ),
        )
    }

    /** The newest cleanup record, as the history tab reads it. */
    fun latestCleanup(): CleanupRecord = runBlocking { app.repository.observeRecentCleanups(1).first().first() }

    /**
     * Sets the device up before the app starts, and resets the process state after the test. As
     * the outermost rule it runs before the activity starts and after it ends.
     */
    fun device(setup: () -> Unit = {}) = object : ExternalResource() {
        override fun before() = setup()
        override fun after() = resetProcessState()
    }

    /**
     * The database and the DataStore are process singletons; a new test process would start them
     * afresh, so each test drops them, and stops the Shizuku stand-in, whose state is static too.
     */
    fun resetProcessState() {
        ShizukuServerStandIn.stop()
        shadowOf(Looper.getMainLooper()).idle()
        FenteToDatabase::class.java.getDeclaredField("instance").apply {
            isAccessible = true
            (get(null) as FenteToDatabase?)?.close()
            set(null, null)
        }
        val delegateField = Class.forName("kr.fenteto.app.data.prefs.AppSettingsRepositoryKt")
            .getDeclaredField("fenteToDataStore\$delegate").apply { isAccessible = true }
        delegateField.get(null).javaClass.getDeclaredField("INSTANCE").apply {
            isAccessible = true
            set(delegateField.get(null), null)
        }
    }

}
