package kr.fenteto.core.android

import kr.fenteto.core.model.CleanupAction

/**
 * Sealed with two cases, so a plan either only notifies about low memory or kills targets, never
 * both.
 */
sealed class CleanupExecutionPlan {
    data class NotifyLowMemoryOnly(val message: String) : CleanupExecutionPlan()
    data class ExecuteKills(
        val actionType: CleanupAction,
        val targets: List<Pair<String, Boolean>>,
    ) : CleanupExecutionPlan()
}
