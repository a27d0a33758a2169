/*
 * Kotlin extension functions for Android SQLite work. The Cursor readers look up a column by name
 * and fall back to a default when the column is absent. The SQLiteDatabase helpers build DDL text
 * by string interpolation and run it with execSQL, and the existence checks and lastInsertRowId
 * read single-row query results.
 */
package com.fenlenor.extensions

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * 游标相关工具类
 */
/**
 * 读取当前游标的[index]字段的值
 */
fun Cursor.getColumnValue(index:Int, ): Any? {
    // Nulls are handled before the type switch, so a NULL cell always yields null. INTEGER cells
    // come back as Long and FLOAT cells as Double, so a stored 5 is returned as 5L.
    if(isNull(index))return null
    return when(getType(index)) {
        Cursor.FIELD_TYPE_INTEGER-> getLong(index)
        Cursor.FIELD_TYPE_STRING-> getString(index)
        Cursor.FIELD_TYPE_FLOAT-> getDouble(index)
        Cursor.FIELD_TYPE_BLOB-> getBlob(index)
        else-> null
    }
}

/**
 * 将当前游标指向的行转换为MAP，key为列名，value为值
 */
fun Cursor.toMap(): Map<String, Any?> {
    val columns = columnCount
    // Duplicate column names, as in a join that selects id twice, share one key and the later
    // column wins, so the map can hold fewer entries than columnCount.
    val row=HashMap<String, Any?>()
    for (index in 0 until columns){
        val key=getColumnName(index)
        row[key]=getColumnValue(index)
    }
    return row
}

/**
 * 读取指定的字段；如果没有，返回默认值；如果读取的值为null，也返回默认值
 * @param columnName 字段名
 * @param getValue 读取数值的函数
 * @param defValue 默认值
 */
inline fun <T> Cursor.get(columnName: String, defValue: T, getValue: (index: Int) -> T): T {
    // getColumnIndex returns -1 for an unknown column, so getValue runs only for a real index. A
    // null from getValue also falls back to defValue.
    val index = getColumnIndex(columnName)
    if (index != -1) {
        return getValue(index) ?: defValue
    } else {
        return defValue
    }
}

/**
 * 读取指定的字段值；如果不存在，返回默认值
 * @param columnName 字段名
 * @param defValue 默认值
 */
fun Cursor.getShortColumn(columnName: String, defValue: Short = 0): Short {
    // defValue covers only a missing column; a column that exists is read directly, so defValue is
    // not used when the cell is SQL NULL.
    val index = getColumnIndex(columnName)
    return if (index != -1) {
        getShort(index)
    } else {
        defValue
    }
}

fun Cursor.getIntColumn(columnName: String, defValue: Int = 0): Int {
    val index = getColumnIndex(columnName)
    return if (index != -1) {
        getInt(index)
    } else {
        defValue
    }
}


fun Cursor.getLongColumn(columnName: String, defValue: Long = 0): Long {
    val index = getColumnIndex(columnName)
    return if (index != -1) {
        getLong(index)
    } else {
        defValue
    }
}

fun Cursor.getFloatColumn(columnName: String, defValue: Float = 0f): Float {
    val index = getColumnIndex(columnName)
    return if (index != -1) {
        getFloat(index)
    } else {
        defValue
    }
}

fun Cursor.getDoubleColumn(columnName: String, defValue: Double = 0.0): Double {
    val index = getColumnIndex(columnName)
    return if (index != -1) {
        getDouble(index)
    } else {
        defValue
    }
}

fun Cursor.getStringColumn(columnName: String, defValue: String = ""): String {
    val index = getColumnIndex(columnName)
    return if (index != -1) {
        // Unlike the numeric readers, a NULL string cell also falls back to defValue, which is ""
        // by default.
        getString(index) ?: defValue
    } else {
        defValue
    }
}

/**
 * The default empty array is created anew on each call that omits defValue.
 */
fun Cursor.getBlobColumn(columnName: String, defValue: ByteArray = ByteArray(0)): ByteArray {
    val index = getColumnIndex(columnName)
    return if (index != -1) {
        getBlob(index) ?: defValue
    } else {
        defValue
    }
}


/*

数据库操作工具
 */

fun SQLiteDatabase.createIndex(tableName: String, indexName: String, vararg column: String) {
    // joinToString uses ", " as separator, so createIndex("t", "i", "a", "b") runs CREATE INDEX i
    // ON `t`(a, b).
    execSQL("CREATE INDEX $indexName ON `$tableName`(${column.joinToString()})")
}

fun SQLiteDatabase.createIndex(tableName: String, indexName: String, vararg column: Pair<String, String>) {
    // Each pair becomes column then suffix, so "a" to "DESC" gives "a DESC".
    execSQL("CREATE INDEX $indexName ON `$tableName`(${column.joinToString { "${it.first} ${it.second}" }})")
}

fun SQLiteDatabase.createUniqueIndex(tableName: String, indexName: String, vararg column: String) {
    execSQL("CREATE UNIQUE INDEX $indexName ON `$tableName`(${column.joinToString()})")
}

fun SQLiteDatabase.createUniqueIndex(tableName: String, indexName: String, vararg column: Pair<String, String>) {
    execSQL("CREATE UNIQUE INDEX $indexName ON `$tableName`(${column.joinToString { "${it.first} ${it.second}" }})")
}

fun SQLiteDatabase.dropIndex(indexName: String) {
    execSQL("DROP INDEX IF EXISTS `$indexName`")
}

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean, vararg fields: Pair<String, String>) {
    // Each pair is name then type, so "id" to "INTEGER PRIMARY KEY" becomes "id INTEGER PRIMARY
    // KEY".
    execSQL("CREATE TABLE ${if (ifNotExists) "IF NOT EXISTS" else ""} $tableName(${
    fields.joinToString {
        "${it.first} ${it.second}"
    }
    })")
}

fun SQLiteDatabase.createView(viewName: String, ifNotExists: Boolean = true, sql: String) {
    // sql is appended unchanged as the view body after AS.
    execSQL("CREATE VIEW ${if (ifNotExists) "IF NOT EXISTS" else ""} ${viewName.replace("`", "``")} AS $sql")
}
fun SQLiteDatabase.dropView(viewName:String ){
    execSQL("DROP VIEW IF EXISTS `$viewName`")
}

fun SQLiteDatabase.clear(tableName: String) {
    // Removes every row but keeps the table and its schema.
    execSQL("delete from $tableName")
}

fun SQLiteDatabase.lastInsertRowId(): Long {
    // The function returns the rowid of the most recent insert made through this connection.
    // SELECT always yields one row, so moveToFirst succeeds before getLong(0).
    return rawQuery("SELECT last_insert_rowid()", null).use {
        it.moveToFirst()
        it.getLong(0)
    }
}

fun SQLiteDatabase.transactionFail(msg: String = ""): Nothing {
    // The Nothing return type lets callers use this in expression position; it always throws, and
    // the receiver is not used.
    throw Throwable("数据库事务中操作失败，取消事务提交：$msg")
}

fun SQLiteDatabase.attachDatabase(database: String, alias: String) {
    execSQL("ATTACH DATABASE `$database` as $alias;")
}

fun SQLiteDatabase.detachDatabase(alias: String) {
    execSQL("DETACH DATABASE `$alias`;")
}

fun SQLiteDatabase.addColumn(tableName: String, vararg values: Pair<String, String>) {
    // A separate ALTER TABLE runs for each pair because SQLite adds one column per statement. No
    // pairs means no statements run.
    if (values.isNotEmpty()) {
        values.forEach {
            execSQL("ALTER TABLE $tableName ADD COLUMN ${it.first} ${it.second};")
        }
    }
}

private fun SQLiteDatabase.isExist(name: String, type: String): Boolean {
    // COUNT(*) always returns one row, and type and name are bound as parameters.
    return rawQuery("SELECT COUNT(*) AS count FROM sqlite_master WHERE type=? and name =?", arrayOf(type, name)).use {
        it.moveToFirst()
        it.getLong(0) > 0
    }
}

/**
 * These strings match the type column values in sqlite_master.
 */
fun SQLiteDatabase.isTableExist(tableName: String): Boolean = isExist(tableName, "table")
fun SQLiteDatabase.isViewExist(name: String): Boolean = isExist(name, "view")
fun SQLiteDatabase.isIndexExist(name: String): Boolean = isExist(name, "index")
fun SQLiteDatabase.isTriggerExist(name: String): Boolean = isExist(name, "trigger")

fun SQLiteDatabase.createTrigger(triggerName: String, tableName: String, event: TriggerEvent): TriggerBuilder {
    // No SQL runs here; the function only hands this database and the names to the builder.
    return TriggerBuilder(this, triggerName, tableName, event)
}

fun SQLiteDatabase.dropTrigger(triggerName: String) {
    // This has no IF EXISTS, so dropping a trigger that does not exist makes execSQL throw.
    execSQL("DROP TRIGGER $triggerName;")
}
