/*
 * Sorts timed memory samples by ascending epochMillis; equal timestamps compare as equal.
 */
package kr.fenteto.app.data

import kr.fenteto.core.model.TimedMemorySample

class TimedSampleEpochComparator : Comparator<TimedMemorySample> {
    override fun compare(a: TimedMemorySample, b: TimedMemorySample): Int =
        compareValues(a.epochMillis, b.epochMillis)
}
