/*
 * Assembles a SQLite CREATE TRIGGER statement from chained setter calls and runs it on the given
 * database when exec is called. The setters only record state, so they may be called in any order
 * before exec; timing defaults to BEFORE and the condition to none.
 */
package com.fenlenor.extensions

import android.database.sqlite.SQLiteDatabase

class TriggerBuilder(private val db: SQLiteDatabase, private val triggerName: String, private val tableName: String, private val event: TriggerEvent) {
    private val scripts = mutableListOf<String>()
    private var `when` = ""
    private val columns = mutableListOf<String>()
    private var before = true

    fun condition(str: String): TriggerBuilder {
        this.`when` = str
        return this
    }

    fun addUpdateColumns(vararg colNames: String): TriggerBuilder {
        columns.addAll(colNames)
        return this
    }

    fun beforeChanged(before: Boolean): TriggerBuilder {
        this.before = before
        return this
    }

    fun addScript(sql: String): TriggerBuilder {
        scripts.add(sql)
        return this
    }

    fun addScripts(sqlArray: Array<String>): TriggerBuilder {
        scripts.addAll(sqlArray)
        return this
    }

    fun exec() {
        if (scripts.isEmpty())
            // At least one script is required, since a trigger body cannot be empty.
            throw NullPointerException("script is null")

        val sql = StringBuilder("CREATE TRIGGER $triggerName").run {
            if (before) {
                append(" BEFORE")
            } else {
                append(" AFTER")
            }
            append(" $event")
            // Column names only narrow UPDATE triggers and are ignored for other events. Example:
            // columns a and b give " OF a, b".
            if (columns.isNotEmpty() && event == TriggerEvent.UPDATE) {
                append(" OF ${columns.joinToString()}")
            }
            append(" ON $tableName\r\n")

            if (`when`.isNotBlank()) {
                append("WHEN ${`when`}\r\n")
            }

            append("BEGIN\r\n")
            for (script in scripts) {
                // Each script is one statement, and the semicolon that ends it is added here.
                append(script).append(";\r\n")
            }
            append("END;")
        }

        db.execSQL(sql.toString())
    }
}
