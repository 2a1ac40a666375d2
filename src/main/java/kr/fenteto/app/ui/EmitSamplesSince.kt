/*
 * Streams stored device samples recorded from the chosen range's cutoff onward.
 */
package kr.fenteto.app.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kr.fenteto.app.data.FenteToRepository
import kr.fenteto.app.data.db.DeviceSampleEntity
import kr.fenteto.app.ui.model.HistoryRangeOption

internal suspend fun FlowCollector<List<DeviceSampleEntity>>.emitSamplesSince(
    repository: FenteToRepository,
    range: HistoryRangeOption,
) {
    // For example, 24 hours gives now minus 86,400,000 ms; the cutoff stays fixed while the flow
    // runs.
    val since = System.currentTimeMillis() - range.hours * 60L * 60L * 1000L
    emitAll(repository.observeDeviceSamplesSince(since))
}
