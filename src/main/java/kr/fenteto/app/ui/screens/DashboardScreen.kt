/*
 * Lays out the dashboard from one DashboardUiModel in four lazy items: the title with the usage
 * gauge, a card of memory figures, the clean-now item and the one-hour usage chart. Values that
 * come from /proc/meminfo are nullable and show as a dash when missing, while the ActivityManager
 * figures are always formatted. CleanNowButtonLabel picks the clean button's text from the
 * cleaning state and the mode.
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
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kr.fenteto.app.ui.components.MemoryCircularGauge
import kr.fenteto.app.ui.components.UsageHistoryLineChart
import kr.fenteto.app.ui.model.DashboardUiModel
import kr.fenteto.core.format.MemoryFormatter
import kr.fenteto.core.text.UiText

/** Gauge, memory figures, the clean-now card and the 1-hour chart. */
@Composable
fun DashboardScreen(
    uiState: DashboardUiModel,
    onCleanNow: () -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(text = UiText.DASHBOARD_TITLE, style = MaterialTheme.typography.titleMedium)
                // Used bytes are total minus available, so 8 GB total and 3 GB available draws 5
                // GB used.
                MemoryCircularGauge(
                    usedPercent = uiState.usedPercent,
                    usedBytes = uiState.totalBytes - uiState.availableBytes,
                    totalBytes = uiState.totalBytes,
                )
            }
        }
        item {
            // A /proc/meminfo figure that could not be read shows as "-".
            val swapUsed = uiState.procSwapTotalBytes?.let { total -> total - (uiState.procSwapFreeBytes ?: total) }
            // Swap used is total minus free: 2 GB total and 0.5 GB free shows 1.5 GB / 2 GB.
            // Without a total the row shows a dash. With a total but no free figure, free counts
            // as the whole total, so used is 0.
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    MetricRow(UiText.METRIC_TOTAL_MEMORY, MemoryFormatter.formatBytes(uiState.totalBytes))
                    MetricRow(UiText.METRIC_AVAILABLE_MEMORY, MemoryFormatter.formatBytes(uiState.availableBytes))
                    MetricRow(UiText.METRIC_CACHED, uiState.procCachedBytes?.let(MemoryFormatter::formatBytes) ?: "-")
                    MetricRow(
                        UiText.METRIC_SWAP_ZRAM,
                        swapUsed?.let { "${MemoryFormatter.formatBytes(it)} / ${MemoryFormatter.formatBytes(uiState.procSwapTotalBytes)}" } ?: "-",
                    )
                    MetricRow(UiText.METRIC_SYSTEM_THRESHOLD, MemoryFormatter.formatBytes(uiState.thresholdBytes))
                    MetricRow(UiText.METRIC_OWN_PSS, MemoryFormatter.formatBytes(uiState.ownPssBytes))
                    MetricRow(
                        UiText.METRIC_LOW_MEMORY_STATE,
                        if (uiState.lowMemory) UiText.LOW_MEMORY_YES else UiText.LOW_MEMORY_NO,
                    )
                }
            }
        }
        // The clean-now item receives the whole model along with the callback.
        item { DashboardItem(model = uiState, onCleanNowClick = onCleanNow) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(text = UiText.DASHBOARD_CHART_TITLE, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                // The chart draws oneHourSamples as the model gives them.
                UsageHistoryLineChart(samples = uiState.oneHourSamples)
            }
        }
    }
}

@Composable
private fun MetricRow(label: String, value: String) {
    // SpaceBetween puts the label at the start and the value at the end of the row.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(text = label, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(text = value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
    }
}

/** A running cleanup shows the busy label; Android 14+ basic mode can only measure again. */
@Composable
fun CleanNowButtonLabel(isAndroid14Basic: Boolean, model: DashboardUiModel) {
    Text(
        when {
            model.isCleaningNow -> UiText.CLEAN_BUSY_BUTTON
            isAndroid14Basic -> UiText.REMEASURE_NOW_BUTTON
            else -> UiText.CLEAN_NOW_BUTTON
        },
    )
}
