/*
 * Bundles retained raw samples, minute-level aggregates and how many samples were dropped.
 */
package kr.fenteto.core.retention

import kr.fenteto.core.model.TimedMemorySample

data class CompactedSamples(
    val keptRawSamples: List<TimedMemorySample>,
    val aggregatedMinuteSamples: List<TimedMemorySample>,
    val droppedSampleCount: Int,
)
