/*
 * Holds the app's user-facing Korean text in one stateless singleton, as constants and small
 * formatting functions grouped by screen. The functions take values that are already formatted,
 * such as times, percentages and byte amounts, and splice them into fixed sentences. Only Int
 * counts are turned into text here. Because every member is a pure constant or an expression body,
 * the functions can be called in any order from any thread. Several strings repeat the wording or
 * numbers of other members, so edits must be kept in step by hand.
 */
package kr.fenteto.core.text

/**
 * Centralized UI strings for FenteTo.
 */
object UiText {
    // ===== App-wide =====
    const val APP_TITLE = "FenteTo"

    // ===== Top banners =====
    fun formatLastCleanupBanner(timeHm: String, triggerLabel: String, summaryLine: String): String =
        "마지막 정리 ($timeHm, $triggerLabel): $summaryLine"

    /**
     * Both arguments are inserted verbatim, so the percent sign and the unit must already be part
     * of the text the caller passes.
     */
    fun formatMeasuredNowFeedback(usedPercentText: String, availableText: String): String =
        "다시 쟀습니다: 메모리 사용률 $usedPercentText (사용 가능 $availableText)"

    // ===== Triggers =====
    const val TRIGGER_AUTO = "자동"
    const val TRIGGER_MANUAL = "직접"

    // ===== Tabs =====
    const val TAB_DASHBOARD = "현황"
    const val TAB_APPS = "앱"
    const val TAB_AUTO_CLEAN = "자동 정리"
    const val TAB_HISTORY = "기록"
    const val TAB_PERMISSIONS = "권한·모드"

    // ===== Dashboard — header & actions =====
    const val DASHBOARD_TITLE = "메모리 사용률"
    const val DASHBOARD_CHART_TITLE = "지난 1시간 메모리 사용률"
    const val CLEAN_NOW_BUTTON = "지금 정리"
    /**
     * The busy label names the same three-second remeasure delay that the cleanup formatters below
     * print as their after-value, so a change to that delay means editing both places.
     */
    const val CLEAN_BUSY_BUTTON = "정리하고 3초 뒤 다시 재는 중…"
    const val REMEASURE_NOW_BUTTON = "지금 다시 재기"
    const val REQUEST_SHIZUKU_PERM_BUTTON = "Shizuku 권한 요청"

    // ===== Dashboard — 90-second-later hierarchy =====
    const val AFTER_90S_UNCHANGED_SUFFIX = " · 90초 뒤 거의 그대로"
    /**
     * The plus sign is added here, so the caller passes an unsigned magnitude: for example, "12
     * MB" becomes " · 90초 뒤 사용 가능 +12 MB". Passing text that is already signed would print "++".
     */
    fun formatAfter90sIncreasedSuffix(positiveBytesText: String): String =
        " · 90초 뒤 사용 가능 +$positiveBytesText"

    /**
     * Unlike the increased variant, no sign is added, so the negative text must carry its own
     * minus sign.
     */
    fun formatAfter90sDecreasedSuffix(negativeBytesText: String): String =
        " · 90초 뒤 사용 가능 $negativeBytesText"

    /**
     * Uses the same sign rule as the 90-second suffix: the plus is added here, and beforePct and
     * afterPct are inserted unchanged.
     */
    fun formatCleanupIncreased(positiveBytesText: String, beforePct: String, afterPct: String): String =
        "사용 가능 +$positiveBytesText (정리 전 $beforePct → 3초 뒤 $afterPct)"

    /**
     * Inserts the byte text as given, so its minus sign comes from the caller. It then appends a
     * fixed clause, joined with a middle dot, noting that other programs may have used memory in
     * the meantime.
     */
    fun formatCleanupDecreased(negativeBytesText: String, beforePct: String, afterPct: String): String =
        "사용 가능 $negativeBytesText (정리 전 $beforePct → 3초 뒤 $afterPct) " +
            "· 그사이 다른 프로그램이 더 썼을 수 있음"

    /**
     * Has no byte slot at all; only the two percentages appear.
     */
    fun formatCleanupUnchanged(beforePct: String, afterPct: String): String =
        "사용 가능 메모리가 거의 그대로 (정리 전 $beforePct → 3초 뒤 $afterPct)"

    /**
     * Prints any Int unchanged, including 0 or a negative value.
     */
    fun formatChartSampleCount(count: Int): String = "샘플 ${count}개"
    const val CHART_THRESHOLD_85 = "기준 85%"
    const val CHART_EMPTY_MESSAGE = "아직 측정 기록이 없습니다."

    // ===== Dashboard — pill labels =====
    const val PILL_FOREGROUND_NOW = "지금 앞에 있는 앱"
    const val PILL_LEAK_SUSPECT = "계속 늘어남"
    fun formatRecentUsedPill(formattedTime: String): String = "최근 사용 $formattedTime"
    /**
     * When processCount is null, the whole process-count suffix is dropped. For example, ("210
     * MB", 3) yields the PSS text followed by " · 프로세스 3개", while ("210 MB", null) stops after
     * "210 MB".
     */
    fun formatPssPill(formattedPss: String, processCount: Int?): String =
        "앱 몫 메모리 (PSS) $formattedPss" + (processCount?.let { " · 프로세스 ${it}개" } ?: "")

    // ===== Dashboard — metric labels =====
    const val METRIC_TOTAL_MEMORY = "전체 메모리"
    const val METRIC_AVAILABLE_MEMORY = "사용 가능 메모리"
    const val METRIC_CACHED = "재사용 캐시"
    const val METRIC_SWAP_ZRAM = "스왑 (zram)"
    const val METRIC_SYSTEM_THRESHOLD = "시스템 부족 기준"
    const val METRIC_OWN_PSS = "FenteTo 자신 (PSS)"
    const val METRIC_LOW_MEMORY_STATE = "메모리 부족 상태"
    const val LOW_MEMORY_YES = "예"
    const val LOW_MEMORY_NO = "아니오"
    const val BASIC_MEMORY_NOTICE = "안드로이드는 다른 앱이 메모리를 얼마나 쓰는지 알려 주지 않습니다."

    // ===== Dashboard — cleanup explanation =====
    const val DASHBOARD_CLEANUP_GUIDE =
        "자동 정리 목록에 직접 넣은 뒤에 있는 앱을 끄고, 3초 뒤 사용 가능 메모리를 다시 재서 보여 줍니다. " +
            "앱이 스스로 다시 켜질 수 있고, 다시 열 때 처음부터 열려 느릴 수 있습니다. 90초 뒤에 한 번 더 잽니다."

    /**
     * The reason string is inserted unchanged after a fixed prefix; no check is made on empty or
     * blank input.
     */
    fun formatDoNotCleanReason(reason: String): String = "정리 안 함: $reason"
    fun formatOpenedAppInfo(label: String): String = "$label 앱 정보 화면을 열었습니다."
    fun formatSingleCleanCannotRun(label: String): String = "$label 끄기를 실행하지 못했습니다."

    // ===== Dashboard — last cleanup summary =====
    const val NO_CLEANUP_YET = "아직 정리 기록이 없습니다."
    /**
     * Both counts are printed as given. Nothing checks that failed is no greater than targets.
     */
    fun formatHistoryCleanupMethodLine(actionText: String, targets: Int, failed: Int): String =
        "방법: $actionText (대상 ${targets}개, 정리 못 한 것 ${failed}개)"

    // ===== History tab — action labels =====
    const val HISTORY_ACTION_KILL_BACKGROUND = "뒤에 있는 앱 끄기"
    const val HISTORY_ACTION_SHIZUKU_KILL = "뒤에 있는 앱 끄기 (고급 모드)"
    const val HISTORY_ACTION_SHIZUKU_FORCE_STOP = "뒤에 있는 앱 강제로 끄기 (고급 모드)"
    const val HISTORY_ACTION_CLEAR_OWN_CACHE = "임시 파일 지우기 (이전 판)"

    // ===== History tab =====
    const val HISTORY_SECTION_TITLE = "메모리 사용률 기록"
    /**
     * The 24-hour, one-minute-average and 30-day figures exist here only as display text. Changing
     * retention elsewhere does not update this sentence.
     */
    const val HISTORY_RETENTION_DESC =
        "원본 샘플은 24시간, 이후는 1분 평균으로 30일 동안 기기 안에만 보관합니다."
    const val HISTORY_CLEANUP_TITLE = "정리 기록 (최근 90일 보관)"
    const val HISTORY_CLEANUP_EMPTY = "아직 정리 기록이 없습니다."
    const val RANGE_24_HOURS = "24시간"
    const val RANGE_7_DAYS = "7일"
    const val RANGE_30_DAYS = "30일"

    // ===== Privacy & permissions =====
    const val PRIVACY_SECTION_TITLE = "개인정보 및 권한 안내"
    const val PERM_MODE_SECTION_TITLE = "현재 동작 모드"
    const val OPTIONAL_PERM_SECTION_TITLE = "선택 권한 (버튼을 누를 때만 요청)"
    const val PRIVACY_SECTION_BODY =
        "이 앱은 인터넷 권한을 쓰지 않으며 모든 측정·정리 기록을 기기 안에만 저장합니다. " +
        "접근성 서비스로 화면 버튼을 대신 누르는 기능은 넣지 않았습니다."
    const val REFRESH_STATUS_BUTTON = "권한·연결 상태 새로 고침"

    // ===== Mode descriptions (Permission tab) =====
    fun formatModeDescBasic13(releaseName: String, sdkInt: Int): String =
        "현재 기본 모드 (Android $releaseName, SDK $sdkInt)로 동작 중입니다. " +
            "전체 메모리 측정과 고른 뒤에 있는 앱 끄기를 지원합니다."
    /**
     * Shares its first sentence with the Android 13 variant. The two differ only in the capability
     * sentence, and this object does not choose between them.
     */
    fun formatModeDescBasic14(releaseName: String, sdkInt: Int): String =
        "현재 기본 모드 (Android $releaseName, SDK $sdkInt)로 동작 중입니다. " +
            "안드로이드 14부터는 다른 앱을 끌 수 없으며, [앱 정보 열기] 또는 고급 모드 (Shizuku)를 사용할 수 있습니다."
    const val MODE_BADGE_BASIC_ANDROID_13 = "기본 모드 (Android 13 이하)"
    const val MODE_BADGE_BASIC_ANDROID_14 = "기본 모드 (Android 14+)"
    const val MODE_BADGE_ADVANCED_SHIZUKU = "고급 모드 (Shizuku)"
    const val MODE_DESC_ADVANCED_SHIZUKU =
        "현재 고급 모드 (Shizuku)로 동작 중입니다. 앱별 앱 몫 메모리 (PSS) 측정, " +
            "계속 늘어남 (누수 의심) 표시, 뒤에 있는 앱 끄기 (고급 모드)를 사용할 수 있습니다."

    // ===== Permissions section =====
    const val SHIZUKU_SECTION_TITLE = "고급 모드 (Shizuku)"
    const val SHIZUKU_STATUS_NOT_INSTALLED = "미설치 (기본 모드로 동작)"
    const val SHIZUKU_STATUS_NOT_RUNNING = "설치됨 · 서비스 꺼짐 (기본 모드로 동작)"
    const val SHIZUKU_STATUS_PERMISSION_REQUIRED = "실행 중 · 권한 허용 필요"
    const val SHIZUKU_STATUS_CONNECTED = "연결됨 (고급 모드 활성)"
    const val PERM_GRANTED = "허용됨"
    const val PERM_NOT_GRANTED = "허용 안 됨"

    /**
     * The granted and not-granted words are inline literals equal in text to PERM_GRANTED and
     * PERM_NOT_GRANTED, not references to them. Editing those constants leaves this line
     * unchanged.
     */
    fun formatUsageAccessStatus(granted: Boolean): String =
        "사용 기록 접근: ${if (granted) "허용됨" else "허용 안 됨"} · 최근에 쓴 앱 순서와 지금 앞에 있는 앱을 보려고 씁니다. 안 켜도 앱은 됩니다."
    /**
     * Uses the same inline granted and not-granted literals as the usage-access line, so the same
     * caution applies.
     */
    fun formatNotificationPermStatus(granted: Boolean): String =
        "알림 권한: ${if (granted) "허용됨" else "허용 안 됨"} · 메모리 부족 안내 및 계속 늘어남 (누수 의심) 알림에 씁니다."

    // ===== Permission buttons =====
    const val OPEN_USAGE_ACCESS_BUTTON = "사용 기록 접근 설정 열기"
    const val REQUEST_NOTIFICATION_PERM_BUTTON = "알림 권한 요청"

    // ===== Shizuku guide =====
    const val SHIZUKU_GUIDE_HEADER = "설치·연결 방법 안내"
    /**
     * Lines are separated by explicit newline characters. Step 3 quotes the button text of
     * REQUEST_SHIZUKU_PERM_BUTTON in brackets, so renaming that button means editing this guide
     * too.
     */
    const val SHIZUKU_GUIDE_BODY =
        "1. Google Play 또는 공식 배포처에서 Shizuku 앱을 설치합니다.\n" +
            "2. 안드로이드 11 이상 기기에서는 [개발자 옵션 → 무선 디버깅]을 켜고 Shizuku 앱 안에서 바로 시작할 수 있습니다.\n" +
            "3. Shizuku 가 켜져 있을 때 [Shizuku 권한 요청]을 누르면 고급 모드가 됩니다. 끊기면 기본 모드로 돌아갑니다."

    // ===== Auto-clean tab =====
    const val AUTO_CLEAN_ENABLE_TITLE = "자동 정리 사용 (기본 꺼짐)"
    const val AUTO_CLEAN_ENABLE_DESC =
        "주기 검사 때 정해 둔 자동 정리 시작 기준을 넘으면 동작합니다."
    const val AUTO_CLEAN_ANDROID_14_NOTICE =
        "안드로이드 14 이상 기본 모드에서는 다른 앱을 끌 수 없어, 조건 충족 시 '메모리가 부족합니다' 알림만 보냅니다. " +
        "고급 모드 (Shizuku)를 연결하면 자동 정리가 동작합니다."
    const val BG_PERIOD_LABEL = "백그라운드 검사 간격 (WorkManager)"
    const val RULE_SECTION_TITLE = "자동 정리 조건 및 쉬는 시간"
    fun formatThresholdValue(percent: Int): String = "$percent% 이상"
    /**
     * Zero returns the same text as RULE_DURATION_IMMEDIATE, but as its own literal. Any other
     * value, including a negative one, takes the "more than N minutes" branch.
     */
    fun formatDurationMinutes(minutes: Int): String =
        if (minutes == 0) "0분 (재자마자)" else "${minutes}분 넘게 이어지면"
    const val RULE_THRESHOLD_LABEL = "자동 정리 시작 기준 (사용률)"
    const val RULE_DURATION_LABEL = "넘은 채 이어진 시간 (분)"
    const val RULE_DURATION_IMMEDIATE = "0분 (재자마자)"
    const val RULE_COOLDOWN_LABEL = "쉬는 시간 (쿨다운)"
    fun formatMinutesValue(minutes: Int): String = "${minutes}분"
    fun formatAutoCleanListTitle(count: Int): String = "자동 정리 목록 (${count}개)"
    /**
     * The bracketed tab name matches TAB_APPS and must be kept in step with it, as in
     * NOTE_NO_AUTO_TARGET_SELECTED.
     */
    const val AUTO_CLEAN_LIST_EMPTY =
        "비어 있습니다. [앱] 탭에서 자동 정리 때 끌 앱만 직접 골라 넣어 주세요."
    fun formatExcludedListTitle(count: Int): String = "정리 제외 목록 (${count}개)"
    /**
     * The protections listed in this sentence correspond to the PROTECT_* labels below; adding a
     * protection label does not update this sentence.
     */
    const val EXCLUDED_LIST_EMPTY =
        "비어 있습니다. 이 앱 자신·지금 앞에 있는 앱·시스템 UI·홈 화면·기본 키보드는 목록에 없어도 언제나 정리 안 함 처리됩니다."
    const val NOTE_NO_AUTO_TARGET_SELECTED =
        "자동 정리 목록에 고른 앱이 없습니다. [앱] 탭에서 자동 정리 목록에 앱을 먼저 넣어 주세요."

    // ===== Auto-clean gate reasons =====
    fun formatRuleReasonInsufficientSamples(actual: Int, required: Int): String =
        "창 내 샘플 부족 ($actual/$required)"
    const val RULE_REASON_GAP_EXCEEDED = "창 내 측정 빈틈 초과"
    /**
     * The two-minute freshness limit is fixed text here and is not tied to any value in this
     * object.
     */
    const val RULE_REASON_STALE_SAMPLE = "최근 2분 이내 샘플 없음"
    const val RULE_REASON_SOME_BELOW = "창 내 일부 샘플 기준 미달"
    const val RULE_REASON_LAST_BELOW = "마지막 샘플 사용률 미달"
    const val RULE_REASON_LAST_MET = "마지막 샘플 기준 충족"
    const val RULE_REASON_DURATION_MET = "이어진 시간 조건 충족"
    const val RULE_REASON_COOLDOWN_WAITING = "쉬는 중"
    const val RULE_REASON_TRIGGERED = "자동 정리 조건 충족"
    const val RULE_REASON_DISABLED = "자동 정리 꺼짐"
    const val RULE_REASON_NO_SAMPLES = "측정 샘플이 없음"
    const val RULE_REASON_LOW_EFFECT_REST = "효과가 작아 자동 정리를 쉬는 중"

    /**
     * The minutes are printed as given, so any rounding of the remaining time must happen before
     * this call.
     */
    fun formatCooldownRemainingStatus(remainingMinutes: Int): String =
        "쉬는 중 (${remainingMinutes}분 남음)"

    /**
     * Follows the same pattern as the cooldown status, but with the low-effect rest wording;
     * RULE_REASON_LOW_EFFECT_REST is the same phrase without the remaining time.
     */
    fun formatLowEffectRestStatus(remainingMinutes: Int): String =
        "효과가 작아 자동 정리를 쉬는 중 (${remainingMinutes}분 남음)"

    // ===== Auto-clean actions =====
    const val ACTION_DO_NOT_CLEAN = "정리 안 함"

    // ===== Protection labels =====
    const val PROTECT_SELF = "이 앱 자신"
    const val PROTECT_USER_EXCLUDED = "정리 제외 목록"
    const val PROTECT_FOREGROUND = "지금 앞에 있는 앱"
    const val PROTECT_SYSTEM_UI = "시스템 UI"
    const val PROTECT_LAUNCHER = "홈 화면"
    const val PROTECT_IME = "기본 키보드"
    /**
     * The package name is inserted exactly as received, even when it is empty.
     */
    fun formatInvalidPackageName(packageName: String): String =
        "올바르지 않은 패키지 이름: $packageName"

    // ===== Apps tab =====
    const val APP_SEARCH_LABEL = "앱 이름 또는 패키지 검색"
    const val APP_LIST_EMPTY = "표시할 앱이 없습니다."
    const val ACTION_FORCE_STOP = "강제로 끄기"
    const val ACTION_OPEN_APP_INFO = "앱 정보 열기"
    const val ACTION_ROW_KILL = "끄기"

    // ===== Export and list chips =====
    const val EXPORT_JSON_BUTTON = "JSON 내보내기"
    const val EXPORT_CSV_BUTTON = "CSV 내보내기"
    const val EXPORT_CHOOSER_TITLE = "프로필 내보내기"
    const val CHIP_AUTO_CLEAN_LIST = "자동 정리 목록"
    const val CHIP_EXCLUDED_LIST = "정리 제외 목록"
    const val CHIP_FORCE_STOP = "강제로 끄기 허용"

    // ===== Android 14+ restriction notice =====
    const val ANDROID_14_RESTRICTION_NOTICE =
        "안드로이드 14부터는 다른 앱을 끌 수 없습니다. 앱 목록에서 [앱 정보 열기] 로 직접 '강제 중지' 할 수 있습니다."
    /**
     * Holds text identical to ANDROID_14_RESTRICTION_NOTICE but is a separate constant, so editing
     * one does not change the other.
     */
    const val REMEASURE_ANDROID_14_DESC =
        "안드로이드 14부터는 다른 앱을 끌 수 없습니다. 앱 목록에서 [앱 정보 열기] 로 직접 '강제 중지' 할 수 있습니다."

    // ===== Notification =====
    const val NOTIF_CHANNEL_NAME = "FenteTo 메모리 알림"
    const val NOTIF_CHANNEL_DESC = "메모리 부족 안내 및 메모리가 계속 늘어남 알림"
    const val LOW_MEMORY_NOTIFICATION_TEXT = "메모리가 부족합니다"
    fun formatLowMemoryNotificationBody(usedPercentText: String): String =
        "현재 메모리 사용률 $usedPercentText · 앱을 열어 현황을 확인해 보세요."
    fun formatLeakNotificationTitle(appLabel: String): String =
        "메모리가 계속 늘어남: $appLabel"
    /**
     * The 30-minute window appears only as fixed text. Both the label and the package name are
     * shown, so two apps with the same label can still be told apart.
     */
    fun formatLeakNotificationBody(appLabel: String, packageName: String): String =
        "$appLabel ($packageName)의 앱 몫 메모리 (PSS)가 30분 동안 계속 늘어났습니다 (누수 의심)."

    // ===== Privacy / Status =====
    fun formatShizukuStatusLine(statusLabel: String): String = "Shizuku 상태: $statusLabel"
    const val SHIZUKU_FOREGROUND_LEAK_NOTICE =
        "앱별 메모리 측정과 계속 늘어남 (누수 의심) 판단은 앱을 켜 둔 동안만 합니다."

    // ===== Temp files maintenance =====
    const val TEMP_FILES_SECTION_TITLE = "임시 파일 관리"
    const val CLEAR_TEMP_FILES_BUTTON = "FenteTo 임시 파일 지우기"
    const val CLEAR_TEMP_FILES_DESC =
        "FenteTo 이 만든 임시 파일 (내보내기 사본 등) 을 지웁니다. 저장공간 정리이고 메모리 정리가 아닙니다."
    /**
     * When deletedCount is greater than zero, the count and size are printed, for example (2, "1.2
     * MB"). Zero or a negative count returns a fixed message that ignores freedSizeText.
     */
    fun formatTempFilesCleared(deletedCount: Int, freedSizeText: String): String =
        if (deletedCount > 0) "FenteTo 임시 파일 ${deletedCount}개 ($freedSizeText)를 지웠습니다."
        else "지울 FenteTo 임시 파일이 없습니다 (최근 공유 중인 내보내기 사본은 남김)."

}
