package kr.fenteto.core.model

/** 정리 실행 한 건. */
data class CleanupRecord(
    val epochMillis: Long,
    val trigger: CleanupTrigger,
    val actions: List<CleanupAction>,
    val beforeTotalBytes: Long,
    val beforeAvailableBytes: Long,
    val afterAvailableBytes: Long,
    val targets: Int,
    val failed: Int,
    val note: String? = null,
    /**
     * 정리 완료 후 90초가 지난 시점의 가용 메모리(바이트). 값이 없으면 null.
     */
    val availableAfter90sBytes: Long? = null,
    val id: Long = 0,
) {
    /**
     * Goes negative when available memory shrank, e.g. 2,000 before and 1,500 after gives -500.
     */
    val freedBytes: Long get() = afterAvailableBytes - beforeAvailableBytes
}
