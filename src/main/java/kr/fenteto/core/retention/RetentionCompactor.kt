/*
 * Applies retention rules to stored memory history, measured against a current time the caller
 * supplies. Device samples older than 30 days are dropped, and recent samples that are not yet
 * aggregated are kept as they are. All other samples are averaged into one sample per
 * epoch-aligned minute. Cleanup records and process points are filtered by their own windows, and
 * process points can be cut down to the 50 largest by PSS.
 */
package kr.fenteto.core.retention

import kr.fenteto.core.format.MemoryFormatter
import kr.fenteto.core.model.CleanupRecord
import kr.fenteto.core.model.ProcessMemoryPoint
import kr.fenteto.core.model.TimedMemorySample
import kotlin.math.roundToLong

object RetentionCompactor {
    const val ONE_MINUTE_MILLIS = 60_000L
    const val RAW_RETENTION_MILLIS = 24L * 60L * 60L * 1000L
    const val SAMPLE_MAX_RETENTION_MILLIS = 30L * 24L * 60L * 60L * 1000L
    const val CLEANUP_MAX_RETENTION_MILLIS = 90L * 24L * 60L * 60L * 1000L
    const val TOP_PROCESS_LIMIT = 50
    const val PROCESS_SAMPLE_RETENTION_MILLIS = 7L * 24L * 60L * 60L * 1000L

    fun compactDeviceSamples(
        samples: List<TimedMemorySample>,
        nowEpochMillis: Long,
    ): CompactedSamples {
        // Both cutoffs are inclusive lower bounds, so a sample exactly at rawCutoff still counts
        // as raw.
        val rawCutoff = nowEpochMillis - RAW_RETENTION_MILLIS
        val monthCutoff = nowEpochMillis - SAMPLE_MAX_RETENTION_MILLIS
        val rawSamples = mutableListOf<TimedMemorySample>()
        val minuteCandidates = mutableListOf<TimedMemorySample>()
        var dropped = 0

        samples.forEach { sample ->
            when {
                sample.epochMillis < monthCutoff -> dropped += 1
                // Order matters here: the age check runs first, so this branch only sees samples
                // within 30 days. Samples already marked as aggregated go into the minute buckets
                // even when recent, so they are averaged again with other samples from the same
                // minute, and each sample gets equal weight.
                sample.epochMillis >= rawCutoff && !sample.isAggregatedOneMinute -> rawSamples += sample
                else -> minuteCandidates += sample
            }
        }

        // Each timestamp is floored to its minute; for example, 125_000 becomes 2 * 60_000 =
        // 120_000. The output is ordered by bucket start.
        val aggregated = minuteCandidates
            .groupBy { sample -> sample.epochMillis / ONE_MINUTE_MILLIS * ONE_MINUTE_MILLIS }
            .entries
            .sortedBy { (minuteStart) -> minuteStart }
            .map { (minuteStart, values) ->
                val total = values.map { it.totalBytes.toDouble() }.average().roundToLong()
                val available = values.map { it.availableBytes.toDouble() }.average().roundToLong()
                // Used percent is recomputed from the averaged bytes when total is positive and is
                // averaged directly otherwise. lowMemory is true if any reported flag is true, and
                // null when none was reported.
                TimedMemorySample(
                    epochMillis = minuteStart,
                    totalBytes = total,
                    availableBytes = available,
                    usedPercent = if (total > 0) MemoryFormatter.calculateUsedPercent(total, available) else values.map { it.usedPercent }.average(),
                    thresholdBytes = averageNullableLong(values.map { it.thresholdBytes }),
                    lowMemory = values.mapNotNull { it.lowMemory }.let { flags -> if (flags.isEmpty()) null else flags.any { it } },
                    cachedBytes = averageNullableLong(values.map { it.cachedBytes }),
                    swapTotalBytes = averageNullableLong(values.map { it.swapTotalBytes }),
                    swapFreeBytes = averageNullableLong(values.map { it.swapFreeBytes }),
                    isAggregatedOneMinute = true,
                )
            }

        return CompactedSamples(
            keptRawSamples = rawSamples.sortedBy { it.epochMillis },
            aggregatedMinuteSamples = aggregated,
            droppedSampleCount = dropped,
        )
    }

    fun pruneCleanups(
        cleanups: List<CleanupRecord>,
        nowEpochMillis: Long,
    ): List<CleanupRecord> {
        val cutoff = nowEpochMillis - CLEANUP_MAX_RETENTION_MILLIS
        // Unlike pruneProcessSamples, this result is also sorted by time.
        return cleanups.filter { it.epochMillis >= cutoff }.sortedBy { it.epochMillis }
    }

    fun selectTopProcessesForMinute(points: List<ProcessMemoryPoint>): List<ProcessMemoryPoint> =
        points.sortedByDescending { it.pssBytes }.take(TOP_PROCESS_LIMIT)

    fun pruneProcessSamples(
        points: List<ProcessMemoryPoint>,
        nowEpochMillis: Long,
    ): List<ProcessMemoryPoint> {
        val cutoff = nowEpochMillis - PROCESS_SAMPLE_RETENTION_MILLIS
        return points.filter { it.epochMillis >= cutoff }
    }

    /**
     * Nulls are ignored, and the result is null only when no value is present.
     */
    private fun averageNullableLong(values: List<Long?>): Long? =
        values.filterNotNull().takeIf { it.isNotEmpty() }?.map { it.toDouble() }?.average()?.roundToLong()
}
