/*
 * Declares the app's single Room database, at schema version 2, over the three entity tables.
 * getInstance builds it lazily once per process. Upgrading from 1 to 2 keeps the data through
 * MIGRATION_1_2, and any other version change rebuilds the tables empty.
 */
package kr.fenteto.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [DeviceSampleEntity::class, ProcessSampleEntity::class, CleanupRecordEntity::class],
    version = 2,
    exportSchema = false,
)
abstract class FenteToDatabase : RoomDatabase() {
    abstract fun dao(): FenteToDao

    companion object {
        /**
         * Volatile makes the instance set inside the lock visible to the unlocked first read in
         * getInstance.
         */
        @Volatile
        private var instance: FenteToDatabase? = null

        /**
         * 앱 업데이트로 스키마가 바뀔 때 기존 DB를 비우는 대신 테이블만 갱신한다.
         */
        val MIGRATION_1_2 =
            object : Migration(1, 2) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    // The new column is nullable with no default, so cleanup rows from version 1
                    // read it back as null.
                    db.execSQL("ALTER TABLE cleanup_records ADD COLUMN availableAfter90sBytes INTEGER")
                }
            }

        /**
         * The second null check inside the lock stops two threads that both saw null from building
         * two databases. Using applicationContext means the singleton keeps no reference to the
         * caller's context.
         */
        fun getInstance(context: Context): FenteToDatabase =
            instance ?: synchronized(this) {
                instance ?: Room
                    .databaseBuilder(
                        context.applicationContext,
                        FenteToDatabase::class.java,
                        "fenteto_data.db",
                    ).addMigrations(MIGRATION_1_2)
                    // 마이그레이션 경로가 없는 버전 변경은 모든 테이블을 지우고 다시 만든다.
                    .fallbackToDestructiveMigration(true)
                    .build()
                    .also { instance = it }
            }
    }
}
