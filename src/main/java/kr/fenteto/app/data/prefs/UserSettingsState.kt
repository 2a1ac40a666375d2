/*
 * Holds a snapshot of user settings with defaults and turns it into a CleanupRule, choosing the
 * action by Shizuku connection; package sets, leak map and alert time are left out of the rule.
 */
package kr.fenteto.app.data.prefs

import kr.fenteto.core.model.CleanupAction
import kr.fenteto.core.model.CleanupRule

/**
 * 사용자 설정 스냅샷입니다.
 */
data class UserSettingsState(
    val autoCleanupEnabled: Boolean = false,
    val usedPercentAtLeast: Int = 85,
    val forMinutes: Int = 0,
    val cooldownMinutes: Int = 10,
    val backgroundPeriodMinutes: Int = 30,
    val autoCleanupPackages: Set<String> = emptySet(),
    val excludedPackages: Set<String> = emptySet(),
    val forceStopPackages: Set<String> = emptySet(),
    val leakNotifiedEpochMap: Map<String, Long> = emptyMap(),
    val lastLowMemoryAlertEpochMillis: Long? = null
) {
    fun toCleanupRule(isShizukuConnected: Boolean): CleanupRule {
        // Only one action is chosen: SHIZUKU_KILL when connected, otherwise KILL_BACKGROUND.
        val action = if (isShizukuConnected) {
            CleanupAction.SHIZUKU_KILL.wireValue
        } else {
            CleanupAction.KILL_BACKGROUND.wireValue
        }

        // Defaults give a disabled rule at 85 percent, 0 minutes, 10-minute cooldown.
        return CleanupRule(
            enabled = autoCleanupEnabled,
            usedPercentAtLeast = usedPercentAtLeast,
            forMinutes = forMinutes,
            cooldownMinutes = cooldownMinutes,
            actionNames = listOf(action)
        )
    }
}
