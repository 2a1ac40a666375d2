/*
 * Defines and checks the SQLite schema behind FenteToDatabase: three tables for device memory
 * samples, per-package process samples and cleanup records, each indexed on epochMillis. Room
 * calls createOpenDelegate when it opens the database. The delegate creates the tables on a fresh
 * file, drops FTS sync triggers before migrating, and compares each live table against an expected
 * TableInfo. The same three table names are listed in createAllTables, dropAllTables,
 * onValidateSchema, createInvalidationTracker and clearAllTables, so a table added to one list
 * must be added to all of them. dao() hands out one lazily built FenteToDao_Impl bound to this
 * database.
 */
package kr.fenteto.app.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.Lazy
import kotlin.collections.listOf
import kotlin.reflect.KClass

@Suppress(names = arrayOf("CLASS_NAME_INCORRECT", "FUNCTION_NAME_INCORRECT_CASE", "LocalVariableName", "PackageDirectoryMismatch", "PropertyName", "RedundantVisibilityModifier", "RemoveRedundantBackticks", "UNCHECKED_CAST", "ktlint:standard:class-naming", "ktlint:standard:function-naming", "ktlint:standard:max-line-length", "ktlint:standard:no-consecutive-comments", "ktlint:standard:property-naming"))
public class FenteToDatabase_Impl : FenteToDatabase() {
    /**
     * Built on the first dao() call and reused after that. Kotlin's default lazy is synchronized,
     * so concurrent first calls still yield a single instance.
     */
    private val _fenteToDao: Lazy<FenteToDao> = lazy {
        FenteToDao_Impl(this)
    }

    override fun createOpenDelegate(): RoomOpenDelegate {
        // Room checks an opened file against the schema version 2 and these two hash strings. The
        // first hash is also written into room_master_table in createAllTables, so the two copies
        // must stay identical.
        val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "0c09ce28ce634dc9d8645079baa95eef", "947ab507c77667e55a2b017df58177bf") {
            override fun createAllTables(connection: SQLiteConnection) {
                // IF NOT EXISTS makes a repeated call on an existing file a no-op rather than an
                // error. Columns without NOT NULL (thresholdBytes through ownPssBytes) must be
                // declared notNull=false in onValidateSchema.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `device_samples` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `epochMillis` INTEGER NOT NULL, `totalBytes` INTEGER NOT NULL, `availableBytes` INTEGER NOT NULL, `usedPercent` REAL NOT NULL, `thresholdBytes` INTEGER, `lowMemory` INTEGER, `cachedBytes` INTEGER, `swapTotalBytes` INTEGER, `swapFreeBytes` INTEGER, `ownPssBytes` INTEGER, `isAggregatedOneMinute` INTEGER NOT NULL)")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_device_samples_epochMillis` ON `device_samples` (`epochMillis`)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `process_samples` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `epochMillis` INTEGER NOT NULL, `packageName` TEXT NOT NULL, `displayName` TEXT NOT NULL, `processCount` INTEGER NOT NULL, `pssBytes` INTEGER NOT NULL)")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_process_samples_epochMillis` ON `process_samples` (`epochMillis`)")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_process_samples_packageName` ON `process_samples` (`packageName`)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `cleanup_records` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `epochMillis` INTEGER NOT NULL, `trigger` TEXT NOT NULL, `actionsCsv` TEXT NOT NULL, `beforeTotalBytes` INTEGER NOT NULL, `beforeAvailableBytes` INTEGER NOT NULL, `afterAvailableBytes` INTEGER NOT NULL, `targets` INTEGER NOT NULL, `failed` INTEGER NOT NULL, `note` TEXT, `availableAfter90sBytes` INTEGER)")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cleanup_records_epochMillis` ON `cleanup_records` (`epochMillis`)")
                // Row 42 of room_master_table holds the identity hash. It must equal the first
                // hash passed to RoomOpenDelegate above, or the next open sees a mismatch.
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0c09ce28ce634dc9d8645079baa95eef')")
            }

            // Drops only the three data tables and leaves room_master_table in place. Dropping a
            // table in SQLite also removes its indices, so they need no separate DROP INDEX.
            override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `device_samples`")
                connection.execSQL("DROP TABLE IF EXISTS `process_samples`")
                connection.execSQL("DROP TABLE IF EXISTS `cleanup_records`")
            }

            // No rows are seeded after creation, so all tables start empty.
            override fun onCreate(connection: SQLiteConnection) {
            }

            override fun onOpen(connection: SQLiteConnection) {
                // Sets up change tracking on this connection, so that writes to the tables named
                // in createInvalidationTracker reach observers.
                internalInitInvalidationTracker(connection)
            }

            public override fun onPreMigrate(connection: SQLiteConnection) {
                // Runs before any migration step. None of the three tables created here is an FTS
                // table.
                dropFtsSyncTriggers(connection)
            }

            // No work is done after a migration.
            public override fun onPostMigrate(connection: SQLiteConnection) {
            }

            // Checks device_samples, then process_samples, then cleanup_records, and returns at
            // the first mismatch. If several tables differ, the message names only the first of
            // them.
            public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                val _columnsDeviceSamples: MutableMap<String, TableInfo.Column> = mutableMapOf()
                // The Column arguments are name, SQL type, notNull, primary-key position (1 for
                // id, 0 for every other column) and default value (none). For example,
                // thresholdBytes below passes notNull=false because its CREATE column has no NOT
                // NULL.
                _columnsDeviceSamples.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDeviceSamples.put("epochMillis", TableInfo.Column("epochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDeviceSamples.put("totalBytes", TableInfo.Column("totalBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDeviceSamples.put("availableBytes", TableInfo.Column("availableBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDeviceSamples.put("usedPercent", TableInfo.Column("usedPercent", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDeviceSamples.put("thresholdBytes", TableInfo.Column("thresholdBytes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDeviceSamples.put("lowMemory", TableInfo.Column("lowMemory", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDeviceSamples.put("cachedBytes", TableInfo.Column("cachedBytes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDeviceSamples.put("swapTotalBytes", TableInfo.Column("swapTotalBytes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDeviceSamples.put("swapFreeBytes", TableInfo.Column("swapFreeBytes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDeviceSamples.put("ownPssBytes", TableInfo.Column("ownPssBytes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsDeviceSamples.put("isAggregatedOneMinute", TableInfo.Column("isAggregatedOneMinute", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysDeviceSamples: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesDeviceSamples: MutableSet<TableInfo.Index> = mutableSetOf()
                // false means the index is not unique. The index name, column and ASC order must
                // all match the CREATE INDEX statement, or validation fails.
                _indicesDeviceSamples.add(TableInfo.Index("index_device_samples_epochMillis", false, listOf("epochMillis"), listOf("ASC")))
                val _infoDeviceSamples: TableInfo = TableInfo("device_samples", _columnsDeviceSamples, _foreignKeysDeviceSamples, _indicesDeviceSamples)
                // read() loads the live table's columns, foreign keys and indices from the
                // connection so they can be compared with the expected TableInfo.
                val _existingDeviceSamples: TableInfo = read(connection, "device_samples")
                // The comparison covers columns, foreign keys and indices. Because the expected
                // foreign-key set is empty, any foreign key found on disk counts as a mismatch.
                if (!_infoDeviceSamples.equals(_existingDeviceSamples)) {
                    // Room treats a false result as failed validation and reports this message,
                    // which shows both the expected and the found schema.
                    return RoomOpenDelegate.ValidationResult(false, "device_samples(kr.fenteto.app.data.db.DeviceSampleEntity).\n Expected:\n" + _infoDeviceSamples + "\n" + " Found:\n" + _existingDeviceSamples)
                }
                val _columnsProcessSamples: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsProcessSamples.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProcessSamples.put("epochMillis", TableInfo.Column("epochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProcessSamples.put("packageName", TableInfo.Column("packageName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProcessSamples.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProcessSamples.put("processCount", TableInfo.Column("processCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsProcessSamples.put("pssBytes", TableInfo.Column("pssBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysProcessSamples: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesProcessSamples: MutableSet<TableInfo.Index> = mutableSetOf()
                _indicesProcessSamples.add(TableInfo.Index("index_process_samples_epochMillis", false, listOf("epochMillis"), listOf("ASC")))
                // process_samples has two separate single-column indices rather than one composite
                // index, and validation requires both of them.
                _indicesProcessSamples.add(TableInfo.Index("index_process_samples_packageName", false, listOf("packageName"), listOf("ASC")))
                val _infoProcessSamples: TableInfo = TableInfo("process_samples", _columnsProcessSamples, _foreignKeysProcessSamples, _indicesProcessSamples)
                val _existingProcessSamples: TableInfo = read(connection, "process_samples")
                if (!_infoProcessSamples.equals(_existingProcessSamples)) {
                    return RoomOpenDelegate.ValidationResult(false, "process_samples(kr.fenteto.app.data.db.ProcessSampleEntity).\n Expected:\n" + _infoProcessSamples + "\n" + " Found:\n" + _existingProcessSamples)
                }
                val _columnsCleanupRecords: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsCleanupRecords.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCleanupRecords.put("epochMillis", TableInfo.Column("epochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCleanupRecords.put("trigger", TableInfo.Column("trigger", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCleanupRecords.put("actionsCsv", TableInfo.Column("actionsCsv", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCleanupRecords.put("beforeTotalBytes", TableInfo.Column("beforeTotalBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCleanupRecords.put("beforeAvailableBytes", TableInfo.Column("beforeAvailableBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCleanupRecords.put("afterAvailableBytes", TableInfo.Column("afterAvailableBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCleanupRecords.put("targets", TableInfo.Column("targets", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCleanupRecords.put("failed", TableInfo.Column("failed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsCleanupRecords.put("note", TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // availableAfter90sBytes is nullable, which matches its CREATE column, declared
                // without NOT NULL.
                _columnsCleanupRecords.put("availableAfter90sBytes", TableInfo.Column("availableAfter90sBytes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysCleanupRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesCleanupRecords: MutableSet<TableInfo.Index> = mutableSetOf()
                _indicesCleanupRecords.add(TableInfo.Index("index_cleanup_records_epochMillis", false, listOf("epochMillis"), listOf("ASC")))
                val _infoCleanupRecords: TableInfo = TableInfo("cleanup_records", _columnsCleanupRecords, _foreignKeysCleanupRecords, _indicesCleanupRecords)
                val _existingCleanupRecords: TableInfo = read(connection, "cleanup_records")
                if (!_infoCleanupRecords.equals(_existingCleanupRecords)) {
                    return RoomOpenDelegate.ValidationResult(false, "cleanup_records(kr.fenteto.app.data.db.CleanupRecordEntity).\n Expected:\n" + _infoCleanupRecords + "\n" + " Found:\n" + _existingCleanupRecords)
                }
                // Reached only after all three tables have matched.
                return RoomOpenDelegate.ValidationResult(true, null)
            }
        }
        return _openDelegate
    }

    override fun createInvalidationTracker(): InvalidationTracker {
        // Both maps stay empty because the schema has no FTS shadow tables and no views to track.
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
        // Observers are notified only for writes to these three tables.
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "device_samples", "process_samples", "cleanup_records")
    }

    public override fun clearAllTables() {
        // The false argument marks the schema as having no foreign keys, which matches the empty
        // foreign-key sets in onValidateSchema.
        super.performClear(false, "device_samples", "process_samples", "cleanup_records")
    }

    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
        // FenteToDao_Impl supplies the list of type converters the DAO needs. Room uses this map
        // to confirm those converters were provided to the database.
        _typeConvertersMap.put(FenteToDao::class, FenteToDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
        // The returned set is empty, so no auto-migration spec classes are required.
        return _autoMigrationSpecsSet
    }

    public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        val _autoMigrations: MutableList<Migration> = mutableListOf()
        // Returns an empty list, so no auto-migrations are registered.
        return _autoMigrations
    }

    /**
     * Every call returns the same DAO instance from the lazy field.
     */
    public override fun dao(): FenteToDao = _fenteToDao.value
}
