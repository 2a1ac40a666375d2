package kr.fenteto.app.ui.model

import kr.fenteto.core.android.OperatingMode

/** UI model for automatic cleanup settings. */
data class AutoCleanUiModel(
    val enabled: Boolean = false,
    val statusText: String? = null,
    val usedPercentAtLeast: Int = 85,
    val forMinutes: Int = 0,
    val cooldownMinutes: Int = 10,
    val backgroundPeriodMinutes: Int = 30,
    val autoCleanupPackages: Set<String> = emptySet(),
    val excludedPackages: Set<String> = emptySet(),
    val knownLabels: Map<String, String> = emptyMap(),
    val operatingMode: OperatingMode = OperatingMode.BASIC_ANDROID_14_OR_HIGHER,
)
