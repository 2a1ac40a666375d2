package kr.fenteto.app.ui

import kotlinx.coroutines.flow.update
import kr.fenteto.app.data.db.DeviceSampleEntity

fun FenteToViewModel.applyOneHourSamples(entities: List<DeviceSampleEntity>) {
    // 3,600,000 ms.
    val oneHourMs = 60L * 60L * 1000L
    // Keep only samples from the last hour, measured against the current time for each sample
    val samples = entities
        .filter { it.epochMillis >= System.currentTimeMillis() - oneHourMs }
        .map { it.toCoreModel() }
    // Only the dashboard samples are replaced; the history samples are left as they were.
    _uiState.update { cur ->
        cur.copy(
            dashboard = cur.dashboard.copy(oneHourSamples = samples),
        )
    }
}
