/*
 * Holds one row of the app list: last use, foreground state, memory and process figures, list
 * membership flags, a protection reason and the action its button offers.
 */
package kr.fenteto.core.android

data class AppListItemModel(
    val packageName: String,
    val label: String,
    val lastTimeUsedMillis: Long?,
    val isForegroundNow: Boolean,
    val pssBytes: Long?,
    val processCount: Int?,
    val isLeakSuspect: Boolean,
    val isInAutoCleanupList: Boolean,
    val isInExcludedList: Boolean,
    val isForceStopEnabled: Boolean,
    val protectionReason: String?,
    val primaryAction: AppPrimaryAction
)
