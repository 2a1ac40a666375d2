package kr.fenteto.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 자동 정리 규칙.
 *
 * - enabled             : 본 규칙 활성 여부
 * - usedPercentAtLeast  : 메모리 사용률 임계값 (%)
 * - forMinutes          : 임계 초과가 N분 이상 지속되어야 발화 (0이면 즉시)
 * - cooldownMinutes     : 한 번 발화 후 N분 동안 재발화 금지
 * - actionNames         : 실행할 CleanupAction 의 와이어 값 목록
 */
@Serializable
data class CleanupRule(
    val enabled: Boolean = false,
    @Serializable(with = TruncatingIntSerializer::class)
    val usedPercentAtLeast: Int = 85,
    val forMinutes: Int = 0,
    val cooldownMinutes: Int = 10,
    @SerialName("actions") val actionNames: List<String> = listOf(CleanupAction.KILL_BACKGROUND.wireValue)
)
