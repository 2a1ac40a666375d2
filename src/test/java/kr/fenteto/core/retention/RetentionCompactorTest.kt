/*
 * Checks RetentionCompactor.compactDeviceSamples across three age bands: samples within the raw
 * retention period are kept as they are, older ones are averaged into one-minute samples, and
 * samples past thirty days are dropped and counted. It then feeds the output back in to show that
 * a second pass changes nothing.
 */
package kr.fenteto.core.retention

import kr.fenteto.core.model.TimedMemorySample
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RetentionCompactorTest {
    private val now = 100_000_000_000L
    private val hour = 3_600_000L

    private fun sample(epochMillis: Long, availableBytes: Long, lowMemory: Boolean? = null, cachedBytes: Long? = null) =
        TimedMemorySample(epochMillis, 1_000L, availableBytes, 0.0, lowMemory = lowMemory, cachedBytes = cachedBytes)

    @Test
    fun keepsADayRawAveragesOlderMinutesAndDropsAfterThirtyDays() {
        // Floors now minus 25 hours to a whole minute, so the samples at +5 s and +50 s share one
        // bucket that is older than the raw period.
        val oldMinute = (now - 25 * hour) / 60_000L * 60_000L
        val samples = listOf(
            sample(now - 31 * 24 * hour, 100L),
            sample(oldMinute + 5_000L, 200L, lowMemory = false, cachedBytes = 10L),
            sample(oldMinute + 50_000L, 401L, lowMemory = true),
            sample(now - RetentionCompactor.RAW_RETENTION_MILLIS, 700L),
            sample(now - hour, 800L),
        )
        val result = RetentionCompactor.compactDeviceSamples(samples, now)
        assertEquals(1, result.droppedSampleCount)
        assertEquals(listOf(now - RetentionCompactor.RAW_RETENTION_MILLIS, now - hour), result.keptRawSamples.map { it.epochMillis })
        val minute = result.aggregatedMinuteSamples.single()
        assertEquals(oldMinute, minute.epochMillis)
        // (200 + 401) / 2 = 300.5 comes out as 301. With 1,000 total that leaves 699 used, so
        // 69.9% is derived from the averaged bytes, not from the inputs' 0.0.
        assertEquals(301L, minute.availableBytes)
        assertEquals(69.9, minute.usedPercent, 1e-9)
        assertEquals(true, minute.lowMemory)
        assertEquals(10L, minute.cachedBytes)
        assertTrue(minute.isAggregatedOneMinute)

        // Compacting the result again changes nothing.
        val again = RetentionCompactor.compactDeviceSamples(result.aggregatedMinuteSamples + result.keptRawSamples, now)
        // Only the dropped count differs, because the 31-day-old sample is no longer in the input.
        assertEquals(result.copy(droppedSampleCount = 0), again)
    }
}
