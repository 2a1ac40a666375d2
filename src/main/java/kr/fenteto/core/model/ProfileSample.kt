/*
 * Serializable memory snapshot holding total and available bytes, used percentage, and an
 * AndroidSampleExtra payload.
 */
package kr.fenteto.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileSample(
    val t: String,
    val totalBytes: Long,
    val availableBytes: Long,
    val usedPercent: Double,
    val extra: AndroidSampleExtra,
)
