/*
 * Holds one whole profile as a single serializable record: header fields, optional target, app and
 * device info, time range, sampling interval, and lists of samples, processes and cleanups.
 */
package kr.fenteto.core.model

import kotlinx.serialization.Serializable

/**
 * On decode, fields with defaults may be missing from the input, but app, device, createdAt,
 * range, intervalSec and the three lists must be present or decoding fails.
 */
@Serializable
data class FenteToProfile(
    val format: String = "fenteto-profile",
    val version: Int = 1,
    val platform: String = "android",
    val mode: String = "full",
    val target: ProfileTarget? = null,
    val app: ProfileAppInfo,
    val device: ProfileDeviceInfo,
    val createdAt: String,
    val range: ProfileRange,
    val intervalSec: Int,
    val samples: List<ProfileSample>,
    val processes: List<ProfileProcess>,
    val cleanups: List<ProfileCleanup>,
)
