package kr.fenteto.core.format

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kr.fenteto.core.text.UiText

/**
 * 메모리 사용률 %는 소수 첫째 자리까지만 남기고 내림한다
 * (예: 92.49% → 92.4%, 92.41% → 92.4%).
 */
object MemoryFormatter {
    /**
     * [totalBytes] 대비 [availableBytes]의 사용률(%). [availableBytes]는 [totalBytes] 범위로
     * 클램프해 계산하므로 결과는 0~100 범위 안에 머문다.
     */
    fun calculateUsedPercent(totalBytes: Long, availableBytes: Long): Double {
        // A non-positive total gives 0.0 rather than dividing by zero. Example: total 8 GB with 2
        // GB available gives 75.0. A negative available value counts as 0 (100.0), and a value
        // above the total counts as the total (0.0).
        if (totalBytes <= 0) return 0.0
        val clampedAvailable = availableBytes.coerceIn(0L, totalBytes)
        return (totalBytes - clampedAvailable) / totalBytes.toDouble() * 100.0
    }

    /** 0~100으로 클램프한 뒤 소수 첫째 자리에서 내림. NaN·무한대는 0.0. */
    fun truncateToOneDecimal(value: Double): Double {
        if (value.isNaN() || value.isInfinite()) return 0.0
        val clamped = value.coerceIn(0.0, 100.0)
        // BigDecimal.valueOf goes through the shortest decimal form of the double, so 92.49
        // truncates to 92.4 and not to a neighbouring binary expansion. 99.99 gives 99.9.
        return BigDecimal.valueOf(clamped)
            .setScale(1, RoundingMode.DOWN)
            .toDouble()
    }

    /** @see truncateToOneDecimal */
    fun roundToOneDecimal(value: Double): Double = truncateToOneDecimal(value)

    /**
     * Same clamping and truncation as truncateToOneDecimal, but kept as BigDecimal so
     * toPlainString always prints exactly one decimal, e.g. "100.0%" and never "1E+2%".
     */
    fun formatPercent(usedPercent: Double): String {
        if (usedPercent.isNaN() || usedPercent.isInfinite()) return "0.0%"
        val clamped = usedPercent.coerceIn(0.0, 100.0)
        val truncated = BigDecimal.valueOf(clamped).setScale(1, RoundingMode.DOWN)
        return "${truncated.toPlainString()}%"
    }

    /**
     * 바이트 표기. 1GB 이상은 GB, 미만은 MB (1024 기준).
     * 0이면 "0.0 MB". MB로 반올림한 값이 1024 이상이면 GB로 올린다.
     * 음수는 절댓값 포맷 앞에 부호(−)를 붙인다.
     */
    fun formatBytes(bytes: Long): String {
        val negative = bytes < 0
        // kotlin.math.abs(Long.MIN_VALUE) stays negative, so that case uses Long.MAX_VALUE.
        val abs = if (bytes == Long.MIN_VALUE) Long.MAX_VALUE.toDouble() else kotlin.math.abs(bytes).toDouble()
        if (abs <= 0.0) return "0.0 MB"
        val signStr = if (negative) "\u2212" else ""
        return when {
            abs >= GB_BYTES -> "${signStr}${"%.1f".format(Locale.US, abs / GB_BYTES)} GB"
            else -> {
                // HALF_UP can push values just under 1 GB to 1024.0 MB. Example: 1023.96 MB
                // becomes 1024.0 and is printed as "1.0 GB" instead. Magnitudes below 0.05 MB
                // round to 0.0 and print "0.0 MB" with no sign.
                val mb = BigDecimal.valueOf(abs / MB_BYTES).setScale(1, RoundingMode.HALF_UP).toDouble()
                when {
                    mb <= 0.0 -> "0.0 MB"
                    mb >= 1024.0 -> "${signStr}${"%.1f".format(Locale.US, abs / GB_BYTES)} GB"
                    else -> "${signStr}${"%.1f".format(Locale.US, mb)} MB"
                }
            }
        }
    }

    /**
     * "체감 무변화" 판정 기준: 변화량이 [totalBytes] * 0.5% 미만이면 무변화.
     * 전체 메모리 총량을 알 수 없으면(≤0) 변화 0바이트만 무변화로 본다.
     */
    fun isNegligibleMemoryChange(freedBytes: Long, totalBytes: Long): Boolean {
        if (totalBytes <= 0) return freedBytes == 0L
        // freedBytes * 200이 Long 범위를 넘지 않도록 BigInteger로 연산한다.
        // Long.MIN_VALUE는 양수 표현이 없으므로 별도 취급한다.
        val absFreed = if (freedBytes == Long.MIN_VALUE) {
            BigInteger.valueOf(Long.MAX_VALUE).add(BigInteger.ONE)
        } else {
            BigInteger.valueOf(kotlin.math.abs(freedBytes))
        }
        // abs * 200 < total is the same test as abs < total * 0.5%, with no floating point.
        // Example: an 8 GiB total makes the limit about 41 MB.
        return absFreed.multiply(BigInteger.valueOf(200L)) < BigInteger.valueOf(totalBytes)
    }

    /**
     * 90초 뒤 변화 안내 문구. 90초 뒤 값이 없으면(null) "".
     * 변화가 [totalBytes] * 0.5% 미만이면 무변화 문구, 오르면 상승 문구, 내리면 감소 문구.
     */
    fun formatAfter90sSuffix(beforeAvailableBytes: Long, availableAfter90sBytes: Long?, totalBytes: Long): String {
        if (availableAfter90sBytes == null) return ""
        // Measured against the value before cleanup, not after it, so the suffix shows the net
        // change over the whole period.
        val delta90 = availableAfter90sBytes - beforeAvailableBytes
        return if (isNegligibleMemoryChange(delta90, totalBytes)) {
            " \u00b7 90\ucd08 \ub4a4 \uac70\uc758 \uadf8\ub300\ub85c"  // " · 90초 뒤 거의 그대로"
        } else if (delta90 > 0) {
            UiText.formatAfter90sIncreasedSuffix(formatBytes(delta90))
        } else {
            UiText.formatAfter90sDecreasedSuffix(formatBytes(delta90))
        }
    }

    /** totalBytes: 사용률 계산과 무변화 판정([isNegligibleMemoryChange])의 기준 총량. */
    fun formatCleanupOutcome(
        totalBytes: Long,
        beforeAvailableBytes: Long,
        afterAvailableBytes: Long,
        availableAfter90sBytes: Long? = null
    ): String {
        // Positive means more memory is available after cleanup.
        val freedBytes = afterAvailableBytes - beforeAvailableBytes
        val before = formatPercent(calculateUsedPercent(totalBytes, beforeAvailableBytes))
        val after = formatPercent(calculateUsedPercent(totalBytes, afterAvailableBytes))
        val base = if (isNegligibleMemoryChange(freedBytes, totalBytes)) {
            UiText.formatCleanupUnchanged(before, after)
        } else if (freedBytes > 0) {
            UiText.formatCleanupIncreased(formatBytes(freedBytes), before, after)
        } else {
            UiText.formatCleanupDecreased(formatBytes(freedBytes), before, after)
        }
        // The null check repeats the one in formatAfter90sSuffix, so a missing 90-second value
        // adds nothing.
        return if (availableAfter90sBytes != null) {
            base + formatAfter90sSuffix(beforeAvailableBytes, availableAfter90sBytes, totalBytes)
        } else {
            base
        }
    }

    fun formatHourMinute(epochMillis: Long, zoneId: ZoneId = ZoneId.systemDefault()): String =
        OffsetDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), zoneId).format(hmFormatter)

    fun formatIsoOffset(epochMillis: Long, zoneId: ZoneId = ZoneId.systemDefault()): String =
        OffsetDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), zoneId).format(isoOffsetFormatter)

    fun parseIsoOffsetToEpochMillis(isoText: String): Long =
        OffsetDateTime.parse(isoText).toInstant().toEpochMilli()

    fun formatFileTimestamp(epochMillis: Long, zoneId: ZoneId = ZoneId.systemDefault()): String =
        OffsetDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), zoneId).format(fileTimestampFormatter)

    /**
     * The pattern has whole seconds and no milliseconds, so formatIsoOffset followed by
     * parseIsoOffsetToEpochMillis drops the sub-second part. XXX prints "Z" for a zero offset.
     */
    private val isoOffsetFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
    private val fileTimestampFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.US)
    private val hmFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.US)

    const val KB_BYTES = 1024L
    const val MB_BYTES = 1024L * 1024L
    const val GB_BYTES = 1024L * 1024L * 1024L
}
