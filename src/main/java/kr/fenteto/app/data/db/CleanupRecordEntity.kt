/*
 * Defines the Room table of cleanup records, indexed on epochMillis, and turns a row into the core
 * model by parsing the stored trigger string and the comma-separated action list.
 */
package kr.fenteto.app.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

import kr.fenteto.core.model.CleanupAction
import kr.fenteto.core.model.CleanupRecord
import kr.fenteto.core.model.CleanupTrigger

@Entity(tableName = "cleanup_records", indices = [Index("epochMillis")])
data class CleanupRecordEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val epochMillis: Long,
    val trigger: String,
    val actionsCsv: String,
    val beforeTotalBytes: Long,
    val beforeAvailableBytes: Long,
    val afterAvailableBytes: Long,
    val targets: Int,
    val failed: Int,
    val note: String? = null,
    val availableAfter90sBytes: Long? = null,
) {
    /**
     * For example, an empty actionsCsv splits into one empty token; if fromWire returns null for
     * it, the list becomes the single fallback action.
     */
    fun toCoreModel(): CleanupRecord {
        // Unknown tokens are skipped; an empty result falls back to killing background processes.
        val actions = actionsCsv.split(',')
            .mapNotNull { CleanupAction.fromWire(it.trim()) }
            .ifEmpty { listOf(CleanupAction.KILL_BACKGROUND) }
        return CleanupRecord(
            epochMillis = epochMillis,
            trigger = CleanupTrigger.fromWire(trigger),
            actions = actions,
            beforeTotalBytes = beforeTotalBytes,
            beforeAvailableBytes = beforeAvailableBytes,
            afterAvailableBytes = afterAvailableBytes,
            targets = targets,
            failed = failed,
            note = note,
            availableAfter90sBytes = availableAfter90sBytes,
            id = id,
        )
    }
}
