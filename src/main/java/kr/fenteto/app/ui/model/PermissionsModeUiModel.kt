/*
 * Holds the Android version, operating mode, Shizuku status and two permission flags as one
 * immutable value for the permissions section.
 */
package kr.fenteto.app.ui.model

import kr.fenteto.core.android.OperatingMode
import kr.fenteto.core.android.ShizukuStatus

data class PermissionsModeUiModel(
    val sdkInt: Int = 35,
    val androidReleaseName: String = "15",
    val operatingMode: OperatingMode = OperatingMode.BASIC_ANDROID_14_OR_HIGHER,
    val shizukuStatus: ShizukuStatus = ShizukuStatus.NOT_INSTALLED,
    val usageAccessGranted: Boolean = false,
    val notificationPermissionGranted: Boolean = false,
)
