/*
 * Performs the app's Android side effects through the application context: killing a package's
 * background processes, opening settings screens, clearing the cache directory and sharing an
 * exported file. Every activity launch goes through start. It also reports the SDK level and this
 * app's package name through the two provider interfaces.
 */
package kr.fenteto.app.system

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import kr.fenteto.core.android.BasicSystemActions
import kr.fenteto.core.android.PlatformVersionProvider
import kr.fenteto.core.android.TempFileCleanResult
import kr.fenteto.core.android.TempFileCleaner
import kr.fenteto.core.export.ProfileExporter
import kr.fenteto.core.text.UiText

/**
 * System calls made from the application context, so every started activity gets a new task.
 */
class AndroidSystemActions(
    private val appContext: Context,
) : PlatformVersionProvider, BasicSystemActions {
    override val sdkInt: Int
        get() = Build.VERSION.SDK_INT

    override val selfPackageName: String
        get() = appContext.packageName

    /**
     * Any exception turns into false. True only means the call returned; it does not mean
     * processes ended.
     */
    override fun killBackgroundProcesses(packageName: String): Boolean = runCatching {
        (appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).killBackgroundProcesses(packageName)
    }.isSuccess

    override fun openAppDetailsSettings(packageName: String) {
        start(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
    }

    fun openUsageAccessSettings() {
        start(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS))
    }

    /** Wall-clock time of the last boot. */
    fun currentBootEpochMillis(nowMillis: Long): Long = nowMillis - SystemClock.elapsedRealtime()

    /**
     * Only appContext.cacheDir is passed, and TempFileCleaner judges the files in it against
     * nowMillis.
     */
    fun clearTempFiles(nowMillis: Long): TempFileCleanResult =
        TempFileCleaner.cleanCacheDirectory(appContext.cacheDir, nowMillis)

    /** Writes the export under cache/exports and opens the share sheet on its FileProvider URI. */
    fun shareExportFile(fileName: String, text: String, mimeType: String) {
        val file = ProfileExporter.resolveNonCollidingFile(File(appContext.cacheDir, "exports"), fileName)
        file.writeText(text)
        // getUriForFile throws when no FileProvider is registered under this package-derived
        // authority, so the share fails before any intent is sent.
        val uri = FileProvider.getUriForFile(appContext, "${appContext.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND)
            .setType(mimeType)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        start(Intent.createChooser(send, UiText.EXPORT_CHOOSER_TITLE))
    }

    private fun start(intent: Intent) {
        // Starting an activity from a non-activity context without FLAG_ACTIVITY_NEW_TASK throws,
        // so every launch adds it here.
        appContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
