/*
 * Room row recording one package's memory use at one sample time, with indices on time and package
 * for lookups. toCoreModel maps it to ProcessMemoryPoint.
 */
package kr.fenteto.app.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import kr.fenteto.core.model.ProcessMemoryPoint

@Entity(
    tableName = "process_samples",
    indices = [Index(value = ["epochMillis"]), Index(value = ["packageName"])],
)
/**
 * With id 0, Room assigns the key on insert.
 */
data class ProcessSampleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val epochMillis: Long,
    val packageName: String,
    val displayName: String,
    val processCount: Int,
    val pssBytes: Long,
) {
    /**
     * The row id is dropped because ProcessMemoryPoint takes no key.
     */
    fun toCoreModel(): ProcessMemoryPoint =
        ProcessMemoryPoint(
            epochMillis = epochMillis,
            packageName = packageName,
            displayName = displayName,
            processCount = processCount,
            pssBytes = pssBytes,
        )
}
