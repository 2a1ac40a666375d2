/*
 * Draws the body of one app card: the label and package name, a wrapping row of status pills, a
 * full-width primary action button and, when allowed, a row of list chips. It keeps no state of
 * its own, and every click goes out through the callbacks. Each toggle callback gets the package
 * name and the flag's current value, not the flipped one. The Force chip also depends on the
 * screen-wide operating mode held in model.
 */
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
import kr.fenteto.core.android.OperatingMode
import kr.fenteto.core.format.MemoryFormatter
import kr.fenteto.core.text.UiText

/**
 * FlowRow is an experimental layout API, hence the opt-in. The ColumnScope receiver means this can
 * only be called inside a Column's content.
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
        // Pills wrap onto a new line when they do not fit the card width.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Display-only pills; a state the item does not have shows no pill.
            if (item.isForegroundNow) StatusPill(UiText.PILL_FOREGROUND_NOW, highlight = false)
            if (item.isLeakSuspect) StatusPill(UiText.PILL_LEAK_SUSPECT, highlight = true)
            item.lastTimeUsedMillis?.let { lastUsed ->
                val time = formatShortTime(lastUsed)
                StatusPill(UiText.formatRecentUsedPill(time), highlight = false)
            }
            // The PSS pill pairs the formatted byte count with processCount. With pss null no pill
            // shows, even if processCount is known.
            item.pssBytes?.let { pss ->
                StatusPill(UiText.formatPssPill(MemoryFormatter.formatBytes(pss), item.processCount), highlight = false)
            }
            item.protectionReason?.let { reason -> StatusPill(UiText.formatDoNotCleanReason(reason), highlight = false) }
        }
        Spacer(Modifier.height(2.dp))
        // Only PROTECTED_DISABLED disables the button.
        val enabled = item.primaryAction != AppPrimaryAction.PROTECTED_DISABLED
        // The whole item is passed up, so the handler can choose what to do from its
        // primaryAction.
        FilledTonalButton(
            onClick = { onPrimaryActionClick(item) },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        ) {
            Text(item.primaryAction.buttonLabel)
        }
        // List toggles are offered for unprotected apps, or protected ones that are already excluded
        if (item.protectionReason == null || item.isInExcludedList) {
            // For example, a protected app that is not in the excluded list gets no chips at all,
            // not even Force in ADVANCED_SHIZUKU mode.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The selected state is passed back as it is, so a selected chip reports true when
                // clicked.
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
                // Force-stop is offered only in ADVANCED_SHIZUKU mode. In other modes
                // isForceStopEnabled is not shown anywhere on the card.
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
