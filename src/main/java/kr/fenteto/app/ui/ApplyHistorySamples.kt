/*
 * Converts stored device sample rows to core models and publishes them as the history chart data,
 * tagged with the currently selected range.
 */
package kr.fenteto.app.ui

import kotlinx.coroutines.flow.update
import kr.fenteto.app.data.db.DeviceSampleEntity

fun FenteToViewModel.applyHistorySamples(entities: List<DeviceSampleEntity>) {
    val samples = entities.map { it.toCoreModel() }
    _uiState.update { cur ->
        cur.copy(
            history = cur.history.copy(
                selectedRange = historyRangeFlow.value,
                chartSamples = samples,
            ),
        )
    }
}
