package kr.fenteto.core.model

import kotlinx.serialization.Serializable

/**
 * 안드로이드 메모리 측정 부가값. 모든 항목은 선택값이다.
 */
@Serializable
data class AndroidSampleExtra(
    val thresholdBytes: Long? = null,
    val lowMemory: Boolean? = null,
    val cachedBytes: Long? = null,
    val swapTotalBytes: Long? = null,
    val swapFreeBytes: Long? = null,
)
