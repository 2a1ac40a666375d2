/*
 * Selectable history spans, each with a Korean label and its length in hours.
 */
package kr.fenteto.app.ui.model

enum class HistoryRangeOption(val label: String, val hours: Int) {
    HOURS_24("24시간", 24),
    /**
     * 24 × 7 = 168 hours.
     */
    DAYS_7("7일", 24 * 7),
    /**
     * 24 × 30 = 720 hours.
     */
    DAYS_30("30일", 24 * 30),
}
