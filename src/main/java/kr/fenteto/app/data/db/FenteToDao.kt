/*
 * Gives Room access to the device_samples, process_samples and cleanup_records tables. Reads come
 * either as Flows that re-run their query when their table changes, or as one-shot suspend lists.
 * Device and process samples come oldest first, and cleanups newest first. insertCleanupRecord
 * returns the new row id, which updateCleanupAfter90s later needs to fill in the follow-up
 * reading. Age-based deletes prune old rows, and replaceAllDeviceSamples rewrites the whole sample
 * table at once.
 */
package kr.fenteto.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface FenteToDao {
    /**
     * The bound is inclusive, so a sample stamped exactly at sinceMillis is included.
     */
    @Query("SELECT * FROM device_samples WHERE epochMillis >= :sinceMillis ORDER BY epochMillis ASC")
    fun observeDeviceSamplesSince(sinceMillis: Long): Flow<List<DeviceSampleEntity>>

    /**
     * Limit defaults to the newest 200 records.
     */
    @Query("SELECT * FROM cleanup_records ORDER BY epochMillis DESC LIMIT :limit")
    fun observeRecentCleanups(limit: Int = 200): Flow<List<CleanupRecordEntity>>

    @Query("SELECT * FROM device_samples WHERE epochMillis >= :sinceMillis ORDER BY epochMillis ASC")
    suspend fun getDeviceSamplesSince(sinceMillis: Long): List<DeviceSampleEntity>

    @Query("SELECT * FROM process_samples WHERE epochMillis >= :sinceMillis ORDER BY epochMillis ASC")
    suspend fun getProcessSamplesSince(sinceMillis: Long): List<ProcessSampleEntity>

    /**
     * Newest first, unlike the sample queries above.
     */
    @Query("SELECT * FROM cleanup_records WHERE epochMillis >= :sinceMillis ORDER BY epochMillis DESC")
    suspend fun getCleanupsSince(sinceMillis: Long): List<CleanupRecordEntity>

    @Query("SELECT * FROM device_samples ORDER BY epochMillis ASC")
    suspend fun getAllDeviceSamples(): List<DeviceSampleEntity>

    /**
     * Returns null when no cleanup has been recorded.
     */
    @Query("SELECT * FROM cleanup_records ORDER BY epochMillis DESC LIMIT 1")
    suspend fun getLatestCleanup(): CleanupRecordEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertDeviceSample(entity: DeviceSampleEntity)

    /**
     * Under ABORT, a row whose explicit id already exists makes the call fail. Rows left at id 0
     * get fresh ids and cannot conflict.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertDeviceSamples(entities: List<DeviceSampleEntity>)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertProcessSamples(entities: List<ProcessSampleEntity>)

    /**
     * Returns the row id that updateCleanupAfter90s needs as its key.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertCleanupRecord(entity: CleanupRecordEntity): Long

    /**
     * Passing null clears the value. An id with no matching row updates nothing and raises no
     * error.
     */
    @Query("UPDATE cleanup_records SET availableAfter90sBytes = :availableAfter90sBytes WHERE id = :id")
    suspend fun updateCleanupAfter90s(id: Long, availableAfter90sBytes: Long?)

    /**
     * The comparison is strict, so rows stamped exactly at cutoffMillis are kept.
     */
    @Query("DELETE FROM process_samples WHERE epochMillis < :cutoffMillis")
    suspend fun deleteProcessSamplesBefore(cutoffMillis: Long)

    @Query("DELETE FROM cleanup_records WHERE epochMillis < :cutoffMillis")
    suspend fun deleteCleanupsBefore(cutoffMillis: Long)

    /**
     * Has no WHERE clause and empties the whole table.
     */
    @Query("DELETE FROM device_samples")
    suspend fun clearAllDeviceSamples()

    /**
     * Clears and refills device_samples in one transaction, so a failed or cancelled insert keeps
     * the old rows.
     */
    @Transaction
    suspend fun replaceAllDeviceSamples(entities: List<DeviceSampleEntity>) {
        // Clearing has to run before the insert. Otherwise entities that carry their old ids would
        // hit the ABORT rule against the rows still in place.
        clearAllDeviceSamples()
        insertDeviceSamples(entities)
    }
}
