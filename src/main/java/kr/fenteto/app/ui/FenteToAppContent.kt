package kr.fenteto.app.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import kr.fenteto.app.ui.components.FenteToRootScaffold
import kr.fenteto.app.ui.model.FenteToUiState
import kr.fenteto.app.ui.theme.FenteToTheme

/**
 * The whole app screen: the scaffold with its bars around the selected tab's content. Until the
 * dashboard has a mode, the app list's mode is shown.
 */
@Composable
fun FenteToAppContent(
    uiState: FenteToUiState,
    callbacks: FenteToUiCallbacks,
    snackbarHostState: SnackbarHostState,
) {
    FenteToTheme {
        FenteToRootScaffold(
            selectedTab = uiState.selectedTab,
            operatingMode = uiState.dashboard.operatingMode ?: uiState.appList.operatingMode,
            onSelectTab = callbacks::onSelectTab,
            snackbarHostState = snackbarHostState,
            content = { SelectedTabScreen(uiState, callbacks)(it) },
        )
    }
}
