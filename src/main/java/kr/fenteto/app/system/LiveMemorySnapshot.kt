/*
 * Immutable, timestamped memory reading that pairs system totals and low-memory state with
 * optional parsed meminfo and own PSS.
 */
package kr.fenteto.app.system

import kr.fenteto.core.parser.ProcMeminfoSnapshot

data class LiveMemorySnapshot(
    val epochMillis: Long,
    val totalBytes: Long,
    val availableBytes: Long,
    val usedPercent: Double,
    val thresholdBytes: Long,
    val lowMemory: Boolean,
    val procMeminfo: ProcMeminfoSnapshot?,
    val ownPssBytes: Long,
)
