/*
 * Reads and deletes ImCacheLog rows, always scoped by workCode and matched by url or path. Every
 * call is a suspend function, so it runs inside a coroutine. save uses Room's default insert,
 * which fails on a duplicate workCode and path pair.
 */
package com.evmedex.im.location

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/**
 * 数据访问对象DAO
 */
@Dao
interface ImCacheLogDao {

    // suspend 挂起函数, 协程功能
    @Insert
    suspend fun save(log: ImCacheLog)

    /**
     * url is not part of the primary key, so several rows may match; Room then returns the first
     * match, or null when none match.
     */
    @Query("SELECT * FROM LogTable WHERE workCode =:workCode and url=:url")
    suspend fun findLog(workCode: String, url:String): ImCacheLog?

    @Query("SELECT * FROM LogTable WHERE workCode =:workCode and url in (:url)")
    suspend fun findLogs(workCode: String, url:List<String>): List<ImCacheLog>

    @Query("delete  FROM LogTable WHERE workCode =:workCode and path=:path")
    suspend fun delete(workCode: String, path: String)

    @Query("delete  FROM LogTable WHERE workCode =:workCode")
    suspend fun deleteAll(workCode: String)

    @Query("delete  FROM LogTable WHERE workCode =:workCode and url in (:url)")
    suspend fun deleteAll(workCode: String,url:List<String>)

}
