/*
 * Immutable snapshot of the dashboard's state: memory totals, the low-memory flag and threshold,
 * optional /proc figures, the app's own PSS, the last hour of samples and the cleanup status.
 * Every field has a default, so an empty instance is valid before any reading exists.
 */
package kr.fenteto.app.ui.model

import kr.fenteto.core.android.OperatingMode
import kr.fenteto.core.model.TimedMemorySample

/**
 * The /proc fields stay null when unreadable, while the other byte counts default to zero. The
 * default summary line is a Korean "no cleanup records yet" message, paired with hasCleanupHistory
 * set to false.
 */
data class DashboardUiModel(
    val operatingMode: OperatingMode? = null,
    val totalBytes: Long = 0L,
    val availableBytes: Long = 0L,
    val usedPercent: Double = 0.0,
    val thresholdBytes: Long = 0L,
    val lowMemory: Boolean = false,
    /** /proc/meminfo MemAvailable when readable. */
    val procMemAvailableBytes: Long? = null,
    val procCachedBytes: Long? = null,
    val procSwapTotalBytes: Long? = null,
    val procSwapFreeBytes: Long? = null,
    /** FenteTo process proportional set size. */
    val ownPssBytes: Long = 0L,
    val oneHourSamples: List<TimedMemorySample> = emptyList(),
    val isCleaningNow: Boolean = false,
    val hasCleanupHistory: Boolean = false,
    val lastCleanupSummaryLine: String = "아직 정리 기록이 없습니다.",
)
