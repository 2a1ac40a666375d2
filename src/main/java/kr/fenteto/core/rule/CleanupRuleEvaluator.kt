/*
 * Decides whether an automatic memory cleanup should run now, and if not, gives a reason. evaluate
 * keeps only valid samples taken up to now, sorted by time, and passes them to evaluateCondition
 * to check that usage stayed at or above the rule's percentage. It then applies a cooldown
 * measured from the newest cleanup record. It also applies a one-hour rest after three automatic
 * cleanups in a row that each freed less than 0.5% of total memory. Percentage tests multiply with
 * BigInteger, so byte products cannot overflow, and computeCeilingMinutes rounds every remaining
 * time up to whole minutes.
 */
package kr.fenteto.core.rule

import java.math.BigInteger
import kr.fenteto.core.model.CleanupRecord
import kr.fenteto.core.model.CleanupRule
import kr.fenteto.core.model.CleanupTrigger
import kr.fenteto.core.model.TimedMemorySample
import kr.fenteto.core.text.UiText

object CleanupRuleEvaluator {
    /**
     * Number of most recent cleanups that must all be automatic and low effect before the rest
     * period starts.
     */
    const val LOW_EFFECT_CONSECUTIVE_AUTO_COUNT = 3
    const val LOW_EFFECT_REST_MILLIS = 60L * 60L * 1000L
    /**
     * When forMinutes is zero or less, the last sample must be newer than this age, which is two
     * minutes.
     */
    const val ZERO_DURATION_MAX_AGE_MILLIS = 2L * 60L * 1000L

    private val BIG_100 = BigInteger.valueOf(100L)
    private val BIG_200 = BigInteger.valueOf(200L)

    fun isValidSample(sample: TimedMemorySample): Boolean {
        return sample.totalBytes > 0L &&
            sample.availableBytes >= 0L &&
            sample.availableBytes <= sample.totalBytes
    }

    /**
     * Compares used*100 with percent*total instead of dividing, so nothing is rounded away. For
     * example, total 1000 and available 250 give 75000 >= 75*1000, so a 75% threshold is met
     * exactly at the boundary. Invalid samples never meet it.
     */
    fun isSampleAtOrAboveThreshold(sample: TimedMemorySample, usedPercentAtLeast: Int): Boolean {
        if (!isValidSample(sample)) return false
        val usedTimes100 = BigInteger.valueOf(sample.totalBytes - sample.availableBytes)
            .multiply(BIG_100)
        val thresholdTimesTotal = BigInteger.valueOf(usedPercentAtLeast.toLong())
            .multiply(BigInteger.valueOf(sample.totalBytes))
        return usedTimes100 >= thresholdTimesTotal
    }

    fun evaluate(
        rule: CleanupRule,
        samples: List<TimedMemorySample>,
        cleanups: List<CleanupRecord>,
        nowEpochMillis: Long,
        applyLowEffectRest: Boolean = true
    ): RuleEvaluationResult {
        // Samples that are invalid or dated after now are dropped, and sorting makes the last
        // element the newest for both evaluateCondition and the rest check.
        val validUpToNow = samples
            .filter { isValidSample(it) && it.epochMillis <= nowEpochMillis }
            .sortedBy { it.epochMillis }
        val latestValid = validUpToNow.lastOrNull()
        val (conditionMet, conditionReason) = evaluateCondition(rule, validUpToNow, nowEpochMillis)

        var cooldownSatisfied: Boolean
        var isInCooldown = false
        var cooldownRemainingMinutes = 0

        if (cleanups.isEmpty()) {
            cooldownSatisfied = true
        } else {
            // Only the newest cleanup counts for cooldown, whatever order the list is in.
            val latestCleanup = cleanups.maxBy { it.epochMillis }
            val cooldownMillis = rule.cooldownMinutes * 60L * 1000L
            // A cleanup stamped later than now keeps the rule in cooldown for the time until that
            // stamp plus the full cooldown.
            if (latestCleanup.epochMillis > nowEpochMillis) {
                cooldownSatisfied = false
                isInCooldown = true
                val remMillis = (latestCleanup.epochMillis - nowEpochMillis) + cooldownMillis
                cooldownRemainingMinutes = computeCeilingMinutes(remMillis)
            } else {
                val elapsedMillis = nowEpochMillis - latestCleanup.epochMillis
                // Example: with a 30 minute cooldown, 10 minutes elapsed leaves 20 minutes, and
                // 29.5 minutes elapsed rounds up to 1.
                if (elapsedMillis < cooldownMillis) {
                    cooldownSatisfied = false
                    isInCooldown = true
                    val remMillis = cooldownMillis - elapsedMillis
                    cooldownRemainingMinutes = computeCeilingMinutes(remMillis)
                } else {
                    cooldownSatisfied = true
                }
            }
        }

        var isInLowEffectRest = false
        var lowEffectRemainingMinutes = 0

        // A valid latest sample is required because low effect is measured against that sample's
        // total memory.
        if (applyLowEffectRest &&
            cleanups.size >= LOW_EFFECT_CONSECUTIVE_AUTO_COUNT &&
            latestValid != null
        ) {
            // Records are sorted here so the last three are in time order and last() is the newest
            // of them.
            val lastThree = cleanups.sortedBy { it.epochMillis }
                .takeLast(LOW_EFFECT_CONSECUTIVE_AUTO_COUNT)
            val allAuto = lastThree.all { it.trigger == CleanupTrigger.AUTO }
            val latestTotalBig = BigInteger.valueOf(latestValid.totalBytes)
            // Low effect: each cleanup freed less than 0.5% of total memory.
            val allThreeLowEffect = lastThree.all { rec ->
                BigInteger.valueOf(rec.freedBytes).multiply(BIG_200) < latestTotalBig
            }

            // The rest lasts one hour from the newest of the three, and a future-dated record
            // extends it in the same way as the cooldown.
            if (allAuto && allThreeLowEffect) {
                val thirdEpoch = lastThree.last().epochMillis
                if (thirdEpoch > nowEpochMillis) {
                    isInLowEffectRest = true
                    val remMillis = (thirdEpoch - nowEpochMillis) + LOW_EFFECT_REST_MILLIS
                    lowEffectRemainingMinutes = computeCeilingMinutes(remMillis)
                } else {
                    val elapsedMillis = nowEpochMillis - thirdEpoch
                    if (elapsedMillis < LOW_EFFECT_REST_MILLIS) {
                        isInLowEffectRest = true
                        val remMillis = LOW_EFFECT_REST_MILLIS - elapsedMillis
                        lowEffectRemainingMinutes = computeCeilingMinutes(remMillis)
                    }
                }
            }
        }

        var statusText: String? = null
        // Status text appears only while the rule is enabled, and the low-effect rest takes
        // precedence over the cooldown.
        if (rule.enabled) {
            if (isInLowEffectRest) {
                statusText = UiText.formatLowEffectRestStatus(lowEffectRemainingMinutes)
            } else if (isInCooldown) {
                statusText = UiText.formatCooldownRemainingStatus(cooldownRemainingMinutes)
            }
        }

        val shouldCleanupNow =
            rule.enabled && conditionMet && cooldownSatisfied && !isInLowEffectRest

        // Reasons are checked in a fixed order: disabled, resting, condition not met, then
        // cooldown. The first case that applies gives the reason.
        val waitingReason: String = when {
            !rule.enabled -> "자동 정리 꺼짐"
            isInLowEffectRest -> statusText ?: "효과가 작아 자동 정리를 쉬는 중"
            !conditionMet -> conditionReason
            !cooldownSatisfied -> statusText ?: "쉬는 중"
            else -> "자동 정리 조건 충족"
        }

        return RuleEvaluationResult(
            shouldTrigger = shouldCleanupNow,
            conditionMet = conditionMet,
            cooldownSatisfied = cooldownSatisfied,
            isInCooldown = isInCooldown,
            cooldownRemainingMinutes = cooldownRemainingMinutes,
            isInLowEffectRest = isInLowEffectRest,
            lowEffectRestRemainingMinutes = lowEffectRemainingMinutes,
            statusText = statusText,
            reason = waitingReason
        )
    }

    private fun evaluateCondition(
        rule: CleanupRule,
        validUpToNow: List<TimedMemorySample>,
        nowEpochMillis: Long
    ): Pair<Boolean, String> {
        if (validUpToNow.isEmpty()) {
            return false to "측정 샘플이 없음"
        }

        // A zero or negative duration judges only the newest sample, and only if it is under two
        // minutes old.
        if (rule.forMinutes <= 0) {
            val latest = validUpToNow.last()
            val minEpochExclusive = nowEpochMillis - ZERO_DURATION_MAX_AGE_MILLIS
            if (latest.epochMillis <= minEpochExclusive) {
                return false to "최근 2분 이내 샘플 없음"
            }
            val met = isSampleAtOrAboveThreshold(latest, rule.usedPercentAtLeast)
            return met to (if (met) "마지막 샘플 기준 충족" else "마지막 샘플 사용률 미달")
        }

        val windowMillis = rule.forMinutes * 60L * 1000L
        // The window is (now - forMinutes, now]. For example, forMinutes 10 keeps samples after
        // now minus 600000 ms, up to and including now.
        val windowStartExclusive = nowEpochMillis - windowMillis
        val windowSamples = validUpToNow.filter {
            it.epochMillis > windowStartExclusive && it.epochMillis <= nowEpochMillis
        }
        if (windowSamples.isEmpty()) {
            return false to "측정 샘플이 없음"
        }
        val allAtOrAboveThreshold = windowSamples.all {
            isSampleAtOrAboveThreshold(it, rule.usedPercentAtLeast)
        }
        if (!allAtOrAboveThreshold) {
            return false to "창 내 일부 샘플 기준 미달"
        }

        // No gap between samples (or at either window edge) may exceed a fifth of the window.
        val gapFromStart = windowSamples.first().epochMillis - windowStartExclusive
        // The gap limit is windowMillis/5, tested by multiplying instead of dividing. For a 10
        // minute window, any gap over 2 minutes fails, including the gap from the window start to
        // the first sample and from the last sample to now.
        if (gapFromStart * 5L > windowMillis) {
            return false to "창 내 측정 빈틈 초과"
        }
        for (i in 1 until windowSamples.size) {
            val gap = windowSamples[i].epochMillis - windowSamples[i - 1].epochMillis
            if (gap * 5L > windowMillis) {
                return false to "창 내 측정 빈틈 초과"
            }
        }
        val gapToNow = nowEpochMillis - windowSamples.last().epochMillis
        if (gapToNow * 5L > windowMillis) {
            return false to "창 내 측정 빈틈 초과"
        }

        return true to "이어진 시간 조건 충족"
    }

    /**
     * Rounds up, so 61000 ms gives 2 minutes, while zero or negative input gives 0.
     */
    private fun computeCeilingMinutes(remainingMillis: Long): Int {
        if (remainingMillis <= 0L) return 0
        val raw = Math.ceil(remainingMillis.toDouble() / 60_000.0).toInt()
        return raw.coerceAtLeast(1)
    }
}
