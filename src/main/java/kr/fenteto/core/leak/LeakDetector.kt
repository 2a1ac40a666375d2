package kr.fenteto.core.leak

import java.util.ArrayList
import kotlin.math.max
import kotlin.math.min

object LeakDetector {
    /**
     * 성장 판정 오프셋 G 하한/상한(MB)과 총 메모리 비례 비율.
     * G = clamp(총 메모리 MB * TOTAL_MEMORY_GROWTH_RATIO, MIN_GROWTH_FLOOR_MB, MAX_GROWTH_CAP_MB).
     */
    const val MIN_GROWTH_FLOOR_MB = 100.0
    /**
     * Example: 8192 MB × 0.015 = 122.88 MB. 4096 MB falls to the 100 floor. 32768 MB is capped at
     * 300. The cap is reached at 20000 MB.
     */
    const val MAX_GROWTH_CAP_MB = 300.0
    const val TOTAL_MEMORY_GROWTH_RATIO = 0.015
    /** 최근 구간 기울기 하한 비율: 최근 기울기 >= 전체 기울기 * 이 비율. */
    const val RECENT_SLOPE_MIN_RATIO = 0.3
    /** 최근 기울기를 계산하는 구간 길이(마지막 샘플 기준). */
    const val RECENT_SLOPE_WINDOW_MILLIS = 10 * 60 * 1000L
    /** 증가량 하한 비율: 증가량 >= 첫 샘플 MB * 이 비율. */
    const val FIRST_SAMPLE_MIN_RATIO = 0.10
    /** 분석 윈도우 길이(분). */
    const val WINDOW_MINUTES = 30
    /** 최소 샘플 수 하한: 윈도우 안 샘플이 20개 미만이면 추가 판정하지 않는다. */
    const val MIN_SAMPLE_COUNT = 20
    /** 선형 회귀 결정계수(R²) 하한. */
    const val MIN_R_SQUARED = 0.80
    /** 연속 샘플 간 허용 최대 간격. 이를 넘으면 판정하지 않는다. */
    const val MAX_ALLOWED_GAP_MILLIS = 5 * 60 * 1000L
    /** 누수 의심 알림 재발송 쿨다운(6시간). */
    const val NOTIFICATION_COOLDOWN_MILLIS = 6 * 60 * 60 * 1000L

    /**
     * 총 메모리에 비례한 성장 판정 오프셋 G(MB) = clamp(totalMB * ratio, floor, cap).
     * [totalBytes]를 알 수 없으면(<=0) 하한(floor)으로 폴백한다.
     */
    fun computeThresholdGMb(totalBytes: Long): Double {
        // A negative total counts as 0, so it falls back to the floor.
        val totalMB = max(0L, totalBytes).toDouble() / (1024.0 * 1024.0)
        return min(MAX_GROWTH_CAP_MB, max(MIN_GROWTH_FLOOR_MB, TOTAL_MEMORY_GROWTH_RATIO * totalMB))
    }

    /** 마지막 알림이 없거나 쿨다운이 지났으면 true. */
    fun shouldSendNotification(lastNotifiedEpochMillis: Long?, nowEpochMillis: Long): Boolean =
        lastNotifiedEpochMillis == null ||
            nowEpochMillis - lastNotifiedEpochMillis >= NOTIFICATION_COOLDOWN_MILLIS

    fun evaluate(
        epochAndBytes: List<Pair<Long, Long>>,
        nowEpochMillis: Long,
        bootEpochMillis: Long,
        totalBytes: Long
    ): LeakAnalysisResult {
        val thresholdGMb = computeThresholdGMb(totalBytes)
        // The window is (now − 30 min, now]. Samples at or before boot are dropped so the fit
        // never spans a restart.
        val windowStartExclusive = nowEpochMillis - WINDOW_MINUTES * 60 * 1000L
        val window = epochAndBytes
            .filter { (epoch, _) -> epoch > windowStartExclusive && epoch <= nowEpochMillis && epoch > bootEpochMillis }
            .sortedBy { it.first }

        val count = window.size
        if (count < MIN_SAMPLE_COUNT) {
            return invalid(count, thresholdGMb)
        }

        for (index in 1 until count) {
            // Any gap over 5 minutes rejects the whole window. This check relies on the sort
            // above.
            if (window[index].first - window[index - 1].first > MAX_ALLOWED_GAP_MILLIS) {
                return invalid(count, thresholdGMb)
            }
        }

        val baseEpoch = window.first().first
        val xValues = DoubleArray(count)
        val yValues = DoubleArray(count)
        var sumX = 0.0
        var sumY = 0.0
        for (index in 0 until count) {
            // x is minutes since the first sample and y is MiB, so the slope is MB per minute.
            val x = (window[index].first - baseEpoch).toDouble() / (60.0 * 1000.0)
            val y = window[index].second.toDouble() / (1024.0 * 1024.0)
            xValues[index] = x
            yValues[index] = y
            sumX += x
            sumY += y
        }

        val meanX = sumX / count
        val meanY = sumY / count
        var sxx = 0.0
        var sxy = 0.0
        var syy = 0.0
        for (index in 0 until count) {
            val dx = xValues[index] - meanX
            val dy = yValues[index] - meanY
            sxx += dx * dx
            sxy += dx * dy
            syy += dy * dy
        }

        // Constant time or constant memory leaves R² undefined, so the window is rejected.
        if (sxx <= VARIANCE_EPSILON || syy <= VARIANCE_EPSILON) {
            return invalid(count, thresholdGMb)
        }

        val slope = sxy / sxx
        val rSquared = ((sxy * sxy) / (sxx * syy)).coerceIn(0.0, 1.0)
        // This is the fitted rise across the span, not the raw last-minus-first value. Example: 5
        // MB/min over 29 minutes gives 145 MB.
        val deltaMb = slope * (xValues[count - 1] - xValues[0])
        val firstSampleMb = yValues[0]

        // Measured back from the last sample, not from now. Samples exactly 10 minutes before the
        // last one are excluded.
        val recentWindowMinEpoch = window.last().first - RECENT_SLOPE_WINDOW_MILLIS
        val recentIndices = ArrayList<Int>(12)
        for (index in 0 until count) {
            if (window[index].first > recentWindowMinEpoch) recentIndices.add(index)
        }
        var recentSlope = 0.0
        var recentSlopeValid = false
        // At least two recent samples with distinct times are needed, otherwise the window cannot
        // be suspect.
        if (recentIndices.size >= 2) {
            var recentSumX = 0.0
            var recentSumY = 0.0
            for (index in recentIndices) {
                recentSumX += xValues[index]
                recentSumY += yValues[index]
            }
            val recentMeanX = recentSumX / recentIndices.size
            val recentMeanY = recentSumY / recentIndices.size
            var recentSxx = 0.0
            var recentSxy = 0.0
            for (index in recentIndices) {
                val dx = xValues[index] - recentMeanX
                val dy = yValues[index] - recentMeanY
                recentSxx += dx * dx
                recentSxy += dx * dy
            }
            if (recentSxx > VARIANCE_EPSILON) {
                recentSlope = recentSxy / recentSxx
                recentSlopeValid = true
            }
        }

        // All five conditions must hold. EPSILON lets values exactly at a boundary pass despite
        // rounding.
        val isSuspect = rSquared >= MIN_R_SQUARED - EPSILON &&
            deltaMb >= thresholdGMb - EPSILON &&
            deltaMb >= FIRST_SAMPLE_MIN_RATIO * firstSampleMb - EPSILON &&
            recentSlopeValid &&
            recentSlope >= RECENT_SLOPE_MIN_RATIO * slope - EPSILON

        return LeakAnalysisResult(
            isSuspect = isSuspect,
            sampleCount = count,
            slopeMbPerMin = slope,
            rSquared = rSquared,
            deltaMb = deltaMb,
            recentSlopeMbPerMin = recentSlope,
            thresholdGMb = thresholdGMb
        )
    }

    private fun invalid(sampleCount: Int, thresholdGMb: Double): LeakAnalysisResult =
        LeakAnalysisResult(
            isSuspect = false,
            sampleCount = sampleCount,
            slopeMbPerMin = 0.0,
            rSquared = 0.0,
            deltaMb = 0.0,
            thresholdGMb = thresholdGMb
        )

    /** 판정 비교 허용 오차. */
    private const val EPSILON = 1e-9

    /** 분산이 사실상 0인지 판단하는 기준. */
    private const val VARIANCE_EPSILON = 1e-12
}
