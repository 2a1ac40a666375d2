/*
 * Renders the history tab as one lazy list, with a single header item followed by one card per
 * cleanup record. The header holds the title, the retention note, one filter chip per
 * HistoryRangeOption entry, the usage chart, the two export buttons and the cleanup heading. The
 * screen keeps no state of its own. The selected range, the chart samples and the records all come
 * from uiState, and each chip or button only calls its callback, so any change on screen depends
 * on the caller passing a new uiState. CleanupRecordCard turns one CleanupRecord into three lines:
 * when it ran and how it was triggered, the methods with their counts, and the memory outcome.
 */
package kr.fenteto.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kr.fenteto.app.ui.components.UsageHistoryLineChart
import kr.fenteto.app.ui.model.HistoryRangeOption
import kr.fenteto.app.ui.model.HistoryUiModel
import kr.fenteto.core.format.MemoryFormatter
import kr.fenteto.core.model.CleanupAction
import kr.fenteto.core.model.CleanupRecord
import kr.fenteto.core.model.CleanupTrigger
import kr.fenteto.core.text.UiText

/** Range chips, the usage chart of the range, the two exports and the cleanup records. */
@Composable
fun HistoryScreen(
    uiState: HistoryUiModel,
    onSelectRange: (HistoryRangeOption) -> Unit,
    onExportJson: () -> Unit,
    onExportCsv: () -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Everything above the records sits in one item, so the header scrolls away as a block
        // while each record stays its own lazily composed item.
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(text = UiText.HISTORY_SECTION_TITLE, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(text = UiText.HISTORY_RETENTION_DESC, style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Chips follow the enum's declaration order, and a chip shows as selected only
                    // when its range equals uiState.selectedRange. A click just reports the range
                    // and does not select the chip itself.
                    HistoryRangeOption.entries.forEach { range ->
                        FilterChip(
                            selected = uiState.selectedRange == range,
                            onClick = { onSelectRange(range) },
                            label = { Text(range.label) },
                        )
                    }
                }
                // The empty message is shown above the chart rather than in its place, so the
                // chart is still composed with an empty sample list.
                if (uiState.chartSamples.isEmpty()) {
                    Text(text = UiText.CHART_EMPTY_MESSAGE, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                UsageHistoryLineChart(samples = uiState.chartSamples)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onExportJson) { Text(UiText.EXPORT_JSON_BUTTON) }
                    OutlinedButton(onClick = onExportCsv) { Text(UiText.EXPORT_CSV_BUTTON) }
                }
                Text(text = UiText.HISTORY_CLEANUP_TITLE, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                // With at least one record this line is left out, and the cards from the items
                // call below follow the heading directly.
                if (uiState.cleanups.isEmpty()) Text(UiText.HISTORY_CLEANUP_EMPTY)
            }
        }
        // Each card is keyed by the record id, so a card keeps its identity when new records
        // arrive at another position. The ids must be unique within the list, because LazyColumn
        // rejects duplicate keys.
        items(uiState.cleanups, key = { it.id }) { record -> CleanupRecordCard(record) }
    }
}

@Composable
private fun CleanupRecordCard(record: CleanupRecord) {
    // Only AUTO gets the automatic label, and every other trigger value is shown as manual.
    val trigger = if (record.trigger == CleanupTrigger.AUTO) UiText.TRIGGER_AUTO else UiText.TRIGGER_MANUAL
    // Actions are joined with ", " in the record's own order. The four known actions get their
    // UiText labels, and any other action falls back to its wireValue, so a new action type still
    // shows up. For example, [KILL_BACKGROUND, CLEAR_OWN_CACHE] becomes the two labels separated
    // by a comma, and an empty list becomes an empty text.
    val actions = record.actions.joinToString(", ") { action ->
        when (action) {
            CleanupAction.KILL_BACKGROUND -> UiText.HISTORY_ACTION_KILL_BACKGROUND
            CleanupAction.SHIZUKU_KILL -> UiText.HISTORY_ACTION_SHIZUKU_KILL
            CleanupAction.SHIZUKU_FORCE_STOP -> UiText.HISTORY_ACTION_SHIZUKU_FORCE_STOP
            CleanupAction.CLEAR_OWN_CACHE -> UiText.HISTORY_ACTION_CLEAR_OWN_CACHE
            else -> action.wireValue
        }
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The line is the short time, then " · " and the trigger, and " · note" is added only
            // when the note is not null. The history test looks for the time in "MM-dd HH:mm" form
            // followed by " · ".
            Text(
                text = "${formatShortTime(record.epochMillis)} · $trigger" + (record.note?.let { " · $it" } ?: ""),
                fontWeight = FontWeight.SemiBold,
            )
            // For one KILL_BACKGROUND action with one target and zero failures, the clean-now test
            // expects "방법: 뒤에 있는 앱 끄기 (대상 1개, 정리 못 한 것 0개)".
            Text(text = UiText.formatHistoryCleanupMethodLine(actions, record.targets, record.failed), style = MaterialTheme.typography.bodySmall)
            // The four byte counts are passed in a fixed order: total before, available before,
            // available right after, and available 90 seconds after. Swapping any two would change
            // the outcome text without a compile error.
            Text(
                text = MemoryFormatter.formatCleanupOutcome(
                    record.beforeTotalBytes,
                    record.beforeAvailableBytes,
                    record.afterAvailableBytes,
                    record.availableAfter90sBytes,
                ),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
