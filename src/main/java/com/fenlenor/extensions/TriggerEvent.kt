package com.fenlenor.extensions

/**
 * The statement a trigger fires on; the name is written into the SQL.
 */
enum class TriggerEvent {
    INSERT, UPDATE, DELETE
}
