/*
 * Pairs each cleanup action with a fixed string form and converts such strings back into actions.
 */
package kr.fenteto.core.model

/** 정리 액션 분류. */
enum class CleanupAction(val wireValue: String) {
    TRIM_WORKING_SETS("trimWorkingSets"),
    PURGE_STANDBY("purgeStandby"),
    FLUSH_MODIFIED("flushModified"),
    CLOSE_APPS("closeApps"),
    FORCE_CLOSE_APPS("forceCloseApps"),
    KILL_BACKGROUND("killBackground"),
    SHIZUKU_KILL("shizukuKill"),
    SHIZUKU_FORCE_STOP("shizukuForceStop"),
    CLEAR_OWN_CACHE("clearOwnCache");

    companion object {
        /**
         * Matching is exact and case-sensitive, so an unknown string such as "TrimWorkingSets"
         * returns null.
         */
        fun fromWire(value: String): CleanupAction? = entries.firstOrNull { it.wireValue == value }
    }
}
