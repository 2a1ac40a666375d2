/*
 * Defines the events that the UI sends to its host, from tab, search and range choices through
 * cleanup rules, per-package toggles, actions, exports and permission requests. Each method has an
 * empty default body, so an implementer overrides only the events it handles, and NoOp ignores
 * them all.
 */
package kr.fenteto.app.ui

import kr.fenteto.app.ui.model.HistoryRangeOption
import kr.fenteto.app.ui.model.MainTab
import kr.fenteto.core.android.AppListItemModel

interface FenteToUiCallbacks {
    fun onSelectTab(tab: MainTab) {}
    fun onSearchQueryChange(query: String) {}
    fun onSelectHistoryRange(range: HistoryRangeOption) {}
    fun onSelectBackgroundPeriod(minutes: Int) {}
    fun onToggleAutoCleanupEnabled(enabled: Boolean) {}
    /**
     * All three rule numbers arrive in one call, so they are applied together.
     */
    fun onUpdateRuleNumbers(usedPercent: Int, forMinutes: Int, cooldownMinutes: Int) {}
    fun onToggleAutoCleanupPackage(packageName: String, include: Boolean) {}
    fun onToggleForceStopPackage(packageName: String, forceStop: Boolean) {}
    fun onToggleExcludedPackage(packageName: String, exclude: Boolean) {}
    fun onAppPrimaryActionClick(item: AppListItemModel) {}
    fun onCleanNowClick() {}
    fun onClearTempFilesClick() {}
    fun onExportCsvClick() {}
    fun onExportJsonClick() {}
    fun onRequestShizukuPermission() {}
    fun onOpenUsageAccessSettings() {}
    fun onRequestNotificationPermission() {}
    fun onRefreshPermissionsAndMode() {}

    companion object {
        val NoOp: FenteToUiCallbacks = object : FenteToUiCallbacks {}
    }
}
