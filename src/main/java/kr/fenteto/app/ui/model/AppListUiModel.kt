package kr.fenteto.app.ui.model

import kr.fenteto.core.android.AppListItemModel
import kr.fenteto.core.android.OperatingMode

/** UI model for the app list and mode notices. */
data class AppListUiModel(
    val operatingMode: OperatingMode = OperatingMode.BASIC_ANDROID_14_OR_HIGHER,
    val searchQuery: String = "",
    val memoryPrivacyNotice: String? = null,
    val android14RestrictionNotice: String? = null,
    val items: List<AppListItemModel> = emptyList(),
)
