/*
 * Declares the Room database that supplies AnalysisDao; loading its companion creates a shared
 * INSTANCE slot and constructs Migration1To2.
 */
package com.ai.face.core.db

import androidx.room.RoomDatabase
import app.db.AnalysisDao
import app.db.Migration1To2

abstract class DatabaseManger : RoomDatabase() {
    companion object {
        @Volatile
        @JvmField
        var INSTANCE: DatabaseManger? = null

        init {
            // Created once when the class is loaded
            Migration1To2()
        }
    }

    abstract fun faceFeatureDao(): AnalysisDao
}
