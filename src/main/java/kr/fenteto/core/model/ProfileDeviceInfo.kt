/*
 * Serializable value describing a device and its total byte count.
 */
package kr.fenteto.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileDeviceInfo(
    val model: String,
    val os: String,
    val totalBytes: Long,
)
