/*
 * Bundles the operating mode, two optional notices and the rows one app list screen shows.
 */
package kr.fenteto.core.android

data class AppListScreenPolicy(
    val operatingMode: OperatingMode,
    val memoryPrivacyNotice: String?,
    val android14RestrictionNotice: String?,
    val items: List<AppListItemModel>
)
