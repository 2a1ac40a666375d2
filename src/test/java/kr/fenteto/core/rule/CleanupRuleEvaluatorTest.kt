/*
 * Pins down CleanupRuleEvaluator.evaluate, which takes a rule, memory samples, past cleanup
 * records and the current time, and returns whether to trigger along with a reason and status
 * fields. Every input is built relative to a fixed now through three helpers, so ages, byte counts
 * and boundaries can be read straight off each call. The tests cover the threshold and sample
 * freshness, the duration window's gap rule, cooldown, the rest after weak automatic cleanups, and
 * a disabled rule.
 */
package kr.fenteto.core.rule

import kr.fenteto.core.model.CleanupAction
import kr.fenteto.core.model.CleanupRecord
import kr.fenteto.core.model.CleanupRule
import kr.fenteto.core.model.CleanupTrigger
import kr.fenteto.core.model.TimedMemorySample
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CleanupRuleEvaluatorTest {
    private val now = 10_000_000_000L
    private val minute = 60_000L

    /** Total 10,000 bytes, so used per-mille maps straight to bytes. */
    private fun sample(ageMillis: Long, usedBytes: Long) =
        TimedMemorySample(epochMillis = now - ageMillis, totalBytes = 10_000L, availableBytes = 10_000L - usedBytes, usedPercent = 0.0)

    /**
     * freedBytes widens the gap between the two byte values after the total, so against 10,000
     * bytes, 50 is 0.5% and 49 is just under it.
     */
    private fun cleanup(ageMillis: Long, freedBytes: Long = 0L, trigger: CleanupTrigger = CleanupTrigger.AUTO) =
        CleanupRecord(now - ageMillis, trigger, listOf(CleanupAction.KILL_BACKGROUND), 10_000L, 1_000L, 1_000L + freedBytes, 1, 0)

    /**
     * The threshold of 85% is 8,500 used bytes under the sample helper.
     */
    private fun rule(forMinutes: Int = 0, cooldownMinutes: Int = 10, enabled: Boolean = true) =
        CleanupRule(enabled = enabled, usedPercentAtLeast = 85, forMinutes = forMinutes, cooldownMinutes = cooldownMinutes)

    @Test
    fun thresholdCountsExactlyAtTheBoundaryAndNeedsAFreshSample() {
        // 8,500 of 10,000 is exactly 85% and triggers, so the threshold is inclusive; 8,499 does
        // not trigger.
        assertTrue(CleanupRuleEvaluator.evaluate(rule(), listOf(sample(1_000L, 8_500L)), emptyList(), now).shouldTrigger)
        val below = CleanupRuleEvaluator.evaluate(rule(), listOf(sample(1_000L, 8_499L)), emptyList(), now)
        assertFalse(below.shouldTrigger)
        assertEquals("마지막 샘플 사용률 미달", below.reason)
        // A sample exactly 2 minutes old already counts as stale.
        val stale = CleanupRuleEvaluator.evaluate(rule(), listOf(sample(2 * minute, 9_000L)), emptyList(), now)
        assertEquals("최근 2분 이내 샘플 없음", stale.reason)
        // A sample from the future or with available above total is not counted.
        val invalid = listOf(sample(-1_000L, 9_000L), TimedMemorySample(now, 100L, 200L, 0.0))
        assertEquals("측정 샘플이 없음", CleanupRuleEvaluator.evaluate(rule(), invalid, emptyList(), now).reason)
    }

    @Test
    fun durationWindowNeedsEverySampleAboveAndNoGapOverAFifth() {
        // Samples at ages 0, 2, 4, 6 and 8 minutes: every gap, including the one from the window
        // start at 10 minutes, is 2 minutes, exactly a fifth of 10, and passes.
        val everyTwoMinutes = (0..4).map { sample(it * 2 * minute, 9_000L) }
        assertTrue(CleanupRuleEvaluator.evaluate(rule(forMinutes = 10), everyTwoMinutes, emptyList(), now).shouldTrigger)
        val oneBelow = everyTwoMinutes.take(4) + sample(8 * minute, 5_000L)
        assertEquals("창 내 일부 샘플 기준 미달", CleanupRuleEvaluator.evaluate(rule(forMinutes = 10), oneBelow, emptyList(), now).reason)
        // Removing the 4-minute sample leaves a 4-minute gap between the 2- and 6-minute samples.
        val gap = everyTwoMinutes - everyTwoMinutes[2]
        assertEquals("창 내 측정 빈틈 초과", CleanupRuleEvaluator.evaluate(rule(forMinutes = 10), gap, emptyList(), now).reason)
        // The oldest sample is now 6 minutes old, so the gap back to the window start is 4
        // minutes; the window's leading edge counts as a gap too.
        val lateStart = everyTwoMinutes.take(4)
        assertEquals("창 내 측정 빈틈 초과", CleanupRuleEvaluator.evaluate(rule(forMinutes = 10), lateStart, emptyList(), now).reason)
    }

    @Test
    fun cooldownWaitsFromTheLatestCleanupAndRoundsUp() {
        // The latest cleanup was 4 min + 1 ms ago, so 5 min 59.999 s of the 10-minute cooldown
        // remain, which rounds up to 6; the older record at 20 minutes plays no part.
        val result = CleanupRuleEvaluator.evaluate(rule(), listOf(sample(0L, 9_000L)), listOf(cleanup(20 * minute), cleanup(4 * minute + 1)), now)
        assertFalse(result.shouldTrigger)
        assertTrue(result.isInCooldown)
        assertEquals(6, result.cooldownRemainingMinutes)
        assertEquals("쉬는 중 (6분 남음)", result.statusText)
        // Exactly 10 minutes after a cleanup, the cooldown is over.
        assertTrue(CleanupRuleEvaluator.evaluate(rule(), listOf(sample(0L, 9_000L)), listOf(cleanup(10 * minute)), now).shouldTrigger)
    }

    @Test
    fun threeWeakAutomaticCleanupsStartAnHourOfRest() {
        // Three automatic cleanups each freed under 0.5% (49, 10 and -5 bytes). The hour of rest
        // runs from the latest, 30 minutes ago, so 30 remain.
        val weak = listOf(cleanup(50 * minute, 49L), cleanup(40 * minute, 10L), cleanup(30 * minute, -5L))
        val samples = listOf(sample(0L, 9_000L))
        val rest = CleanupRuleEvaluator.evaluate(rule(), samples, weak, now)
        assertTrue(rest.isInLowEffectRest)
        assertEquals(30, rest.lowEffectRestRemainingMinutes)
        assertEquals("효과가 작아 자동 정리를 쉬는 중 (30분 남음)", rest.reason)
        assertFalse(rest.shouldTrigger)
        // Not applied when the caller turns it off, nor when one cleanup freed 0.5% or was manual.
        assertTrue(CleanupRuleEvaluator.evaluate(rule(), samples, weak, now, applyLowEffectRest = false).shouldTrigger)
        // A cleanup freeing exactly 0.5% is not weak; its 30-minute age also clears the 10-minute
        // cooldown.
        assertTrue(CleanupRuleEvaluator.evaluate(rule(), samples, weak.dropLast(1) + cleanup(30 * minute, 50L), now).shouldTrigger)
        val manual = weak.dropLast(1) + cleanup(30 * minute, 0L, CleanupTrigger.MANUAL)
        assertTrue(CleanupRuleEvaluator.evaluate(rule(), samples, manual, now).shouldTrigger)
    }

    @Test
    fun disabledRuleNeverTriggersAndShowsNoStatus() {
        // At 99% used the condition holds, yet nothing triggers, and the cooldown from the cleanup
        // a minute ago gives no status text.
        val result = CleanupRuleEvaluator.evaluate(rule(enabled = false), listOf(sample(0L, 9_900L)), listOf(cleanup(minute)), now)
        assertFalse(result.shouldTrigger)
        assertTrue(result.conditionMet)
        assertNull(result.statusText)
        assertEquals("자동 정리 꺼짐", result.reason)
    }
}
