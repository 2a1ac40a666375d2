package kr.fenteto.core.model

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when input omits name or version.
 */
@Serializable
data class ProfileAppInfo(
    /** Short app identifier (e.g., "FenteTo"). */
    val name: String = "FenteTo",
    /** SemVer-like version string (e.g., "0.1.0"). */
    val version: String = "0.1.0",
)
