/*
 * Picks which main-tab screen to compose from a UI state snapshot and a callback set, both held
 * from construction. Calling the instance in composition branches on the selected tab and passes
 * that tab's slice of the state to its screen. It also wires each screen action to a callback,
 * some directly and some through a small lambda that reshapes the arguments. Every screen gets the
 * same content modifier.
 */
package kr.fenteto.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import kr.fenteto.app.ui.model.MainTab
import kr.fenteto.app.ui.model.FenteToUiState
import kr.fenteto.app.ui.screens.AppListScreen
import kr.fenteto.app.ui.screens.AutoCleanupSettingsScreen
import kr.fenteto.app.ui.screens.DashboardScreen
import kr.fenteto.app.ui.screens.HistoryScreen
import kr.fenteto.app.ui.screens.PermissionsModeScreen

// Shows the screen for the currently selected main tab.
internal class SelectedTabScreen(
    private val state: FenteToUiState,
    private val callbacks: FenteToUiCallbacks,
) {

    /**
     * As an operator, invoke lets an instance be called like a composable function with just the
     * modifier, while the state and callbacks come from whatever object it was built with.
     */
    @Composable
    operator fun invoke(contentModifier: Modifier) {
        // Only one screen is composed per call, so switching tabs swaps which composable runs
        // instead of keeping the others alive.
        when (state.selectedTab) {
            // The dashboard receives only its own state slice and the clean-now action, passed by
            // reference without changes.
            MainTab.DASHBOARD -> DashboardScreen(
                uiState = state.dashboard,
                onCleanNow = callbacks::onCleanNowClick,
                modifier = contentModifier,
            )
            // The row toggles pass the current flag, so the list membership is its inverse.
            MainTab.APPS -> AppListScreen(
                model = state.appList,
                onSearchQueryChange = callbacks::onSearchQueryChange,
                onPrimaryActionClick = callbacks::onAppPrimaryActionClick,
                onToggleAutoCleanup = { pkg, current -> callbacks.onToggleAutoCleanupPackage(pkg, !current) },
                onToggleExcluded = { pkg, current -> callbacks.onToggleExcludedPackage(pkg, !current) },
                onToggleForceStop = { pkg, current -> callbacks.onToggleForceStopPackage(pkg, !current) },
                modifier = contentModifier,
            )
            // Export format is chosen by which callback fires, not by an argument, so each format
            // has its own wiring.
            MainTab.HISTORY -> HistoryScreen(
                uiState = state.history,
                onSelectRange = callbacks::onSelectHistoryRange,
                onExportJson = callbacks::onExportJsonClick,
                onExportCsv = callbacks::onExportCsvClick,
                modifier = contentModifier,
            )
            // The settings screen's package callbacks take only a package name. Both always pass
            // false as the second argument, which takes the package out of its list.
            MainTab.AUTO_CLEAN -> AutoCleanupSettingsScreen(
                uiState = state.autoClean,
                onToggleAutoCleanup = callbacks::onToggleAutoCleanupEnabled,
                onUpdateRuleNumbers = callbacks::onUpdateRuleNumbers,
                onSelectBackgroundPeriod = callbacks::onSelectBackgroundPeriod,
                onToggleAutoCleanupPackage = { pkg -> callbacks.onToggleAutoCleanupPackage(pkg, false) },
                onToggleExcludedPackage = { pkg -> callbacks.onToggleExcludedPackage(pkg, false) },
                modifier = contentModifier,
            )
            // The screen's refresh action is wired to the callback that refreshes both permissions
            // and mode.
            MainTab.PERMISSIONS -> PermissionsModeScreen(
                uiState = state.permissionsMode,
                onOpenUsageAccessSettings = callbacks::onOpenUsageAccessSettings,
                onRequestNotificationPermission = callbacks::onRequestNotificationPermission,
                onRequestShizukuPermission = callbacks::onRequestShizukuPermission,
                onRefreshPermissions = callbacks::onRefreshPermissionsAndMode,
                onClearTempFiles = callbacks::onClearTempFilesClick,
                modifier = contentModifier,
            )
        }
    }
}
