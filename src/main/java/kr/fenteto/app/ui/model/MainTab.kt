/*
 * Main navigation tabs, each with a short Korean title.
 */
package kr.fenteto.app.ui.model

enum class MainTab(val shortTitle: String) {
    DASHBOARD("현황"),
    APPS("앱"),
    HISTORY("기록"),
    AUTO_CLEAN("자동 정리"),
    PERMISSIONS("권한·모드"),
}
