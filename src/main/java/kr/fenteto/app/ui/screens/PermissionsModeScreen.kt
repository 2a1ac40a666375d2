/*
 * Renders the permissions and mode tab as a lazy list of five cards: mode, Shizuku, optional
 * permissions, privacy and temp files. Before the layout it maps the operating mode and the
 * Shizuku status to display text using exhaustive whens, so adding a value to either enum fails to
 * compile until it gets a text here. The screen is stateless. Each button calls exactly one
 * callback, and every status it shows is read from uiState, so it changes only when the caller
 * supplies a new state. Four of the cards share the private Section frame, and the Shizuku card is
 * delegated to ShizukuModeCard.
 */
package kr.fenteto.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kr.fenteto.app.ui.components.OperatingModeBadge
import kr.fenteto.app.ui.model.PermissionsModeUiModel
import kr.fenteto.core.android.OperatingMode
import kr.fenteto.core.android.ShizukuStatus
import kr.fenteto.core.text.UiText

/** The current mode, Shizuku, the optional permissions, privacy and the temp files. */
@Composable
fun PermissionsModeScreen(
    uiState: PermissionsModeUiModel,
    onOpenUsageAccessSettings: () -> Unit,
    onRequestNotificationPermission: () -> Unit,
    onRequestShizukuPermission: () -> Unit,
    onRefreshPermissions: () -> Unit,
    onClearTempFiles: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both basic modes put the Android release name and the SDK level into their description,
    // while the Shizuku mode uses a fixed text. The when has no else branch on purpose, so that it
    // stays exhaustive.
    val modeDescription = when (uiState.operatingMode) {
        OperatingMode.BASIC_ANDROID_13_OR_LOWER -> UiText.formatModeDescBasic13(uiState.androidReleaseName, uiState.sdkInt)
        OperatingMode.BASIC_ANDROID_14_OR_HIGHER -> UiText.formatModeDescBasic14(uiState.androidReleaseName, uiState.sdkInt)
        OperatingMode.ADVANCED_SHIZUKU -> UiText.MODE_DESC_ADVANCED_SHIZUKU
    }
    // Each of the four statuses has its own label. The label is computed once here and handed to
    // the Shizuku card instead of being mapped inside it.
    val shizukuStatusLabel = when (uiState.shizukuStatus) {
        ShizukuStatus.NOT_INSTALLED -> UiText.SHIZUKU_STATUS_NOT_INSTALLED
        ShizukuStatus.NOT_RUNNING -> UiText.SHIZUKU_STATUS_NOT_RUNNING
        ShizukuStatus.PERMISSION_REQUIRED -> UiText.SHIZUKU_STATUS_PERMISSION_REQUIRED
        ShizukuStatus.CONNECTED -> UiText.SHIZUKU_STATUS_CONNECTED
    }
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Section(UiText.PERM_MODE_SECTION_TITLE) {
                OperatingModeBadge(mode = uiState.operatingMode)
                Text(text = modeDescription, style = MaterialTheme.typography.bodySmall)
            }
        }
        // ShizukuModeCard receives the ready label, the whole state and only the
        // permission-request callback.
        item { ShizukuModeCard(shizukuStatusLabel, uiState, onRequestShizukuPermission) }
        item {
            Section(UiText.OPTIONAL_PERM_SECTION_TITLE) {
                // Both status lines are derived from the granted flags in uiState, and nothing in
                // this screen updates those flags. After the user leaves for settings or answers
                // the permission prompt, the refresh button asks the caller to read them again.
                Text(text = UiText.formatUsageAccessStatus(uiState.usageAccessGranted), style = MaterialTheme.typography.bodySmall)
                OutlinedButton(onClick = onOpenUsageAccessSettings) { Text(UiText.OPEN_USAGE_ACCESS_BUTTON) }
                Text(text = UiText.formatNotificationPermStatus(uiState.notificationPermissionGranted), style = MaterialTheme.typography.bodySmall)
                OutlinedButton(onClick = onRequestNotificationPermission) { Text(UiText.REQUEST_NOTIFICATION_PERM_BUTTON) }
                OutlinedButton(onClick = onRefreshPermissions) { Text(UiText.REFRESH_STATUS_BUTTON) }
            }
        }
        item {
            Section(UiText.PRIVACY_SECTION_TITLE) {
                Text(text = UiText.PRIVACY_SECTION_BODY, style = MaterialTheme.typography.bodySmall)
            }
        }
        item {
            Section(UiText.TEMP_FILES_SECTION_TITLE) {
                Text(text = UiText.CLEAR_TEMP_FILES_DESC, style = MaterialTheme.typography.bodySmall)
                OutlinedButton(onClick = onClearTempFiles) { Text(UiText.CLEAR_TEMP_FILES_BUTTON) }
            }
        }
    }
}

/**
 * Section is the common card frame: a bold title above the given content, with 8 dp between the
 * children. Four of the five list items use it.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text = title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            content()
        }
    }
}
