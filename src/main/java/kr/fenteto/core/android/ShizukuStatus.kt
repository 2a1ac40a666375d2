package kr.fenteto.core.android

/**
 * A when expression over this must cover all four states or add an else branch.
 */
enum class ShizukuStatus {
    NOT_INSTALLED, NOT_RUNNING, PERMISSION_REQUIRED, CONNECTED
}
