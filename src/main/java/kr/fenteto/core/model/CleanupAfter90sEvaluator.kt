package kr.fenteto.core.model

object CleanupAfter90sEvaluator {

    /** 정리 완료 후 측정까지의 기대 지연(ms). */
    const val TARGET_DELAY_MILLIS = 90_000L

    /**
     * [TARGET_DELAY_MILLIS]보다 약간 더 긴 창까지만 “90초 측정”으로 인정한다.
     */
    const val MAX_LATE_SLACK_MILLIS = 15_000L
    const val MAX_ELAPSED_FROM_FINISH_MILLIS = TARGET_DELAY_MILLIS + MAX_LATE_SLACK_MILLIS

    fun resolveAvailableAfter90s(
        actionsFinishedEpochMillis: Long,
        measuredEpochMillis: Long,
        measuredAvailableBytes: Long,
    ): Long? {
        val elapsed = measuredEpochMillis - actionsFinishedEpochMillis
        // Accepts 0 to 105,000 ms inclusive, so a reading at 100,000 ms counts. Readings taken
        // before the finish or at 106,000 ms give null.
        return if (elapsed in 0..MAX_ELAPSED_FROM_FINISH_MILLIS) {
            measuredAvailableBytes
        } else {
            null
        }
    }
}
