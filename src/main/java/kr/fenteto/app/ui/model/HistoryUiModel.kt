/*
 * State of the history screen: the chosen range, the samples to chart and the cleanup records. It
 * defaults to 24 hours with empty lists.
 */
package kr.fenteto.app.ui.model

import kr.fenteto.core.model.CleanupRecord
import kr.fenteto.core.model.TimedMemorySample

data class HistoryUiModel(
    val selectedRange: HistoryRangeOption = HistoryRangeOption.HOURS_24,
    val chartSamples: List<TimedMemorySample> = emptyList(),
    val cleanups: List<CleanupRecord> = emptyList(),
)
