/*
 * Holds one timestamped sample of an app's process count and PSS memory in bytes.
 */
package kr.fenteto.core.model

data class ProcessMemoryPoint(
    val epochMillis: Long,
    val packageName: String,
    val displayName: String,
    val processCount: Int,
    val pssBytes: Long,
)
