/*
 * Lists the actions an app row can offer, each carrying its Korean button label.
 */
package kr.fenteto.core.android

enum class AppPrimaryAction(
    val buttonLabel: String
) {
    KILL_BACKGROUND("끄기"),
    OPEN_APP_INFO("앱 정보 열기"),
    /**
     * Shares its label with KILL_BACKGROUND, so the label alone does not tell the two apart.
     */
    SHIZUKU_AM_KILL("끄기"),
    SHIZUKU_FORCE_STOP("강제로 끄기"),
    PROTECTED_DISABLED("정리 안 함")
}
