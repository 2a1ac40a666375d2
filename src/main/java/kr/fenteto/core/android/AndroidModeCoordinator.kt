/*
 * Decides how the app may clean up other apps' memory, and turns that decision into the app list
 * rows, single-app actions and batch cleanups. resolveOperatingMode picks one of three modes. A
 * connected Shizuku gives the advanced mode; otherwise the SDK level picks one of two basic modes.
 * buildAppListScreenPolicy uses that mode to read and parse meminfo, merge it with installed app
 * metadata, and choose each row's primary action and sort order. performSingleAppAction acts on
 * one row, while planAutoCleanup and executeCleanupPlan turn the auto-cleanup set into a plan and
 * then count its results.
 */
package kr.fenteto.core.android

import kr.fenteto.core.leak.LeakDetector
import kr.fenteto.core.model.CleanupAction
import kr.fenteto.core.parser.DumpsysMeminfoParser
import kr.fenteto.core.parser.DumpsysPackageSummary
import kr.fenteto.core.text.UiText

/**
 * 안드로이드 API/Shizuku 상태에 따라 "자동 감지 -> 모드 결정 -> 버튼 노출 -> 1회 정리" 흐름을 담당합니다.
 */
class AndroidModeCoordinator(
    private val versionProvider: PlatformVersionProvider,
    private val basicActions: BasicSystemActions,
    private val shizukuGateway: ShizukuGateway,
) {
    /**
     * 현재 디바이스 기준 동작 모드를 감지합니다.
     */
    fun resolveOperatingMode(): OperatingMode {
        // The Shizuku check runs before the SDK check, so a connected Shizuku gives the advanced
        // mode on any Android version.
        if (shizukuGateway.currentStatus() == ShizukuStatus.CONNECTED) {
            return OperatingMode.ADVANCED_SHIZUKU
        }
        // For example, sdkInt 33 gives BASIC_ANDROID_13_OR_LOWER and sdkInt 34 gives
        // BASIC_ANDROID_14_OR_HIGHER.
        return if (versionProvider.sdkInt >= ANDROID_14_SDK_INT) {
            OperatingMode.BASIC_ANDROID_14_OR_HIGHER
        } else {
            OperatingMode.BASIC_ANDROID_13_OR_LOWER
        }
    }

    /**
     * 앱리스트 화면 정책과 정렬된 항목 목록을 생성합니다.
     */
    suspend fun buildAppListScreenPolicy(
        installedApps: List<InstalledAppMeta>,
        protectedConfig: ProtectedPackagesConfig,
        autoCleanupPackages: Set<String>,
        forceStopPackages: Set<String>,
        usageAccessGranted: Boolean,
        bootEpochMillis: Long,
        deviceTotalBytes: Long,
        historicalProcessPointsByPackage: Map<String, List<Pair<Long, Long>>> = emptyMap(),
        nowEpochMillis: Long = System.currentTimeMillis(),
    ): AppListScreenPolicy {
        // The mode is resolved once here, and meminfo is read only in the advanced mode, so basic
        // modes never call the Shizuku gateway for data.
        val requestedMode = resolveOperatingMode()
        val rawMeminfo =
            if (requestedMode == OperatingMode.ADVANCED_SHIZUKU) {
                shizukuGateway.readDumpsysMeminfo()
            } else {
                null
            }
        // Shizuku 연결이 끊겨 조회에 실패하면 기본 모드로 내려갑니다.
        val effectiveMode =
            if (
                requestedMode == OperatingMode.ADVANCED_SHIZUKU &&
                rawMeminfo == null &&
                shizukuGateway.currentStatus() != ShizukuStatus.CONNECTED
            ) {
                // This fallback uses the same SDK rule as resolveOperatingMode. If meminfo is null
                // while the status still reads CONNECTED, the mode stays advanced with no usage
                // data.
                if (versionProvider.sdkInt >= ANDROID_14_SDK_INT) {
                    OperatingMode.BASIC_ANDROID_14_OR_HIGHER
                } else {
                    OperatingMode.BASIC_ANDROID_13_OR_LOWER
                }
            } else {
                requestedMode
            }

        // The parser is called only when there is raw text in the advanced mode; every other path
        // works with an empty summary list.
        val dumpsysSummaries: List<DumpsysPackageSummary> =
            if (effectiveMode == OperatingMode.ADVANCED_SHIZUKU && rawMeminfo != null) {
                DumpsysMeminfoParser.parseGroupedByPackage(rawMeminfo)
            } else {
                emptyList()
            }
        // associateBy keeps the last entry when a package name repeats, so a duplicate summary or
        // installed entry replaces the earlier one.
        val summaryByPackage = dumpsysSummaries.associateBy { it.packageName }
        val installedByPackage = installedApps.associateBy { it.packageName }

        // The set union adds packages that show up only in meminfo. Such rows have no installed
        // metadata, so their label falls back to the package name and their last-used time is
        // null.
        val packages =
            if (effectiveMode == OperatingMode.ADVANCED_SHIZUKU && dumpsysSummaries.isNotEmpty()) {
                installedByPackage.keys + summaryByPackage.keys
            } else {
                installedByPackage.keys
            }

        val items =
            packages.map { packageName ->
                val installed = installedByPackage[packageName]
                val usage = summaryByPackage[packageName]
                // A non-null reason marks the package as protected. That reason both disables the
                // action in two of the modes and is shown on the row.
                val protectedReason = protectedConfig.protectionReason(packageName)
                val canForceStop = packageName in forceStopPackages
                val historicalPoints = historicalProcessPointsByPackage[packageName].orEmpty()
                // The && short-circuits, so LeakDetector runs only in the advanced mode. A package
                // with no history passes an empty list.
                val leakResult =
                    effectiveMode == OperatingMode.ADVANCED_SHIZUKU &&
                        LeakDetector.evaluate(
                            historicalPoints,
                            nowEpochMillis,
                            bootEpochMillis,
                            deviceTotalBytes,
                        ).isSuspect

                // In the 14+ mode every row gets OPEN_APP_INFO, including protected ones. Opening
                // settings does not kill anything, so protection is not checked there.
                val primaryAction =
                    when (effectiveMode) {
                        OperatingMode.ADVANCED_SHIZUKU -> {
                            when {
                                protectedReason != null -> AppPrimaryAction.PROTECTED_DISABLED
                                canForceStop -> AppPrimaryAction.SHIZUKU_FORCE_STOP
                                else -> AppPrimaryAction.SHIZUKU_AM_KILL
                            }
                        }
                        OperatingMode.BASIC_ANDROID_13_OR_LOWER -> {
                            if (protectedReason != null) {
                                AppPrimaryAction.PROTECTED_DISABLED
                            } else {
                                AppPrimaryAction.KILL_BACKGROUND
                            }
                        }
                        OperatingMode.BASIC_ANDROID_14_OR_HIGHER -> AppPrimaryAction.OPEN_APP_INFO
                    }

                // A row counts as foreground if the installed metadata says so or if its name
                // equals the config's foregroundPackage.
                AppListItemModel(
                    packageName = packageName,
                    label = installed?.label ?: packageName,
                    lastTimeUsedMillis = installed?.lastTimeUsedMillis,
                    isForegroundNow =
                        installed?.isForegroundNow == true ||
                            packageName == protectedConfig.foregroundPackage,
                    pssBytes = usage?.totalPssBytes,
                    processCount = usage?.processCount,
                    isLeakSuspect = leakResult,
                    isInAutoCleanupList = packageName in autoCleanupPackages,
                    isInExcludedList = packageName in protectedConfig.userExcludedPackages,
                    isForceStopEnabled = canForceStop,
                    protectionReason = protectedReason,
                    primaryAction = primaryAction,
                )
            }.let { rows ->
                when {
                    effectiveMode == OperatingMode.ADVANCED_SHIZUKU -> {
                        // A null PSS is treated as -1, so rows without usage data sort below all
                        // measured rows. For example, 200 MB, 50 MB and null sort in that order,
                        // and equal values are ordered by label.
                        rows.sortedWith(compareByDescending<AppListItemModel> { it.pssBytes ?: -1L }.thenBy { it.label })
                    }
                    // With usage access, foreground apps come first, then the most recently used.
                    // Apps with no last-used time count as -1 and go last, and ties are ordered by
                    // label.
                    usageAccessGranted -> {
                        rows.sortedWith(
                            compareByDescending<AppListItemModel> { it.isForegroundNow }
                                .thenByDescending { it.lastTimeUsedMillis ?: -1L }
                                .thenBy { it.label },
                        )
                    }
                    else -> rows.sortedBy { it.label }
                }
            }

        // The Android 14 restriction notice is set only in the 14+ mode and is null in the other
        // two.
        return AppListScreenPolicy(
            operatingMode = effectiveMode,
            memoryPrivacyNotice =
                if (effectiveMode == OperatingMode.ADVANCED_SHIZUKU) {
                    "앱별 메모리 측정과 계속 늘어남 (누수 의심) 판단은 앱을 켜 둔 동안만 합니다."
                } else {
                    BASIC_MEMORY_NOTICE
                },
            android14RestrictionNotice =
                if (effectiveMode == OperatingMode.BASIC_ANDROID_14_OR_HIGHER) {
                    ANDROID_14_RESTRICTION_NOTICE
                } else {
                    null
                },
            items = items,
        )
    }

    /**
     * 단일 앱 1회 정리. 보호 대상이면 false를 반환합니다.
     */
    suspend fun performSingleAppAction(
        item: AppListItemModel,
        protectedConfig: ProtectedPackagesConfig,
    ): Boolean {
        // Protection is checked again against the config passed here. An item whose action was
        // chosen under an earlier config therefore returns false without acting once the package
        // is protected.
        return when (item.primaryAction) {
            AppPrimaryAction.OPEN_APP_INFO -> {
                // This branch returns true whatever the settings call does, because the result of
                // openAppDetailsSettings is not used.
                basicActions.openAppDetailsSettings(item.packageName)
                true
            }
            AppPrimaryAction.PROTECTED_DISABLED -> false
            AppPrimaryAction.KILL_BACKGROUND -> {
                if (protectedConfig.isProtected(item.packageName)) {
                    false
                } else {
                    basicActions.killBackgroundProcesses(item.packageName)
                }
            }
            AppPrimaryAction.SHIZUKU_AM_KILL -> {
                if (protectedConfig.isProtected(item.packageName)) {
                    false
                } else {
                    shizukuGateway.executeKillCommand(item.packageName, forceStop = false)
                }
            }
            AppPrimaryAction.SHIZUKU_FORCE_STOP -> {
                if (protectedConfig.isProtected(item.packageName)) {
                    false
                } else {
                    shizukuGateway.executeKillCommand(item.packageName, forceStop = true)
                }
            }
        }
    }

    /**
     * 자동 정리 대상으로 정리 실행 계획을 생성합니다.
     * - 보호 앱은 항상 실행 계획에서 제외합니다.
     * - 14+에서는 앱 종료 시도 대신 저메모리 알림 전용 계획을 반환합니다.
     */
    fun planAutoCleanup(
        autoCleanupPackages: Set<String>,
        forceStopPackages: Set<String>,
        protectedConfig: ProtectedPackagesConfig,
    ): CleanupExecutionPlan {
        // The mode is resolved again at planning time, so a Shizuku connection that is made or
        // lost after the list was built changes the plan.
        val mode = resolveOperatingMode()
        // Protected packages are removed, and sorting by name makes the order in which packages
        // are handled the same on every run.
        val safeTargets =
            autoCleanupPackages
                .filterNot { protectedConfig.isProtected(it) }
                .sorted()
        return when (mode) {
            OperatingMode.ADVANCED_SHIZUKU -> {
                // Each target pairs a package name with its force-stop flag. For example, {"b",
                // "a"} with force-stop set {"a"} becomes [("a", true), ("b", false)].
                CleanupExecutionPlan.ExecuteKills(
                    actionType = CleanupAction.SHIZUKU_KILL,
                    targets = safeTargets.map { packageName -> packageName to (packageName in forceStopPackages) },
                )
            }
            OperatingMode.BASIC_ANDROID_13_OR_LOWER -> {
                // The basic kill has no force-stop option, so every flag is false.
                CleanupExecutionPlan.ExecuteKills(
                    actionType = CleanupAction.KILL_BACKGROUND,
                    targets = safeTargets.map { packageName -> packageName to false },
                )
            }
            OperatingMode.BASIC_ANDROID_14_OR_HIGHER -> {
                // The auto-cleanup set is ignored here; the plan carries only the fixed low-memory
                // message.
                CleanupExecutionPlan.NotifyLowMemoryOnly(message = LOW_MEMORY_NOTIFICATION_TEXT)
            }
        }
    }

    /**
     * 정리 실행 계획을 실제 실행하고 성공/실패 건수를 집계합니다.
     */
    suspend fun executeCleanupPlan(plan: CleanupExecutionPlan): CleanupBatchExecutionResult {
        return when (plan) {
            is CleanupExecutionPlan.NotifyLowMemoryOnly -> {
                // A notify-only plan reports KILL_BACKGROUND with all three counts at zero and
                // passes the message through for the caller to show.
                CleanupBatchExecutionResult(
                    action = CleanupAction.KILL_BACKGROUND,
                    targets = 0,
                    succeeded = 0,
                    failed = 0,
                    notificationMessage = plan.message,
                )
            }
            is CleanupExecutionPlan.ExecuteKills -> {
                var success = 0
                var failed = 0
                // Targets run one after another, and each counts as exactly one success or
                // failure, so succeeded + failed equals targets. Any action type other than the
                // two handled ones counts as a failure without calling anything.
                plan.targets.forEach { (packageName, forceStop) ->
                    val ok =
                        when (plan.actionType) {
                            CleanupAction.SHIZUKU_KILL -> shizukuGateway.executeKillCommand(packageName, forceStop)
                            CleanupAction.KILL_BACKGROUND -> basicActions.killBackgroundProcesses(packageName)
                            else -> false
                        }
                    if (ok) {
                        success++
                    } else {
                        failed++
                    }
                }
                CleanupBatchExecutionResult(
                    action = plan.actionType,
                    targets = plan.targets.size,
                    succeeded = success,
                    failed = failed,
                    notificationMessage = null,
                )
            }
        }
    }

    companion object {
        /**
         * 안드로이드 14+ 고정 안내 문구입니다.
         */
        const val ANDROID_14_RESTRICTION_NOTICE =
            "안드로이드 14부터는 다른 앱을 끌 수 없습니다. 앱 목록에서 [앱 정보 열기] 로 직접 '강제 중지' 할 수 있습니다."

        /**
         * API level 34 is Android 14; both mode checks compare against this value with >=.
         */
        const val ANDROID_14_SDK_INT = 34

        /**
         * 기본 모드 메모리 안내 문구입니다.
         */
        const val BASIC_MEMORY_NOTICE = "안드로이드는 다른 앱이 메모리를 얼마나 쓰는지 알려 주지 않습니다."

        /**
         * 저메모리 알림 고정 문구입니다.
         */
        const val LOW_MEMORY_NOTIFICATION_TEXT = "메모리가 부족합니다"

        /**
         * Shizuku 기반에서 실제 수행할 셸 명령을 생성합니다.
         */
        fun buildShizukuShellKillCommand(
            packageName: String,
            forceStop: Boolean,
        ): List<String> {
            // Surrounding whitespace is trimmed before the check, so " com.example.app " passes. A
            // name with any other character, such as a space inside it or a semicolon, makes
            // require throw IllegalArgumentException with the formatted UI message.
            val safePackageName = packageName.trim()
            require(safePackageName.matches(Regex("^[A-Za-z0-9._]+$"))) {
                UiText.formatInvalidPackageName(packageName)
            }
            // The command comes back as separate arguments rather than one shell string, and the
            // package name is always the last element.
            return if (forceStop) {
                listOf("am", "force-stop", safePackageName)
            } else {
                listOf("am", "kill", safePackageName)
            }
        }
    }
}
