package kr.fenteto.core.android

import java.io.File

/**
 * 앱의 cacheDir 하위 일시적/임시 파일 일괄 정리 유틸리티입니다.
 *
 * - `cacheDir/exports` 최근 공유 직후 지연 삭제 보호 적용
 */
object TempFileCleaner {

    const val DEFAULT_RECENT_EXPORT_GUARD_MILLIS = 60_000L

    /**
     * 캐시 디렉토리의 임시 파일과 보호 시간이 지난 내보내기 파일을 재귀적으로 삭제합니다.
     *
     * @param cacheDir 보통 `context.cacheDir`
     * @param nowEpochMillis 현재 시간 (테스트 주입용)
     * @param protectRecentExportMillis `cacheDir/exports`의 최근 파일 보호 시간
     */
    fun cleanCacheDirectory(
        cacheDir: File?,
        nowEpochMillis: Long = System.currentTimeMillis(),
        protectRecentExportMillis: Long = DEFAULT_RECENT_EXPORT_GUARD_MILLIS,
    ): TempFileCleanResult {
        if (cacheDir == null || !cacheDir.exists() || !cacheDir.isDirectory) {
            return TempFileCleanResult(0, 0L, 0)
        }

        var deletedCount = 0
        var deletedBytes = 0L
        var preservedExports = 0

        val children = cacheDir.listFiles().orEmpty()
        children.forEach { child ->
            if (child.name == "exports" && child.isDirectory) {
                // Only direct children are aged; a subdirectory goes by its own mtime, then is
                // removed whole.
                val exportFiles = child.listFiles().orEmpty()
                exportFiles.forEach { exp ->
                    val ageMillis = nowEpochMillis - exp.lastModified()
                    // Age is now minus mtime, so a file stamped in the future is always kept.
                    // Example: now 100000, mtime 50000 gives age 50000, kept under the 60000
                    // default.
                    if (ageMillis < protectRecentExportMillis) {
                        // 보호 시간 이내의 최근 내보내기 파일은 보존합니다.
                        preservedExports++
                    } else {
                        val (cnt, bytes) = deleteEntryAndCount(exp)
                        deletedCount += cnt
                        deletedBytes += bytes
                    }
                }
            } else {
                val (cnt, bytes) = deleteEntryAndCount(child)
                deletedCount += cnt
                deletedBytes += bytes
            }
        }

        return TempFileCleanResult(deletedCount, deletedBytes, preservedExports)
    }

    private fun deleteEntryAndCount(target: File): Pair<Int, Long> {
        if (!target.exists()) return 0 to 0L
        if (target.isFile) {
            // Read the length before deleting, while the file still exists, so the freed bytes can
            // be reported.
            val len = target.length().coerceAtLeast(0L)
            val deleted = runCatching { target.delete() }.getOrDefault(false)
            return if (deleted) 1 to len else 0 to 0L
        }

        var filesDeleted = 0
        var bytesDeleted = 0L
        target.listFiles()?.forEach { sub ->
            val (c, b) = deleteEntryAndCount(sub)
            filesDeleted += c
            bytesDeleted += b
        }
        // The result is ignored; this fails if any child survived. Directories never add to the
        // count.
        runCatching { target.delete() }
        return filesDeleted to bytesDeleted
    }
}
