package kr.fenteto.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * 프로파일된 정리 기록.
 */
@Serializable
data class ProfileCleanup(
    val t: String,
    val trigger: String,
    val actions: List<String>,
    val beforeAvailableBytes: Long,
    val afterAvailableBytes: Long,
    val freedBytes: Long,
    val availableAfter90sBytes: Long? = null,
    val targets: Int,
    val failed: Int,
    val failureBreakdown: JsonElement? = null,
    val note: String? = null,
    val extra: JsonElement? = null,
)
