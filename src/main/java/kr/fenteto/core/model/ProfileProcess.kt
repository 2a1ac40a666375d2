/*
 * Serializable process record bundling its samples with a suspected-leak flag.
 */
package kr.fenteto.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileProcess(
    val key: String,
    val name: String,
    val samples: List<ProfileProcessSample>,
    val leakSuspect: Boolean,
)
