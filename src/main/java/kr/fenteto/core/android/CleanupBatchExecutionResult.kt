package kr.fenteto.core.android

import kr.fenteto.core.model.CleanupAction

/**
 * Tally for one batch of one action; notificationMessage stays null unless a message is given.
 */
data class CleanupBatchExecutionResult(
    val action: CleanupAction,
    val targets: Int,
    val succeeded: Int,
    val failed: Int,
    val notificationMessage: String? = null,
)
