package kr.fenteto.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kr.fenteto.app.ui.model.AppListUiModel
import kr.fenteto.core.android.AppListItemModel
import kr.fenteto.core.android.AppPrimaryAction
import kr.fenteto.core.android.BackgroundRestrictionState
import kr.fenteto.core.android.OperatingMode

/**
 * Card body for one app. Toggle callbacks get the package name plus the current list flag, so the
 * caller decides what toggling means.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.AppListCardContent(
    item: AppListItemModel,
    onPrimaryActionClick: (AppListItemModel) -> Unit,
    onToggleAutoCleanup: (String, Boolean) -> Unit,
    onToggleExcluded: (String, Boolean) -> Unit,
    model: AppListUiModel,
    onToggleForceStop: (String, Boolean) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(text = item.label, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        Text(text = item.packageName, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Display-only chips: clicks do nothing, and a null disposition shows no chip.
            item.removalDisposition?.let { disposition ->
                AssistChip(
                    onClick = {},
                    label = { Text(disposition.name.lowercase()) },
                    enabled = true,
                )
            }
            // Hides the chip when the active state's name is exactly "UNKNOWN". It matches by
            // name, so renaming that constant brings the chip back.
            item.removalActiveState?.takeIf { it.name != "UNKNOWN" }?.let { activeState ->
                AssistChip(
                    onClick = {},
                    label = { Text(activeState.name.lowercase()) },
                    enabled = true,
                )
            }
        }
        Spacer(Modifier.height(2.dp))
        // Only PROTECTED_DISABLED disables the button, so a scheduled removal stays clickable.
        val enabled = item.primaryAction != AppPrimaryAction.PROTECTED_DISABLED
        FilledTonalButton(
            onClick = { onPrimaryActionClick(item) },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        ) {
            Text(
                when (item.primaryAction) {
                    AppPrimaryAction.PROTECTED_DISABLED -> "Protected"
                    AppPrimaryAction.BACKGROUND_ALLOWED -> "Prevent background"
                    AppPrimaryAction.BACKGROUND_BLOCKED -> {
                        // Same action, different label: a deferred removal reads as scheduled
                        // instead of offering to allow background.
                        if (item.backgroundRestrictionState == BackgroundRestrictionState.REMOVAL_DEFERRED) {
                            "Removal scheduled"
                        } else {
                            "Allow background"
                        }
                    }
                }
            )
        }
        // List toggles are offered for unprotected apps, or protected ones that are already excluded
        if (item.protectionReason == null || item.isInExcludedList) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                FilterChip(
                    selected = item.isInAutoCleanupList,
                    onClick = { onToggleAutoCleanup(item.packageName, item.isInAutoCleanupList) },
                    label = { Text("Auto") },
                )
                FilterChip(
                    selected = item.isInExcludedList,
                    onClick = { onToggleExcluded(item.packageName, item.isInExcludedList) },
                    label = { Text("Excl") },
                )
                // The force-stop toggle appears only in ADVANCED_SHIZUKU mode.
                if (model.operatingMode == OperatingMode.ADVANCED_SHIZUKU) {
                    FilterChip(
                        selected = item.isForceStopEnabled,
                        onClick = { onToggleForceStop(item.packageName, item.isForceStopEnabled) },
                        label = { Text("Force") },
                    )
                }
            }
        }
    }
}
