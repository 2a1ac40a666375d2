/*
 * Serializable sample of a count at time t; byte sizes default to null, so decoding accepts input
 * that omits them.
 */
package kr.fenteto.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileProcessSample(
    val t: String,
    val count: Int,
    val privateBytes: Long? = null,
    val workingSetBytes: Long? = null,
    val pssBytes: Long? = null,
)
