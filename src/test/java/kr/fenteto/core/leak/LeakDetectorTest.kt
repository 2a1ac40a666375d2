/*
 * Builds synthetic PSS series, one sample a minute ending at now with boot an hour earlier, and
 * checks when LeakDetector.evaluate flags a leak: steady growth above an offset that scales with
 * total memory, enough samples without gaps, and growth that is still going on. It also checks the
 * offset for several memory sizes and the notification cooldown.
 */
package kr.fenteto.core.leak

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LeakDetectorTest {
    private val now = 100_000_000_000L
    private val boot = now - 3_600_000L
    private val minute = 60_000L
    private val mb = 1024L * 1024L
    private val total4Gb = 4096L * mb

    /** One sample a minute ending at now, PSS in MB from the function of the sample's index. */
    private fun series(count: Int, mbAt: (Int) -> Long) =
        (0 until count).map { i -> (now - (count - 1 - i) * minute) to mbAt(i) * mb }

    /**
     * Starts at 100 MB and rises 10 MB a minute, so 30 samples end at 390 MB, 290 MB above the
     * start.
     */
    private fun growing(count: Int = 30) = series(count) { 100L + 10L * it }

    @Test
    fun steadyGrowthAboveTheOffsetIsSuspect() {
        val result = LeakDetector.evaluate(growing(), now, boot, total4Gb)
        assertTrue(result.isSuspect)
        assertEquals(30, result.sampleCount)
        assertEquals(10.0, result.slopeMbPerMin, 1e-9)
        assertEquals(290.0, result.deltaMb, 1e-9)
    }

    @Test
    fun windowsThatCannotBeJudgedAreRejected() {
        // 19 samples are too few to be judged.
        assertFalse(LeakDetector.evaluate(growing(19), now, boot, total4Gb).isSuspect)
        // Removing indexes 10 to 15 leaves a six-minute hole in the series.
        val gap = growing().filterIndexed { i, _ -> i !in 10..15 }
        assertFalse(LeakDetector.evaluate(gap, now, boot, total4Gb).isSuspect)
        // Samples at or before boot are dropped, leaving too few.
        val afterBoot = LeakDetector.evaluate(growing(), now, now - 15 * minute, total4Gb)
        assertFalse(afterBoot.isSuspect)
        assertEquals(15, afterBoot.sampleCount)
        // A flat series has no growth to report.
        assertFalse(LeakDetector.evaluate(series(30) { 500L }, now, boot, total4Gb).isSuspect)
    }

    @Test
    fun growthOffsetScalesWithTotalMemory() {
        // 4 GB gives 100 MB, 8 GB gives 122.88 MB and 32 GB gives 300 MB; a negative total falls
        // back to 100 MB.
        assertEquals(100.0, LeakDetector.computeThresholdGMb(total4Gb), 1e-9)
        assertEquals(122.88, LeakDetector.computeThresholdGMb(8192L * mb), 1e-9)
        assertEquals(300.0, LeakDetector.computeThresholdGMb(32768L * mb), 1e-9)
        assertEquals(100.0, LeakDetector.computeThresholdGMb(-1L), 1e-9)
        // 290 MB of growth is below the 300 MB offset of a 32 GB device.
        assertFalse(LeakDetector.evaluate(growing(), now, boot, 32768L * mb).isSuspect)
    }

    @Test
    fun growthThatStoppedRecentlyIsNotSuspect() {
        // Rises 20 MB a minute to 480 MB at index 19 (100 + 20 × 19), then stays flat for ten
        // samples; both the fit and the rise pass, so only the flat tail clears it.
        val stopped = series(30) { i -> if (i < 20) 100L + 20L * i else 480L }
        val result = LeakDetector.evaluate(stopped, now, boot, total4Gb)
        assertTrue(result.rSquared >= LeakDetector.MIN_R_SQUARED)
        assertTrue(result.deltaMb >= result.thresholdGMb)
        assertFalse(result.isSuspect)
    }

    @Test
    fun notificationIsThrottledForSixHours() {
        // With no earlier notification one may be sent; one millisecond short of the cooldown
        // blocks it, and exactly the cooldown allows it.
        assertTrue(LeakDetector.shouldSendNotification(null, now))
        assertFalse(LeakDetector.shouldSendNotification(now - LeakDetector.NOTIFICATION_COOLDOWN_MILLIS + 1, now))
        assertTrue(LeakDetector.shouldSendNotification(now - LeakDetector.NOTIFICATION_COOLDOWN_MILLIS, now))
    }
}
