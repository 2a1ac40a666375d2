/*
 * Serializable holder for a single string key and nothing else.
 */
package kr.fenteto.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileTarget(
    val key: String,
)
