/*
 * Hosts the whole Compose UI in one activity and forwards every user action to FenteToViewModel.
 * The activity collects the view model's state and passes it to FenteToAppContent along with a
 * callbacks object and a snackbar host. It shows each transient message once as a snackbar and
 * then clears it. Derived state is refreshed on every resume and after the notification permission
 * dialog closes, so permission changes made outside the app reach the UI.
 */
package kr.fenteto.app

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kr.fenteto.app.ui.FenteToAppContent
import kr.fenteto.app.ui.FenteToUiCallbacks
import kr.fenteto.app.ui.FenteToViewModel
import kr.fenteto.app.ui.model.HistoryRangeOption
import kr.fenteto.app.ui.model.MainTab
import kr.fenteto.core.android.AppListItemModel

// Single Activity host
class MainActivity : ComponentActivity() {

    /**
     * The factory reads the repository from the Application, so this cast requires the manifest to
     * declare FenteToApplication as the application class.
     */
    private val viewModel: FenteToViewModel by viewModels {
        FenteToViewModel.Factory((application as FenteToApplication).repository)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Collection pauses while the lifecycle is below STARTED, so no state is gathered
            // while the activity is in the background.
            val uiState by viewModel.uiState.collectAsStateWithLifecycle()
            val snackbarHostState = remember { SnackbarHostState() }
            // The granted flag is ignored; the callback only triggers a full refresh, and the
            // refresh re-reads the permission state.
            val notificationPermissionLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { viewModel.refreshAllDerivedState() }

            // Keyed on the message, so a new message restarts the effect. showSnackbar suspends
            // until the snackbar is dismissed or times out, so the message is cleared only
            // afterwards. If a newer message arrives first, this run is cancelled and the new one
            // is shown instead.
            LaunchedEffect(uiState.transientMessage) {
                uiState.transientMessage?.let {
                    snackbarHostState.showSnackbar(it)
                    viewModel.consumeTransientMessage()
                }
            }
            // Remembered per view model, so the same callbacks object survives recompositions
            // instead of being rebuilt on each one.
            val uiCallbacks = remember(viewModel) {
                object : FenteToUiCallbacks {
                    override fun onSelectTab(tab: MainTab) = viewModel.selectTab(tab)

                    override fun onCleanNowClick() = viewModel.runCleanNow()

                    override fun onSearchQueryChange(query: String) = viewModel.updateSearchQuery(query)

                    override fun onAppPrimaryActionClick(item: AppListItemModel) = viewModel.runAppPrimaryAction(item)

                    override fun onToggleAutoCleanupPackage(packageName: String, include: Boolean) =
                        viewModel.toggleAutoCleanupPackage(packageName, include)

                    override fun onToggleExcludedPackage(packageName: String, exclude: Boolean) =
                        viewModel.toggleExcludedPackage(packageName, exclude)

                    override fun onToggleForceStopPackage(packageName: String, forceStop: Boolean) =
                        viewModel.toggleForceStopPackage(packageName, forceStop)

                    override fun onSelectHistoryRange(range: HistoryRangeOption) = viewModel.selectHistoryRange(range)

                    override fun onExportJsonClick() = viewModel.exportJson()

                    override fun onExportCsvClick() = viewModel.exportCsv()

                    override fun onToggleAutoCleanupEnabled(enabled: Boolean) = viewModel.toggleAutoCleanupEnabled(enabled)

                    override fun onUpdateRuleNumbers(usedPercent: Int, forMinutes: Int, cooldownMinutes: Int) =
                        viewModel.updateRuleNumbers(usedPercent, forMinutes, cooldownMinutes)

                    override fun onSelectBackgroundPeriod(minutes: Int) = viewModel.selectBackgroundPeriod(minutes)

                    override fun onOpenUsageAccessSettings() = viewModel.openUsageAccessSettings()

                    override fun onRequestNotificationPermission() {
                        // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older
                        // versions this call does nothing.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                        }
                    }

                    override fun onRequestShizukuPermission() = viewModel.requestShizukuPermission()

                    override fun onRefreshPermissionsAndMode() = viewModel.refreshAllDerivedState()

                    override fun onClearTempFilesClick() = viewModel.clearTempFiles()
                }
            }

            FenteToAppContent(
                uiState = uiState,
                callbacks = uiCallbacks,
                snackbarHostState = snackbarHostState
            )
        }
    }

    /**
     * Runs on every return to the foreground, for example after usage access or Shizuku permission
     * is changed in another app. This keeps the permissions and mode shown in the UI up to date.
     */
    override fun onResume() {
        super.onResume()
        viewModel.refreshAllDerivedState()
    }
}
