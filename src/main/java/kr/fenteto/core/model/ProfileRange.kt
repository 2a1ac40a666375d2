/*
 * Serializable pair of from and to strings, both required when decoding since neither has a
 * default.
 */
package kr.fenteto.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileRange(
    val from: String,
    val to: String,
)
