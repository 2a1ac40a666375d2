/*
 * Gathers package facts for cleanup decisions. queryLauncherApps turns launcher activities into
 * InstalledAppMeta entries with labels, last-used times and a foreground flag, and returns the
 * foreground package alongside them. That package can be passed to buildProtectedConfig, which
 * adds this app, every home app and the default keyboard to the user's exclusions. Usage data is
 * read only when isUsageAccessGranted passes; without that access, the same call yields labels
 * alone.
 */
package kr.fenteto.app.system

import android.Manifest
import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kr.fenteto.core.android.InstalledAppMeta
import kr.fenteto.core.android.ProtectedPackagesConfig

/**
 * Lists the launcher apps and the packages that must never be cleaned.
 */
class AndroidPackageInspector(
    private val appContext: Context,
) {
    /**
     * Launcher apps with their labels, and the package in front now. Last-used times and the
     * foreground package need usage access; without it they stay null.
     */
    fun queryLauncherApps(nowMillis: Long = System.currentTimeMillis()): Pair<List<InstalledAppMeta>, String?> {
        val pm = appContext.packageManager
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // An app with several launcher activities appears once: distinctBy keeps the first
        // resolved activity, and its label is used.
        val activities = pm.queryIntentActivities(launcherIntent, 0).distinctBy { it.activityInfo.packageName }
        // Null without usage access.
        val usageManager = (appContext.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager?)
            ?.takeIf { isUsageAccessGranted() }
        // Stats are aggregated per package over the last 24 hours. A package with no entry gets a
        // null last-used time.
        val lastUsed = usageManager?.queryAndAggregateUsageStats(nowMillis - USAGE_LOOKBACK_MILLIS, nowMillis)
            ?.mapValues { it.value.lastTimeUsed }
            .orEmpty()
        val foreground = usageManager?.let { latestForegroundPackage(it, nowMillis) }
        val apps = activities.map { info ->
            val pkg = info.activityInfo.packageName
            InstalledAppMeta(
                packageName = pkg,
                label = info.loadLabel(pm).toString(),
                lastTimeUsedMillis = lastUsed[pkg]?.takeIf { it > 0L },
                isForegroundNow = pkg == foreground,
            )
        }
        return apps to foreground
    }

    fun buildProtectedConfig(
        currentForegroundPackage: String?,
        userExcludedPackages: Set<String>,
    ): ProtectedPackagesConfig {
        val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // Every app that answers the home category counts, not only the default one, and the set
        // drops duplicates.
        val launcherPackages = appContext.packageManager.queryIntentActivities(homeIntent, 0)
            .map { it.activityInfo.packageName }
            .toSet()
        // The default input method is stored as "package/.Service".
        val imePackage = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
            ?.substringBefore('/')
            ?.takeIf { it.isNotBlank() }
        return ProtectedPackagesConfig(
            selfPackage = appContext.packageName,
            foregroundPackage = currentForegroundPackage,
            launcherPackages = launcherPackages,
            defaultImePackage = imePackage,
            userExcludedPackages = userExcludedPackages,
        )
    }

    @Suppress("DEPRECATION")
    fun isUsageAccessGranted(): Boolean {
        val appOps = appContext.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // checkOpNoThrow returns a mode instead of throwing. Only MODE_ALLOWED counts; any other
        // mode, the default included, reads as not granted.
        return appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(),
            appContext.packageName,
        ) == AppOpsManager.MODE_ALLOWED
    }

    /**
     * From API 33 the runtime POST_NOTIFICATIONS permission decides. Below that there is no such
     * permission, so the app-level notifications switch is checked.
     */
    fun isNotificationPermissionGranted(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            NotificationManagerCompat.from(appContext).areNotificationsEnabled()
        }

    /** The package of the last activity that came to the front within the lookback. */
    @Suppress("DEPRECATION")
    private fun latestForegroundPackage(usageManager: UsageStatsManager, nowMillis: Long): String? {
        // Only the last 10 minutes are scanned, so if no activity came to the front in that
        // window, the result is null.
        val events = usageManager.queryEvents(nowMillis - FOREGROUND_LOOKBACK_MILLIS, nowMillis)
        // One Event object is refilled by getNextEvent for each event instead of being allocated
        // per event.
        val event = UsageEvents.Event()
        var latest: String? = null
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            // queryEvents yields events oldest first, so the last MOVE_TO_FOREGROUND seen is the
            // newest.
            if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) latest = event.packageName
        }
        return latest
    }

    private companion object {
        /**
         * 24 hours is 86,400,000 ms.
         */
        const val USAGE_LOOKBACK_MILLIS = 24L * 60L * 60L * 1000L
        /**
         * 10 minutes is 600,000 ms.
         */
        const val FOREGROUND_LOOKBACK_MILLIS = 10L * 60L * 1000L
    }
}
