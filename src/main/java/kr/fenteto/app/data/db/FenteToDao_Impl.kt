/*
 * Stores and reads device memory samples, per-package process samples and cleanup records in a
 * Room database, one table each. Writes go through three insert adapters built once in the init
 * block. Each adapter binds an entity's fields to positional parameters of an INSERT OR REPLACE
 * statement. Reads prepare a SELECT, look up each column by name and rebuild entities row by row.
 * One-shot calls run through performSuspending, with writes flagged to run in a transaction and
 * reads flagged read-only, while the two observe methods return flows from createFlow that rerun
 * their query whenever their table changes.
 */
package kr.fenteto.app.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Holds the database handle and the three insert adapters for the object's whole life. Each method
 * borrows a connection from the database for one call and closes its statement before returning,
 * so no per-call state survives between calls.
 */
@Suppress("UNCHECKED_CAST", "OBJECT_LITERAL_TYPE_WITH_SUPERTYPE", "PARAMETER_NAME_CHANGED_ON_OVERRIDE", "USELESS_CAST", "DEPRECATION")
public class FenteToDao_Impl(
  __db: RoomDatabase,
) : FenteToDao {
  /**
   * Source of every connection used below; createFlow also watches it for writes to device_samples
   * and cleanup_records.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused by both the single and the list insert of device samples; its column
   * list and the bind indexes 1 to 12 in bind must stay in the same order.
   */
  private val __insertAdapterOfDeviceSampleEntity: EntityInsertAdapter<DeviceSampleEntity>

  /**
   * Used only for list inserts; each row's six columns are bound in the order named by its query.
   */
  private val __insertAdapterOfProcessSampleEntity: EntityInsertAdapter<ProcessSampleEntity>

  /**
   * Used only for single inserts that report back the written row's id.
   */
  private val __insertAdapterOfCleanupRecordEntity: EntityInsertAdapter<CleanupRecordEntity>
  init {
    // The constructor parameter has the same name as the field, so the explicit this is what makes
    // this an assignment to the field.
    this.__db = __db
    this.__insertAdapterOfDeviceSampleEntity = object : EntityInsertAdapter<DeviceSampleEntity>() {
      // As in the other two tables, nullif(?, 0) turns an id of 0 into NULL, so the database
      // supplies the key. Under OR REPLACE, an existing row whose key clashes is deleted and
      // replaced rather than the insert failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `device_samples` (`id`,`epochMillis`,`totalBytes`,`availableBytes`,`usedPercent`,`thresholdBytes`,`lowMemory`,`cachedBytes`,`swapTotalBytes`,`swapFreeBytes`,`ownPssBytes`,`isAggregatedOneMinute`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      // Indexes are 1-based, as SQLite requires. Each nullable field takes its own branch so that
      // an absent value is stored as SQL NULL and reads back as null, not as 0.
      protected override fun bind(statement: SQLiteStatement, entity: DeviceSampleEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.epochMillis)
        statement.bindLong(3, entity.totalBytes)
        statement.bindLong(4, entity.availableBytes)
        statement.bindDouble(5, entity.usedPercent)
        // With thresholdBytes null, parameter 6 is NULL; with 1024, it is the integer 1024.
        val _tmpThresholdBytes: Long? = entity.thresholdBytes
        if (_tmpThresholdBytes == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpThresholdBytes)
        }
        val _tmpLowMemory: Boolean? = entity.lowMemory
        // A nullable Boolean has three stored states: null binds NULL, true binds 1 and false
        // binds 0. The read paths below turn any nonzero value back into true.
        val _tmp: Int? = if (_tmpLowMemory == null) null else if (_tmpLowMemory) 1 else 0
        if (_tmp == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmp.toLong())
        }
        val _tmpCachedBytes: Long? = entity.cachedBytes
        if (_tmpCachedBytes == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpCachedBytes)
        }
        val _tmpSwapTotalBytes: Long? = entity.swapTotalBytes
        if (_tmpSwapTotalBytes == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpSwapTotalBytes)
        }
        val _tmpSwapFreeBytes: Long? = entity.swapFreeBytes
        if (_tmpSwapFreeBytes == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpSwapFreeBytes)
        }
        val _tmpOwnPssBytes: Long? = entity.ownPssBytes
        if (_tmpOwnPssBytes == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpOwnPssBytes)
        }
        // isAggregatedOneMinute is non-null, so it is always bound as 1 or 0 and has no NULL
        // branch.
        val _tmp_1: Int = if (entity.isAggregatedOneMinute) 1 else 0
        statement.bindLong(12, _tmp_1.toLong())
      }
    }
    this.__insertAdapterOfProcessSampleEntity = object : EntityInsertAdapter<ProcessSampleEntity>() {
      // Key handling is the same as for device_samples. Every value bound in this adapter is
      // non-null, so bind has no NULL branches.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `process_samples` (`id`,`epochMillis`,`packageName`,`displayName`,`processCount`,`pssBytes`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ProcessSampleEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.epochMillis)
        statement.bindText(3, entity.packageName)
        statement.bindText(4, entity.displayName)
        // processCount is an Int widened to Long for binding; reads narrow it back with toInt, so
        // any Int value comes back unchanged.
        statement.bindLong(5, entity.processCount.toLong())
        statement.bindLong(6, entity.pssBytes)
      }
    }
    this.__insertAdapterOfCleanupRecordEntity = object : EntityInsertAdapter<CleanupRecordEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `cleanup_records` (`id`,`epochMillis`,`trigger`,`actionsCsv`,`beforeTotalBytes`,`beforeAvailableBytes`,`afterAvailableBytes`,`targets`,`failed`,`note`,`availableAfter90sBytes`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      // Binds 11 parameters in the order of the column list above, with trigger and actionsCsv as
      // text and the byte counts as integers.
      protected override fun bind(statement: SQLiteStatement, entity: CleanupRecordEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.epochMillis)
        statement.bindText(3, entity.trigger)
        statement.bindText(4, entity.actionsCsv)
        statement.bindLong(5, entity.beforeTotalBytes)
        statement.bindLong(6, entity.beforeAvailableBytes)
        statement.bindLong(7, entity.afterAvailableBytes)
        // targets and failed are Ints widened to Long here and narrowed back with toInt when read.
        statement.bindLong(8, entity.targets.toLong())
        statement.bindLong(9, entity.failed.toLong())
        // note and availableAfter90sBytes are the only nullable fields in this record.
        // availableAfter90sBytes can be stored as NULL now and set later by updateCleanupAfter90s.
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpNote)
        }
        val _tmpAvailableAfter90sBytes: Long? = entity.availableAfter90sBytes
        if (_tmpAvailableAfter90sBytes == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpAvailableAfter90sBytes)
        }
      }
    }
  }

  /**
   * The flags request a writable connection inside a transaction. With a single row, the
   * transaction means the statement either lands whole or leaves the table as it was.
   */
  public override suspend fun insertDeviceSample(entity: DeviceSampleEntity) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfDeviceSampleEntity.insert(_connection, entity)
    }
  }

  /**
   * All rows are written within one transaction. If any row throws, the exception propagates and
   * no row from the list is kept. An empty list opens the transaction but writes nothing.
   */
  public override suspend fun insertDeviceSamples(entities: List<DeviceSampleEntity>) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfDeviceSampleEntity.insert(_connection, entities)
    }
  }

  /**
   * Same all-or-nothing batch as insertDeviceSamples. A row whose nonzero id matches an existing
   * process sample replaces that sample.
   */
  public override suspend fun insertProcessSamples(entities: List<ProcessSampleEntity>) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfProcessSampleEntity.insert(_connection, entities)
    }
  }

  /**
   * Returns the rowid of the written row. When entity.id is 0, the database chooses a fresh key
   * and that key is returned. The returned value is the id that updateCleanupAfter90s matches on,
   * so a caller can store a record now and set its later reading afterward.
   */
  public override suspend fun insertCleanupRecord(entity: CleanupRecordEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfCleanupRecordEntity.insertAndReturnId(_connection, entity)
    _result
  }

  /**
   * The flow runs the query when it is collected and again each time device_samples is reported
   * changed. sinceMillis is fixed when the flow is made, so the window never slides. A flow built
   * with 1000 keeps returning every sample from 1000 on, and its list grows as samples arrive.
   */
  public override fun observeDeviceSamplesSince(sinceMillis: Long): Flow<List<DeviceSampleEntity>> {
    // Because of >=, the bound is inclusive, so a sample stamped exactly sinceMillis is included.
    val _sql: String = "SELECT * FROM device_samples WHERE epochMillis >= ? ORDER BY epochMillis ASC"
    // false means the query runs without a transaction. The table-name array is what links reruns
    // to writes on device_samples; the flow does not react to writes on other tables.
    return createFlow(__db, false, arrayOf("device_samples")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single parameter is the epochMillis lower bound.
        _stmt.bindLong(_argIndex, sinceMillis)
        // Indexes are resolved by name from the SELECT * result, so column order in the table does
        // not matter. A column missing from the result throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEpochMillis: Int = getColumnIndexOrThrow(_stmt, "epochMillis")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfAvailableBytes: Int = getColumnIndexOrThrow(_stmt, "availableBytes")
        val _columnIndexOfUsedPercent: Int = getColumnIndexOrThrow(_stmt, "usedPercent")
        val _columnIndexOfThresholdBytes: Int = getColumnIndexOrThrow(_stmt, "thresholdBytes")
        val _columnIndexOfLowMemory: Int = getColumnIndexOrThrow(_stmt, "lowMemory")
        val _columnIndexOfCachedBytes: Int = getColumnIndexOrThrow(_stmt, "cachedBytes")
        val _columnIndexOfSwapTotalBytes: Int = getColumnIndexOrThrow(_stmt, "swapTotalBytes")
        val _columnIndexOfSwapFreeBytes: Int = getColumnIndexOrThrow(_stmt, "swapFreeBytes")
        val _columnIndexOfOwnPssBytes: Int = getColumnIndexOrThrow(_stmt, "ownPssBytes")
        val _columnIndexOfIsAggregatedOneMinute: Int = getColumnIndexOrThrow(_stmt, "isAggregatedOneMinute")
        // A fresh list is built on every run of the flow, so each emission is a separate list.
        val _result: MutableList<DeviceSampleEntity> = mutableListOf()
        // step returns false once the rows run out, so a query with no matching rows yields an
        // empty list, not null.
        while (_stmt.step()) {
          val _item: DeviceSampleEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEpochMillis: Long
          _tmpEpochMillis = _stmt.getLong(_columnIndexOfEpochMillis)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpAvailableBytes: Long
          _tmpAvailableBytes = _stmt.getLong(_columnIndexOfAvailableBytes)
          val _tmpUsedPercent: Double
          _tmpUsedPercent = _stmt.getDouble(_columnIndexOfUsedPercent)
          val _tmpThresholdBytes: Long?
          if (_stmt.isNull(_columnIndexOfThresholdBytes)) {
            _tmpThresholdBytes = null
          } else {
            _tmpThresholdBytes = _stmt.getLong(_columnIndexOfThresholdBytes)
          }
          val _tmpLowMemory: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfLowMemory)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfLowMemory).toInt()
          }
          // Null stays null. Any stored nonzero value, not only 1, reads as true, so a stored 2
          // would come back as true.
          _tmpLowMemory = _tmp?.let { it != 0 }
          val _tmpCachedBytes: Long?
          if (_stmt.isNull(_columnIndexOfCachedBytes)) {
            _tmpCachedBytes = null
          } else {
            _tmpCachedBytes = _stmt.getLong(_columnIndexOfCachedBytes)
          }
          val _tmpSwapTotalBytes: Long?
          if (_stmt.isNull(_columnIndexOfSwapTotalBytes)) {
            _tmpSwapTotalBytes = null
          } else {
            _tmpSwapTotalBytes = _stmt.getLong(_columnIndexOfSwapTotalBytes)
          }
          val _tmpSwapFreeBytes: Long?
          if (_stmt.isNull(_columnIndexOfSwapFreeBytes)) {
            _tmpSwapFreeBytes = null
          } else {
            _tmpSwapFreeBytes = _stmt.getLong(_columnIndexOfSwapFreeBytes)
          }
          val _tmpOwnPssBytes: Long?
          if (_stmt.isNull(_columnIndexOfOwnPssBytes)) {
            _tmpOwnPssBytes = null
          } else {
            _tmpOwnPssBytes = _stmt.getLong(_columnIndexOfOwnPssBytes)
          }
          val _tmpIsAggregatedOneMinute: Boolean
          val _tmp_1: Int
          // This column is non-null in the entity, so it is read directly and compared with 0
          // without a null branch.
          _tmp_1 = _stmt.getLong(_columnIndexOfIsAggregatedOneMinute).toInt()
          _tmpIsAggregatedOneMinute = _tmp_1 != 0
          // Constructor arguments are positional and must follow DeviceSampleEntity's parameter
          // order. getDeviceSamplesSince and getAllDeviceSamples repeat this same mapping, so a
          // column change has to be made in all three and in the insert adapter.
          _item = DeviceSampleEntity(_tmpId,_tmpEpochMillis,_tmpTotalBytes,_tmpAvailableBytes,_tmpUsedPercent,_tmpThresholdBytes,_tmpLowMemory,_tmpCachedBytes,_tmpSwapTotalBytes,_tmpSwapFreeBytes,_tmpOwnPssBytes,_tmpIsAggregatedOneMinute)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even if a column lookup or a read throws
        // partway through.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observeDeviceSamplesSince, with the same SQL, inclusive bound and row
   * mapping. The flags request a read-only connection with no transaction.
   */
  public override suspend fun getDeviceSamplesSince(sinceMillis: Long): List<DeviceSampleEntity> {
    val _sql: String = "SELECT * FROM device_samples WHERE epochMillis >= ? ORDER BY epochMillis ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The value is bound before the column lookups, but the lookups read only the result's
        // column names, so their order does not matter.
        _stmt.bindLong(_argIndex, sinceMillis)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEpochMillis: Int = getColumnIndexOrThrow(_stmt, "epochMillis")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfAvailableBytes: Int = getColumnIndexOrThrow(_stmt, "availableBytes")
        val _columnIndexOfUsedPercent: Int = getColumnIndexOrThrow(_stmt, "usedPercent")
        val _columnIndexOfThresholdBytes: Int = getColumnIndexOrThrow(_stmt, "thresholdBytes")
        val _columnIndexOfLowMemory: Int = getColumnIndexOrThrow(_stmt, "lowMemory")
        val _columnIndexOfCachedBytes: Int = getColumnIndexOrThrow(_stmt, "cachedBytes")
        val _columnIndexOfSwapTotalBytes: Int = getColumnIndexOrThrow(_stmt, "swapTotalBytes")
        val _columnIndexOfSwapFreeBytes: Int = getColumnIndexOrThrow(_stmt, "swapFreeBytes")
        val _columnIndexOfOwnPssBytes: Int = getColumnIndexOrThrow(_stmt, "ownPssBytes")
        val _columnIndexOfIsAggregatedOneMinute: Int = getColumnIndexOrThrow(_stmt, "isAggregatedOneMinute")
        val _result: MutableList<DeviceSampleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DeviceSampleEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEpochMillis: Long
          _tmpEpochMillis = _stmt.getLong(_columnIndexOfEpochMillis)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpAvailableBytes: Long
          _tmpAvailableBytes = _stmt.getLong(_columnIndexOfAvailableBytes)
          val _tmpUsedPercent: Double
          _tmpUsedPercent = _stmt.getDouble(_columnIndexOfUsedPercent)
          val _tmpThresholdBytes: Long?
          if (_stmt.isNull(_columnIndexOfThresholdBytes)) {
            _tmpThresholdBytes = null
          } else {
            _tmpThresholdBytes = _stmt.getLong(_columnIndexOfThresholdBytes)
          }
          val _tmpLowMemory: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfLowMemory)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfLowMemory).toInt()
          }
          _tmpLowMemory = _tmp?.let { it != 0 }
          val _tmpCachedBytes: Long?
          if (_stmt.isNull(_columnIndexOfCachedBytes)) {
            _tmpCachedBytes = null
          } else {
            _tmpCachedBytes = _stmt.getLong(_columnIndexOfCachedBytes)
          }
          val _tmpSwapTotalBytes: Long?
          if (_stmt.isNull(_columnIndexOfSwapTotalBytes)) {
            _tmpSwapTotalBytes = null
          } else {
            _tmpSwapTotalBytes = _stmt.getLong(_columnIndexOfSwapTotalBytes)
          }
          val _tmpSwapFreeBytes: Long?
          if (_stmt.isNull(_columnIndexOfSwapFreeBytes)) {
            _tmpSwapFreeBytes = null
          } else {
            _tmpSwapFreeBytes = _stmt.getLong(_columnIndexOfSwapFreeBytes)
          }
          val _tmpOwnPssBytes: Long?
          if (_stmt.isNull(_columnIndexOfOwnPssBytes)) {
            _tmpOwnPssBytes = null
          } else {
            _tmpOwnPssBytes = _stmt.getLong(_columnIndexOfOwnPssBytes)
          }
          val _tmpIsAggregatedOneMinute: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsAggregatedOneMinute).toInt()
          _tmpIsAggregatedOneMinute = _tmp_1 != 0
          _item = DeviceSampleEntity(_tmpId,_tmpEpochMillis,_tmpTotalBytes,_tmpAvailableBytes,_tmpUsedPercent,_tmpThresholdBytes,_tmpLowMemory,_tmpCachedBytes,_tmpSwapTotalBytes,_tmpSwapFreeBytes,_tmpOwnPssBytes,_tmpIsAggregatedOneMinute)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Has no WHERE clause, so every device sample comes back oldest first, all held in memory as one
   * list.
   */
  public override suspend fun getAllDeviceSamples(): List<DeviceSampleEntity> {
    val _sql: String = "SELECT * FROM device_samples ORDER BY epochMillis ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEpochMillis: Int = getColumnIndexOrThrow(_stmt, "epochMillis")
        val _columnIndexOfTotalBytes: Int = getColumnIndexOrThrow(_stmt, "totalBytes")
        val _columnIndexOfAvailableBytes: Int = getColumnIndexOrThrow(_stmt, "availableBytes")
        val _columnIndexOfUsedPercent: Int = getColumnIndexOrThrow(_stmt, "usedPercent")
        val _columnIndexOfThresholdBytes: Int = getColumnIndexOrThrow(_stmt, "thresholdBytes")
        val _columnIndexOfLowMemory: Int = getColumnIndexOrThrow(_stmt, "lowMemory")
        val _columnIndexOfCachedBytes: Int = getColumnIndexOrThrow(_stmt, "cachedBytes")
        val _columnIndexOfSwapTotalBytes: Int = getColumnIndexOrThrow(_stmt, "swapTotalBytes")
        val _columnIndexOfSwapFreeBytes: Int = getColumnIndexOrThrow(_stmt, "swapFreeBytes")
        val _columnIndexOfOwnPssBytes: Int = getColumnIndexOrThrow(_stmt, "ownPssBytes")
        val _columnIndexOfIsAggregatedOneMinute: Int = getColumnIndexOrThrow(_stmt, "isAggregatedOneMinute")
        val _result: MutableList<DeviceSampleEntity> = mutableListOf()
        // The loop reads every row; an empty table yields an empty list.
        while (_stmt.step()) {
          val _item: DeviceSampleEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEpochMillis: Long
          _tmpEpochMillis = _stmt.getLong(_columnIndexOfEpochMillis)
          val _tmpTotalBytes: Long
          _tmpTotalBytes = _stmt.getLong(_columnIndexOfTotalBytes)
          val _tmpAvailableBytes: Long
          _tmpAvailableBytes = _stmt.getLong(_columnIndexOfAvailableBytes)
          val _tmpUsedPercent: Double
          _tmpUsedPercent = _stmt.getDouble(_columnIndexOfUsedPercent)
          val _tmpThresholdBytes: Long?
          if (_stmt.isNull(_columnIndexOfThresholdBytes)) {
            _tmpThresholdBytes = null
          } else {
            _tmpThresholdBytes = _stmt.getLong(_columnIndexOfThresholdBytes)
          }
          val _tmpLowMemory: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfLowMemory)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfLowMemory).toInt()
          }
          _tmpLowMemory = _tmp?.let { it != 0 }
          val _tmpCachedBytes: Long?
          if (_stmt.isNull(_columnIndexOfCachedBytes)) {
            _tmpCachedBytes = null
          } else {
            _tmpCachedBytes = _stmt.getLong(_columnIndexOfCachedBytes)
          }
          val _tmpSwapTotalBytes: Long?
          if (_stmt.isNull(_columnIndexOfSwapTotalBytes)) {
            _tmpSwapTotalBytes = null
          } else {
            _tmpSwapTotalBytes = _stmt.getLong(_columnIndexOfSwapTotalBytes)
          }
          val _tmpSwapFreeBytes: Long?
          if (_stmt.isNull(_columnIndexOfSwapFreeBytes)) {
            _tmpSwapFreeBytes = null
          } else {
            _tmpSwapFreeBytes = _stmt.getLong(_columnIndexOfSwapFreeBytes)
          }
          val _tmpOwnPssBytes: Long?
          if (_stmt.isNull(_columnIndexOfOwnPssBytes)) {
            _tmpOwnPssBytes = null
          } else {
            _tmpOwnPssBytes = _stmt.getLong(_columnIndexOfOwnPssBytes)
          }
          val _tmpIsAggregatedOneMinute: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsAggregatedOneMinute).toInt()
          _tmpIsAggregatedOneMinute = _tmp_1 != 0
          _item = DeviceSampleEntity(_tmpId,_tmpEpochMillis,_tmpTotalBytes,_tmpAvailableBytes,_tmpUsedPercent,_tmpThresholdBytes,_tmpLowMemory,_tmpCachedBytes,_tmpSwapTotalBytes,_tmpSwapFreeBytes,_tmpOwnPssBytes,_tmpIsAggregatedOneMinute)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses an inclusive lower bound, like the device query. It pairs with
   * deleteProcessSamplesBefore, whose strict < keeps the row at the cutoff. After a delete before
   * 5000, this call with 5000 still returns a sample stamped 5000.
   */
  public override suspend fun getProcessSamplesSince(sinceMillis: Long): List<ProcessSampleEntity> {
    val _sql: String = "SELECT * FROM process_samples WHERE epochMillis >= ? ORDER BY epochMillis ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sinceMillis)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEpochMillis: Int = getColumnIndexOrThrow(_stmt, "epochMillis")
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfProcessCount: Int = getColumnIndexOrThrow(_stmt, "processCount")
        val _columnIndexOfPssBytes: Int = getColumnIndexOrThrow(_stmt, "pssBytes")
        val _result: MutableList<ProcessSampleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProcessSampleEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEpochMillis: Long
          _tmpEpochMillis = _stmt.getLong(_columnIndexOfEpochMillis)
          val _tmpPackageName: String
          // getText is called with no null check, matching the non-null String fields. The query
          // orders rows only by epochMillis, so samples that share a timestamp come back in no
          // fixed order.
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpProcessCount: Int
          // Narrowed with toInt, since processCount was written from an Int.
          _tmpProcessCount = _stmt.getLong(_columnIndexOfProcessCount).toInt()
          val _tmpPssBytes: Long
          _tmpPssBytes = _stmt.getLong(_columnIndexOfPssBytes)
          _item = ProcessSampleEntity(_tmpId,_tmpEpochMillis,_tmpPackageName,_tmpDisplayName,_tmpProcessCount,_tmpPssBytes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the newest records first, capped at limit rows. The flow reruns on any write to
   * cleanup_records, including updateCleanupAfter90s setting a later value on a record already
   * shown. Under SQLite's LIMIT rules, a limit of 0 yields an empty list and a negative limit
   * yields every row.
   */
  public override fun observeRecentCleanups(limit: Int): Flow<List<CleanupRecordEntity>> {
    val _sql: String = "SELECT * FROM cleanup_records ORDER BY epochMillis DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("cleanup_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // limit is an Int, widened to Long because the statement binds integers as Long.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEpochMillis: Int = getColumnIndexOrThrow(_stmt, "epochMillis")
        val _columnIndexOfTrigger: Int = getColumnIndexOrThrow(_stmt, "trigger")
        val _columnIndexOfActionsCsv: Int = getColumnIndexOrThrow(_stmt, "actionsCsv")
        val _columnIndexOfBeforeTotalBytes: Int = getColumnIndexOrThrow(_stmt, "beforeTotalBytes")
        val _columnIndexOfBeforeAvailableBytes: Int = getColumnIndexOrThrow(_stmt, "beforeAvailableBytes")
        val _columnIndexOfAfterAvailableBytes: Int = getColumnIndexOrThrow(_stmt, "afterAvailableBytes")
        val _columnIndexOfTargets: Int = getColumnIndexOrThrow(_stmt, "targets")
        val _columnIndexOfFailed: Int = getColumnIndexOrThrow(_stmt, "failed")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfAvailableAfter90sBytes: Int = getColumnIndexOrThrow(_stmt, "availableAfter90sBytes")
        val _result: MutableList<CleanupRecordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CleanupRecordEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEpochMillis: Long
          _tmpEpochMillis = _stmt.getLong(_columnIndexOfEpochMillis)
          val _tmpTrigger: String
          _tmpTrigger = _stmt.getText(_columnIndexOfTrigger)
          val _tmpActionsCsv: String
          _tmpActionsCsv = _stmt.getText(_columnIndexOfActionsCsv)
          val _tmpBeforeTotalBytes: Long
          _tmpBeforeTotalBytes = _stmt.getLong(_columnIndexOfBeforeTotalBytes)
          val _tmpBeforeAvailableBytes: Long
          _tmpBeforeAvailableBytes = _stmt.getLong(_columnIndexOfBeforeAvailableBytes)
          val _tmpAfterAvailableBytes: Long
          _tmpAfterAvailableBytes = _stmt.getLong(_columnIndexOfAfterAvailableBytes)
          val _tmpTargets: Int
          _tmpTargets = _stmt.getLong(_columnIndexOfTargets).toInt()
          val _tmpFailed: Int
          _tmpFailed = _stmt.getLong(_columnIndexOfFailed).toInt()
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpAvailableAfter90sBytes: Long?
          if (_stmt.isNull(_columnIndexOfAvailableAfter90sBytes)) {
            _tmpAvailableAfter90sBytes = null
          } else {
            _tmpAvailableAfter90sBytes = _stmt.getLong(_columnIndexOfAvailableAfter90sBytes)
          }
          // getCleanupsSince and getLatestCleanup repeat this same mapping, so a column change
          // must be made in all three and in the cleanup insert adapter.
          _item = CleanupRecordEntity(_tmpId,_tmpEpochMillis,_tmpTrigger,_tmpActionsCsv,_tmpBeforeTotalBytes,_tmpBeforeAvailableBytes,_tmpAfterAvailableBytes,_tmpTargets,_tmpFailed,_tmpNote,_tmpAvailableAfter90sBytes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns rows in ascending time order, unlike the descending flow, and includes rows stamped
   * exactly sinceMillis.
   */
  public override suspend fun getCleanupsSince(sinceMillis: Long): List<CleanupRecordEntity> {
    val _sql: String = "SELECT * FROM cleanup_records WHERE epochMillis >= ? ORDER BY epochMillis ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sinceMillis)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEpochMillis: Int = getColumnIndexOrThrow(_stmt, "epochMillis")
        val _columnIndexOfTrigger: Int = getColumnIndexOrThrow(_stmt, "trigger")
        val _columnIndexOfActionsCsv: Int = getColumnIndexOrThrow(_stmt, "actionsCsv")
        val _columnIndexOfBeforeTotalBytes: Int = getColumnIndexOrThrow(_stmt, "beforeTotalBytes")
        val _columnIndexOfBeforeAvailableBytes: Int = getColumnIndexOrThrow(_stmt, "beforeAvailableBytes")
        val _columnIndexOfAfterAvailableBytes: Int = getColumnIndexOrThrow(_stmt, "afterAvailableBytes")
        val _columnIndexOfTargets: Int = getColumnIndexOrThrow(_stmt, "targets")
        val _columnIndexOfFailed: Int = getColumnIndexOrThrow(_stmt, "failed")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfAvailableAfter90sBytes: Int = getColumnIndexOrThrow(_stmt, "availableAfter90sBytes")
        val _result: MutableList<CleanupRecordEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CleanupRecordEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEpochMillis: Long
          _tmpEpochMillis = _stmt.getLong(_columnIndexOfEpochMillis)
          val _tmpTrigger: String
          _tmpTrigger = _stmt.getText(_columnIndexOfTrigger)
          val _tmpActionsCsv: String
          _tmpActionsCsv = _stmt.getText(_columnIndexOfActionsCsv)
          val _tmpBeforeTotalBytes: Long
          _tmpBeforeTotalBytes = _stmt.getLong(_columnIndexOfBeforeTotalBytes)
          val _tmpBeforeAvailableBytes: Long
          _tmpBeforeAvailableBytes = _stmt.getLong(_columnIndexOfBeforeAvailableBytes)
          val _tmpAfterAvailableBytes: Long
          _tmpAfterAvailableBytes = _stmt.getLong(_columnIndexOfAfterAvailableBytes)
          val _tmpTargets: Int
          _tmpTargets = _stmt.getLong(_columnIndexOfTargets).toInt()
          val _tmpFailed: Int
          _tmpFailed = _stmt.getLong(_columnIndexOfFailed).toInt()
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpAvailableAfter90sBytes: Long?
          if (_stmt.isNull(_columnIndexOfAvailableAfter90sBytes)) {
            _tmpAvailableAfter90sBytes = null
          } else {
            _tmpAvailableAfter90sBytes = _stmt.getLong(_columnIndexOfAvailableAfter90sBytes)
          }
          _item = CleanupRecordEntity(_tmpId,_tmpEpochMillis,_tmpTrigger,_tmpActionsCsv,_tmpBeforeTotalBytes,_tmpBeforeAvailableBytes,_tmpAfterAvailableBytes,_tmpTargets,_tmpFailed,_tmpNote,_tmpAvailableAfter90sBytes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the record with the greatest epochMillis, or null when the table is empty. If two
   * records share that time, the query does not fix which one comes back.
   */
  public override suspend fun getLatestCleanup(): CleanupRecordEntity? {
    val _sql: String = "SELECT * FROM cleanup_records ORDER BY epochMillis DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEpochMillis: Int = getColumnIndexOrThrow(_stmt, "epochMillis")
        val _columnIndexOfTrigger: Int = getColumnIndexOrThrow(_stmt, "trigger")
        val _columnIndexOfActionsCsv: Int = getColumnIndexOrThrow(_stmt, "actionsCsv")
        val _columnIndexOfBeforeTotalBytes: Int = getColumnIndexOrThrow(_stmt, "beforeTotalBytes")
        val _columnIndexOfBeforeAvailableBytes: Int = getColumnIndexOrThrow(_stmt, "beforeAvailableBytes")
        val _columnIndexOfAfterAvailableBytes: Int = getColumnIndexOrThrow(_stmt, "afterAvailableBytes")
        val _columnIndexOfTargets: Int = getColumnIndexOrThrow(_stmt, "targets")
        val _columnIndexOfFailed: Int = getColumnIndexOrThrow(_stmt, "failed")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfAvailableAfter90sBytes: Int = getColumnIndexOrThrow(_stmt, "availableAfter90sBytes")
        val _result: CleanupRecordEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEpochMillis: Long
          _tmpEpochMillis = _stmt.getLong(_columnIndexOfEpochMillis)
          val _tmpTrigger: String
          _tmpTrigger = _stmt.getText(_columnIndexOfTrigger)
          val _tmpActionsCsv: String
          _tmpActionsCsv = _stmt.getText(_columnIndexOfActionsCsv)
          val _tmpBeforeTotalBytes: Long
          _tmpBeforeTotalBytes = _stmt.getLong(_columnIndexOfBeforeTotalBytes)
          val _tmpBeforeAvailableBytes: Long
          _tmpBeforeAvailableBytes = _stmt.getLong(_columnIndexOfBeforeAvailableBytes)
          val _tmpAfterAvailableBytes: Long
          _tmpAfterAvailableBytes = _stmt.getLong(_columnIndexOfAfterAvailableBytes)
          val _tmpTargets: Int
          _tmpTargets = _stmt.getLong(_columnIndexOfTargets).toInt()
          val _tmpFailed: Int
          _tmpFailed = _stmt.getLong(_columnIndexOfFailed).toInt()
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpAvailableAfter90sBytes: Long?
          if (_stmt.isNull(_columnIndexOfAvailableAfter90sBytes)) {
            _tmpAvailableAfter90sBytes = null
          } else {
            _tmpAvailableAfter90sBytes = _stmt.getLong(_columnIndexOfAvailableAfter90sBytes)
          }
          _result = CleanupRecordEntity(_tmpId,_tmpEpochMillis,_tmpTrigger,_tmpActionsCsv,_tmpBeforeTotalBytes,_tmpBeforeAvailableBytes,_tmpAfterAvailableBytes,_tmpTargets,_tmpFailed,_tmpNote,_tmpAvailableAfter90sBytes)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every device sample but keeps the table. Clearing an already empty table changes
   * nothing. Because the write touches device_samples, observeDeviceSamplesSince flows rerun and
   * emit an empty list.
   */
  public override suspend fun clearAllDeviceSamples() {
    val _sql: String = "DELETE FROM device_samples"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Running step on a DELETE performs it; its boolean result signals no rows here and is not
        // used.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The interface's own body runs inside one Room transaction, so any DAO calls it makes share
   * that transaction. They commit together, and if one throws, all of them are rolled back.
   */
  public override suspend fun replaceAllDeviceSamples(entities: List<DeviceSampleEntity>) {
    return performInTransactionSuspending(__db) { super.replaceAllDeviceSamples(entities) }
  }

  /**
   * The strict < keeps a row stamped exactly cutoffMillis. With a cutoff of 1000, a row at 999 is
   * deleted and the row at 1000 stays.
   */
  public override suspend fun deleteProcessSamplesBefore(cutoffMillis: Long) {
    val _sql: String = "DELETE FROM process_samples WHERE epochMillis < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cutoffMillis)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets or clears the value on one record. A null argument stores NULL. An id that matches no row
   * changes nothing and raises no error.
   */
  public override suspend fun updateCleanupAfter90s(id: Long, availableAfter90sBytes: Long?) {
    val _sql: String = "UPDATE cleanup_records SET availableAfter90sBytes = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The nullable argument needs its own branch because a missing value must be bound as SQL
        // NULL, not as a number.
        if (availableAfter90sBytes == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, availableAfter90sBytes)
        }
        // Parameter 2 is the WHERE id placeholder. Swapping the two binds would write the id into
        // the column and match on the byte count.
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same strict cutoff as deleteProcessSamplesBefore, so a record stamped exactly
   * cutoffMillis survives. Because the write touches cleanup_records, observeRecentCleanups flows
   * rerun.
   */
  public override suspend fun deleteCleanupsBefore(cutoffMillis: Long) {
    val _sql: String = "DELETE FROM cleanup_records WHERE epochMillis < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cutoffMillis)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every value is converted inline: booleans become 0 or 1 and everything else
     * binds as an integer, a double or text, so no type converters are required.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
