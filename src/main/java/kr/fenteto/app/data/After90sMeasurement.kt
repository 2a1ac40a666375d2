/*
 * Waits until a set delay after the cleanup actions finished, then reads available memory and, if
 * the evaluator accepts that reading, saves it on the matching cleanup row.
 */
package kr.fenteto.app.data

import kotlinx.coroutines.delay

import kr.fenteto.core.model.CleanupAfter90sEvaluator

internal suspend fun FenteToRepository.runAfter90sMeasurement(
    actionsFinishedEpochMillis: Long,
    cleanupId: Long,
) {
    // Wait until the measurement delay has passed since the cleanup actions finished.
    val targetEpoch = actionsFinishedEpochMillis + after90sMeasureDelayMillis
    val now = clockMillis()
    // If the target time has already passed, the wait is zero and the snapshot is taken at once.
    val waitMillis = (targetEpoch - now).coerceAtLeast(0L)
    if (waitMillis > 0L) {
        delay(waitMillis)
    }
    // The clock is read again after the delay so the evaluator gets the real measurement time, not
    // the target time.
    val readAt = clockMillis()
    val snap90s = memoryReader.readSnapshot(readAt)
    val available90s = CleanupAfter90sEvaluator.resolveAvailableAfter90s(
        actionsFinishedEpochMillis = actionsFinishedEpochMillis,
        measuredEpochMillis = readAt,
        measuredAvailableBytes = snap90s.availableBytes,
    )
    if (available90s != null) {
        dao.updateCleanupAfter90s(id = cleanupId, availableAfter90sBytes = available90s)
    }
}
