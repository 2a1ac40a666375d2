/*
 * Holds six optional byte counts for memory, cache and swap together.
 */
package kr.fenteto.core.parser

data class ProcMeminfoSnapshot(
    val memTotalBytes: Long?,
    val memFreeBytes: Long?,
    val memAvailableBytes: Long?,
    val cachedBytes: Long?,
    val swapTotalBytes: Long?,
    val swapFreeBytes: Long?,
)
