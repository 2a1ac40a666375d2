/*
 * Bundles the selected tab, one model per section and an optional message into one immutable
 * value; the defaults let FenteToUiState() build a complete starting state, with no message.
 */
package kr.fenteto.app.ui.model

data class FenteToUiState(
    val selectedTab: MainTab = MainTab.DASHBOARD,
    val dashboard: DashboardUiModel = DashboardUiModel(),
    val appList: AppListUiModel = AppListUiModel(),
    val history: HistoryUiModel = HistoryUiModel(),
    val autoClean: AutoCleanUiModel = AutoCleanUiModel(),
    val permissionsMode: PermissionsModeUiModel = PermissionsModeUiModel(),
    val transientMessage: String? = null,
)
