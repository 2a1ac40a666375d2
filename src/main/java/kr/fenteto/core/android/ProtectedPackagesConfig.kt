package kr.fenteto.core.android

data class ProtectedPackagesConfig(
    val selfPackage: String = "kr.fenteto.app",
    val foregroundPackage: String? = null,
    val launcherPackages: Set<String> = emptySet(),
    val defaultImePackage: String? = null,
    val systemUiPackages: Set<String> = setOf("com.android.systemui"),
    val userExcludedPackages: Set<String> = emptySet(),
) {
    /**
     * The first matching check wins, so a package in several sets gets the earlier label; null
     * means unprotected. A null foreground or IME package never matches.
     */
    fun protectionReason(packageName: String): String? = when {
        packageName == selfPackage -> "이 앱 자신"
        packageName == foregroundPackage -> "지금 앞에 있는 앱"
        packageName in systemUiPackages -> "시스템 UI"
        packageName in launcherPackages -> "홈 화면"
        packageName == defaultImePackage -> "기본 키보드"
        packageName in userExcludedPackages -> "정리 제외 목록"
        else -> null
    }

    /**
     * Derived from protectionReason, so the two can never disagree.
     */
    fun isProtected(packageName: String): Boolean = protectionReason(packageName) != null
}
