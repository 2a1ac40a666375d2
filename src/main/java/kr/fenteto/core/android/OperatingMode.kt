package kr.fenteto.core.android

/**
 * Basic mode is split at the Android 14 boundary; the Shizuku mode has no version split.
 */
enum class OperatingMode {
    BASIC_ANDROID_13_OR_LOWER, BASIC_ANDROID_14_OR_HIGHER, ADVANCED_SHIZUKU
}
