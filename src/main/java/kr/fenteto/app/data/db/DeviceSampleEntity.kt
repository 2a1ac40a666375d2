/*
 * Maps one row of the device_samples table and turns it into the core TimedMemorySample through
 * toCoreModel, which copies the memory fields but not id.
 */
package kr.fenteto.app.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kr.fenteto.core.model.TimedMemorySample

/**
 * The epochMillis index backs the DAO's range filters and ordering, which all key on this column.
 */
@Entity(tableName = "device_samples", indices = [Index("epochMillis")])
data class DeviceSampleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val epochMillis: Long,
    val totalBytes: Long,
    val availableBytes: Long,
    val usedPercent: Double,
    val thresholdBytes: Long?,
    val lowMemory: Boolean?,
    val cachedBytes: Long?,
    val swapTotalBytes: Long?,
    val swapFreeBytes: Long?,
    val ownPssBytes: Long?,
    val isAggregatedOneMinute: Boolean = false,
) {
    /**
     * Null readings stay null in the core model, and the one-minute aggregation flag passes
     * through unchanged.
     */
    fun toCoreModel(): TimedMemorySample =
        TimedMemorySample(
            epochMillis = epochMillis,
            totalBytes = totalBytes,
            availableBytes = availableBytes,
            usedPercent = usedPercent,
            thresholdBytes = thresholdBytes,
            lowMemory = lowMemory,
            cachedBytes = cachedBytes,
            swapTotalBytes = swapTotalBytes,
            swapFreeBytes = swapFreeBytes,
            isAggregatedOneMinute = isAggregatedOneMinute,
        )
}
