package kr.fenteto.core.android

/**
 * deletedBytes is a Long because byte totals can exceed the Int range.
 */
data class TempFileCleanResult(
    val deletedFileCount: Int,
    val deletedBytes: Long,
    val preservedRecentExportCount: Int,
)
