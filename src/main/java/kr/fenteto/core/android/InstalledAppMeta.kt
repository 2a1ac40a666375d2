package kr.fenteto.core.android

/**
 * lastTimeUsedMillis is nullable, so an unknown last-use time stays distinct from zero.
 */
data class InstalledAppMeta(
    val packageName: String,
    val label: String,
    val lastTimeUsedMillis: Long? = null,
    val isForegroundNow: Boolean = false,
)
