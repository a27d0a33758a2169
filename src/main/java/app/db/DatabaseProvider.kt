/*
 * Lazily builds a single Room database for DatabaseManger, kept in its static INSTANCE, named
 * android_sys_log and allowed to query on the main thread.
 */
package app.db

import android.content.Context
import androidx.room.Room
import com.ai.face.core.db.DatabaseManger

/**
 *
 * 数据库实例获取
 *
 */
object DatabaseProvider {
    @JvmStatic
    fun getDatabaseManager(context: Context): DatabaseManger {
        if (DatabaseManger.INSTANCE == null) {
            synchronized(DatabaseManger::class.java) {
                // Rechecked under the lock so that two threads that both saw null do not build two
                // databases.
                if (DatabaseManger.INSTANCE == null) {
                    DatabaseManger.INSTANCE =
                        Room.databaseBuilder(
                            context.applicationContext,
                            DatabaseManger::class.java,
                            "android_sys_log"
                        ).allowMainThreadQueries().build()
                }
            }
        }
        return DatabaseManger.INSTANCE!!
    }
}
