/*
 * Declares the Room database for the ImCacheLog table and exposes one lazily built, process-wide
 * instance stored in file ucar_im.db, from which imLogDao is reached.
 */
package com.evmedex.im.location

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.fenlenor.util.ContextHolder

@Database(entities = [ImCacheLog::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    companion object {
        val instance by lazy {
            // 生成单例的AppDatabase对象
            Room.databaseBuilder(ContextHolder.get(), AppDatabase::class.java, "ucar_im.db").build()
        }
    }

    abstract fun imLogDao(): ImCacheLogDao

}
