/*
 * Room migration from schema version 1 to 2 that runs no SQL.
 */
package app.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 *  数据库版本 1 升级到 2，无结构变更
 *
 */
class Migration1To2 : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
    }
}
