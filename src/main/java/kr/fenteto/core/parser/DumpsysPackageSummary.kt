/*
 * Per-package totals produced by grouping parsed process entries.
 */
package kr.fenteto.core.parser

data class DumpsysPackageSummary(
    val packageName: String,
    val processCount: Int,
    val totalPssBytes: Long,
    val pids: List<Int>,
)
