/*
 * Unserialized memory sample keyed by epoch milliseconds; every optional field defaults to null,
 * and isAggregatedOneMinute defaults to false.
 */
package kr.fenteto.core.model

data class TimedMemorySample(
    val epochMillis: Long,
    val totalBytes: Long,
    val availableBytes: Long,
    val usedPercent: Double,
    val thresholdBytes: Long? = null,
    val lowMemory: Boolean? = null,
    val cachedBytes: Long? = null,
    val swapTotalBytes: Long? = null,
    val swapFreeBytes: Long? = null,
    val isAggregatedOneMinute: Boolean = false,
)
