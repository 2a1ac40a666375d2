/*
 * Builds the dashboard's last-cleanup banner from the first cleanup record, then publishes it
 * together with the whole cleanup list in one state update.
 */
package kr.fenteto.app.ui

import kotlinx.coroutines.flow.update
import kr.fenteto.core.format.MemoryFormatter
import kr.fenteto.core.model.CleanupRecord
import kr.fenteto.core.model.CleanupTrigger
import kr.fenteto.core.text.UiText

fun FenteToViewModel.applyLatestCleanups(cleanups: List<CleanupRecord>) {
    // The first element is treated as the latest; an empty list gives null, which selects the
    // placeholder banner below.
    val latest = cleanups.firstOrNull()
    val latestBanner = if (latest != null) {
        MemoryFormatter.formatCleanupOutcome(
            latest.beforeTotalBytes,
            latest.beforeAvailableBytes,
            latest.afterAvailableBytes,
            latest.availableAfter90sBytes,
        ).let { outcome ->
            val triggerLabel = when (latest.trigger) {
                // The when covers each trigger value, so adding a trigger stops this from
                // compiling until it gets a label.
                CleanupTrigger.MANUAL -> "직접"
                CleanupTrigger.AUTO -> "자동"
            }
            UiText.formatLastCleanupBanner(
                MemoryFormatter.formatHourMinute(latest.epochMillis),
                triggerLabel,
                outcome,
            )
        }
    } else {
        "아직 정리 기록이 없습니다."
    }
    // A single update keeps the history flag, banner and cleanup list consistent with each other.
    _uiState.update { cur ->
        cur.copy(
            dashboard = cur.dashboard.copy(
                hasCleanupHistory = latest != null,
                lastCleanupSummaryLine = latestBanner,
            ),
            history = cur.history.copy(cleanups = cleanups),
        )
    }
}
